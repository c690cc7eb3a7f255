/*
 * Lays out a node subset radially around a hub through a proxy-node layouter. The constructor
 * fixes a spacing and the changed flag from the context. getRouter then builds a
 * RootedRadialLayout with that spacing, an ordering comparator built from this layouter and a root
 * picked by findHub.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout3.LayoutContext2.Flags;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

class CircularLayout extends ProxyNodeLayouter {
  private final double radius;

  CircularLayout(NodeList<Node> nodes, Graph parent, LayoutContext3 context) {
    super(nodes, parent);
    // The spacing is never below the base spacing, so a small computed layer radius cannot pack
    // nodes tighter than that.
    this.radius = Math.max(NodeGeometry.getBaseSpacing(context), NodeGeometry.computeLayerRadius(context, parent, nodes, true));
    this.changed = context.getLayoutStyle() == LayoutStyle.CIRCULAR_NESTED;
  }

  private Node findHub() {
    boolean T = Flags.shortCircuit;
    for (Node node : nodes) {
      if (node.degree() > 1) {
        return node;
      }
      if (T) {
        break;
      }
    }
    // Null when the loop finds no node of degree above one; the null is then passed on as the root
    // node.
    return null;
  }

  @Override
  OrderingStage getRouter() {
    RootedRadialLayout layout = new RootedRadialLayout();
    layout.setNodeSpacing(radius);
    layout.setComparator(OrderingStage.createComparator(this));
    layout.setRootNode(findHub());
    return layout;
  }
}
