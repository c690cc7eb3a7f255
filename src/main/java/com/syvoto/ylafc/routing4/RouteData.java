package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.Direction3;

/**
 * One entry of a given route: the cell that the route enters, the direction it enters in, its
 * offset from the point where it enters the cell (delta) and the index of the entry on the route.
 */
final class RouteData {
  private final NodeBounds cell;
  private final Direction3 direction;
  private final Vector2D delta;
  private final int index;

  RouteData(NodeBounds cell, Direction3 direction, Vector2D delta, int index) {
    this.cell = cell;
    this.direction = direction;
    this.delta = delta;
    this.index = index;
  }

  NodeBounds getRouteData() {
    return cell;
  }

  Direction3 getDirection() {
    return direction;
  }

  Vector2D getDelta() {
    return delta;
  }

  int getIndex() {
    return index;
  }
}
