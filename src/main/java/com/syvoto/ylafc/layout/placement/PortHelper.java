package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subtree placer of {@link PortConstraintHolder}: in its own coordinates it puts the children in a
 * row below the root, the spacing apart, and centers the root above them. The edges share one bus:
 * each leaves the root straight down, runs the spacing below the root along the bus and then down
 * to its child, which lies the spacing below the bus. The transform turns the result into the
 * tree's coordinates.
 */
final class PortHelper extends AbstractNodePlacer implements Placer {

  /** The length of the shared parts of the edges, also the distance between neighboring subtrees. */
  double spacing = 20;

  PortHelper(@Nullable Transform side) {
    super(side);
  }

  @Override
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    // the parent lies above its children in this placer's coordinates
    Side parentSide = toTree(Side.UP);
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      sides.put2(e.getTarget(), parentSide);
    }
  }

  @Nonnull
  @Override
  public Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    Flags.Cursor2 root = nodeShapes.get2(node);
    if (node.getOutDegree() > 0) {
      Rectangle rootBox = toLocal(root.getBounds());
      double busY = rootBox.y + rootBox.height + spacing;
      double childTop = busY + spacing;
      double x = 0;
      double minPort = Double.MAX_VALUE;
      double maxPort = -Double.MAX_VALUE;
      for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
        Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
        Rectangle b = toLocal(child.getBounds());
        moveLocal(child, x - b.x, childTop - b.y);
        x += b.width + spacing;
        Point port = toLocal(child.getPortX(), child.getPortY());
        minPort = Math.min(minPort, port.x);
        maxPort = Math.max(maxPort, port.x);
      }
      Point rootPort = toLocal(root.getPortX(), root.getPortY());
      double busX = (minPort + maxPort) * 0.5;
      moveLocal(root, busX - rootPort.x, 0);
      for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
        Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
        Point port = toLocal(child.getPortX(), child.getPortY());
        addLocalPoint(child, port.x, busY);
        if (port.x != busX) {
          addLocalPoint(child, busX, busY);
        }
        child.assignEdge(e);
        root.merge(child);
      }
    }
    if (node.getInDegree() > 0) {
      routeToParent(root, side, spacing);
    }
    return root;
  }

  @Nullable
  @Override
  public LayoutStep createPlacement(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    // the placer changes nothing in the graph
    return null;
  }
}
