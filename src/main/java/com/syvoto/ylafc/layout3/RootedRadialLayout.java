/*
 * Lays out a graph through a ConfigC run. When a root is set, build places a copy of it at the
 * origin and pushes it for the run, then pops it afterwards. The inner layouter's radius is
 * derived from node radii and the spacing, and edges are hidden after the run.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.bcc.ConfigC;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

class RootedRadialLayout extends OrderingStage {

  private final ConfigC innerLayouter;
  private Node rootNode;
  private double nodeSpacing;

  RootedRadialLayout() {
    this.innerLayouter = new ConfigC();
    innerLayouter.getLayouter().setEnabled(false);
    innerLayouter.setRouting(true);
  }

  public final double getNodeSpacing() {
    return nodeSpacing;
  }

  public final void setNodeSpacing(double value) {
    nodeSpacing = value;
  }

  public final Node getRootNode() {
    return rootNode;
  }

  public final void setRootNode(Node value) {
    rootNode = value;
  }

  private static double radiusOf(Node node) {
    return NodeGeometry.getNodeRadius(node) * 0.5;
  }

  @Override
  protected void build(Graph graph) {
    boolean cancelled = LayoutContext2.Flags.cancelled;
    Node root = (getRootNode() == null) ? null : copyOf(getRootNode());
    if (root != null) {
      root.getLayout().setLocation(0, 0);
      graph.pushRoot(root);
      double r = 0.0;
      for (Node node : graph.nodes()) {
        r = Math.max(r, radiusOf(node));
        if (cancelled) {
          break;
        }
      }
      // The radius is the largest half-radius found plus the root's half-radius plus the spacing:
      // 10, 5 and 20 give 35.
      innerLayouter.setRadius(r + radiusOf(root) + getNodeSpacing());
    }

    // The node sequence is handed over only when a comparator is set.
    if (getComparator() != null) {
      innerLayouter.nodes = graph.nodes();
    }
    // The spacing is truncated to an int here, so 12.7 becomes 12.
    innerLayouter.setNodeSpacing((int) getNodeSpacing());
    innerLayouter.run(graph);

    // Pops only when a root was pushed above, keeping push and pop paired.
    if (root != null) {
      graph.popRoot(root);
    }

    for (Edge edge : graph.edges()) {
      edge.setHidden(true);
      if (cancelled) {
        break;
      }
    }
  }
}
