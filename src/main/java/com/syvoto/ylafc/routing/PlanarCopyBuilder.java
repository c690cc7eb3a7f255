package com.syvoto.ylafc.routing;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * The routing graph in which PlanarEdgeRouter searches the way of one edge through the embedding.
 * The nodes of the embedding are numbered bottom-up (a topological order of the darts, each pair
 * oriented by its state: 1 upwards, 2 downwards; the numbering is turned round when the edge to
 * route runs downwards, so that its way always leads up). A face has one copy per level gap from
 * the one below its lowest node (offset) to the one above its highest node, copy i for the gap above
 * level offset + i (so that a way can leave the face's highest node or reach its lowest one); a copy
 * leads to the next copy up in the same face for free. Next to each dart and at
 * each gap that the dart spans, the copies of the two faces at its sides are joined both ways by a
 * crossing of the dart: it costs the crossing cost of the edge (see
 * {@link LayoutContext#getWeight}), a thousand times that for an edge of the source filter
 * (edges to keep) and almost nothing for an edge of the target filter (edges added for the
 * routing, which are removed afterwards). The outer face (the one at the first outgoing dart of
 * the lowest node) is split along its lowest and highest node into two columns of copies, one for
 * each side, which the way cannot pass between.
 */
final class PlanarCopyBuilder {
  private static final double KEPT_FACTOR = 1000.0;
  private static final double ADDED_COST = 0.001;

  private final LayoutContext context;
  private final EdgeSequencer sequencer;
  @Nullable
  private ValueMap2<Edge, Boolean> sourceFilter;
  @Nullable
  private ValueMap2<Edge, Boolean> targetFilter;
  private Graph copyGraph;
  private ValueMap2<Edge, Double> costs;
  private final Map<Edge, Edge> crossed = new HashMap<Edge, Edge>();
  private final Map<Node, String> labels = new HashMap<Node, String>();
  private final Map<Node, Integer> levels = new HashMap<Node, Integer>();
  private final Map<EdgeList, Integer> offsets = new HashMap<EdgeList, Integer>();
  private final Map<EdgeList, List<Node>> columns = new HashMap<EdgeList, List<Node>>();
  /** The second column of the outer face and the darts of the outer face that lie at it. */
  @Nullable
  private List<Node> mirrorColumn;
  private final java.util.Set<Edge> mirrorSide = new java.util.HashSet<Edge>();
  @Nullable
  private EdgeList outerFace;
  @Nullable
  private NodeList<Edge> pending;

  PlanarCopyBuilder(@Nonnull LayoutContext context, @Nonnull EdgeSequencer sequencer) {
    this.context = context;
    this.sequencer = sequencer;
  }

  public void setSourceFilter(@Nullable ValueMap2<Edge, Boolean> filter) {
    this.sourceFilter = filter;
  }

  public void setTargetFilter(@Nullable ValueMap2<Edge, Boolean> filter) {
    this.targetFilter = filter;
  }

  /** The edges that are still to be routed after this one. */
  @Nullable
  public NodeList<Edge> getPending() {
    return pending;
  }

  /** Builds the routing graph for the way of the edge; the other edges still to route are given. */
  public void init(@Nonnull Edge edge, @Nullable NodeList<Edge> sequence) {
    this.pending = sequence;
    this.copyGraph = new Graph();
    this.costs = copyGraph.createEdgeMap(Double.class, 0.0);
    Graph graph = context.getGraph();
    number(graph, levels);
    Integer from = levels.get(edge.source());
    Integer to = levels.get(edge.target());
    if (from != null && to != null && from.intValue() > to.intValue()) {
      int top = graph.nodeCount() - 1;
      for (Map.Entry<Node, Integer> entry : levels.entrySet()) {
        entry.setValue(top - entry.getValue().intValue());
      }
    }
    Node bottom = null;
    Node top = null;
    for (Map.Entry<Node, Integer> entry : levels.entrySet()) {
      if (bottom == null || entry.getValue() < levels.get(bottom)) {
        bottom = entry.getKey();
      }
      if (top == null || entry.getValue() > levels.get(top)) {
        top = entry.getKey();
      }
    }
    outerFace = findOuterFace(bottom, top);
    for (EdgeList face : context.getEdgeLists()) {
      int low = Integer.MAX_VALUE;
      int high = Integer.MIN_VALUE;
      for (Edge dart : face.getEdges()) {
        int level = levelOf(dart.source());
        low = Math.min(low, level);
        high = Math.max(high, level);
      }
      if (low > high) {
        continue;
      }
      offsets.put(face, low - 1);
      int size = high - low + 2;
      columns.put(face, createColumn(face, size, ""));
      if (face == outerFace) {
        mirrorColumn = createColumn(face, size, "'");
        splitOuterFace(face, bottom, top);
      }
    }
    // the crossings, once for each pair of darts
    for (Edge dart : graph.getEdgeArray()) {
      Edge twin = context.getReversed(dart);
      if (twin == null || context.isReversed(dart)) {
        continue;
      }
      EdgeList left = context.listOf(dart);
      EdgeList right = context.listOf(twin);
      if (left == null || right == null || left == right || !columns.containsKey(left) || !columns.containsKey(right)) {
        continue;
      }
      int low = Math.min(levelOf(dart.source()), levelOf(dart.target()));
      int high = Math.max(levelOf(dart.source()), levelOf(dart.target()));
      double cost = crossingCost(dart);
      List<Node> leftCopies = copiesOf(dart);
      List<Node> rightCopies = copiesOf(twin);
      int leftOffset = offsets.get(left);
      int rightOffset = offsets.get(right);
      for (int level = low; level < high; level++) {
        int i = level - leftOffset;
        int j = level - rightOffset;
        if (i < 0 || i >= leftCopies.size() || j < 0 || j >= rightCopies.size()) {
          continue;
        }
        Edge across = copyGraph.createEdge(leftCopies.get(i), rightCopies.get(j));
        costs.put2(across, cost);
        crossed.put(across, dart);
        Edge back = copyGraph.createEdge(rightCopies.get(j), leftCopies.get(i));
        costs.put2(back, cost);
        crossed.put(back, twin);
      }
    }
  }

  private List<Node> createColumn(EdgeList face, int size, String mark) {
    List<Node> column = new ArrayList<Node>(size);
    Node below = null;
    for (int i = 0; i < size; i++) {
      Node copy = copyGraph.createNode();
      setLabel(copy, "F" + face.hashCode() + mark + ":" + (offsets.get(face) + i));
      column.add(copy);
      if (below != null) {
        costs.put2(copyGraph.createEdge(below, copy), 0.0);
      }
      below = copy;
    }
    return column;
  }

  /** The darts of the outer face from its highest node round to its lowest node lie at the mirror column. */
  private void splitOuterFace(EdgeList face, Node bottom, Node top) {
    List<Edge> darts = new ArrayList<Edge>();
    for (Edge dart : face.getEdges()) {
      darts.add(dart);
    }
    int start = -1;
    for (int i = 0; i < darts.size() && start < 0; i++) {
      if (darts.get(i).source() == top) {
        start = i;
      }
    }
    if (start < 0) {
      return;
    }
    for (int k = 0; k < darts.size(); k++) {
      Edge dart = darts.get((start + k) % darts.size());
      if (k > 0 && dart.source() == bottom) {
        break;
      }
      mirrorSide.add(dart);
    }
  }

  /**
   * The outer face: the face of the first outgoing dart of the lowest node when it holds the
   * highest node too, else the face set as outer face of the embedding when it holds both, else
   * the largest face that holds both; null when no face does.
   */
  @Nullable
  private EdgeList findOuterFace(@Nullable Node bottom, @Nullable Node top) {
    if (bottom == null || top == null) {
      return null;
    }
    List<EdgeList> candidates = new ArrayList<EdgeList>();
    Edge first = sequencer.getFirstOutgoing(bottom);
    if (first != null && first.source() == bottom) {
      candidates.add(context.listOf(first));
    }
    Object set = context.getResult().getList();
    if (set instanceof EdgeList) {
      candidates.add((EdgeList) set);
    }
    for (EdgeList face : candidates) {
      if (face != null && holds(face, bottom) && holds(face, top)) {
        return face;
      }
    }
    EdgeList best = null;
    for (EdgeList face : context.getEdgeLists()) {
      if (holds(face, bottom) && holds(face, top) && (best == null || face.getEdges().size() > best.getEdges().size())) {
        best = face;
      }
    }
    return best;
  }

  private static boolean holds(EdgeList face, Node node) {
    for (Edge dart : face.getEdges()) {
      if (dart.source() == node) {
        return true;
      }
    }
    return false;
  }

  /**
   * Numbers the nodes 0 to n - 1 in a topological order of the oriented darts; on a cycle the
   * node with the fewest unnumbered predecessors goes next.
   */
  private void number(Graph graph, Map<Node, Integer> result) {
    Map<Node, List<Node>> above = new HashMap<Node, List<Node>>();
    Map<Node, Integer> below = new HashMap<Node, Integer>();
    for (Node node : graph.nodes()) {
      above.put(node, new ArrayList<Node>());
      below.put(node, 0);
    }
    for (Edge dart : graph.edges()) {
      if (context.isReversed(dart) || dart.isSelfLoop()) {
        continue;
      }
      int state = sequencer.getState(dart);
      Node lower = state == 1 ? dart.source() : state == 2 ? dart.target() : null;
      if (lower == null) {
        continue;
      }
      Node upper = dart.opposite(lower);
      above.get(lower).add(upper);
      below.put(upper, below.get(upper) + 1);
    }
    ArrayDeque<Node> free = new ArrayDeque<Node>();
    for (Node node : graph.nodes()) {
      if (below.get(node) == 0) {
        free.add(node);
      }
    }
    int level = 0;
    while (result.size() < graph.nodeCount()) {
      Node next = null;
      while (!free.isEmpty() && next == null) {
        Node candidate = free.poll();
        if (!result.containsKey(candidate)) {
          next = candidate;
        }
      }
      if (next == null) {
        for (Node node : graph.nodes()) {
          if (!result.containsKey(node) && (next == null || below.get(node) < below.get(next))) {
            next = node;
          }
        }
      }
      result.put(next, level++);
      for (Node upper : above.get(next)) {
        int count = below.get(upper) - 1;
        below.put(upper, count);
        if (count == 0 && !result.containsKey(upper)) {
          free.add(upper);
        }
      }
    }
  }

  private int levelOf(Node node) {
    Integer level = levels.get(node);
    return level != null ? level.intValue() : 0;
  }

  private double crossingCost(Edge dart) {
    Edge twin = context.getReversed(dart);
    if (isMarked(targetFilter, dart) || isMarked(targetFilter, twin)) {
      return ADDED_COST;
    }
    double cost = Math.max(ADDED_COST, context.getWeight(dart));
    if (isMarked(sourceFilter, dart) || isMarked(sourceFilter, twin)
        || isMarked(sourceFilter, context.getOriginal(dart))) {
      cost *= KEPT_FACTOR;
    }
    return cost;
  }

  private static boolean isMarked(@Nullable ValueMap2<Edge, Boolean> filter, @Nullable Edge edge) {
    if (filter == null || edge == null) {
      return false;
    }
    Boolean value = filter.get2(edge);
    return value != null && value.booleanValue();
  }

  /** The routing graph. */
  @Nonnull
  public Graph graph() {
    return copyGraph;
  }

  /** The level of the node of the embedding in this routing graph's numbering. */
  public int indexOf(@Nonnull Node node) {
    return levelOf(node);
  }

  /** The level below the lowest node of the face: copy i of the face lies above level offset + i. */
  public int offsetOf(@Nullable EdgeList face) {
    Integer offset = face != null ? offsets.get(face) : null;
    return offset != null ? offset.intValue() : Integer.MAX_VALUE / 2;
  }

  /** The copies of the face of the dart, from the bottom up (for the outer face: at the dart's side). */
  @Nonnull
  public List<Node> copiesOf(@Nonnull Edge dart) {
    EdgeList face = context.listOf(dart);
    List<Node> column = face != null ? columns.get(face) : null;
    if (column == null) {
      return Collections.emptyList();
    }
    return face == outerFace && mirrorSide.contains(dart) && mirrorColumn != null ? mirrorColumn : column;
  }

  /** Whether the copies are one of the two columns of the outer face. */
  public boolean isDuplicable(@Nonnull List<Node> copies) {
    return mirrorColumn != null && (copies == mirrorColumn || copies == columns.get(outerFace));
  }

  /** The other column of the outer face; other copies are their own mirror. */
  @Nonnull
  public List<Node> mirrorOf(@Nonnull List<Node> copies) {
    if (mirrorColumn == null || outerFace == null) {
      return copies;
    }
    List<Node> primary = columns.get(outerFace);
    if (copies == primary) {
      return mirrorColumn;
    }
    return copies == mirrorColumn ? primary : copies;
  }

  /** A name for the copy (shown when the routing graph is printed). */
  public void setLabel(@Nonnull Node copy, @Nonnull String label) {
    labels.put(copy, label);
  }

  @Nullable
  public String getLabel(@Nonnull Node copy) {
    return labels.get(copy);
  }

  /** Sets the cost of an edge of the routing graph. */
  public void setLength(@Nonnull Edge edge, double length) {
    costs.put2(edge, length);
  }

  /** The costs of the edges of the routing graph. */
  @Nonnull
  public ValueMap2<Edge, Double> routingCosts() {
    return costs;
  }

  /** The dart of the embedding that the edge of the routing graph crosses, or null. */
  @Nullable
  public Edge mapBack(@Nonnull Edge edge) {
    return crossed.get(edge);
  }

  /** Drops the routing graph. */
  public void dispose() {
    if (copyGraph != null) {
      copyGraph.dispose();
    }
    crossed.clear();
    labels.clear();
    levels.clear();
    offsets.clear();
    columns.clear();
    mirrorSide.clear();
    mirrorColumn = null;
  }
}
