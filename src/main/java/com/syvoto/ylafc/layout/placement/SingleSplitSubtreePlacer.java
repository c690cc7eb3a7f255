package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subtree placer of {@link StackingStyle}: splits the children of a node into two groups, the
 * children marked by {@link StackingStyle#STACKING_KEY} and the others. Before the layout each
 * group is moved below an intermediate node of its own, whose subtree the first or the second
 * placer lays out (the tree layout's default placer where none is given); this placer puts the
 * first group's subtree left and the second group's subtree right of the root's center, in its own
 * coordinates, below the root (a single group stands centered below it; when the split placer is
 * its own delegate, an intermediate node's children stand in a row split the same way). After the
 * layout the intermediate nodes are removed again and their edges run from the root through the
 * place where the intermediate node stood.
 */
final class SingleSplitSubtreePlacer extends AbstractNodePlacer {

  /** The distance between the subtrees of the two groups, and between the root and the groups. */
  private static final double GAP = 20;

  /** The placer of the marked children, null for the tree layout's default. */
  final Placer firstPlacer;
  /** The placer of the other children, null for the tree layout's default. */
  final Placer secondPlacer;

  SingleSplitSubtreePlacer(@Nullable Placer firstPlacer, @Nullable Placer secondPlacer) {
    super(Transform.IDENTITY);
    this.firstPlacer = firstPlacer;
    this.secondPlacer = secondPlacer;
  }

  /** The children (the intermediate nodes) are connected from above. */
  void prepare(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    Side parentSide = toTree(Side.UP);
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      sides.put2(e.getTarget(), parentSide);
    }
  }

  @Nonnull
  Flags.Cursor2 placeSubtree(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    Flags.Cursor2 root = nodeShapes.get2(node);
    Rectangle rootBox = toLocal(root.getBounds());
    Point rootPort = toLocal(root.getPortX(), root.getPortY());
    double top = rootBox.y + rootBox.height + GAP;
    // the children (after the split: the intermediate nodes of the two groups) in a row, GAP apart
    List<Flags.Cursor2> shapes = new ArrayList<>();
    List<Double> lefts = new ArrayList<>();
    double x = 0;
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
      Rectangle b = toLocal(child.getBounds());
      moveLocal(child, x - b.x, top - b.y);
      shapes.add(child);
      lefts.add(x);
      x += b.width + GAP;
    }
    if (!shapes.isEmpty()) {
      double width = x - GAP;
      double shift;
      if (shapes.size() == 1) {
        // a single group stands centered below the root
        shift = rootPort.x - width * 0.5;
      } else {
        // the first half of the row (the first group of two) ends GAP / 2 left of the root's center
        int half = (shapes.size() + 1) / 2;
        shift = rootPort.x - GAP * 0.5 - (lefts.get(half) - GAP);
      }
      int i = 0;
      for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
        Flags.Cursor2 child = shapes.get(i++);
        moveLocal(child, shift, 0);
        Point port = toLocal(child.getPortX(), child.getPortY());
        addLocalPoint(child, port.x, top - GAP * 0.5);
        if (port.x != rootPort.x) {
          addLocalPoint(child, rootPort.x, top - GAP * 0.5);
        }
        child.assignEdge(e);
        root.merge(child);
      }
    }
    if (node.getInDegree() > 0) {
      routeToParent(root, side, GAP);
    }
    return root;
  }

  @Nonnull
  LayoutStep createPort(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return new Split(flags, graph, node);
  }

  /** Moves the two groups of children below intermediate nodes and back. */
  private final class Split implements LayoutStep {
    private final Flags flags;
    private final Graph graph;
    private final Node root;
    private final List<Node> intermediates = new ArrayList<>();
    /** The steps of the placers of the intermediate nodes. */
    private final List<LayoutStep> steps = new ArrayList<>();

    Split(Flags flags, Graph graph, Node root) {
      this.flags = flags;
      this.graph = graph;
      this.root = root;
    }

    @Override
    public void configure(Cache<Node, Placer> placers, Cache<Node, NodeVisitor> portAssigners,
        Cache<Node, Comparator<Edge>> edgeOrders) {
      ValueMap2<Node, Boolean> marked = graph.getDataProvider().get(StackingStyle.STACKING_KEY);
      List<Edge> firstGroup = new ArrayList<>();
      List<Edge> secondGroup = new ArrayList<>();
      for (Edge e = root.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
        if (marked != null && Boolean.TRUE.equals(marked.get2(e.getTarget()))) {
          firstGroup.add(e);
        } else {
          secondGroup.add(e);
        }
      }
      split(firstGroup, firstPlacer, placers, portAssigners, edgeOrders);
      split(secondGroup, secondPlacer, placers, portAssigners, edgeOrders);
    }

    private void split(List<Edge> group, Placer placer, Cache<Node, Placer> placers,
        Cache<Node, NodeVisitor> portAssigners, Cache<Node, Comparator<Edge>> edgeOrders) {
      if (group.isEmpty()) {
        return;
      }
      Node intermediate = insertIntermediate(graph, root, group);
      Placer used = placer != null ? placer : flags.getDefaultPlacer();
      placers.put2(intermediate, used);
      intermediates.add(intermediate);
      // the tree layout asked the placers for their steps before the intermediate node existed;
      // a split placer that is its own delegate does not split the intermediate node again
      LayoutStep step = used == placers.get2(root) ? null : used.createPlacement(flags, graph, intermediate);
      if (step != null) {
        step.configure(placers, portAssigners, edgeOrders);
        steps.add(step);
      }
    }

    @Override
    public void run() {
      for (int i = steps.size() - 1; i >= 0; i--) {
        steps.get(i).run();
      }
      steps.clear();
      for (Node intermediate : intermediates) {
        removeIntermediate(graph, root, intermediate);
      }
      intermediates.clear();
    }
  }
}
