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

  private EdgeLabelPosition position;
  private NodeSide nodeSide;
  private double distance;

  public LabelParameters(@Nonnull EdgeLabelPosition position, @Nonnull NodeSide nodeSide) {
    this.position = position;
    this.nodeSide = nodeSide;
  }

  /** A copy of the given parameters. */
  public LabelParameters(@Nonnull LabelParameters other) {
    this(other.position, other.nodeSide);
    this.distance = other.distance;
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

  private boolean allowsPosition(EdgeLabelPosition p) {
    return position.getBits() == 0 || (position.getBits() & p.getBits()) != 0;
  }

  private boolean allowsSide(NodeSide s) {
    return nodeSide.getBits() == 0 || (nodeSide.getBits() & s.getBits()) != 0;
  }

  /** Along the edge: next to the source port, near the source, center, near the target, next to the target port. */
  public boolean isGroup1() {
    return allowsPosition(EdgeLabelPosition.AT_SOURCE_PORT);
  }

  public boolean isGroup2() {
    return allowsPosition(EdgeLabelPosition.AT_SOURCE);
  }

  public boolean isGroup3() {
    return allowsPosition(EdgeLabelPosition.AT_TARGET);
  }

  public boolean isGroup4() {
    return allowsPosition(EdgeLabelPosition.AT_TARGET_PORT);
  }

  public boolean allowsSource() {
    return isGroup1() || isGroup2();
  }

  public boolean allowsTarget() {
    return isGroup3() || isGroup4();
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
    return "LabelParameters[" + position + ", " + nodeSide + ", distance " + distance + "]";
  }
}
