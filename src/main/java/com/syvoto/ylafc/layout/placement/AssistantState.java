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
 * Subtree placer of {@link AssistantPlacer}. Before the layout the children that are no assistants
 * (not marked by {@link AssistantPlacer#FLAG_KEY}) are moved below an intermediate node, whose
 * subtree the child subtree placer lays out. In its own coordinates a bus runs straight down from
 * the root; the assistants stand in pairs on both sides of it (the first left, the second right,
 * and so on), row below row, and the subtree of the other children stands centered below the
 * assistants. After the layout the intermediate node is removed again and its edges run from the
 * root through the place where it stood. The transform turns the result into the tree's coordinates.
 */
final class AssistantState extends AbstractNodePlacer {

  /** The placer of the subtree of the children that are no assistants. */
  Placer childSubtreePlacer = new LevelAlignedPlacement();
  /** The distance between the assistants and the bus, between the rows and below the root. */
  private double spacing = 20;

  AssistantState() {
    super(Transform.IDENTITY);
  }

  void setOrientation(@Nonnull Orientation orientation) {
    setTransform(Transform.fromOrientation(orientation));
  }

  double getSpacing() {
    return spacing;
  }

  void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  private static boolean isAssistant(@Nonnull Node node) {
    ValueMap2<Node, Boolean> marked = node.getGraph().getDataProvider().get(AssistantPlacer.FLAG_KEY);
    return marked != null && Boolean.TRUE.equals(marked.get2(node));
  }

  /** Assistants left of the bus are connected from their right, those right of it from their left; the others from above. */
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    int i = 0;
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      Node child = e.getTarget();
      if (isAssistant(child)) {
        sides.put2(child, toTree(i % 2 == 0 ? Side.RIGHT : Side.LEFT));
        i++;
      } else {
        sides.put2(child, toTree(Side.UP));
      }
    }
  }

  @Nonnull
  Flags.Cursor2 placeCursor(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    Flags.Cursor2 root = nodeShapes.get2(node);
    Rectangle rootBox = toLocal(root.getBounds());
    double busX = toLocal(root.getPortX(), root.getPortY()).x;
    double y = rootBox.y + rootBox.height + spacing;
    List<Edge> assistants = new ArrayList<>();
    List<Edge> others = new ArrayList<>();
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      (isAssistant(e.getTarget()) ? assistants : others).add(e);
    }
    // the assistants in pairs, left and right of the bus
    for (int i = 0; i < assistants.size(); i += 2) {
      double rowBottom = y;
      for (int j = i; j < Math.min(i + 2, assistants.size()); j++) {
        Edge e = assistants.get(j);
        Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
        Rectangle b = toLocal(child.getBounds());
        double x = j == i ? busX - spacing * 0.5 - b.width : busX + spacing * 0.5;
        moveLocal(child, x - b.x, y - b.y);
        rowBottom = Math.max(rowBottom, y + b.height);
        Point port = toLocal(child.getPortX(), child.getPortY());
        addLocalPoint(child, busX, port.y);
        child.assignEdge(e);
        root.merge(child);
      }
      y = rowBottom + spacing;
    }
    // the other children (after the split: the intermediate node) in a row, centered on the bus
    if (!others.isEmpty()) {
      List<Flags.Cursor2> shapes = new ArrayList<>();
      double x = 0;
      for (Edge e : others) {
        Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
        Rectangle b = toLocal(child.getBounds());
        moveLocal(child, x - b.x, y - b.y);
        shapes.add(child);
        x += b.width + spacing;
      }
      double shift = busX - (x - spacing) * 0.5;
      for (int i = 0; i < others.size(); i++) {
        Flags.Cursor2 child = shapes.get(i);
        moveLocal(child, shift, 0);
        Point port = toLocal(child.getPortX(), child.getPortY());
        if (port.x != busX) {
          addLocalPoint(child, port.x, y - spacing * 0.5);
          addLocalPoint(child, busX, y - spacing * 0.5);
        }
        child.assignEdge(others.get(i));
        root.merge(child);
      }
    }
    if (node.getInDegree() > 0) {
      routeToParent(root, side, spacing);
    }
    return root;
  }

  @Nonnull
  public LayoutStep createStep(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return new Split(flags, graph, node);
  }

  /** Moves the children that are no assistants below an intermediate node and back. */
  private final class Split implements LayoutStep {
    private final Flags flags;
    private final Graph graph;
    private final Node root;
    @Nullable
    private Node intermediate;
    @Nullable
    private LayoutStep step;

    Split(Flags flags, Graph graph, Node root) {
      this.flags = flags;
      this.graph = graph;
      this.root = root;
    }

    @Override
    public void configure(Cache<Node, Placer> placers, Cache<Node, NodeVisitor> portAssigners,
        Cache<Node, Comparator<Edge>> edgeOrders) {
      List<Edge> others = new ArrayList<>();
      boolean hasAssistant = false;
      for (Edge e = root.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
        if (isAssistant(e.getTarget())) {
          hasAssistant = true;
        } else {
          others.add(e);
        }
      }
      if (others.isEmpty()) {
        return;
      }
      Placer used = childSubtreePlacer != null ? childSubtreePlacer : flags.getDefaultPlacer();
      Node placed = root;
      if (hasAssistant) {
        intermediate = insertIntermediate(graph, root, others);
        placed = intermediate;
      }
      // without assistants there is nothing to split: the child subtree placer places the root's children
      placers.put2(placed, used);
      // the tree layout asked the placers for their steps before the intermediate node existed
      step = used.createPlacement(flags, graph, placed);
      if (step != null) {
        step.configure(placers, portAssigners, edgeOrders);
      }
    }

    @Override
    public void run() {
      if (step != null) {
        step.run();
        step = null;
      }
      if (intermediate == null) {
        return;
      }
      removeIntermediate(graph, root, intermediate);
      intermediate = null;
    }
  }
}
