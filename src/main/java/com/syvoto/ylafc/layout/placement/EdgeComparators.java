package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;

import java.util.Comparator;

/**
 * Orders of the out-edges of a node.
 */
final class EdgeComparators {

  private EdgeComparators() {
  }

  /**
   * Orders edges by the center of their target nodes: along y for a vertical order, along x
   * otherwise; the other coordinate breaks ties. The children thus keep the order in which they
   * stand.
   */
  static final class OrientationComparator implements Comparator<Edge> {
    private final boolean vertical;

    OrientationComparator(boolean vertical) {
      this.vertical = vertical;
    }

    @Override
    public int compare(Edge e1, Edge e2) {
      BoundsRect b1 = e1.getTarget().getLayout();
      BoundsRect b2 = e2.getTarget().getLayout();
      int order = vertical ? Double.compare(b1.getCenterY(), b2.getCenterY()) : Double.compare(b1.getCenterX(), b2.getCenterX());
      if (order != 0) {
        return order;
      }
      return vertical ? Double.compare(b1.getCenterX(), b2.getCenterX()) : Double.compare(b1.getCenterY(), b2.getCenterY());
    }
  }
}
