/*
 * Runs an optional core layout and then, when the graph is not a forest and the layout options are
 * enabled, fits the whole graph into the padded bounds of each accepted leaf node. doLayout first
 * collects the accepted leaves as labels and maps every other node to its nearest accepted
 * ancestor, or to null. For each label it selects that label in a LabelIndex, picks its padding,
 * and removes unkept nodes through a GraphEditor unless the options restrict work to the
 * selection. It then calls centerAndScale and clears the editor. The node map is applied to the
 * graph only after all labels are done.
 */
package com.syvoto.ylafc.layout3;

import java.util.HashSet;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.TransformFactory;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Layouter that scales and centers the graph into the padded bounds of each
 * accepted leaf node.
 */
final class ClusterLayouter extends AbstractLayouter {

  /**
   * Creates a new instance with the given context.
   * @param ctx the context
   */
  public ClusterLayouter(final LayoutContext ctx) {
    super(ctx);
  }

  /**
   * Creates a new instance without a context.
   * @see #ClusterLayouter(LayoutContext)
   */
  public ClusterLayouter() {
    super((LayoutContext)null);
  }

  @Override
  protected void doLayout(final Graph graph) {

    // When a core layouter is set, it places the nodes first, so the fitting below starts from its
    // positions.
    if (getCoreLayouter() != null) {
      getCoreLayouter().applyLayout(graph);
    }

    ValueMap2<Node, InsetsD> paddings = graph.getDataProvider()
        .<Node, InsetsD> getNodeMap(LayoutDefaults.GROUP_NODE_PADDING_KEY);
    LayoutOptions options = graph.getDataProvider().getValue(LayoutOptions.OPTIONS_KEY);
    // Nothing beyond the core layout happens for a forest or when the options are disabled.
    if (!EdgePaths.isForest(graph) && options.isEnabled()) {
      // Padding of 5 on every side, used when the padding map is absent or has no entry for a
      // label.
      InsetsD defaultPadding = InsetsD.ofSides(5, 5, 5, 5);

      com.syvoto.ylafc.util.ValueMap2<Node, Node> labelMap = graph
          .createNodeMap(Node.class, null);

      // accepted leaf nodes become labels, every other node is mapped
      // to its nearest accepted ancestor
      HashSet<Node> selected = new HashSet<Node>();
      NodeList<Node> labels = new NodeList<Node>();
      for (Node n : graph.nodes()) {
        if (graph.isLeaf(n) && options.accepts(n)) {
          // this node can act as a node label
          if (selected.add(n)) {
            // The set keeps a leaf from being listed twice, so each label is fitted only once.
            labels.add(n);
          }
        } else {
          // Walks up from the direct parent; q ends as the first accepted ancestor, or null when
          // none is accepted, and it is stored even when null.
          Node q = graph.getParent(n);
          while (q != null) {
            if (options.accepts(q)) {
              break;
            }
            q = graph.getParent(q);
          }
          labelMap.put2(n, q);
        }
      }
      LabelIndex index = new LabelIndex(graph, labelMap);

      // fit the graph into the padded bounds of each label
      for (Node l : labels) {
        index.select(l);
        InsetsD padding = defaultPadding;
        if (paddings != null) {
          InsetsD p = paddings.get2(l);
          if (p != null)
            padding = p;
        }
        // The target rectangle is the label's bounds grown by the chosen padding.
        final Rectangle bndsCopy = l.getRect().getBounds().grow(padding);

        GraphEditor copy = new GraphEditor(graph);
        // Unless work is restricted to the selection, nodes the options do not keep are removed
        // with their edges through the editor before fitting.
        if (!options.isRestrictedToSelection()) {
          for (Node n : graph.nodes()) {
            if (!options.isKept(n))
              copy.removeNodeWithEdges(n);
          }
        }

        centerAndScale(graph, bndsCopy);
        copy.clear();
      }
      // Label selections are cleared only after every label has been processed.
      index.clearAll();

      // finally apply the node mapping
      graph.applyMapping(labelMap);
    }

  }
  
  /**
   * Shrinks the spread of node centers so that every node fits inside r, then moves nodes and
   * bends so the drawn bounds share r's center. It never enlarges, because each scale starts at 1
   * and only lower values are kept.
   */
  private static void centerAndScale(Graph graph, @Nonnull Rectangle r) {

    // An empty graph is left as it is.
    if (graph.nodes().size() == 0)
      return;
    
    double prefWidth = r.width;
    double prefHeight = r.height;

    // nothing is changed if any node does not fit into the rectangle
    for (Node n : graph.nodes()) {
      // A single node wider or taller than r leaves the whole graph untouched; passing this check
      // also keeps every scale factor below from being negative.
      if (n.getRect().getWidth() > prefWidth || n.getRect().getHeight() > prefHeight) {
        return;
      }
    }

    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (Node n : graph.nodes()) {
      minX = Math.min(minX, n.getRect().getCenterX());
      minY = Math.min(minY, n.getRect().getCenterY());
      maxX = Math.max(maxX, n.getRect().getCenterX());
      maxY = Math.max(maxY, n.getRect().getCenterY());
    }

    // Midpoint of the box spanned by the node centers, not by the node bounds.
    double centerX = minX + (maxX - minX) / 2;
    double centerY = minY + (maxY - minY) / 2;
    double width = prefWidth;
    double height = prefHeight;
    double scaleX = 1d;
    double scaleY = 1d;
    double wh2 = width / 2;
    double hh2 = height / 2;
    for (Node n : graph.nodes()) {
      double dx = Math.abs(centerX - n.getRect().getCenterX());
      double dy = Math.abs(centerY - n.getRect().getCenterY());
      // Largest factor that keeps this node inside r around that midpoint. For example, width 100,
      // node width 20 and dx 50 give (50 - 10) / 50 = 0.8. A smaller node sitting on the midpoint
      // gives a positive value over zero, which is infinity and never lowers the minimum.
      double sx = (wh2 - n.getRect().getWidth() / 2) / dx;
      double sy = (hh2 - n.getRect().getHeight() / 2) / dy;
      scaleX = Math.min(scaleX, sx);
      scaleY = Math.min(scaleY, sy);
    }
    if (scaleX < 1d || scaleY < 1d) {
      // Scaling happens about the center of the graph bounds, and only when at least one axis
      // needs shrinking.
      TransformFactory.scale(scaleX, scaleY, false, EdgeRouteUtils.computeGraphBounds(graph, false, false, false).getCenter())
          .apply(graph);
    }

    // center now...
    final Rectangle bbox = EdgeRouteUtils.computeNodeAndEdgeBounds(graph.nodes(), graph.getEdges());
    if (!Geometry.boundsEqual(r, bbox)) {
      EdgeRouteUtils.moveNodesAndBends(graph, graph.nodes(), Geometry.centerXOf(r) - Geometry.centerXOf(bbox),
          Geometry.centerYOf(r) - Geometry.centerYOf(bbox));
    }
  }
}
