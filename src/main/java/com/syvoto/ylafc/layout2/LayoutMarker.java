package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Radial group layout: draws the group hierarchy as a cactus. Each group node becomes a circle,
 * its children are placed around it on the side turned away from its own parent (all around it
 * for a top-level node), each child's circle overlapping the parent circle by the child's
 * {@link #NODE_SPACING parent overlap ratio}. The children of a node marked under
 * {@link #NODE_FILTER} (a collapsed subtree root) are placed inside its circle. Children follow
 * the order given under {@link #NODE_COMPARATOR}, else their current order around the parent.
 * Afterwards the free angle around each node is spread evenly by {@link RadialChildPlacer}, and
 * every edge runs straight. Several top-level trees are placed next to each other in a row.
 */
public class LayoutMarker extends AbstractLayouter {

  /** Marks the collapsed subtree roots: their children lie inside their circle. */
  public static final NamedKey<Boolean> NODE_FILTER = LayoutDataKeys.collapsedSubtreeRoots;

  /** How far the circle of a node reaches into the circle of its parent: 0 touching, 1 to its center line. */
  public static final NamedKey<Double> NODE_SPACING = LayoutDataKeys.parentOverlapRatio;

  /** The order of the children of each node. */
  public static final NamedKey<Comparator<Node>> NODE_COMPARATOR = LayoutDataKeys.radialGroupChildNodeComparison;

  /** Room kept between neighbouring children and between the top-level trees. */
  private static final double NODE_DISTANCE = 10;

  private final OrientedLayouter orientation;

  private ClusterMode style = ClusterMode.CONSIDER;

  private double rootArc = 360;

  private boolean rotateLabels;

  // The state of a run, read by RadialChildPlacer.
  Graph graph;
  ChainIndex hierarchy;
  ValueMap2<Node, Double> angles;
  ValueMap2<Node, Integer> childIndices;
  ValueMap2<Node, Boolean> skipChildPlacement;
  ValueMap2<Node, Boolean> useLeafOrder;
  double rootGapAngle;

  /** Circle radius, extent of the subtree from the node center, distance to the parent center, angular span. */
  private HashMap<Node, double[]> measures;

  public LayoutMarker() {
    super((LayoutContext) null);
    this.orientation = new OrientedLayouter(this::place, Orientation.TOP_TO_BOTTOM);
  }

  /** The stage that turns or mirrors the result. */
  @Nonnull
  public final OrientedLayouter getOrientation() {
    return orientation;
  }

  /** How node labels are taken into account (IGNORE: not at all). */
  @Nonnull
  public final ClusterMode getStyle() {
    return style;
  }

  public final void setStyle(@Nonnull ClusterMode style) {
    this.style = style;
  }

  /** The angle in degrees around a top-level node that its children may take. */
  public final double getRootArc() {
    return rootArc;
  }

  public final void setRootArc(double rootArc) {
    this.rootArc = Math.max(1, Math.min(360, rootArc));
  }

  /** Whether the labels of leaves turn along with them in the ray-like label styles. */
  public final boolean isRotateLabels() {
    return rotateLabels;
  }

  public final void setRotateLabels(boolean rotateLabels) {
    this.rotateLabels = rotateLabels;
  }

  /** Whether per-node options are given for this run. */
  final boolean hasNodeOptions() {
    return skipChildPlacement != null && useLeafOrder != null;
  }

  /** Sorts the list with the comparator. */
  static <T> void sort(@Nonnull Class<T> type, @Nonnull List<T> list, @Nonnull Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  /**
   * The signed angle at <code>b</code> from the direction towards <code>a</code> to the direction
   * towards <code>c</code>, in (-&pi;, &pi;].
   */
  static double angleBetween(@Nonnull Point b, @Nonnull Point a, @Nonnull Point c) {
    double angle = Math.atan2(c.y - b.y, c.x - b.x) - Math.atan2(a.y - b.y, a.x - b.x);
    while (angle <= -Math.PI) {
      angle += 2 * Math.PI;
    }
    while (angle > Math.PI) {
      angle -= 2 * Math.PI;
    }
    return angle;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    orientation.apply(graph);
  }

  /** Places the nodes of the graph as it reaches the core of this layout. */
  private void place(@Nonnull Graph graph) {
    if (graph.isEmpty()) {
      return;
    }
    this.graph = graph;
    this.hierarchy = ChainIndex.of(graph);
    Cache<Node, Double> angleMap = graph.createNodeMap(Double.class, 0d);
    Cache<Node, Integer> indexMap = graph.createNodeMap(Integer.class, 0);
    this.angles = angleMap;
    this.childIndices = indexMap;
    Cache<Node, Boolean> collapsed = graph.getDataRegistry().get(NODE_FILTER);
    // The children of a collapsed subtree root keep their places inside it.
    this.skipChildPlacement = collapsed != null
        ? ValueMap2.<Node, Boolean>fromFunction(node -> Boolean.TRUE.equals(collapsed.get2(node))) : null;
    // No data names a leaf order; the leaves of a subtree never replace its children.
    this.useLeafOrder = collapsed != null ? ValueMap2.<Node, Boolean>fromFunction(node -> Boolean.FALSE) : null;
    this.rootGapAngle = Math.toRadians(rootArc);
    this.measures = new HashMap<>();
    try {
      Cache<Node, Double> ratios = graph.getDataRegistry().get(NODE_SPACING);
      Cache<Node, Comparator<Node>> comparators = graph.getDataRegistry().get(NODE_COMPARATOR);
      List<Node> roots = new ArrayList<>();
      for (Node root : hierarchy.getRoots()) {
        roots.add(root);
        measure(root, ratios, collapsed, comparators);
      }
      double x = 0;
      boolean single = roots.size() == 1;
      for (Node root : roots) {
        double extent = measures.get(root)[1];
        Point center = single ? root.getLayout().getCenter() : new Point(x + extent, 0);
        root.getLayout().setCenter(center.x, center.y);
        angleMap.put2(root, Math.PI);
        placeChildren(root, Math.PI - rootGapAngle / 2, rootGapAngle, true);
        if (hierarchy.hasChildren(root)) {
          new RadialChildPlacer(this).arrangeSubtree(root);
        }
        x += 2 * extent + NODE_DISTANCE;
      }
      for (Node node : graph.getNodeArray()) {
        if (hierarchy.hasChildren(node)) {
          double r = measures.get(node)[0];
          Point c = node.getLayout().getCenter();
          node.getLayout().setFrame(new com.syvoto.ylafc.geometry.Rectangle(c.x - r, c.y - r, 2 * r, 2 * r));
        }
      }
      for (Edge edge : graph.getEdgeArray()) {
        edge.resetPath();
      }
    } finally {
      graph.disposeMap(angleMap);
      graph.disposeMap(indexMap);
      this.measures = null;
      this.hierarchy = null;
      this.graph = null;
    }
  }

  /**
   * Computes bottom-up the circle radius of the node and the extent of its subtree, and orders its
   * children. The radius of a group node is the smallest one that leaves room for all children
   * around it (within half a turn for a child group, within the root arc for a top-level node).
   */
  private void measure(Node node, @Nullable Cache<Node, Double> ratios, @Nullable Cache<Node, Boolean> collapsed,
      @Nullable Cache<Node, Comparator<Node>> comparators) {
    double own = ownRadius(node);
    if (!hierarchy.hasChildren(node)) {
      measures.put(node, new double[] {own, own, 0, 0});
      return;
    }
    List<Node> children = new ArrayList<>();
    for (Node child : hierarchy.getChildren(node)) {
      measure(child, ratios, collapsed, comparators);
      children.add(child);
    }
    Comparator<Node> comparator = comparators != null ? comparators.get2(node) : null;
    if (comparator != null) {
      sort(Node.class, children, comparator);
    } else {
      Point c = node.getLayout().getCenter();
      children.sort(Comparator.comparingDouble(child -> {
        Point p = child.getLayout().getCenter();
        double a = Math.atan2(p.y - c.y, p.x - c.x);
        return a <= 0 ? a + 2 * Math.PI : a;
      }));
    }
    for (int i = 0; i < children.size(); i++) {
      childIndices.put2(children.get(i), i);
    }
    boolean inside = collapsed != null && Boolean.TRUE.equals(collapsed.get2(node));
    double arc = hierarchy.getParent(node) == null ? Math.toRadians(rootArc) : Math.PI;
    double low = own;
    double high = Math.max(own, 1);
    while (!fits(children, high, ratios, inside, arc)) {
      high *= 2;
    }
    for (int i = 0; i < 50 && high - low > 0.01; i++) {
      double mid = (low + high) / 2;
      if (fits(children, mid, ratios, inside, arc)) {
        high = mid;
      } else {
        low = mid;
      }
    }
    double radius = high;
    double extent = radius;
    for (Node child : children) {
      double[] m = measures.get(child);
      m[2] = distance(radius, m[0], ratio(ratios, child), inside);
      m[3] = span(m, m[2], inside);
      extent = Math.max(extent, m[2] + (inside ? m[0] : m[1]));
    }
    measures.put(node, new double[] {radius, extent, 0, 0});
  }

  /** Whether the children fit around a circle of the given radius within the arc. */
  private boolean fits(List<Node> children, double radius, @Nullable Cache<Node, Double> ratios, boolean inside,
      double arc) {
    double total = 0;
    for (Node child : children) {
      double[] m = measures.get(child);
      double d = distance(radius, m[0], ratio(ratios, child), inside);
      double reach = inside ? m[0] : m[1];
      if (inside ? d < 0 || d + reach > radius + 1e-9 : d <= reach) {
        return false;
      }
      total += span(m, d, inside);
    }
    return total <= arc;
  }

  /** The distance of a child center from the parent center. */
  private static double distance(double radius, double childRadius, double ratio, boolean inside) {
    return inside ? radius - childRadius : radius + childRadius * (1 - ratio);
  }

  /** The angle a child subtree takes around its parent, with room for the node distance. */
  private static double span(double[] m, double d, boolean inside) {
    double reach = (inside ? m[0] : m[1]) + NODE_DISTANCE / 2;
    if (d <= 0) {
      return 2 * Math.PI;
    }
    return reach >= d ? Math.PI : 2 * Math.asin(reach / d);
  }

  private static double ratio(@Nullable Cache<Node, Double> ratios, Node node) {
    Double value = ratios != null ? ratios.get2(node) : null;
    return value != null ? Math.max(0, Math.min(1, value)) : 0;
  }

  /** Half the larger side of the node (at least its minimum group size), grown by its margins and labels. */
  private double ownRadius(Node node) {
    BoundsRect box = node.getLayout();
    double own = Math.max(box.getWidth(), box.getHeight()) / 2;
    if (hierarchy.hasChildren(node)) {
      own = RadialChildPlacer.nodeHalfSize(graph, node);
    }
    if (style != ClusterMode.IGNORE) {
      own = Math.max(own, RadialChildPlacer.subtreeRadius(node, 2, true));
    }
    InsetsD margin = LabelInsetsCalculator.getInsets(graph, node);
    if (margin != null) {
      own += Math.max(Math.max(margin.top, margin.bottom), Math.max(margin.left, margin.right));
    }
    return Math.max(own, 1);
  }

  /**
   * Places the children of the node around it, in their order, within the arc from
   * <code>start</code> of the given width, the free angle spread evenly between them (and at both
   * ends unless the arc is the full turn); then their own children, each turned away from the node.
   */
  private void placeChildren(Node node, double start, double arc, boolean root) {
    if (!hierarchy.hasChildren(node)) {
      return;
    }
    Node[] children = new Node[hierarchy.getChildren(node).size()];
    for (Node child : hierarchy.getChildren(node)) {
      children[childIndices.get2(child)] = child;
    }
    double used = 0;
    for (Node child : children) {
      used += measures.get(child)[3];
    }
    boolean fullTurn = arc >= 2 * Math.PI - 1e-9;
    double gap = Math.max(0, arc - used) / (fullTurn ? children.length : children.length + 1);
    Point c = node.getLayout().getCenter();
    double angle = start + (fullTurn ? gap / 2 : gap);
    for (int i = 0; i < children.length; i++) {
      Node child = children[i];
      double[] m = measures.get(child);
      double direction = angle + m[3] / 2;
      child.getLayout().setCenter(c.x + m[2] * Math.cos(direction), c.y + m[2] * Math.sin(direction));
      angles.put2(child, direction);
      angle += m[3] + gap;
    }
    if (!root) {
      // RadialChildPlacer measures the children around the node from (angle - pi/2) on, the first
      // child lying in (0, 2pi]: the node's angle is given in that turn.
      double first = angle(children[0], c);
      double offset = (fullTurn ? gap / 2 : gap) + measures.get(children[0])[3] / 2;
      angles.put2(node, first - offset + Math.PI / 2);
    }
    for (Node child : children) {
      double away = angles.get2(child);
      placeChildren(child, away - Math.PI / 2, Math.PI, false);
    }
  }

  /** The direction from the point to the node center in (0, 2pi]. */
  private static double angle(Node node, Point from) {
    Point p = node.getLayout().getCenter();
    double a = Math.atan2(p.y - from.y, p.x - from.x);
    return a <= 0 ? a + 2 * Math.PI : a;
  }
}
