package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Indexable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Recursive group stage: lays out the content of each group node on its own, innermost groups
 * first, with the layout given for the group under {@link #LAYER_KEY} or else the core layout.
 * After a group's content is laid out, the group node gets the bounds the {@link Router} computes
 * for it (by default the union of its children's bounds). Where {@link #isFlipped()} is set, edges
 * that cross a group border lose their bends afterwards and run straight between their ports.
 */
public class OrthogonalLayoutStage extends AbstractLayouter {

  /** The layout that lays out the content of a group node. */
  public static final NamedKey<LayoutContext> LAYER_KEY = LayoutDataKeys.groupNodeLayout;

  /** Split ids of the edge ends at the source and at the target. */
  public static final DefaultValueProperty<Object> NODE_KEY = LayoutDataKeys.sourceSplitId;

  public static final DefaultValueProperty<Object> EDGE_KEY = LayoutDataKeys.targetSplitId;

  /** A layout that keeps the drawing as it is. */
  public static final LayoutContext IDENTITY_STAGE = new LayoutContext() {
    @Override
    public void apply(@Nonnull Graph graph) {
      // the identity layout keeps every node and bend where it is
    }
  };

  private Router router;

  private boolean flipped;

  public OrthogonalLayoutStage() {
    this(null, null);
  }

  public OrthogonalLayoutStage(@Nullable LayoutContext coreLayouter, @Nullable Router router) {
    super(coreLayouter);
    this.router = router;
  }

  /** Computes the bounds of a group node from its children; null takes the union of their bounds. */
  @Nullable
  public Router getRouter() {
    return router;
  }

  public void setRouter(@Nullable Router router) {
    this.router = router;
  }

  /** Whether edges crossing a group border are straightened after the layout. */
  public boolean isFlipped() {
    return flipped;
  }

  public void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  /** Runs the stage on the graph. */
  public void commitLayout(@Nonnull Graph graph) {
    apply(graph);
  }

  /** Straightens the edges that cross a group border. */
  public void rerouteGraph(@Nonnull Graph graph) {
    straightenInterEdges(graph, ChainIndex.create(graph));
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    if (graph.isEmpty()) {
      return;
    }
    ChainIndex hierarchy = ChainIndex.create(graph);
    Cache<Node, LayoutContext> layouts = graph.getDataRegistry().get(LAYER_KEY);
    layoutContent(graph, hierarchy, layouts, hierarchy.getRoot());
    if (flipped) {
      straightenInterEdges(graph, hierarchy);
    }
  }

  /** Lays out the content of the group (the root for null), innermost groups first. */
  private void layoutContent(Graph graph, ChainIndex hierarchy, Cache<Node, LayoutContext> layouts, Node group) {
    List<Node> children = new ArrayList<>();
    for (Node child : hierarchy.getChildren(group)) {
      children.add(child);
    }
    for (Node child : children) {
      if (hierarchy.hasChildren(child)) {
        layoutContent(graph, hierarchy, layouts, child);
      }
    }
    LayoutContext layout = layouts != null && group != null ? layouts.get2(group) : null;
    if (layout == null) {
      layout = getCoreLayouter();
    }
    if (layout != null && !children.isEmpty()) {
      runOnChildren(graph, hierarchy, children, layout);
    }
    if (group != null && !children.isEmpty()) {
      Rectangle bounds = router != null
          ? router.route(graph, group, Indexable.of(children))
          : EdgeRouteUtils.computeNodeBounds(children);
      group.getLayout().setFrame(bounds);
    }
  }

  /**
   * Runs the layout on the graph made of the children and the edges between them only; the
   * content of child groups moves along with the group.
   */
  private static void runOnChildren(Graph graph, ChainIndex hierarchy, List<Node> children, LayoutContext layout) {
    Set<Node> shown = new HashSet<>(children);
    Node[] nodes = graph.getNodeArray();
    Edge[] edges = graph.getEdgeArray();
    List<Node> hiddenNodes = new ArrayList<>();
    List<Edge> hiddenEdges = new ArrayList<>();
    for (Edge edge : edges) {
      if (!shown.contains(edge.getSource()) || !shown.contains(edge.getTarget())) {
        graph.hideEdge(edge);
        hiddenEdges.add(edge);
      }
    }
    for (Node node : nodes) {
      if (!shown.contains(node)) {
        graph.hideNode(node);
        hiddenNodes.add(node);
      }
    }
    Point[] before = new Point[children.size()];
    for (int i = 0; i < children.size(); i++) {
      before[i] = children.get(i).getLayout().getLocation();
    }
    try {
      layout.apply(graph);
    } finally {
      for (Node node : hiddenNodes) {
        graph.showNode(node);
      }
      for (Edge edge : hiddenEdges) {
        graph.showEdge(edge);
      }
    }
    for (int i = 0; i < children.size(); i++) {
      Node child = children.get(i);
      if (hierarchy.hasChildren(child)) {
        Point after = child.getLayout().getLocation();
        double dx = after.x - before[i].x;
        double dy = after.y - before[i].y;
        if (dx != 0 || dy != 0) {
          moveContent(graph, hierarchy, child, dx, dy);
        }
      }
    }
  }

  /** Moves the descendants of the group and the bends of the edges among them. */
  private static void moveContent(Graph graph, ChainIndex hierarchy, Node group, double dx, double dy) {
    Set<Node> moved = new HashSet<>();
    for (Node node : hierarchy.getDescendants(group)) {
      if (node != group && moved.add(node)) {
        BoundsRect layout = node.getLayout();
        layout.setLocation(layout.getX() + dx, layout.getY() + dy);
      }
    }
    for (Edge edge : graph.getEdges()) {
      if (moved.contains(edge.getSource()) && moved.contains(edge.getTarget())) {
        for (BendPoint bend : edge.getBends()) {
          bend.setX(bend.getX() + dx);
          bend.setY(bend.getY() + dy);
        }
      }
    }
  }

  private static void straightenInterEdges(Graph graph, ChainIndex hierarchy) {
    for (Edge edge : graph.getEdges()) {
      if (hierarchy.getParent(edge.getSource()) != hierarchy.getParent(edge.getTarget())) {
        edge.clearBends();
      }
    }
  }
}
