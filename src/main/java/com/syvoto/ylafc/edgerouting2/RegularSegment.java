/*
 * Path node that carries the graph node placed at its position within a route step.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.graph.Node;

final class RegularSegment extends PathNode {
  private final Node point;

  final Node getPoint() {
    return this.point;
  }

  RegularSegment(int index, int pathIndex, Node point) {
    super(pathIndex, index);
    this.point = point;
  }
}
