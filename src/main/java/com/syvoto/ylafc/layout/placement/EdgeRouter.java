package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The radial tree layout. The root of each tree lies in the center; the nodes of depth d lie on
 * the d-th circle around it. Every subtree gets a wedge of the full circle, at least as wide as its
 * nodes need on their circles with {@link #getHorizontalGap()} between neighbours, and it lies
 * inside that wedge; the circles are {@link #getVerticalGap()} apart. The root is the node marked
 * under {@link #AFFECTED_NODES_KEY}, else the only node without in-edges, else the center of the
 * tree. The tree is a breadth-first spanning tree over the edges in either direction; the other
 * edges are drawn straight, or bundled along the tree as their bundle descriptors say.
 */
public class EdgeRouter implements LayoutContext {

  /** Marks the node that is taken as root (the center) of its tree. */
  public static final NamedKey<Boolean> AFFECTED_NODES_KEY = LayoutDataKeys.radialSelectedRoot;
  /** Same as {@link #AFFECTED_NODES_KEY}. */
  public static final NamedKey<Boolean> NODES = AFFECTED_NODES_KEY;
  /**
   * Marks the nodes whose children lie alternately on their circle and on a second circle a little
   * further out (interleaved), so that they need only about half the angle.
   */
  public static final NamedKey<Boolean> HIDDEN_NODES = LayoutDataKeys.interleavedNodes;
  /** The order of the out-edges (the edges to the children) of each node, clockwise. */
  public static final NamedKey<Comparator<Edge>> GRAPH_MODEL = LayoutDataKeys.radialTreeOutEdgeComparison;
  /** Marks the edges that are read against their direction when the root is chosen. */
  public static final DefaultValueProperty<Boolean> EDGES = LayoutDataKeys.reversedEdges;

  private int horizontalGap = 10;
  private int verticalGap = 40;
  private final Config edgeBundling = new Config();
  private final EdgeRoutingConfig components = new EdgeRoutingConfig(this::layoutTrees);
  private final OrientedLayouter orientation = new OrientedLayouter(components, Orientation.TOP_TO_BOTTOM);

  public EdgeRouter() {
    FlagSet flags = new FlagSet();
    // edges without their own bundle descriptor stay straight
    flags.setEnabled(false);
    edgeBundling.setDefaultFlags(flags);
  }

  /** The least free space between two nodes on the same circle. */
  public int getHorizontalGap() {
    return horizontalGap;
  }

  public void setHorizontalGap(int gap) {
    if (gap < 0) {
      throw new IllegalArgumentException("gap < 0");
    }
    this.horizontalGap = gap;
  }

  /** The least free space between the nodes of two consecutive circles. */
  public int getVerticalGap() {
    return verticalGap;
  }

  public void setVerticalGap(int gap) {
    if (gap < 0) {
      throw new IllegalArgumentException("gap < 0");
    }
    this.verticalGap = gap;
  }

  /** The bundling of the edges that are no tree edges (default: none). */
  @Nonnull
  public Config getEdgeBundling() {
    return edgeBundling;
  }

  /** The stage that lays out each connected component on its own and arranges the components. */
  @Nonnull
  public EdgeRoutingConfig getComponentLayouter() {
    return components;
  }

  /** The stage that turns or mirrors the result. */
  @Nonnull
  public OrientedLayouter getOrientation() {
    return orientation;
  }

  @Override
  public void apply(@Nonnull Graph graph) {
    orientation.apply(graph);
  }

  /** Lays out each tree of the graph radially; several trees stand side by side. */
  private void layoutTrees(@Nonnull Graph graph) {
    if (graph.isEmpty()) {
      return;
    }
    Map<Node, List<Node>> children = new IdentityHashMap<>();
    Map<Node, Edge> parentEdge = new IdentityHashMap<>();
    List<Node> roots = buildTrees(graph, children, parentEdge);

    double x = 0;
    for (Node root : roots) {
      new Tree(graph, root, children).place();
      double[] box = bounds(root, children);
      double dx = x - box[0];
      double dy = -box[1];
      for (Node n : subtree(root, children)) {
        BoundsRect b = n.getLayout();
        b.setLocation(b.getX() + dx, b.getY() + dy);
      }
      x += box[2] - box[0] + horizontalGap + verticalGap;
    }

    Map<Edge, Boolean> treeEdges = new IdentityHashMap<>();
    for (Edge e : parentEdge.values()) {
      treeEdges.put(e, true);
    }
    List<Edge> others = new ArrayList<>();
    for (Edge e : graph.getEdges()) {
      e.clearBends();
      if (!treeEdges.containsKey(e) && !e.isSelfLoop()) {
        others.add(e);
      }
    }
    if (!others.isEmpty()) {
      bundle(graph, others);
    }
  }

  /** Bends the edges that are no tree edges along the tree, as far as their descriptors ask. */
  private void bundle(Graph graph, List<Edge> others) {
    Cache<Edge, Boolean> selection = ValueMaps.createEdgeMap(Boolean.class, false);
    for (Edge e : others) {
      selection.set(e, true);
    }
    Config previous = graph.getRegistry().getValue(SelectionMarker.SELECTION_MARKER_KEY);
    graph.getRegistry().putValue(Config.class, SelectionMarker.SELECTION_MARKER_KEY, edgeBundling);
    try {
      SelectionMarker marker = new SelectionMarker();
      marker.setSelection(selection);
      marker.apply(graph);
    } finally {
      graph.getRegistry().removeValue(SelectionMarker.SELECTION_MARKER_KEY);
      if (previous != null) {
        graph.getRegistry().putValue(Config.class, SelectionMarker.SELECTION_MARKER_KEY, previous);
      }
    }
  }

  /**
   * Chooses the root of each connected component and collects the children of every node of its
   * breadth-first tree, ordered by the out-edge comparator of the parent.
   */
  private static List<Node> buildTrees(Graph graph, Map<Node, List<Node>> children, Map<Node, Edge> parentEdge) {
    ValueMap2<Node, Boolean> marked = graph.getDataProvider().get(AFFECTED_NODES_KEY);
    ValueMap2<Edge, Boolean> reversed = graph.getDataProvider().get(EDGES);
    ValueMap2<Node, Comparator<Edge>> comparators = graph.getDataProvider().get(GRAPH_MODEL);

    Map<Node, Integer> component = new IdentityHashMap<>();
    List<List<Node>> members = new ArrayList<>();
    for (Node n : graph.getNodes()) {
      if (component.containsKey(n)) {
        continue;
      }
      List<Node> list = new ArrayList<>();
      component.put(n, members.size());
      ArrayDeque<Node> queue = new ArrayDeque<>();
      queue.add(n);
      while (!queue.isEmpty()) {
        Node u = queue.poll();
        list.add(u);
        for (Edge e : u.getEdges()) {
          Node v = e.opposite(u);
          if (!component.containsKey(v)) {
            component.put(v, members.size());
            queue.add(v);
          }
        }
      }
      members.add(list);
    }

    List<Node> roots = new ArrayList<>();
    for (List<Node> list : members) {
      Node root = null;
      if (marked != null) {
        for (Node n : list) {
          if (Boolean.TRUE.equals(marked.get2(n))) {
            root = n;
            break;
          }
        }
      }
      if (root == null) {
        Node source = null;
        int sources = 0;
        for (Node n : list) {
          int in = 0;
          for (Edge e : n.getEdges()) {
            if (e.isSelfLoop()) {
              continue;
            }
            boolean back = reversed != null && Boolean.TRUE.equals(reversed.get2(e));
            if ((e.getTarget() == n) != back) {
              in++;
            }
          }
          if (in == 0) {
            source = n;
            sources++;
          }
        }
        root = sources == 1 ? source : center(list);
      }
      roots.add(root);

      children.put(root, new ArrayList<>());
      ArrayDeque<Node> queue = new ArrayDeque<>();
      queue.add(root);
      while (!queue.isEmpty()) {
        Node u = queue.poll();
        List<Edge> treeEdges = new ArrayList<>();
        for (Edge e : u.getEdges()) {
          Node v = e.opposite(u);
          if (!e.isSelfLoop() && !children.containsKey(v)) {
            children.put(v, new ArrayList<>());
            parentEdge.put(v, e);
            treeEdges.add(e);
          }
        }
        Comparator<Edge> comparator = comparators != null ? comparators.get2(u) : null;
        if (comparator != null) {
          treeEdges.sort(comparator);
        }
        for (Edge e : treeEdges) {
          Node v = e.opposite(u);
          children.get(u).add(v);
          queue.add(v);
        }
      }
    }
    return roots;
  }

  /** The node that is left when the leaves of the component are peeled off round by round. */
  private static Node center(List<Node> list) {
    Map<Node, Integer> degrees = new IdentityHashMap<>();
    ArrayDeque<Node> leaves = new ArrayDeque<>();
    for (Node n : list) {
      int degree = 0;
      for (Edge e : n.getEdges()) {
        if (!e.isSelfLoop()) {
          degree++;
        }
      }
      degrees.put(n, degree);
      if (degree <= 1) {
        leaves.add(n);
      }
    }
    Node last = list.get(0);
    while (!leaves.isEmpty()) {
      Node leaf = leaves.poll();
      last = leaf;
      degrees.put(leaf, -1);
      for (Edge e : leaf.getEdges()) {
        Node other = e.opposite(leaf);
        if (e.isSelfLoop() || degrees.get(other) < 0) {
          continue;
        }
        int degree = degrees.get(other) - 1;
        degrees.put(other, degree);
        if (degree == 1) {
          leaves.add(other);
        }
      }
    }
    return last;
  }

  private static List<Node> subtree(Node root, Map<Node, List<Node>> children) {
    List<Node> result = new ArrayList<>();
    ArrayDeque<Node> queue = new ArrayDeque<>();
    queue.add(root);
    while (!queue.isEmpty()) {
      Node u = queue.poll();
      result.add(u);
      queue.addAll(children.get(u));
    }
    return result;
  }

  /** minX, minY, maxX, maxY of the boxes of the tree. */
  private static double[] bounds(Node root, Map<Node, List<Node>> children) {
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Node n : subtree(root, children)) {
      BoundsRect b = n.getLayout();
      box[0] = Math.min(box[0], b.getX());
      box[1] = Math.min(box[1], b.getY());
      box[2] = Math.max(box[2], b.getX() + b.getWidth());
      box[3] = Math.max(box[3], b.getY() + b.getHeight());
    }
    return box;
  }

  /** One tree while it is laid out around its root. */
  private final class Tree {
    private final Map<Node, List<Node>> children;
    private final Node root;
    private final Map<Node, Integer> depth = new HashMap<>();
    /** Half the diagonal of each node's box with its margins. */
    private final Map<Node, Double> radius = new HashMap<>();
    /** The children of interleaved nodes that lie on the outer of the two circles. */
    private final Map<Node, Boolean> outer = new HashMap<>();
    /** The children of interleaved nodes (with at least one sibling). */
    private final Map<Node, Boolean> shared = new HashMap<>();
    /** For these children, the largest radius among the siblings. */
    private final Map<Node, Double> sharedRadius = new HashMap<>();
    /** The angle each subtree needs. */
    private final Map<Node, Double> need = new HashMap<>();
    private final ValueMap2<Node, Boolean> interleaved;
    private final List<Node> order;
    private double[] circles;
    /** How far the second circle of the interleaved children of each depth lies out. */
    private double[] steps;

    Tree(Graph graph, Node root, Map<Node, List<Node>> children) {
      this.children = children;
      this.root = root;
      this.interleaved = graph.getDataProvider().get(HIDDEN_NODES);
      ValueMap2<Node, InsetsD> margins = graph.getDataProvider().get(LayoutDefaults.NODE_MARGIN_KEY);
      this.order = subtree(root, children);
      depth.put(root, 0);
      shared.put(root, false);
      outer.put(root, false);
      int deepest = 0;
      for (Node n : order) {
        int d = depth.get(n);
        deepest = Math.max(deepest, d);
        BoundsRect b = n.getLayout();
        double w = b.getWidth();
        double h = b.getHeight();
        InsetsD m = margins != null ? margins.get2(n) : null;
        if (m != null) {
          w += m.left + m.right;
          h += m.top + m.bottom;
        }
        radius.put(n, 0.5 * Math.sqrt(w * w + h * h));
        List<Node> list = children.get(n);
        boolean alternate = interleaved != null && Boolean.TRUE.equals(interleaved.get2(n)) && list.size() > 1;
        double widest = 0;
        for (Node c : list) {
          BoundsRect cb = c.getLayout();
          InsetsD cm = margins != null ? margins.get2(c) : null;
          double cw = cb.getWidth() + (cm != null ? cm.left + cm.right : 0);
          double ch = cb.getHeight() + (cm != null ? cm.top + cm.bottom : 0);
          widest = Math.max(widest, 0.5 * Math.sqrt(cw * cw + ch * ch));
        }
        for (int i = 0; i < list.size(); i++) {
          sharedRadius.put(list.get(i), widest);
          depth.put(list.get(i), d + 1);
          shared.put(list.get(i), alternate);
          outer.put(list.get(i), alternate && i % 2 == 1);
        }
      }
      double[] largest = new double[deepest + 1];
      boolean[] hasOuter = new boolean[deepest + 1];
      for (Node n : order) {
        int d = depth.get(n);
        largest[d] = Math.max(largest[d], radius.get(n));
        hasOuter[d] |= outer.get(n);
      }
      circles = new double[deepest + 1];
      steps = new double[deepest + 1];
      for (int d = 1; d <= deepest; d++) {
        steps[d] = hasOuter[d] ? 2 * largest[d] + verticalGap : 0;
        circles[d] = circles[d - 1] + steps[d - 1] + largest[d - 1] + verticalGap + largest[d];
      }
    }

    /** The angle a node of the given radius takes on a circle, with half the gap on each side. */
    private double angle(double nodeRadius, double circle) {
      double half = nodeRadius + horizontalGap * 0.5;
      return half >= circle ? Math.PI : 2 * Math.asin(half / circle);
    }

    /**
     * The angle the node itself needs on its circle. Children of an interleaved node lie alternately
     * on two circles, so each needs half the angle of the widest of them.
     */
    private double own(Node n) {
      int d = depth.get(n);
      if (shared.get(n)) {
        return angle(sharedRadius.get(n), circles[d]) * 0.5;
      }
      return angle(radius.get(n), circles[d]);
    }

    /** Computes the angle of every subtree, leaves first; the sum for the root's children. */
    private double measure() {
      for (int i = order.size() - 1; i >= 0; i--) {
        Node n = order.get(i);
        if (n == root) {
          continue;
        }
        double sum = 0;
        for (Node c : children.get(n)) {
          sum += need.get(c);
        }
        need.put(n, Math.max(own(n), sum));
      }
      double total = 0;
      for (Node c : children.get(root)) {
        total += need.get(c);
      }
      return total;
    }

    void place() {
      root.getLayout().setCenter(0, 0);
      if (children.get(root).isEmpty()) {
        return;
      }
      // widen the circles until the subtrees fit around the root
      double total = measure();
      for (int round = 0; round < 100 && total > 2 * Math.PI; round++) {
        double factor = Math.max(1.01, total / (2 * Math.PI));
        for (int d = 1; d < circles.length; d++) {
          circles[d] *= factor;
        }
        total = measure();
      }
      // the wedges go round from the top; a single child lies below the root
      placeChildren(root, -Math.PI * 0.5, 2 * Math.PI);
    }

    /** Places the children of n in the wedge from start over width (angles in radians). */
    private void placeChildren(Node n, double start, double width) {
      List<Node> list = children.get(n);
      double sum = 0;
      for (Node c : list) {
        sum += need.get(c);
      }
      double a = start;
      for (Node c : list) {
        double wedge = sum > 0 ? width * need.get(c) / sum : width / list.size();
        double mid = a + wedge * 0.5;
        int d = depth.get(c);
        double r = circles[d] + (outer.get(c) ? steps[d] : 0);
        c.getLayout().setCenter(r * Math.cos(mid), r * Math.sin(mid));
        placeChildren(c, a, wedge);
        a += wedge;
      }
    }
  }
}
