package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.FlowDirection;
import com.syvoto.ylafc.layout2.Orientation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings of one node in the hierarchic layout: its distances to the other nodes of its layer,
 * its alignment within the layer, the layer height it asks for, and how its ports snap to the grid.
 */
public final class Axis {
  private double spacing = 10.0;
  private double distance;
  private double layerAlignment = 0.5;
  private double minimumLayerHeight;
  private Double lowerBound;
  private Double width;
  @Nonnull
  private GridAlignment gridAlignment = GridAlignment.DEFAULT;
  @Nonnull
  private Point gridReference = new Point(0.0, 0.0);

  public Axis() {
  }

  /**
   * The minimum distance between this node and its neighbours in the same layer.
   */
  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing(double spacing) {
    if (spacing < 0.0) {
      throw new IllegalArgumentException("spacing");
    }
    this.spacing = spacing;
  }

  /**
   * The minimum distance this node keeps to the border of its layer, that is to the edge segments
   * running between its layer and the neighbouring layers.
   */
  public final double getDistance() {
    return distance;
  }

  public final void setDistance(double distance) {
    if (distance < 0.0) {
      throw new IllegalArgumentException("distance");
    }
    this.distance = distance;
  }

  /**
   * Where the node lies within its layer: 0 at the top, 0.5 centered, 1 at the bottom.
   */
  public final double getLayerAlignment() {
    return layerAlignment;
  }

  public final void setLayerAlignment(double layerAlignment) {
    if (layerAlignment < 0.0 || layerAlignment > 1.0) {
      throw new IllegalArgumentException("layerAlignment");
    }
    this.layerAlignment = layerAlignment;
  }

  /**
   * The height the node's layer has at least, whatever the node's own height.
   */
  public final double getMinimumLayerHeight() {
    return minimumLayerHeight;
  }

  public final void setMinimumLayerHeight(double minimumLayerHeight) {
    if (minimumLayerHeight < 0.0) {
      throw new IllegalArgumentException("minimumLayerHeight");
    }
    this.minimumLayerHeight = minimumLayerHeight;
  }

  /**
   * The gap kept between the node's border and its outermost ports; null for no gap.
   */
  @Nullable
  public final Double getLowerBound() {
    return lowerBound;
  }

  public final void setLowerBound(@Nullable Double lowerBound) {
    this.lowerBound = lowerBound;
  }

  /**
   * The distance between two ports on a side of the node; null to use the graph's default.
   */
  @Nullable
  public final Double getWidth() {
    return width;
  }

  public final void setWidth(@Nullable Double width) {
    this.width = width;
  }

  /**
   * How the ports of the node are placed with respect to the grid.
   */
  @Nonnull
  public final GridAlignment getGridAlignment() {
    return gridAlignment;
  }

  public final void setGridAlignment(@Nonnull GridAlignment gridAlignment) {
    this.gridAlignment = gridAlignment;
  }

  /**
   * The grid reference point of the node in the coordinates of the input graph.
   */
  @Nonnull
  public final Point getGridReference() {
    return gridReference;
  }

  public final void setGridReference(@Nonnull Point gridReference) {
    this.gridReference = gridReference;
  }

  /**
   * Gives the grid reference point in the coordinates the layout works in, where layers always run
   * from top to bottom: the point is turned by the layout orientation and mirrored where the
   * mirror mask holds the orientation's flow direction.
   */
  @Nonnull
  public final Point getPoint(@Nonnull Orientation orientation, @Nonnull FlowDirection mirrorMask) {
    double x = gridReference.x;
    double y = gridReference.y;
    double lx;
    double ly;
    FlowDirection flow;
    switch (orientation) {
      case LEFT_TO_RIGHT:
        lx = -y;
        ly = x;
        flow = FlowDirection.LEFT_TO_RIGHT;
        break;
      case RIGHT_TO_LEFT:
        lx = y;
        ly = -x;
        flow = FlowDirection.RIGHT_TO_LEFT;
        break;
      case BOTTOM_TO_TOP:
        lx = -x;
        ly = -y;
        flow = FlowDirection.BOTTOM_TO_TOP;
        break;
      default:
        lx = x;
        ly = y;
        flow = FlowDirection.TOP_TO_BOTTOM;
        break;
    }
    if ((mirrorMask.getValue() & flow.getValue()) != 0) {
      lx = -lx;
    }
    return new Point(lx, ly);
  }
}
