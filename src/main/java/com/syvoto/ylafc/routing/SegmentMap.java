package com.syvoto.ylafc.routing;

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

/**
 * The constraint graph of one axis of an orthogonal representation. Each node of its graph stands
 * for a segment (a maximal run of nodes on one vertical or horizontal line); an edge (a, b) with
 * length l asks that the coordinate of b is at least the coordinate of a plus l. Pairs of segments
 * may in addition be held at most their weight apart.
 */
public final class SegmentMap {
  private final Graph graph = new Graph();
  private final boolean vertical;
  private final Map<Node, RouteSegment> segments = new HashMap<Node, RouteSegment>();
  private final Map<Edge, RouteSegment> edgeSegments = new HashMap<Edge, RouteSegment>();
  private final Map<Edge, Double> lengths = new HashMap<Edge, Double>();
  private final Map<Edge, Integer> weights = new HashMap<Edge, Integer>();
  private final Map<RouteSegment, List<WeightedNodePair>> pairs = new HashMap<RouteSegment, List<WeightedNodePair>>();

  /**
   * @param vertical whether the segments are vertical lines (their coordinate is x) or horizontal
   *        ones (y)
   */
  SegmentMap(boolean vertical) {
    this.vertical = vertical;
  }

  public boolean isVertical() {
    return vertical;
  }

  /** The constraint graph; one node per segment. */
  @Nonnull
  public Graph getGraph() {
    return graph;
  }

  /** Creates a segment with its own node of the constraint graph. */
  @Nonnull
  public RouteSegment createSegment() {
    Node node = graph.createNode();
    RouteSegment segment = new RouteSegment(node, node.index(), vertical ? RouteSegment.TYPE_LEFT : RouteSegment.TYPE_RIGHT);
    segments.put(node, segment);
    return segment;
  }

  /** Puts a node of the laid out graph on the segment. */
  public void assign(@Nonnull Node node, @Nonnull RouteSegment segment) {
    segment.addNode(node);
    segments.put(node, segment);
  }

  /** Records that an edge of the laid out graph runs along the segment. */
  public void assign(@Nonnull Edge edge, @Nonnull RouteSegment segment) {
    edgeSegments.put(edge, segment);
  }

  /**
   * The segment of a node: of a node of the constraint graph, or of a node of the laid out graph
   * that lies on it.
   */
  @Nullable
  public RouteSegment getSegment(Node node) {
    return segments.get(node);
  }

  @Nullable
  public RouteSegment segmentOf(Node node) {
    return getSegment(node);
  }

  /** Same as {@link #getSegment(Node)}. */
  @Nullable
  public RouteSegment lookup(Node node) {
    return getSegment(node);
  }

  /** The segments of this axis: one per node of the constraint graph, in node order. */
  @Nonnull
  public List<RouteSegment> segments() {
    List<RouteSegment> result = new ArrayList<RouteSegment>();
    for (Node node : graph.nodes()) {
      RouteSegment segment = segments.get(node);
      if (segment != null) {
        result.add(segment);
      }
    }
    return result;
  }

  /**
   * The segment that an edge of the laid out graph runs along; an edge across the segments of
   * this axis gives the segment of its source.
   */
  @Nullable
  public RouteSegment segmentOf(Edge edge) {
    RouteSegment segment = edgeSegments.get(edge);
    return segment != null ? segment : segments.get(edge.source());
  }

  public boolean contains(@Nullable RouteSegment segment) {
    return segment != null && segments.get(segment.getNode()) == segment;
  }

  /**
   * Adds the constraint that to lies at least length after from. A constraint of a segment with
   * itself is dropped.
   */
  @Nullable
  public Edge connect(@Nonnull RouteSegment from, @Nonnull RouteSegment to, double length, int weight) {
    if (from == to) {
      return null;
    }
    Edge edge = graph.createEdge(from.getNode(), to.getNode());
    lengths.put(edge, Double.valueOf(length));
    weights.put(edge, Integer.valueOf(weight));
    return edge;
  }

  /** Holds the source of the pair at most the pair's weight before its target. */
  public void addPair(@Nonnull WeightedNodePair pair) {
    pairsOf(pair.getSource()).add(pair);
    if (pair.getTarget() != pair.getSource()) {
      pairsOf(pair.getTarget()).add(pair);
    }
  }

  private List<WeightedNodePair> pairsOf(RouteSegment segment) {
    List<WeightedNodePair> list = pairs.get(segment);
    if (list == null) {
      list = new ArrayList<WeightedNodePair>();
      pairs.put(segment, list);
    }
    return list;
  }

  /** The first pair that the segment belongs to, or null. */
  @Nullable
  public WeightedNodePair getPair(RouteSegment segment) {
    List<WeightedNodePair> list = pairs.get(segment);
    return list != null && !list.isEmpty() ? list.get(0) : null;
  }

  /** All pairs that the segment belongs to, as source or as target. */
  @Nonnull
  public List<WeightedNodePair> getPairs(RouteSegment segment) {
    List<WeightedNodePair> list = pairs.get(segment);
    return list != null ? list : Collections.<WeightedNodePair>emptyList();
  }

  @Nullable
  public WeightedNodePair pairOf(RouteSegment segment) {
    return getPair(segment);
  }

  /** The minimum length of a constraint edge. */
  public double getLength(Edge edge) {
    Double length = lengths.get(edge);
    return length != null ? length.doubleValue() : 0.0;
  }

  public double lengthOf(Edge edge) {
    return getLength(edge);
  }

  /** The weight of a constraint edge: how much its stretch costs. */
  public int getWeight(Edge edge) {
    Integer weight = weights.get(edge);
    return weight != null ? weight.intValue() : 1;
  }

  public int weightOf(Edge edge) {
    return getWeight(edge);
  }

  /** The summed weight of the constraints that end at the node of the constraint graph. */
  public int getInWeight(Node node) {
    int sum = 0;
    for (Edge edge : node.inEdges()) {
      sum += getWeight(edge);
    }
    return sum;
  }

  /** The summed weight of the constraints that start at the node of the constraint graph. */
  public int getOutWeight(Node node) {
    int sum = 0;
    for (Edge edge : node.outEdges()) {
      sum += getWeight(edge);
    }
    return sum;
  }
}
