package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Point;

import javax.annotation.Nonnull;

/**
 * The path of an {@link Edge}: its two terminal points, stored relative to the centers of the end
 * nodes, and its bend points, stored as absolute coordinates.
 */
public final class LayoutModel {
  /** Source terminal point relative to the center of the source node. */
  public Point sourcePoint = Point.ZERO;
  /** Target terminal point relative to the center of the target node. */
  public Point targetPoint = Point.ZERO;
  /** The bend points in path order. */
  final LinkedChain<BendPoint> bendPoints = new LinkedChain<>();

  LayoutModel() {
  }

  /** The number of bend points. */
  public int getNodeCount() {
    return bendPoints.count;
  }

  /** A copy of the current path. */
  @Nonnull
  public EdgePathSnapshot snapshot() {
    return new EdgePathSnapshot(this);
  }
}
