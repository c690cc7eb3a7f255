package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subtree placer of {@link RoutingSettings}. In its own coordinates the child subtrees stand in a
 * row below the root, <code>ratio</code> apart, and the root's port lies at <code>strategy</code>
 * between the ports of the first and the last child (0 over the first, 1 over the last). Each edge
 * runs down from the root to a horizontal segment of its own channel and from there down to its
 * child; the channels lie <code>spacing</code> apart in the space between root and children. In
 * compact mode the edges left of the root and those right of it share the channels, since their
 * segments cannot overlap. With aligned set the tops of the subtrees lie on one line, else the
 * centers of the children's roots. A child whose port lies at most <code>margin</code> (the bend
 * penalty, as a distance) away from the root's port draws the root over it, so that its edge is
 * straight. The transform turns the result into the tree's coordinates.
 */
final class LayerPlacer extends AbstractNodePlacer {

  /** The distance between neighbouring channels, and between the channels and root or children. */
  double spacing = 10;
  /** The place of the root's port over the children's ports, see {@link Converters.PlacementMapping}. */
  double strategy = 0.5;
  /** The distance between neighbouring subtrees. */
  double ratio = 20;
  /** Whether the edges left and right of the root share channels. */
  boolean compact = true;
  /** Whether the tops of the subtrees are aligned (else the centers of the children's roots). */
  boolean useRoutes = true;
  /** How far the root may move to make the edge to a child straight. */
  double margin = 10;

  LayerPlacer() {
    super(Transform.IDENTITY);
  }

  /** Every child is connected from above. */
  void assignRoute(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    Side parentSide = toTree(Side.UP);
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      sides.put2(e.getTarget(), parentSide);
    }
  }

  @Nonnull
  Flags.Cursor2 computeRoute(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    Flags.Cursor2 root = nodeShapes.get2(node);
    List<Edge> edges = outEdges(node);
    if (!edges.isEmpty()) {
      // the children in a row, their tops (or the centers of their roots) on the line y = 0
      List<Flags.Cursor2> shapes = new ArrayList<>();
      double x = 0;
      double above = 0;
      for (Edge e : edges) {
        Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
        Rectangle b = toLocal(child.getBounds());
        Point port = toLocal(child.getPortX(), child.getPortY());
        double y = useRoutes ? -b.y : -port.y;
        moveLocal(child, x - b.x, y);
        above = Math.max(above, -(b.y + y));
        shapes.add(child);
        x += b.width + ratio;
      }
      double[] ports = new double[shapes.size()];
      for (int i = 0; i < ports.length; i++) {
        Flags.Cursor2 child = shapes.get(i);
        ports[i] = toLocal(child.getPortX(), child.getPortY()).x;
      }
      double rootX = ports[0] + strategy * (ports[ports.length - 1] - ports[0]);
      double nearest = Double.MAX_VALUE;
      for (double p : ports) {
        if (Math.abs(p - rootX) <= margin && Math.abs(p - rootX) < Math.abs(nearest - rootX)) {
          nearest = p;
        }
      }
      if (nearest != Double.MAX_VALUE) {
        rootX = nearest;
      }
      // one channel per edge with bends, the edges to the farthest children highest, so that no two
      // edges cross; in compact mode the two sides of the root share the channels
      int left = 0;
      int right = 0;
      int[] channel = new int[ports.length];
      for (int i = 0; i < ports.length; i++) {
        if (ports[i] < rootX) {
          channel[i] = left++;
        }
      }
      for (int i = ports.length - 1; i >= 0; i--) {
        if (ports[i] > rootX) {
          channel[i] = (compact ? 0 : left) + right++;
        }
      }
      int channels = compact ? Math.max(left, right) : left + right;
      Rectangle rootBox = toLocal(root.getBounds());
      Point rootPort = toLocal(root.getPortX(), root.getPortY());
      double firstChannel = rootBox.y + rootBox.height + spacing;
      double top = firstChannel + Math.max(0, channels - 1) * spacing + spacing + above;
      for (int i = 0; i < shapes.size(); i++) {
        Flags.Cursor2 child = shapes.get(i);
        moveLocal(child, rootPort.x - rootX, top);
        if (ports[i] != rootX) {
          double channelY = firstChannel + channel[i] * spacing;
          Point port = toLocal(child.getPortX(), child.getPortY());
          addLocalPoint(child, port.x, channelY);
          addLocalPoint(child, rootPort.x, channelY);
        }
        child.assignEdge(edges.get(i));
        root.merge(child);
      }
    }
    if (node.getInDegree() > 0) {
      routeToParent(root, side, spacing);
    }
    return root;
  }

  @Nullable
  LayoutStep createPort(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    // the placer changes nothing in the graph
    return null;
  }
}
