package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

import javax.annotation.Nonnull;

/**
 * The preferred placement of an edge label: where along the edge it goes (an
 * {@link EdgeLabelPosition} mask; ANYWHERE allows every position) and on which side of the edge
 * (a {@link NodeSide} mask: on the edge, left or right of it in edge direction; ANYWHERE allows
 * every side), plus the distance kept to the edge.
 */
public class LabelParameters {

  /** Key of the per-label preferred placement, under each name its callers use. */
  public static final NamedKey<LabelParameters> KEY = LayoutDataKeys.edgeLabelPreferredPlacement;
  public static final NamedKey<LabelParameters> DEFAULT = KEY;
  public static final NamedKey<LabelParameters> EDGE_LABEL = KEY;
  public static final NamedKey<LabelParameters> EDGE_LAYOUT = KEY;
  public static final NamedKey<LabelParameters> EDGE_LABEL_KEY = KEY;
  public static final NamedKey<LabelParameters> EDGE_LABEL_PLACEMENT_KEY = KEY;
  public static final NamedKey<LabelParameters> EDGE_LABEL_LAYOUT_KEY = KEY;
  public static final NamedKey<LabelParameters> EDGE_LABEL_PROVIDER = KEY;
  public static final NamedKey<LabelParameters> LABEL_PARAMETERS_KEY = KEY;
  public static final NamedKey<LabelParameters> PARAMETERS_KEY = KEY;

  /** How left and right of the edge are read. */
  public enum SideReference {
    /** Left and right as seen when walking along the edge. */
    RELATIVE_TO_EDGE_FLOW,
    /** Left is above a horizontal segment and left of a vertical one. */
    ABSOLUTE_WITH_LEFT_IN_NORTH,
    /** Right is above a horizontal segment and right of a vertical one. */
    ABSOLUTE_WITH_RIGHT_IN_NORTH
  }

  /** The turning direction of the label angle for labels right of the edge. */
  public enum Rotation {
    CLOCKWISE,
    COUNTER_CLOCKWISE
  }

  private EdgeLabelPosition position;
  private NodeSide nodeSide;
  private double distance;
  private SideReference sideReference = SideReference.RELATIVE_TO_EDGE_FLOW;
  private double angle;
  private EdgeFlowMode angleReference = EdgeFlowMode.ABSOLUTE;
  private Rotation rotation = Rotation.CLOCKWISE;
  private boolean flippedOnRightSide;

  public LabelParameters(@Nonnull EdgeLabelPosition position, @Nonnull NodeSide nodeSide) {
    this.position = position;
    this.nodeSide = nodeSide;
  }

  /** A copy of the given parameters. */
  public LabelParameters(@Nonnull LabelParameters other) {
    this(other.position, other.nodeSide);
    this.distance = other.distance;
    this.sideReference = other.sideReference;
    this.angle = other.angle;
    this.angleReference = other.angleReference;
    this.rotation = other.rotation;
    this.flippedOnRightSide = other.flippedOnRightSide;
  }

  @Nonnull
  public static LabelParameters create(@Nonnull EdgeLabelPosition position, @Nonnull NodeSide nodeSide) {
    return new LabelParameters(position, nodeSide);
  }

  @Nonnull
  public EdgeLabelPosition getPosition() {
    return position;
  }

  public void setPosition(@Nonnull EdgeLabelPosition position) {
    this.position = position;
  }

  @Nonnull
  public NodeSide getNodeSide() {
    return nodeSide;
  }

  public void setNodeSide(@Nonnull NodeSide nodeSide) {
    this.nodeSide = nodeSide;
  }

  public void setSide(@Nonnull NodeSide nodeSide) {
    setNodeSide(nodeSide);
  }

  /** The allowed positions along the edge. */
  @Nonnull
  public EdgeLabelPosition getPlacement() {
    return getPosition();
  }

  /** Labels with the same positions along the edge form one group. */
  @Nonnull
  public EdgeLabelPosition getGroup() {
    return getPosition();
  }

  @Nonnull
  public SideReference getSideReference() {
    return sideReference;
  }

  public void setSideReference(@Nonnull SideReference sideReference) {
    this.sideReference = sideReference;
  }

  /** The angle of the label in radians. */
  public double getAngle() {
    return angle;
  }

  public void setAngle(double angle) {
    this.angle = angle;
  }

  /** Whether the angle is measured against the x-axis or against the edge segment. */
  @Nonnull
  public EdgeFlowMode getAngleReference() {
    return angleReference;
  }

  @Nonnull
  public EdgeFlowMode getFlowMode() {
    return getAngleReference();
  }

  public void setAngleReference(@Nonnull EdgeFlowMode angleReference) {
    this.angleReference = angleReference;
  }

  @Nonnull
  public Rotation getRotation() {
    return rotation;
  }

  public void setRotation(@Nonnull Rotation rotation) {
    this.rotation = rotation;
  }

  /** Whether labels right of the edge are turned by another half turn. */
  public boolean isFlipped() {
    return flippedOnRightSide;
  }

  public void setFlipped(boolean flipped) {
    this.flippedOnRightSide = flipped;
  }

  /** The distance between label and edge. */
  public double getDistance() {
    return distance;
  }

  public double getPadding() {
    return getDistance();
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  /** Same as {@link #getDistance()}; a negative value leaves the distance free. */
  public double getDistanceLimit() {
    return getDistance();
  }

  public double getPreferred() {
    return getDistance();
  }

  public double getGap() {
    return getDistance();
  }

  public double getExtraSpace() {
    return getDistance();
  }

  public double getSpacing() {
    return getDistance();
  }

  public double getOffset() {
    return getDistance();
  }

  private boolean allowsPosition(EdgeLabelPosition p) {
    return position.getBits() == 0 || (position.getBits() & p.getBits()) != 0;
  }

  private boolean allowsSide(NodeSide s) {
    return nodeSide.getBits() == 0 || (nodeSide.getBits() & s.getBits()) != 0;
  }

  /** Along the edge: next to the source port, near the source, center, near the target, next to the target port. */
  public boolean allowsSourcePort() {
    return allowsPosition(EdgeLabelPosition.AT_SOURCE_PORT);
  }

  public boolean allowsTargetPort() {
    return allowsPosition(EdgeLabelPosition.AT_TARGET_PORT);
  }

  /** Near the source node (AT_SOURCE); the source port itself is {@link #allowsSourcePort()}. */
  public boolean allowsSource() {
    return allowsPosition(EdgeLabelPosition.AT_SOURCE);
  }

  public boolean allowsTarget() {
    return allowsPosition(EdgeLabelPosition.AT_TARGET);
  }

  /** At the source port (AT_SOURCE_PORT). */
  public boolean isAtSourcePort() {
    return allowsSourcePort();
  }

  public boolean isAtTargetPort() {
    return allowsTargetPort();
  }

  /** No restriction along the edge. */
  public boolean isAnywhere() {
    return position.getBits() == 0;
  }

  public boolean allowsAnywhere() {
    return isAnywhere();
  }

  /** Scoring names: the end points (ports), the end nodes and the middle. */
  public boolean atSource() {
    return allowsSourcePort();
  }

  public boolean atTarget() {
    return allowsTargetPort();
  }

  public boolean allowsCenter() {
    return allowsPosition(EdgeLabelPosition.AT_CENTER);
  }

  public boolean isAtSource() {
    return allowsSource();
  }

  public boolean isAtTarget() {
    return allowsTarget();
  }

  /** Placed near the start of the edge. */
  public boolean isFirst() {
    return allowsSource();
  }

  /** Placed at the middle of the edge. */
  public boolean isMiddle() {
    return allowsCenter();
  }

  /** Sides of the edge. */
  public boolean isOnEdgeAllowed() {
    return allowsSide(NodeSide.ON_EDGE);
  }

  public boolean isLeftOfEdgeAllowed() {
    return allowsSide(NodeSide.LEFT_OF_EDGE);
  }

  public boolean isRightOfEdgeAllowed() {
    return allowsSide(NodeSide.RIGHT_OF_EDGE);
  }

  public boolean isLeftAllowed() {
    return isLeftOfEdgeAllowed();
  }

  public boolean allowsLeft() {
    return isLeftOfEdgeAllowed();
  }

  public boolean allowsRight() {
    return isRightOfEdgeAllowed();
  }

  public boolean onLeft() {
    return isLeftOfEdgeAllowed();
  }

  public boolean onRight() {
    return isRightOfEdgeAllowed();
  }

  public boolean centered() {
    return isOnEdgeAllowed();
  }

  /** Whether a side of the edge is given at all. */
  public boolean hasSide() {
    return nodeSide.getBits() != 0;
  }

  public boolean isLeft() {
    return isLeftOfEdgeAllowed();
  }

  public boolean isRight() {
    return isRightOfEdgeAllowed();
  }

  public boolean isRightSide() {
    return isRightOfEdgeAllowed();
  }

  /** Left of the edge is the negative side, right of it the positive one. */
  public boolean isNegative() {
    return isLeftOfEdgeAllowed();
  }

  public boolean isPositive() {
    return isRightOfEdgeAllowed();
  }

  /** Left of an edge pointing right is above it, right of it below. */
  public boolean isPlacedLeft() {
    return isLeftOfEdgeAllowed();
  }

  public boolean isPlacedAbove() {
    return isLeftOfEdgeAllowed();
  }

  public boolean isPlacedRight() {
    return isRightOfEdgeAllowed();
  }

  public boolean isPlacedBelow() {
    return isRightOfEdgeAllowed();
  }

  /** The side reference, by the names its callers use. */
  public boolean isSideFixed() {
    return sideReference == SideReference.RELATIVE_TO_EDGE_FLOW;
  }

  public boolean isFlexible() {
    return sideReference == SideReference.ABSOLUTE_WITH_LEFT_IN_NORTH;
  }

  public boolean isAttached() {
    return sideReference == SideReference.ABSOLUTE_WITH_RIGHT_IN_NORTH;
  }

  public boolean horizontal() {
    return isSideFixed();
  }

  public boolean ascending() {
    return isFlexible();
  }

  public boolean descending() {
    return isAttached();
  }

  public boolean prefersLeft() {
    return isSideFixed();
  }

  public boolean prefersLeftWhenHorizontal() {
    return isFlexible();
  }

  public boolean prefersRightWhenHorizontal() {
    return isAttached();
  }

  public boolean isRightAllowed() {
    return isRightOfEdgeAllowed();
  }

  /** Left of an edge pointing right is above it, right of it below. */
  public boolean isAboveAllowed() {
    return isLeftOfEdgeAllowed();
  }

  public boolean isBelowAllowed() {
    return isRightOfEdgeAllowed();
  }

  /** The label may go to either side of the edge. */
  public boolean isFreeForm() {
    return isLeftOfEdgeAllowed() && isRightOfEdgeAllowed();
  }

  /** The label must stay on the edge. */
  public boolean isAnchored() {
    return isOnEdgeAllowed() && !isLeftOfEdgeAllowed() && !isRightOfEdgeAllowed();
  }

  public boolean isPinned() {
    return isAnchored();
  }

  public boolean isCentered() {
    return isOnEdgeAllowed();
  }

  /** The label goes to the left side of the edge only. */
  public boolean isMirrored() {
    return isLeftOfEdgeAllowed() && !isRightOfEdgeAllowed();
  }

  @Override
  public String toString() {
    return "LabelParameters[" + position + ", " + nodeSide + ", " + sideReference + ", distance " + distance
        + ", angle " + angle + " " + angleReference + "]";
  }
}
