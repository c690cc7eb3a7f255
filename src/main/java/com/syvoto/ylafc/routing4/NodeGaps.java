package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.routing2.EdgeStyle;
import com.syvoto.ylafc.layout2.PortRouting;

import javax.annotation.Nonnull;

/**
 * Settings of one edge for the edge router: costs, routing style, gaps, the points it must pass
 * and the penalty settings (an {@link EdgeMetrics}). Each value is a property; the property
 * accessors hold the value (subclasses override them, see OverridingPathSettings), and the
 * other names used by the router read and write through them.
 */
public class NodeGaps {
  private double zoomValue = 0;
  private double xValue = 1;
  private double heightValue = 0;
  private double widthValue = 1;
  private AxisMode routeStyleValue = AxisMode.NONE;
  private RoutingStyle2 orthogonalValue = RoutingStyle2.ORTHOGONAL;
  private double spacingValue = 0;
  private double spacingYValue = 0;
  private double minimumLengthValue = 0;
  private boolean flagValue = false;
  private boolean booleanValue = false;
  private double distanceValue = 0;
  private boolean enabledValue = true;
  private Iterable<PointLike> edgeSequence = null;
  private PortRouting sourcePortStyle = PortRouting.KEEP_PORT;
  private PortRouting targetPortStyle = PortRouting.KEEP_PORT;
  private EdgeMetrics backboneSettings = new EdgeMetrics();
  private EdgeStyle edgeStyle;
  private EdgeStyle fallbackEdgeStyle;
  private double horizontalGap;
  private double verticalGap;
  private double startGap;
  private double endGap;
  private boolean strict;
  private boolean suppressed;
  private double curvature = 1;

  public NodeGaps() {
  }

  /**
   * The cost of the edge: the value that the path search adds per unit of length.
   */
  public double getZoomValue() {
    return zoomValue;
  }

  public void setZoomValue(double value) {
    this.zoomValue = value;
  }

  /**
   * The cost of a bend.
   */
  public double getXValue() {
    return xValue;
  }

  public void setXValue(double value) {
    this.xValue = value;
  }

  /**
   * The cost used where no other cost is given.
   */
  public double getHeightValue() {
    return heightValue;
  }

  public void setHeightValue(double value) {
    this.heightValue = value;
  }

  /**
   * The weight of the edge among others.
   */
  public double getWidthValue() {
    return widthValue;
  }

  public void setWidthValue(double value) {
    this.widthValue = value;
  }

  /**
   * The axes along which the edge may be aligned.
   */
  @Nonnull
  public AxisMode getRouteStyleValue() {
    return routeStyleValue;
  }

  public void setRouteStyleValue(@Nonnull AxisMode value) {
    this.routeStyleValue = value;
  }

  /**
   * The routing style (orthogonal, octilinear or curved).
   */
  @Nonnull
  public RoutingStyle2 getOrthogonalValue() {
    return orthogonalValue;
  }

  public void setOrthogonalValue(@Nonnull RoutingStyle2 value) {
    this.orthogonalValue = value;
  }

  /**
   * The thickness of the edge.
   */
  public double getSpacingValue() {
    return spacingValue;
  }

  public void setSpacingValue(double value) {
    this.spacingValue = value;
  }

  /**
   * The spacing along the other axis (y), next to the spacing value (x).
   */
  public double getSpacingYValue() {
    return spacingYValue;
  }

  public void setSpacingYValue(double value) {
    this.spacingYValue = value;
  }

  /**
   * The minimum distance of the edge to other items.
   */
  public double getMinimumLengthValue() {
    return minimumLengthValue;
  }

  public void setMinimumLengthValue(double value) {
    this.minimumLengthValue = value;
  }

  /**
   * The whether the edge direction may be ignored.
   */
  public boolean getFlagValue() {
    return flagValue;
  }

  public void setFlagValue(boolean value) {
    this.flagValue = value;
  }

  /**
   * The whether the route may be split.
   */
  public boolean getBooleanValue() {
    return booleanValue;
  }

  public void setBooleanValue(boolean value) {
    this.booleanValue = value;
  }

  /**
   * The maximum thickness of the edge.
   */
  public double getDistanceValue() {
    return distanceValue;
  }

  public void setDistanceValue(double value) {
    this.distanceValue = value;
  }

  /**
   * The whether the values may be chosen automatically.
   */
  public boolean isEnabledValue() {
    return enabledValue;
  }

  public void setEnabledValue(boolean value) {
    this.enabledValue = value;
  }

  /**
   * The points the route must pass through, or null.
   */
  public Iterable<PointLike> getEdgeSequence() {
    return edgeSequence;
  }

  public void setEdgeSequence(Iterable<PointLike> value) {
    this.edgeSequence = value;
  }

  /**
   * The policy for the source port.
   */
  @Nonnull
  public PortRouting getSourcePortStyle() {
    return sourcePortStyle;
  }

  public void setSourcePortStyle(@Nonnull PortRouting value) {
    this.sourcePortStyle = value;
  }

  /**
   * The policy for the target port.
   */
  @Nonnull
  public PortRouting getTargetPortStyle() {
    return targetPortStyle;
  }

  public void setTargetPortStyle(@Nonnull PortRouting value) {
    this.targetPortStyle = value;
  }

  /**
   * The penalty settings of this edge.
   */
  public EdgeMetrics getBackboneSettings() {
    return backboneSettings;
  }

  public void setBackboneSettings(EdgeMetrics value) {
    this.backboneSettings = value;
  }

  public double getCost() {
    return getZoomValue();
  }

  public void setCost(double value) {
    setZoomValue(value);
  }

  public double getBendCost() {
    return getXValue();
  }

  public void setBendCost(double value) {
    setXValue(value);
  }

  public double getDefaultCost() {
    return getHeightValue();
  }

  public void setDefaultCost(double value) {
    setHeightValue(value);
  }

  public double getWeight() {
    return getWidthValue();
  }

  public void setWeight(double value) {
    setWidthValue(value);
  }

  @Nonnull
  public AxisMode getAxisMode() {
    return getRouteStyleValue();
  }

  public void setAxisMode(@Nonnull AxisMode value) {
    setRouteStyleValue(value);
  }

  @Nonnull
  public RoutingStyle2 getRoutingStyle() {
    return getOrthogonalValue();
  }

  public void setRoutingStyle(@Nonnull RoutingStyle2 value) {
    setOrthogonalValue(value);
  }

  public double getThickness() {
    return getSpacingValue();
  }

  public void setThickness(double value) {
    setSpacingValue(value);
  }

  public double getMinDistance() {
    return getMinimumLengthValue();
  }

  public void setMinDistance(double value) {
    setMinimumLengthValue(value);
  }

  public boolean isUndirected() {
    return getFlagValue();
  }

  public void setUndirected(boolean value) {
    setFlagValue(value);
  }

  public boolean isPreferSplit() {
    return getBooleanValue();
  }

  public void setPreferSplit(boolean value) {
    setBooleanValue(value);
  }

  public double getMaxThickness() {
    return getDistanceValue();
  }

  public void setMaxThickness(double value) {
    setDistanceValue(value);
  }

  public boolean isAutomatic() {
    return isEnabledValue();
  }

  public void setAutomatic(boolean value) {
    setEnabledValue(value);
  }

  public Iterable<PointLike> getPoints() {
    return getEdgeSequence();
  }

  public void setPoints(Iterable<PointLike> value) {
    setEdgeSequence(value);
  }

  /**
   * Same as getRoutingStyle.
   */
  @Nonnull
  public RoutingStyle2 getStyle() {
    return getRoutingStyle();
  }

  public void setAxis(@Nonnull AxisMode value) {
    setAxisMode(value);
  }

  /**
   * Same as getPoints: the points that the route must pass.
   */
  public Iterable<PointLike> getBends() {
    return getPoints();
  }

  /**
   * True if the route need not pass any points (see getPoints), so it runs straight from one end
   * to the other.
   */
  public boolean isSimple() {
    Iterable<PointLike> points = getPoints();
    return points == null || !points.iterator().hasNext();
  }

  /**
   * Marks the settings of an edge that joins a routed group of edges (see SegmentAligner): the
   * same setting as setStrict.
   */
  public void setForward(boolean value) {
    setStrict(value);
  }

  public void setBends(Iterable<PointLike> value) {
    setPoints(value);
  }

  public EdgeMetrics getArrow() {
    return getBackboneSettings();
  }

  public void setArrow(EdgeMetrics value) {
    setBackboneSettings(value);
  }

  public EdgeMetrics getMetrics() {
    return getBackboneSettings();
  }

  @Nonnull
  public EdgeStyle getEdgeStyle() {
    return edgeStyle;
  }

  public void setEdgeStyle(@Nonnull EdgeStyle edgeStyle) {
    this.edgeStyle = edgeStyle;
  }

  /**
   * The edge style used where the edge style does not apply.
   */
  @Nonnull
  public EdgeStyle getFallbackEdgeStyle() {
    return fallbackEdgeStyle;
  }

  public void setFallbackEdgeStyle(@Nonnull EdgeStyle edgeStyle) {
    this.fallbackEdgeStyle = edgeStyle;
  }

  /**
   * Distance kept from other edges along horizontal segments.
   */
  public double getHorizontalGap() {
    return horizontalGap;
  }

  public void setHorizontalGap(double value) {
    this.horizontalGap = value;
  }

  /**
   * Distance kept from other edges along vertical segments.
   */
  public double getVerticalGap() {
    return verticalGap;
  }

  public void setVerticalGap(double value) {
    this.verticalGap = value;
  }

  /**
   * The larger of the horizontal and the vertical gap.
   */
  public double getMaxGap() {
    return Math.max(getHorizontalGap(), getVerticalGap());
  }

  /**
   * Whether the edge must stay inside a group node that holds its other end, and its search takes
   * only cells that belong to both ends of a request. Off by default.
   */
  public boolean isStrict() {
    return strict;
  }

  public void setStrict(boolean value) {
    this.strict = value;
  }

  /**
   * Minimum length of the first segment, at the source.
   */
  public double getStartGap() {
    return startGap;
  }

  public void setStartGap(double value) {
    this.startGap = value;
  }

  /**
   * Minimum length of the last segment, at the target.
   */
  public double getEndGap() {
    return endGap;
  }

  public void setEndGap(double value) {
    this.endGap = value;
  }

  /**
   * Same as setStartGap: the minimum length of the first segment.
   */
  public void setStartOffset(double value) {
    setStartGap(value);
  }

  /**
   * Same as setEndGap: the minimum length of the last segment.
   */
  public void setEndOffset(double value) {
    setEndGap(value);
  }

  /**
   * How far the edge reaches out of its end nodes: the longer of the first and last segment.
   */
  public double getMargin() {
    return Math.max(getStartGap(), getEndGap());
  }

  /**
   * The room the edge keeps beside it, for labels and other edges.
   */
  public double getLabelMargin() {
    return getMaxGap();
  }

  /**
   * The distance within which the edge takes other edges and cells into account.
   */
  public double getExtent() {
    return getMaxGap();
  }

  /**
   * The penalty settings, under the name the bend cost extensions use.
   */
  public EdgeMetrics getBendGaps() {
    return getMetrics();
  }

  /**
   * The spacing value as a property (see getSpacingValue).
   */
  public Value getSpacing() {
    return new Value(getSpacingValue(), this);
  }

  /**
   * The distance value as a property (see getDistanceValue): the penalty for leaving the view of
   * the edge's ends.
   */
  public Value getMargins() {
    return new Value(getDistanceValue());
  }

  /**
   * One value of the settings, read at the time it was asked for.
   */
  public static final class Value {
    private final double value;
    /**
     * The settings whose spacing this value is, or null for a value of its own.
     */
    private final NodeGaps owner;

    Value(double value) {
      this(value, null);
    }

    Value(double value, NodeGaps owner) {
      this.value = value;
      this.owner = owner;
    }

    public double getValue() {
      return value;
    }

    /**
     * The spacing along y of the settings (see getSpacingYValue).
     */
    public double getHeight() {
      return owner.getSpacingYValue();
    }

    /**
     * Sets the spacing along x (the spacing value) and along y of the settings.
     */
    public void setSpacingX(double value) {
      owner.setSpacingValue(value);
    }

    public void setSpacingY(double value) {
      owner.setSpacingYValue(value);
    }
  }

  public double leftGap() {
    return getStartGap();
  }

  public void setLeftGap(double value) {
    setStartGap(value);
  }

  public double rightGap() {
    return getEndGap();
  }

  public void setRightGap(double value) {
    setEndGap(value);
  }

  /**
   * Copies every value of from into to, through the accessors; the penalty settings are copied,
   * not shared.
   */
  protected static void copySettings(NodeGaps from, NodeGaps to) {
    to.setZoomValue(from.getZoomValue());
    to.setXValue(from.getXValue());
    to.setHeightValue(from.getHeightValue());
    to.setWidthValue(from.getWidthValue());
    to.setRouteStyleValue(from.getRouteStyleValue());
    to.setOrthogonalValue(from.getOrthogonalValue());
    to.setSpacingValue(from.getSpacingValue());
    to.setSpacingYValue(from.getSpacingYValue());
    to.setMinimumLengthValue(from.getMinimumLengthValue());
    to.setFlagValue(from.getFlagValue());
    to.setBooleanValue(from.getBooleanValue());
    to.setDistanceValue(from.getDistanceValue());
    to.setEnabledValue(from.isEnabledValue());
    to.setEdgeSequence(from.getEdgeSequence());
    to.setSourcePortStyle(from.getSourcePortStyle());
    to.setTargetPortStyle(from.getTargetPortStyle());
    EdgeMetrics metrics = from.getBackboneSettings();
    to.setBackboneSettings(metrics != null ? metrics.copy() : null);
    to.edgeStyle = from.getEdgeStyle();
    to.fallbackEdgeStyle = from.getFallbackEdgeStyle();
    to.horizontalGap = from.getHorizontalGap();
    to.verticalGap = from.getVerticalGap();
    to.startGap = from.getStartGap();
    to.endGap = from.getEndGap();
    to.strict = from.isStrict();
    to.suppressed = from.isSuppressed();
    to.curvature = from.getCurvature();
  }

  /**
   * Same as getMinDistance: the distance the curve of the edge keeps from other edges
   * (CurvedEdgeRouter).
   */
  public double getMinimumSpacing() {
    return getMinDistance();
  }

  /**
   * Same as isEnabledValue; for curved edges, whether the edge keeps its distance to other edges.
   */
  public boolean isEnabled() {
    return isEnabledValue();
  }

  /**
   * Whether the straight end segments of a curved edge (horizontal and vertical gap) are kept even
   * where a segment is too short to round the bend after them. Off by default.
   */
  public boolean isSuppressed() {
    return suppressed;
  }

  public void setSuppressed(boolean value) {
    this.suppressed = value;
  }

  /**
   * How deep the bends of a curved edge are rounded: 0 keeps the bends, 1 (the default) runs the
   * curve from the middle of one segment to the middle of the next.
   */
  public double getCurvature() {
    return curvature;
  }

  public void setCurvature(double value) {
    this.curvature = value;
  }

  public NodeGaps copy() {
    NodeGaps copy = new NodeGaps();
    copySettings(this, copy);
    return copy;
  }

  public NodeGaps createCopy() {
    return copy();
  }

  // Other names of the settings, as the cost extensions ask for them.

  /**
   * The penalty settings.
   */
  public EdgeMetrics getSettings() {
    return getMetrics();
  }

  public EdgeMetrics getNodeMap() {
    return getMetrics();
  }

  /**
   * The room kept beside the edge for labels (see getLabelMargin).
   */
  public double getLabelGap() {
    return getLabelMargin();
  }

  /**
   * The room kept at the ports: the longer of the first and the last segment (see getMargin).
   */
  public double getPortGap() {
    return getMargin();
  }

  /**
   * The distance the edge keeps from nodes (see getMinDistance).
   */
  public double getNodeClearance() {
    return getMinDistance();
  }

  /**
   * The share of each of the two segments at a bend that the bend's 45 degree cut may take: a
   * half for octilinear routes (as the router's own corner cut), none for the other styles, whose
   * bends stay sharp.
   */
  public double getMinWidth() {
    return getRoutingStyle() == RoutingStyle2.OCTILINEAR ? 0.5 : 0;
  }

  /**
   * The length that the cut of an octilinear bend spans: the node clearance, so each cut leg is
   * half the distance the edge keeps from the nodes and the cut does not reach a node; 0 for the
   * other styles.
   */
  public double getMinHeight() {
    return getRoutingStyle() == RoutingStyle2.OCTILINEAR ? getNodeClearance() : 0;
  }

  /**
   * The minimum lengths of the first and of the last segment (see getStartGap and getEndGap) as
   * one object, to set both at once.
   */
  public Insets getInsets() {
    return new Insets();
  }

  /**
   * The minimum lengths of the first and of the last segment of these settings.
   */
  public final class Insets {
    /**
     * Sets the minimum length of the first and of the last segment.
     */
    public void setGap(double value) {
      setStartGap(value);
      setEndGap(value);
    }
  }
}
