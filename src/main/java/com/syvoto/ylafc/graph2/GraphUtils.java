/*
 * Answers structural and numeric questions about a Graph: acyclicity, planarity, shortest paths,
 * centrality, clustering, connectivity, flows, trees, pattern search and geometric intersections.
 * Most public methods form overload chains in which the shorter overloads fill in defaults and
 * forward to the longest one. Common defaults are directed true, null cost maps, damping 0.85 and
 * precision 0.001. The longest overload hands the work to a helper in the layout, algorithms or
 * routing packages, and often first allocates the result map that it returns. The few methods that
 * compute here, such as isSimple, weightedDiameter, density and allPairsDistances, read the shared
 * static interrupted flag once at entry and cut their loops short while it is set. ObjectPair
 * computes the intersection geometry of two items lazily, and DelegatingVisitor adapts the nested
 * callback interfaces to a Traverser.
 */
package com.syvoto.ylafc.graph2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.layout.BfsLayers;
import com.syvoto.ylafc.layout.Bipartite;
import com.syvoto.ylafc.layout.Centrality;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.algorithms.Clustering;
import com.syvoto.ylafc.algorithms.Connectivity;
import com.syvoto.ylafc.algorithms.Cycles;
import com.syvoto.ylafc.algorithms.IndependentSets;
import com.syvoto.ylafc.algorithms.NetworkFlows;
import com.syvoto.ylafc.layout.NodeGrouping;
import com.syvoto.ylafc.layout.ClusterFactory;
import com.syvoto.ylafc.layout.LayoutSolver;
import com.syvoto.ylafc.layout.NodeOrdering;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.algorithms.RankAssignment;
import com.syvoto.ylafc.layout.ShortestPathFinder;
import com.syvoto.ylafc.algorithms.Transitivity;
import com.syvoto.ylafc.layout.Traverser;
import com.syvoto.ylafc.algorithms.Trees;
import com.syvoto.ylafc.layout.Triangulator;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.core.Intersections;
import com.syvoto.ylafc.routing.BaseRouter;
import com.syvoto.ylafc.routing3.LayerAssigner;
import com.syvoto.ylafc.routing3.LayoutStep;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.SizeD;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class GraphUtils {

  /**
   * Shared by every caller of this class. Each method that reads it copies it into a local once at
   * entry, so a change made while a call is running does not affect that call.
   */
  public static boolean interrupted;

  /**
   * The private constructor keeps the class from being instantiated; every member is static.
   */
  private GraphUtils() {
  }

  /**
   * The topological order is written into a scratch array sized to the node count and then
   * dropped. Only the boolean returned by computeTopologicalOrder is passed on as the answer.
   */
  public static boolean isAcyclic(@Nonnull Graph graph) {
    return LayoutUtils.computeTopologicalOrder(graph, new int[graph.nodes().size()]);
  }

  /**
   * Kept only for callers of the old name. It is defined as the exact negation of isAcyclic, so
   * the two always disagree for the same graph.
   */
  @Deprecated
  @ApiMarker
  public static boolean hasCycle(@Nonnull Graph graph) {
    return !isAcyclic(graph);
  }

  public static boolean isPlanar(@Nonnull Graph graph) {
    // A fresh BaseRouter is built on every call, so separate planarity checks share no router
    // state.
    return new BaseRouter().isPlanar(graph);
  }

  /**
   * Returns false as soon as a node reaches the same neighbor twice.
   */
  public static boolean isSimple(@Nonnull Graph graph) {
    // The visited array remembers, for each neighbor index, the marker of the last node that
    // reached it. The marker is the node index plus one, so the array's initial zeros never match.
    // For example, node 2 (marker 3) with neighbors 5, 7, 5 sets visited[5]=3 and visited[7]=3,
    // then finds visited[5]==3 on the second 5 and returns false. A parallel edge or a repeated
    // self-loop shows up this way as a neighbor listed twice.
    boolean wasInterrupted = interrupted;
    // Indexed by Node.index(), so every node index must lie in 0..n-1 for the graph's node count
    // n.
    int[] visited = new int[graph.nodes().size()];
    for (Node n : graph.nodes()) {
      int marker = n.index() + 1;
      if (wasInterrupted) {
        return (marker & 1) != 0;
      }
      // The reciprocal entries of one undirected edge never match, because a reaches b and b
      // reaches a under different markers.
      for (Node neighbor : n.neighbors()) {
        int neighborIdx = neighbor.index();
        if (visited[neighborIdx] == marker) {
          return false;
        }
        visited[neighborIdx] = marker;
      }
    }
    return true;
  }

  /**
   * Forwards with a null cost cache, so every edge costs 1.0 and the diameter counts hops.
   */
  public static final double diameter(@Nonnull Graph graph, boolean directed) {
    return weightedDiameter(graph, directed, (Cache) null);
  }

  /**
   * Same as the two-argument form, treating edges as directed.
   */
  public static final double diameter(@Nonnull Graph graph) {
    return weightedDiameter(graph, true, (Cache) null);
  }

  /**
   * All-pairs shortest path distances are computed over a dense n by n matrix, and the largest
   * finite entry is returned. Memory grows with the square of the node count.
   */
  public static double weightedDiameter(
      @Nonnull Graph graph,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> edgeCost)
  {
    final boolean wasInterrupted = interrupted;

    // One cost per edge, stored in the order that graph.edges() iterates, because
    // allPairsShortestPaths receives the costs as a plain array and not as a map.
    double[] costCache = new double[graph.edges().size()];
    int idx = 0;
    for (Edge edge : graph.edges()) {
      // With a null cache each edge costs 1.0; otherwise the cache must have a value for every
      // edge, because doubleValue() is called on it directly.
      costCache[idx++] = edgeCost == null ? 1.0 : edgeCost.get(edge).doubleValue();
      if (wasInterrupted) {
        break;
      }
    }

    int nodeCount = graph.nodes().size();
    double[][] result = new double[nodeCount][nodeCount];
    ShortestPathFinder.allPairsShortestPaths(graph, isDirected, costCache, result);
    // Starts just below zero, since -Double.MIN_VALUE is the negative of the smallest positive
    // double. Any finite distance, including the 0 from a node to itself, therefore replaces it. A
    // graph with no nodes returns this start value.
    double diameter = -Double.MIN_VALUE;
    for (int i = 0; i < nodeCount; i++) {
      for (int j = 0; j < nodeCount; j++) {
        // Unreachable pairs hold an infinite distance and are skipped, so a disconnected graph
        // yields the largest finite distance. For example, the directed path a→b→c with unit costs
        // gives finite entries 1, 2 and 1 plus infinite reverse pairs, so the diameter is 2.
        boolean isInf = Double.isInfinite(result[i][j]);
        if (wasInterrupted) {
          break;
        }
        if (!isInf) {
          diameter = Math.max(diameter, result[i][j]);
        }
      }
      if (wasInterrupted) {
        break;
      }
    }
    return diameter;
  }

  /**
   * Treats edges as directed.
   */
  public static final double density(@Nonnull Graph graph) {
    return density(graph, true);
  }

  /**
   * Multi-edges are hidden first so that a bundle of parallel edges between two nodes counts once.
   * The edges that are not self-loops are then counted, and every hidden edge is restored before
   * the result is computed.
   */
  public static double density(@Nonnull Graph graph, boolean isDirected) {
    // The editor records each edge hidden through it, which is what lets unhideAll restore exactly
    // those edges.
    GraphEditor hider = new GraphEditor(graph);
    hideMultiEdges(graph, isDirected, hider);

    // Counted while the multi-edges are still hidden; self-loops are excluded because a simple
    // graph of n nodes has at most n(n-1) ordered pairs.
    int edgeCount =
        CollectionUtils.count(graph.edges(), edge -> !edge.isSelfLoop());

    // Must run before returning, otherwise the caller's graph would keep missing the hidden edges.
    hider.unhideAll();

    // Directed: edges / (n(n-1)); undirected: 2·edges / (n(n-1)). For example, 4 nodes and 6
    // counted edges give 6/12 = 0.5 when directed and 2·6/12 = 1.0 when undirected, which is a
    // complete undirected graph. With fewer than two nodes the denominator is 0, so the double
    // division yields NaN when no edges are counted.
    return (isDirected ? 1 : 2) * ((double) edgeCount /
        (graph.nodes().size() * (graph.nodes().size() - 1)));
  }

  /**
   * Hides, through the given editor, every edge in the group that NodeGrouping reports for each
   * edge of the graph. Hiding goes through the editor so that density can undo it.
   */
  private static void hideMultiEdges(
      Graph graph,
      boolean isDirected,
      GraphEditor hider)
  {
    final boolean wasInterrupted = interrupted;
    // The grouping is asked to ignore direction exactly when the caller's graph is undirected, so
    // a→b and b→a fall into one group only in that case.
    Cache<Edge, NodeList<Edge>> multiEdges =
        NodeGrouping.groupEdges(graph, !isDirected);
    // A null grouping means there is nothing to hide, and the graph is left unchanged.
    if (multiEdges == null) {
      return;
    }

    // The label lets an interrupted run skip the rest of the current group and move on to the next
    // edge.
    outer:
    for (Edge edge : graph.edges()) {
      NodeList<Edge> group = multiEdges.get(edge);
      if (group != null) {
        for (Edge e : group) {
          hider.hide(e);
          if (wasInterrupted) {
            continue outer;
          }
        }
      }
      if (wasInterrupted) {
        break;
      }
    }
  }

  /**
   * Forwards with no vertex costs, so only the edge costs decide the path.
   */
  @Nonnull
  public static final Iterable<Edge> shortestPathEdges(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Node target,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> costMap)
  {
    return shortestPathEdges(graph, source, target, isDirected, costMap,
        (Cache) null);
  }

  /**
   * Forwards with null edge and vertex costs, leaving the cost choice to the edge-weighted search.
   */
  @Nonnull
  public static final Iterable<Edge> shortestPathEdges(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Node target,
      boolean isDirected)
  {
    return shortestPathEdges(graph, source, target, isDirected,
        (Cache) null, (Cache) null);
  }

  /**
   * Directed search with no cost maps.
   */
  @Nonnull
  public static final Iterable<Edge> shortestPathEdges(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Node target)
  {
    return shortestPathEdges(graph, source, target, true,
        (Cache) null, (Cache) null);
  }

  /**
   * Picks one of two searches. With vertex costs it uses the node-cost variant; otherwise it uses
   * the edge-weighted search.
   */
  @Nonnull
  public static Iterable<Edge> shortestPathEdges(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Node target,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> costMap,
      @Nonnull Cache<Node, Double> vertexCosts)
  {
    if (vertexCosts != null) {
      // When only vertex costs are given, every edge is assigned 0.0 from a freshly filled array,
      // so the path length is the sum of the node costs alone.
      return ShortestPathFinder.shortestPathWithNodeCosts(
          graph,
          source,
          target,
          isDirected,
          costMap != null ? costMap : ValueMaps.fromEdgeArray(
              ArrayUtil.fill(new Double[graph.edges().size()], Double.valueOf(0.0))),
          vertexCosts);
    }
    // A null costMap is passed through unchanged to the edge-weighted search.
    return ShortestPathFinder.shortestPathEdgesWeighted(graph, source, target,
        isDirected, costMap, null);
  }

  /**
   * Forwards without a predecessor map, so only distances are filled in.
   */
  public static final boolean singleSourceShortestPaths(
      @Nonnull Graph graph,
      @Nonnull Node source,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> edgeCosts,
      @Nonnull Cache<Node, Double> distances)
  {
    return singleSourceShortestPaths(graph, source, isDirected, edgeCosts, distances,
        (Cache) null);
  }

  /**
   * Forwards with no output maps; only the returned flag remains.
   */
  public static final boolean singleSourceShortestPaths(
      @Nonnull Graph graph,
      @Nonnull Node source,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> edgeCosts)
  {
    return singleSourceShortestPaths(graph, source, isDirected, edgeCosts,
        (Cache) null, (Cache) null);
  }

  /**
   * Forwards with no cost map and no output maps.
   */
  public static final boolean singleSourceShortestPaths(
      @Nonnull Graph graph,
      @Nonnull Node source,
      boolean isDirected)
  {
    return singleSourceShortestPaths(graph, source, isDirected,
        (Cache) null, (Cache) null, (Cache) null);
  }

  /**
   * Directed search with no maps at all.
   */
  public static final boolean singleSourceShortestPaths(@Nonnull Graph graph, @Nonnull Node source)
  {
    return singleSourceShortestPaths(graph, source, true,
        (Cache) null, (Cache) null, (Cache) null);
  }

  /**
   * Every overload ends here. The distances and predecessorEdges maps are output parameters filled
   * by ShortestPathFinder, and its boolean result is returned unchanged.
   */
  public static boolean singleSourceShortestPaths(@Nonnull Graph graph,
                                                  @Nonnull Node source,
                                                  boolean isDirected,
                                                  @Nonnull Cache<Edge, Double> edgeCosts,
                                                  @Nonnull Cache<Node, Double> distances,
                                                  @Nonnull Cache<Node, Edge> predecessorEdges)
  {
    return ShortestPathFinder.singleSourceShortestPaths(graph, source, isDirected, edgeCosts, distances, predecessorEdges);
  }

  @Nullable
  public static Cache<Node, Cache<Node, Double>> allPairsDistances(
      @Nonnull Graph graph,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> costMap)
  {
    boolean wasInterrupted = interrupted;
    // A dense n by n distance matrix is built row by row and filled by allPairsShortestPaths. The
    // costs come from ShortestPathFinder.edgeValues with 1.0 as the fallback, so a missing costMap
    // counts hops.
    double[][] result = new double[graph.nodes().size()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new double[graph.nodes().size()];
      if (wasInterrupted) {
        break;
      }
    }

    // When allPairs fails (a negative cycle), no map is built and null is returned.
    if (!ShortestPathFinder.allPairsShortestPaths(
        graph,
        isDirected,
        ShortestPathFinder.edgeValues(graph, costMap, 1.0),
        result)) {
      return null;
    }

    // The outer map defaults to null, so asking for a node that is not in the graph returns null
    // and not a row. Each inner row defaults to 0.0.
    Cache<Node, Cache<Node, Double>> nodeDistances =
        new DefaultValueMap<>((Cache<Node, Double>) null);
    for (Node v : graph.nodes()) {
      if (wasInterrupted) {
        break;
      }
      // Each row is a fresh map, so callers can change one node's row without affecting another.
      nodeDistances.set(v, new DefaultValueMap<>(Double.valueOf(0.0)));
      for (Node u : graph.nodes()) {
        // Copies the matrix entry for the pair (v, u). For example, result[0][2] = 3.5 makes
        // nodeDistances.get(v0).get(v2) return 3.5.
        nodeDistances.get(v).set(u, Double.valueOf(result[v.index()][u.index()]));
      }
    }

    return nodeDistances;
  }

  /**
   * Forwards with the edges treated as directed.
   */
  @Nonnull
  public static final Iterable<Iterable<Edge>> kShortestPaths(
      @Nonnull Graph graph, @Nonnull Cache<Edge, Double> weights,
      @Nonnull Node source, @Nonnull Node target, int count) {
    return kShortestPaths(graph, weights, source, target, count, true);
  }

  /**
   * Returns up to count paths from source to target as produced by
   * ShortestPathFinder.kShortestPaths.
   */
  @Nonnull
  public static Iterable<Iterable<Edge>> kShortestPaths(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Double> weights,
      @Nonnull Node source,
      @Nonnull Node target,
      int count,
      boolean isDirected)
  {
    // The double cast through the raw Iterable only relabels the element type; no copy of the
    // paths is made.
    return (Iterable<Iterable<Edge>>)
        (Iterable) ShortestPathFinder.kShortestPaths(graph, weights, source, target, count, isDirected);
  }

  /**
   * Forwards with no limit on the number of edges explored.
   */
  public static final void search(@Nonnull Graph graph,
                                  @Nonnull Node source,
                                  @Nonnull Iterable<Node> targets,
                                  boolean isDirected,
                                  @Nullable Iterable<Edge> edges,
                                  @Nullable Iterable<Node> nodes)
  {
    search(graph, source, targets, isDirected, edges, nodes,
        (Integer) null);
  }

  /**
   * Explores from source toward the given targets. A null maxEdgeCount becomes Integer.MAX_VALUE,
   * which means no practical limit. The optional edge and node iterables are converted to
   * NodeLists before being handed over, and null stays null.
   */
  public static void search(@Nonnull Graph graph,
                            @Nonnull Node source,
                            @Nonnull Iterable<Node> targets,
                            boolean isDirected,
                            @Nullable Iterable<Edge> edges,
                            @Nullable Iterable<Node> nodes,
                            @Nonnull Integer maxEdgeCount)
  {
    ShortestPathFinder.collectNeighborhood(
        graph,
        source,
        targetSet(targets),
        isDirected,
        maxEdgeCount != null ? maxEdgeCount.intValue() : Integer.MAX_VALUE,
        edges != null ?
            CollectionUtils2.toNodeList(Edge.class, edges) : null,
        nodes != null ?
            CollectionUtils2.toNodeList(Node.class, nodes) : null);
  }

  /**
   * Turns the target iterable into a membership map that defaults to false, so any node that is
   * not a target reads false. A duplicate target is simply set to true again.
   */
  private static Cache<Node, Boolean> targetSet(Iterable<Node> targets) {
    boolean wasInterrupted = interrupted;
    DefaultValueMap<Node, Boolean> result = new DefaultValueMap<>(Boolean
        .valueOf(false));
    for (Node n : targets) {
      if (wasInterrupted) {
        break;
      }
      result.set(n, Boolean.valueOf(true));
    }
    return result;
  }

  @Nonnull
  public static Iterable<Edge> spanningTree(@Nonnull Graph graph) {
    return GraphUtil.spanningTree(graph);
  }

  /**
   * Forwards with null weights, leaving the default weighting to ShortestPathFinder.
   */
  @Nonnull
  public static final Iterable<Edge> minimumSpanningTree(@Nonnull Graph graph) {
    return minimumSpanningTree(graph, (Cache) null);
  }

  @Nonnull
  public static Iterable<Edge> minimumSpanningTree(
      @Nonnull Graph graph, @Nonnull Cache<Edge, Double> weights) {
    return ShortestPathFinder.minimumSpanningTree(graph, weights);
  }

  /**
   * Runs a directed single-source search without a predecessor map. The result map defaults to
   * 0.0, so any node that the search leaves unset reads 0.0, the same value as the source itself.
   */
  @Nonnull
  public static Cache<Node, Double> shortestDistances(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Cache<Edge, Double> edgeCosts)
  {
    Cache<Node, Double> result = ValueMaps.forNodes(Double.class, Double.valueOf(0.0));
    ShortestPathFinder.singleSourceShortestPaths(graph, source, true, edgeCosts, result,
        null);
    return result;
  }

  /**
   * Forwards with no filter, so every simple path is kept.
   */
  @Nonnull
  public static final Iterable<List<Edge>> allSimplePaths(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Node target,
      boolean isDirected)
  {
    return allSimplePaths(graph, source, target, isDirected, (Predicate) null);
  }

  /**
   * Enumerates simple paths from source to target. The Predicate is wrapped in a lambda for the
   * helper, and a null filter is passed as null.
   */
  @Nonnull
  public static Iterable<List<Edge>> allSimplePaths(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Node target,
      boolean isDirected,
      @Nonnull Predicate<List<Edge>> filter)
  {
    // The raw cast only changes the declared element type and makes no copy.
    return (Iterable<List<Edge>>) (Iterable) ShortestPathFinder.allSimplePaths(graph, source, target,
        isDirected, filter == null ? null : path -> filter.test(path));
  }

  /**
   * Returns a boolean edge map that defaults to false; ShortestPathFinder.markPathEdges sets the
   * entries it marks between source and target.
   */
  @Nonnull
  public static Cache<Edge, Boolean> pathEdges(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Node target)
  {
    Cache<Edge, Boolean> result = ValueMaps.forEdges(Boolean.class, false);
    ShortestPathFinder.markPathEdges(graph, source, target, result);
    return result;
  }

  /**
   * Forwards with the final flag false.
   */
  public static final int rankAssignment(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> ranks,
      @Nullable Cache<Edge, Integer> minLengths,
      @Nullable Cache<Edge, Integer> weights,
      @Nonnull Duration timeLimit,
      @Nonnull Cache<Edge, Boolean> treeEdges,
      @Nullable Node root)
  {
    return rankAssignment(graph, ranks, minLengths, weights, timeLimit, treeEdges, root, false);
  }

  /**
   * Forwards with no root and the flag false.
   */
  public static final int rankAssignment(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> ranks,
      @Nullable Cache<Edge, Integer> minLengths,
      @Nullable Cache<Edge, Integer> weights,
      @Nonnull Duration timeLimit,
      @Nonnull Cache<Edge, Boolean> treeEdges)
  {
    return rankAssignment(graph, ranks, minLengths, weights, timeLimit, treeEdges, (Node) null, false);
  }

  /**
   * Forwards with no tree-edge map, no root and the flag false.
   */
  public static final int rankAssignment(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> ranks,
      @Nullable Cache<Edge, Integer> minLengths,
      @Nullable Cache<Edge, Integer> weights,
      @Nonnull Duration timeLimit)
  {
    return rankAssignment(graph, ranks, minLengths, weights, timeLimit, (Cache) null, (Node) null, false);
  }

  /**
   * Forwards with no time limit, no tree-edge map, no root and the flag false.
   */
  public static final int rankAssignment(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> ranks,
      @Nullable Cache<Edge, Integer> minLengths,
      @Nullable Cache<Edge, Integer> weights)
  {
    return rankAssignment(graph, ranks, minLengths, weights, (Duration) null, (Cache) null, (Node) null,
        false);
  }

  /**
   * Every rankAssignment overload ends here. Ranks are written into the given map, and the integer
   * from RankAssignment.assign is returned unchanged.
   */
  public static int rankAssignment(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> ranks,
      @Nullable Cache<Edge, Integer> minLengths,
      @Nullable Cache<Edge, Integer> weights,
      @Nonnull Duration timeLimit,
      @Nonnull Cache<Edge, Boolean> treeEdges,
      @Nullable Node root,
      boolean flag)
  {
    return RankAssignment.assign(graph, ranks, minLengths, weights, timeLimit, treeEdges, root, flag);
  }

  /**
   * Forwards with null weights, which the next overload turns into unit weights.
   */
  @Nonnull
  public static final Iterable<Edge> feedbackEdgeSet(@Nonnull Graph graph) {
    return feedbackEdgeSet(graph, (Cache) null);
  }

  @Nonnull
  public static Iterable<Edge> feedbackEdgeSet(
      @Nonnull Graph graph, @Nonnull Cache<Edge, Double> weights) {
    // Null weights become a constant 1.0 per edge, so the helper minimises the number of edges in
    // the feedback set and not their total weight.
    return Cycles.feedbackEdges(graph, weights != null ? weights : Cache.constant(Double.valueOf(1.0)));
  }

  /**
   * Forwards with a maxLayers value of 0.
   */
  @Nonnull
  public static final Iterable<Node>[] bfsLayers(@Nonnull Graph graph,
                                                 @Nonnull Iterable<Node> coreNodes,
                                                 @Nonnull Cache<Node, Integer> layerIds,
                                                 @Nonnull EdgeDirection direction)
  {
    return bfsLayers(graph, coreNodes, layerIds, direction, 0);
  }

  /**
   * Treats edges as undirected.
   */
  @Nonnull
  public static final Iterable<Node>[] bfsLayers(@Nonnull Graph graph,
                                                 @Nonnull Iterable<Node> coreNodes,
                                                 @Nonnull Cache<Node, Integer> layerIds)
  {
    return bfsLayers(graph, coreNodes, layerIds, EdgeDirection.UNDIRECTED, 0);
  }

  /**
   * Undirected, with no layer-id output map.
   */
  @Nonnull
  public static final Iterable<Node>[] bfsLayers(@Nonnull Graph graph,
                                                 @Nonnull Iterable<Node> coreNodes)
  {
    return bfsLayers(graph, coreNodes, (Cache) null, EdgeDirection.UNDIRECTED, 0);
  }

  /**
   * The layer computation and any filling of layerIds is done entirely by BfsLayers.computeLayers;
   * its array of node groups is returned as is.
   */
  @Nonnull
  public static Iterable<Node>[] bfsLayers(
      @Nonnull Graph graph,
      @Nonnull Iterable<Node> coreNodes,
      @Nonnull Cache<Node, Integer> layerIds,
      @Nonnull EdgeDirection direction,
      int maxLayers)
  {
    return BfsLayers.computeLayers(graph, coreNodes, layerIds, direction, maxLayers);
  }

  /**
   * Forwards without a node-started callback.
   */
  public static final void traverse(@Nonnull Graph graph,
                                    @Nonnull Node source,
                                    boolean directed,
                                    boolean iterateAll,
                                    @Nonnull NodeIndexVisitor nodeEntered,
                                    @Nonnull NodeIndexPairVisitor nodeLeft,
                                    @Nonnull EdgeFlagVisitor edgeChecked,
                                    @Nonnull EdgeVisitor edgeAdded)
  {
    traverse(graph, source, directed, iterateAll, nodeEntered, nodeLeft, edgeChecked, edgeAdded,
        (NodeVisitor) null);
  }

  /**
   * Forwards without edge-added or node-started callbacks.
   */
  public static final void traverse(@Nonnull Graph graph,
                                    @Nonnull Node source,
                                    boolean directed,
                                    boolean iterateAll,
                                    @Nonnull NodeIndexVisitor nodeEntered,
                                    @Nonnull NodeIndexPairVisitor nodeLeft,
                                    @Nonnull EdgeFlagVisitor edgeChecked)
  {
    traverse(graph, source, directed, iterateAll, nodeEntered, nodeLeft, edgeChecked,
        (EdgeVisitor) null, (NodeVisitor) null);
  }

  /**
   * Only the entered and left callbacks are active.
   */
  public static final void traverse(@Nonnull Graph graph,
                                    @Nonnull Node source,
                                    boolean directed,
                                    boolean iterateAll,
                                    @Nonnull NodeIndexVisitor nodeEntered,
                                    @Nonnull NodeIndexPairVisitor nodeLeft)
  {
    traverse(graph, source, directed, iterateAll, nodeEntered, nodeLeft,
        (EdgeFlagVisitor) null, (EdgeVisitor) null, (NodeVisitor) null);
  }

  /**
   * Only the entered callback is active.
   */
  public static final void traverse(@Nonnull Graph graph,
                                    @Nonnull Node source,
                                    boolean directed,
                                    boolean iterateAll,
                                    @Nonnull NodeIndexVisitor nodeEntered)
  {
    traverse(graph, source, directed, iterateAll, nodeEntered,
        (NodeIndexPairVisitor) null, (EdgeFlagVisitor) null, (EdgeVisitor) null,
        (NodeVisitor) null);
  }

  /**
   * Runs a traversal with no callbacks.
   */
  public static final void traverse(@Nonnull Graph graph,
                                    @Nonnull Node source,
                                    boolean directed,
                                    boolean iterateAll)
  {
    traverse(graph, source, directed, iterateAll,
        (NodeIndexVisitor) null, (NodeIndexPairVisitor) null,
        (EdgeFlagVisitor) null,
        (EdgeVisitor) null, (NodeVisitor) null);
  }

  /**
   * Visits all nodes by default (iterateAll true), with no callbacks.
   */
  public static final void traverse(@Nonnull Graph graph,
                                    @Nonnull Node source,
                                    boolean directed)
  {
    traverse(graph, source, directed, true, (NodeIndexVisitor) null,
        (NodeIndexPairVisitor) null, (EdgeFlagVisitor) null, (EdgeVisitor) null,
        (NodeVisitor) null);
  }

  /**
   * Treats edges as undirected and visits all nodes, with no callbacks.
   */
  public static final void traverse(@Nonnull Graph graph,
                                    @Nonnull Node source)
  {
    traverse(graph, source, false, true,
        (NodeIndexVisitor) null, (NodeIndexPairVisitor) null,
        (EdgeFlagVisitor) null, (EdgeVisitor) null, (NodeVisitor) null);
  }

  /**
   * Builds the adapter, configures it, then starts the traversal. The setters must run before
   * traverseFrom, because the traversal reads the restricted and iterate-all settings while it
   * runs. Any callback may be null, and the adapter then skips it.
   */
  public static void traverse(
      @Nonnull Graph graph,
      @Nonnull Node source,
      boolean directed,
      boolean iterateAll,
      @Nonnull NodeIndexVisitor nodeEntered,
      @Nonnull NodeIndexPairVisitor nodeLeft,
      @Nonnull EdgeFlagVisitor edgeChecked,
      @Nonnull EdgeVisitor edgeAdded,
      @Nonnull NodeVisitor nodeStarted)
  {
    DelegatingVisitor traversal =
        new DelegatingVisitor(nodeEntered, nodeLeft, edgeChecked, edgeAdded, nodeStarted);
    // The directed argument is passed to setRestricted.
    traversal.setRestricted(directed);
    traversal.setIterateAll(iterateAll);
    traversal.traverseFrom(graph, source);
  }

  /**
   * Forwards with no edge costs.
   */
  @Nonnull
  public static final Cache<Node, Double> nodeBetweenness(
      @Nonnull Graph graph, boolean isDirected)
  {
    return nodeBetweenness(graph, isDirected, (Cache) null);
  }

  /**
   * Directed betweenness with no edge costs.
   */
  @Nonnull
  public static final Cache<Node, Double> nodeBetweenness(@Nonnull Graph graph)
  {
    return nodeBetweenness(graph, true, (Cache) null);
  }

  /**
   * Allocates a node map that defaults to 0.0, lets Centrality fill it, and returns it. A node
   * that the helper never writes therefore reads 0.0.
   */
  @Nonnull
  public static Cache<Node, Double> nodeBetweenness(
      @Nonnull Graph graph,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> edgeCosts)
  {
    Cache<Node, Double> result =
        ValueMaps.forNodes(Double.class, Double.valueOf(0.0));
    Centrality.nodeBetweenness(graph, result, isDirected, edgeCosts);
    return result;
  }

  /**
   * Forwards with no edge costs.
   */
  @Nonnull
  public static final Cache<Edge, Double> edgeBetweenness(
      @Nonnull Graph graph, boolean isDirected)
  {
    return edgeBetweenness(graph, isDirected, (Cache) null);
  }

  /**
   * Directed edge betweenness with no edge costs.
   */
  @Nonnull
  public static final Cache<Edge, Double> edgeBetweenness(
      @Nonnull Graph graph)
  {
    return edgeBetweenness(graph, true, (Cache) null);
  }

  /**
   * Same pattern as node betweenness: a fresh edge map defaulting to 0.0 is filled by Centrality
   * and returned.
   */
  @Nonnull
  public static Cache<Edge, Double> edgeBetweenness(
      @Nonnull Graph graph,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> edgeCosts)
  {
    Cache<Edge, Double> result =
        ValueMaps.forEdges(Double.class, 0.0);
    Centrality.edgeBetweenness(graph, result, isDirected, edgeCosts);
    return result;
  }

  /**
   * Forwards with no edge costs.
   */
  @Nonnull
  public static final Cache<GraphElement, Double> graphBetweenness(
      @Nonnull Graph graph, boolean isDirected)
  {
    return graphBetweenness(graph, isDirected, (Cache) null);
  }

  /**
   * Directed, with no edge costs.
   */
  @Nonnull
  public static final Cache<GraphElement, Double> graphBetweenness(@Nonnull Graph graph)
  {
    return graphBetweenness(graph, true, (Cache) null);
  }

  /**
   * Unlike the node and edge forms, this lets Centrality.graphBetweenness build and return the map
   * itself.
   */
  @Nonnull
  public static Cache<GraphElement, Double> graphBetweenness(
      @Nonnull Graph graph,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> edgeCosts)
  {
    return Centrality.graphBetweenness(graph, isDirected, edgeCosts);
  }

  /**
   * Forwards with no edge costs.
   */
  @Nonnull
  public static final Cache<Node, Double> closenessCentrality(
      @Nonnull Graph graph,
      boolean isDirected)
  {
    return closenessCentrality(graph, isDirected, (Cache) null);
  }

  /**
   * Directed closeness with no edge costs.
   */
  @Nonnull
  public static final Cache<Node, Double> closenessCentrality(@Nonnull Graph graph)
  {
    return closenessCentrality(graph, true, (Cache) null);
  }

  /**
   * Fresh node map defaulting to 0.0, filled by Centrality.closeness.
   */
  @Nonnull
  public static Cache<Node, Double> closenessCentrality(
      @Nonnull Graph graph,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> edgeCosts)
  {
    Cache<Node, Double> result =
        ValueMaps.forNodes(Double.class, Double.valueOf(0.0));
    Centrality.closeness(graph, result, isDirected, edgeCosts);
    return result;
  }

  /**
   * Forwards with no edge costs.
   */
  @Nonnull
  public static final Cache<Node, Double> graphCentrality(
      @Nonnull Graph graph,
      boolean isDirected)
  {
    return graphCentrality(graph, isDirected, (Cache) null);
  }

  /**
   * Directed, with no edge costs.
   */
  @Nonnull
  public static final Cache<Node, Double> graphCentrality(@Nonnull Graph graph)
  {
    return graphCentrality(graph, true, (Cache) null);
  }

  /**
   * Fresh node map defaulting to 0.0, filled by Centrality.graphCentrality.
   */
  @Nonnull
  public static Cache<Node, Double> graphCentrality(
      @Nonnull Graph graph,
      boolean isDirected,
      @Nonnull Cache<Edge, Double> edgeCosts)
  {
    Cache<Node, Double> result =
        ValueMaps.forNodes(Double.class, Double.valueOf(0.0));
    Centrality.graphCentrality(graph, result, isDirected, edgeCosts);
    return result;
  }

  /**
   * Outgoing edges are always counted in this overload.
   */
  @Nonnull
  public static final Cache<Node, Double> degreeCentrality(
      @Nonnull Graph graph,
      boolean considerIncoming)
  {
    return degreeCentrality(graph, considerIncoming, true);
  }

  /**
   * Counts both incoming and outgoing edges.
   */
  @Nonnull
  public static final Cache<Node, Double> degreeCentrality(@Nonnull Graph graph) {
    return degreeCentrality(graph, true, true);
  }

  /**
   * Fresh node map defaulting to 0.0. The two flags choose which edge directions
   * Centrality.degreeCentrality counts.
   */
  @Nonnull
  public static Cache<Node, Double> degreeCentrality(
      @Nonnull Graph graph,
      boolean considerIncoming,
      boolean considerOutgoing)
  {
    Cache<Node, Double> result =
        ValueMaps.forNodes(Double.class, Double.valueOf(0.0));
    Centrality.degreeCentrality(graph, result, considerIncoming, considerOutgoing);
    return result;
  }

  /**
   * Forwards with no edge weights.
   */
  @Nonnull
  public static final Cache<Node, Double> weightCentrality(
      @Nonnull Graph graph,
      boolean considerIncoming,
      boolean considerOutgoing)
  {
    return weightCentrality(graph, considerIncoming, considerOutgoing, (Cache) null);
  }

  /**
   * Outgoing edges are counted and there are no edge weights.
   */
  @Nonnull
  public static final Cache<Node, Double> weightCentrality(
      @Nonnull Graph graph,
      boolean considerIncoming)
  {
    return weightCentrality(graph, considerIncoming, true, (Cache) null);
  }

  /**
   * Counts both directions with no edge weights.
   */
  @Nonnull
  public static final Cache<Node, Double> weightCentrality(@Nonnull Graph graph)
  {
    return weightCentrality(graph, true, true, (Cache) null);
  }

  /**
   * Fresh node map defaulting to 0.0, filled by Centrality.weightCentrality from the given edge
   * weights.
   */
  @Nonnull
  public static Cache<Node, Double> weightCentrality(
      @Nonnull Graph graph,
      boolean considerIncoming,
      boolean considerOutgoing,
      @Nonnull Cache<Edge, Double> edgeWeights)
  {
    Cache<Node, Double> result =
        ValueMaps.forNodes(Double.class, Double.valueOf(0.0));
    Centrality.weightCentrality(graph, result, considerIncoming, considerOutgoing, edgeWeights);
    return result;
  }

  /**
   * Uses 0.001 as the precision.
   */
  @Nullable
  public static final Cache<Node, Double> eigenvectorCentrality(
      @Nonnull Graph graph)
  {
    return eigenvectorCentrality(graph, 0.001);
  }

  /**
   * Returns the filled map only when Centrality.eigenvectorCentrality reports success; otherwise
   * it returns null, so callers must check for null.
   */
  @Nullable
  public static Cache<Node, Double> eigenvectorCentrality(
      @Nonnull Graph graph,
      double precision)
  {
    Cache<Node, Double> result =
        ValueMaps.forNodes(Double.class, Double.valueOf(0.0));
    return Centrality.eigenvectorCentrality(graph, result, precision) ?
        result : null;
  }

  /**
   * Forwards with a precision of 0.001.
   */
  public static final double pageRank(@Nonnull Graph graph,
                                      @Nonnull Cache<Node, Double> weightsToFill,
                                      @Nonnull Cache<Node, Double> initialWeights,
                                      @Nonnull Cache<Node, Double> nodeWeights,
                                      @Nonnull Cache<Edge, Double> edgeWeights,
                                      @Nonnull Cache<Edge, Double> edgeDirectedness,
                                      double dampingFactor)
  {
    return pageRank(graph, weightsToFill, initialWeights, nodeWeights,
        edgeWeights, edgeDirectedness, dampingFactor, 0.001);
  }

  /**
   * Forwards with damping 0.85 and precision 0.001.
   */
  public static final double pageRank(@Nonnull Graph graph,
                                      @Nonnull Cache<Node, Double> weightsToFill,
                                      @Nonnull Cache<Node, Double> initialWeights,
                                      @Nonnull Cache<Node, Double> nodeWeights,
                                      @Nonnull Cache<Edge, Double> edgeWeights,
                                      @Nonnull Cache<Edge, Double> edgeDirectedness)
  {
    return pageRank(graph, weightsToFill, initialWeights, nodeWeights,
        edgeWeights, edgeDirectedness, 0.85, 0.001);
  }

  /**
   * Forwards with no edge directedness map, damping 0.85 and precision 0.001.
   */
  public static final double pageRank(@Nonnull Graph graph,
                                      @Nonnull Cache<Node, Double> weightsToFill,
                                      @Nonnull Cache<Node, Double> initialWeights,
                                      @Nonnull Cache<Node, Double> nodeWeights,
                                      @Nonnull Cache<Edge, Double> edgeWeights)
  {
    return pageRank(graph, weightsToFill, initialWeights, nodeWeights,
        edgeWeights, (Cache) null, 0.85, 0.001);
  }

  /**
   * Forwards with no edge maps, damping 0.85 and precision 0.001.
   */
  public static final double pageRank(@Nonnull Graph graph,
                                      @Nonnull Cache<Node, Double> weightsToFill,
                                      @Nonnull Cache<Node, Double> initialWeights,
                                      @Nonnull Cache<Node, Double> nodeWeights)
  {
    return pageRank(graph, weightsToFill, initialWeights, nodeWeights,
        (Cache) null, (Cache) null, 0.85, 0.001);
  }

  /**
   * Forwards with no node-weight or edge maps.
   */
  public static final double pageRank(@Nonnull Graph graph,
                                      @Nonnull Cache<Node, Double> weightsToFill,
                                      @Nonnull Cache<Node, Double> initialWeights)
  {
    return pageRank(graph, weightsToFill, initialWeights,
        (Cache) null, (Cache) null, (Cache) null, 0.85,
        0.001);
  }

  /**
   * Forwards with only the output map; all optional inputs are null.
   */
  public static final double pageRank(@Nonnull Graph graph,
                                      @Nonnull Cache<Node, Double> weightsToFill)
  {
    return pageRank(graph, weightsToFill, (Cache) null,
        (Cache) null, (Cache) null, (Cache) null, 0.85,
        0.001);
  }

  /**
   * Every pageRank overload ends here. weightsToFill is the output map, and the double returned by
   * Centrality.pageRank is passed on unchanged.
   */
  public static double pageRank(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Double> weightsToFill,
      @Nonnull Cache<Node, Double> initialWeights,
      @Nonnull Cache<Node, Double> nodeWeights,
      @Nonnull Cache<Edge, Double> edgeWeights,
      @Nonnull Cache<Edge, Double> edgeDirectedness,
      double dampingFactor,
      double precision)
  {
    return Centrality.pageRank(graph, weightsToFill,
        initialWeights, nodeWeights, edgeWeights, edgeDirectedness, dampingFactor, precision);
  }

  @Nonnull
  public static Iterable<Node>[] independentSets(@Nonnull Graph graph) {
    return IndependentSets.partition(graph);
  }

  @Nonnull
  public static Iterable<Node> independentSet(@Nonnull Graph graph) {
    return IndependentSets.find(graph);
  }

  /**
   * Forwards with no component-id map.
   */
  @Nonnull
  public static final Iterable<Node>[] connectedComponents(
      @Nonnull Graph graph)
  {
    return connectedComponents(graph, (Cache) null);
  }

  /**
   * Returns the node groups from BiconnectedComponents.nodeComponents, which also fills
   * componentIds when one is given.
   */
  @Nonnull
  public static Iterable<Node>[] connectedComponents(
      @Nonnull Graph graph, @Nonnull Cache<Node, Integer> componentIds)
  {
    return BiconnectedComponents.nodeComponents(graph, componentIds);
  }

  /**
   * Returns the edges that BiconnectedComponents.makeConnected reports.
   */
  @Nonnull
  public static Iterable<Edge> makeConnected(@Nonnull Graph graph)
  {
    return BiconnectedComponents.makeConnected(graph);
  }

  public static boolean isConnected(@Nonnull Graph graph) {
    return BiconnectedComponents.isConnected(graph);
  }

  /**
   * Forwards with no articulation-point map.
   */
  @Nonnull
  public static final Iterable<Edge>[] biconnectedComponents(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Integer> componentIds)
  {
    return biconnectedComponents(graph, componentIds, (Cache) null);
  }

  /**
   * Forwards with no output maps.
   */
  @Nonnull
  public static final Iterable<Edge>[] biconnectedComponents(@Nonnull Graph graph)
  {
    return biconnectedComponents(graph, (Cache) null, (Cache) null);
  }

  /**
   * componentIds and articulationPoints are optional output maps passed straight to
   * BiconnectedComponents.splitEdgesByComponent.
   */
  @Nonnull
  public static Iterable<Edge>[] biconnectedComponents(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Integer> componentIds,
      @Nonnull Cache<Node, Boolean> articulationPoints)
  {
    return BiconnectedComponents.splitEdgesByComponent(graph, componentIds, articulationPoints);
  }

  @Nonnull
  public static Iterable<Edge> makeBiconnected(@Nonnull Graph graph)
  {
    return Connectivity.makeBiconnected(graph);
  }

  /**
   * Delegates to BiconnectedComponents.hasSingleComponent.
   */
  public static boolean isBiconnected(@Nonnull Graph graph) {
    return BiconnectedComponents.hasSingleComponent(graph);
  }

  @Nonnull
  public static Cache<Node, Boolean> reachable(
      @Nonnull Graph graph,
      @Nonnull Node start,
      boolean directed)
  {
    // Passes a constant false map as the last argument and returns whatever map
    // Connectivity.reachable produces.
    return Connectivity.reachable(graph, start, directed, Cache.constant(Boolean.valueOf(false)));
  }

  /**
   * The final argument 1 selects the forward direction in collectReachable; predecessors and
   * neighbors differ only in this value.
   */
  @Nonnull
  public static Iterable<Node> successors(@Nonnull Graph graph,
                                          @Nonnull Iterable<Node> startNodes,
                                          int maxDistance) {
    return BiconnectedComponents.collectReachable(graph, startNodes, maxDistance, 1);
  }

  /**
   * Direction -1 here, against successors' 1.
   */
  @Nonnull
  public static Iterable<Node> predecessors(@Nonnull Graph graph,
                                            @Nonnull Iterable<Node> startNodes,
                                            int maxDistance) {
    return BiconnectedComponents.collectReachable(graph, startNodes, maxDistance, -1);
  }

  /**
   * Direction 0 here, against 1 for successors and -1 for predecessors.
   */
  @Nonnull
  public static Iterable<Node> neighbors(@Nonnull Graph graph,
                                         @Nonnull Iterable<Node> startNodes,
                                         int maxDistance) {
    return BiconnectedComponents.collectReachable(graph, startNodes, maxDistance, 0);
  }

  /**
   * Forwards with no component-id map.
   */
  @Nonnull
  public static final Iterable<Node>[] stronglyConnectedComponents(@Nonnull Graph graph) {
    return stronglyConnectedComponents(graph, (Cache) null);
  }

  /**
   * Delegates to BiconnectedComponents.groupNodesByComponent, which receives the optional id map.
   */
  @Nonnull
  public static Iterable<Node>[] stronglyConnectedComponents(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> componentIds)
  {
    return BiconnectedComponents.groupNodesByComponent(graph, componentIds);
  }

  public static boolean isStronglyConnected(@Nonnull Graph graph) {
    return BiconnectedComponents.isSingleGroup(graph);
  }

  /**
   * The core numbers are written into the given map; the integer from Connectivity.kCores is
   * returned unchanged.
   */
  public static int kCores(
      @Nonnull Graph graph, @Nonnull Cache<Node, Integer> coreNumbers)
  {
    return Connectivity.kCores(graph, coreNumbers);
  }

  @Nonnull
  public static Iterable<Node> kCore(@Nonnull Graph graph, int k) {
    return Connectivity.kCore(graph, k);
  }

  /**
   * This overload takes a direction flag and optional edge costs. The other overload of the same
   * name takes a quality-time ratio and a refine flag instead, and Java picks between them by the
   * parameter types.
   */
  public static int edgeBetweennessClustering(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> clusterIds,
      boolean directed,
      int minClusterCount,
      int maxClusterCount,
      @Nullable Cache<Edge, Double> edgeCosts)
  {
    return Clustering.edgeBetweennessClustering(graph, clusterIds, directed, minClusterCount,
        maxClusterCount, edgeCosts);
  }

  /**
   * The quality-time variant; see the overload above for how the two are told apart.
   */
  public static int edgeBetweennessClustering(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> clusterIds,
      double qualityTimeRatio,
      int minClusterCount,
      int maxClusterCount,
      boolean refine)
  {
    return Clustering.edgeBetweennessClustering(graph, clusterIds, qualityTimeRatio, minClusterCount,
        maxClusterCount, refine);
  }

  public static int biconnectedComponentClustering(
      @Nonnull Graph graph, @Nonnull Cache<Node, Integer> clusterIds)
  {
    return Clustering.biconnectedComponentClustering(graph, clusterIds);
  }

  /**
   * Forwards with no edge directedness map.
   */
  public static final int labelPropagation(@Nonnull Graph graph,
                                           @Nonnull Cache<Node, Integer> clusterIds,
                                           @Nonnull Cache<Node, Integer> initialLabels,
                                           @Nonnull Cache<Node, Double> nodeWeights,
                                           @Nonnull Cache<Edge, Double> edgeWeights)
  {
    return labelPropagation(graph, clusterIds, initialLabels, nodeWeights,
        edgeWeights, (Cache) null);
  }

  /**
   * Forwards with no edge maps.
   */
  public static final int labelPropagation(@Nonnull Graph graph,
                                           @Nonnull Cache<Node, Integer> clusterIds,
                                           @Nonnull Cache<Node, Integer> initialLabels,
                                           @Nonnull Cache<Node, Double> nodeWeights)
  {
    return labelPropagation(graph, clusterIds, initialLabels, nodeWeights,
        (Cache) null, (Cache) null);
  }

  /**
   * Forwards with only initial labels.
   */
  public static final int labelPropagation(@Nonnull Graph graph,
                                           @Nonnull Cache<Node, Integer> clusterIds,
                                           @Nonnull Cache<Node, Integer> initialLabels)
  {
    return labelPropagation(graph, clusterIds, initialLabels,
        (Cache) null, (Cache) null, (Cache) null);
  }

  /**
   * Forwards with all optional inputs null.
   */
  public static final int labelPropagation(@Nonnull Graph graph,
                                           @Nonnull Cache<Node, Integer> clusterIds)
  {
    return labelPropagation(graph, clusterIds, (Cache) null,
        (Cache) null, (Cache) null, (Cache) null);
  }

  /**
   * Every labelPropagation overload ends here. It uses Centrality.labelPropagation and not the
   * clustering helper.
   */
  public static int labelPropagation(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> clusterIds,
      @Nonnull Cache<Node, Integer> initialLabels,
      @Nonnull Cache<Node, Double> nodeWeights,
      @Nonnull Cache<Edge, Double> edgeWeights,
      @Nonnull Cache<Edge, Double> edgeDirectedness)
  {
    return Centrality.labelPropagation(
        graph,
        clusterIds,
        initialLabels,
        nodeWeights,
        edgeWeights,
        edgeDirectedness);
  }

  /**
   * Forwards with no edge weights.
   */
  public static final double modularity(@Nonnull Graph graph,
                                        @Nonnull Cache<Node, Integer> clusterIds)
  {
    return modularity(graph, clusterIds, (Cache) null);
  }

  public static double modularity(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> clusterIds,
      @Nonnull Cache<Edge, Double> edgeWeights)
  {
    return Clustering.modularity(graph, clusterIds, edgeWeights);
  }

  /**
   * Returns the Dendrogram from Clustering.hierarchicalClustering, which may be null.
   */
  @Nullable
  public static Dendrogram hierarchicalClustering(@Nonnull Graph graph,
                                                  @Nonnull BiFunction<Node, Node, Double> distances,
                                                  @Nonnull LinkageType linkageType)
  {
    return Clustering.hierarchicalClustering(graph, distances, linkageType);
  }

  /**
   * Cuts the hierarchy at a distance threshold and writes cluster ids into clusterIds.
   */
  public static int hierarchicalClustering(@Nonnull Graph graph,
                                           @Nonnull Cache<Node, Integer> clusterIds,
                                           @Nonnull BiFunction<Node, Node, Double> distances,
                                           @Nonnull LinkageType linkageType,
                                           double cutOff) {
    return Clustering.hierarchicalClustering(graph, clusterIds, distances, linkageType, cutOff);
  }

  /**
   * Cuts the hierarchy at a target number of clusters; the count comes before the id map in the
   * parameter list.
   */
  public static int hierarchicalClustering(@Nonnull Graph graph,
                                           int clusterCount,
                                           @Nonnull Cache<Node, Integer> clusterIds,
                                           @Nonnull BiFunction<Node, Node, Double> distances,
                                           @Nonnull LinkageType linkageType)
  {
    return Clustering.hierarchicalClustering(graph, clusterCount, clusterIds, distances, linkageType);
  }

  public static double clusteringCoefficient(@Nonnull Graph graph,
                                             @Nonnull Cache<Node, Double> coefficients,
                                             boolean directed)
  {
    // Fully qualified because the imported Clustering from the algorithms package is a different
    // class from this one in the layout package.
    return com.syvoto.ylafc.layout.Clustering.averageClustering(graph, coefficients, directed);
  }

  /**
   * Forwards with no initial centroids.
   */
  public static final int kMeansClustering(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> clusterIds,
      @Nonnull Cache<Node, Point> positions,
      @Nonnull DistanceMetric metric,
      int clusterCount,
      int maxIterations)
  {
    return kMeansClustering(graph, clusterIds, positions, metric,
        clusterCount, maxIterations, (Point[]) null);
  }

  /**
   * Forwards with 100 iterations and no initial centroids.
   */
  public static final int kMeansClustering(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> clusterIds,
      @Nonnull Cache<Node, Point> positions,
      @Nonnull DistanceMetric metric,
      int clusterCount)
  {
    return kMeansClustering(graph, clusterIds, positions, metric,
        clusterCount, 100, (Point[]) null);
  }

  /**
   * Every kMeansClustering overload ends here and delegates to Clustering.kMeansClustering.
   */
  public static int kMeansClustering(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> clusterIds,
      @Nonnull Cache<Node, Point> positions,
      @Nonnull DistanceMetric metric,
      int clusterCount,
      int maxIterations,
      @Nonnull Point[] centroids)
  {
    return Clustering.kMeansClustering(
        graph, clusterIds, positions, metric, clusterCount, maxIterations,
        centroids);
  }

  /**
   * Forwards with no edge weights.
   */
  public static final int louvainModularity(@Nonnull Graph graph,
                                            @Nonnull Cache<Node, Integer> clusterIds)
  {
    return louvainModularity(graph, clusterIds, (Cache) null);
  }

  /**
   * A fresh LayoutSolver is created per call and its assignRanks fills clusterIds; the last
   * argument is passed as null.
   */
  public static int louvainModularity(
      @Nonnull Graph graph,
      @Nonnull Cache<Node, Integer> clusterIds,
      @Nonnull Cache<Edge, Double> edgeWeights)
  {
    return new LayoutSolver().assignRanks(graph, clusterIds, edgeWeights, null);
  }

  public static boolean isBipartite(@Nonnull Graph graph) {
    return Bipartite.isBipartite(graph);
  }

  /**
   * side1 and side2 are collections that Bipartite.isBipartiteCollecting receives to collect the
   * two sides.
   */
  public static boolean isBipartite(
      @Nonnull Graph graph,
      @Nonnull Collection<Node> side1,
      @Nonnull Collection<Node> side2)
  {
    return Bipartite.isBipartiteCollecting(graph, side1, side2);
  }

  /**
   * Forwards with the flag false.
   */
  public static final void markCycleEdges(@Nonnull Graph graph,
                                          @Nonnull Cache<Edge, Boolean> cycleEdges,
                                          @Nonnull Cache<Edge, Double> edgeCosts)
  {
    markCycleEdges(graph, cycleEdges, edgeCosts, false);
  }

  /**
   * Forwards with no edge costs and the flag false.
   */
  public static final void markCycleEdges(@Nonnull Graph graph,
                                          @Nonnull Cache<Edge, Boolean> cycleEdges)
  {
    markCycleEdges(graph, cycleEdges, (Cache) null, false);
  }

  /**
   * Marks entries in cycleEdges via Cycles.markCycleEdges.
   */
  public static void markCycleEdges(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Boolean> cycleEdges,
      @Nonnull Cache<Edge, Double> edgeCosts,
      boolean flag)
  {
    Cycles.markCycleEdges(graph, cycleEdges, edgeCosts, flag);
  }

  public static void markAllCycleEdges(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Boolean> cycleEdges)
  {
    Cycles.markAllCycleEdges(graph, cycleEdges);
  }

  @Nonnull
  public static Iterable<Edge> findCycle(
      @Nonnull Graph graph,
      boolean directed)
  {
    return Cycles.findCycle(graph, directed);
  }

  @Nonnull
  public static Iterable<Edge> findCycleEdges(
      @Nonnull Graph graph,
      boolean directed)
  {
    return Cycles.findCycleEdges(graph, directed);
  }

  /**
   * Forwards with no node, so the grouping covers the whole graph.
   */
  @Nonnull
  public static final Iterable<Edge>[] multiEdgeGroups(
      @Nonnull Graph graph, boolean directed)
  {
    return multiEdgeGroups(graph, directed, (Node) null);
  }

  @Nonnull
  public static Iterable<Edge>[] multiEdgeGroups(
      @Nonnull Graph graph,
      boolean directed,
      @Nullable Node node)
  {
    return NodeGrouping.groupMultiEdges(graph, directed, node);
  }

  /**
   * Collects the edges that Transitivity.transitiveClosure reports into a new list owned by the
   * caller.
   */
  @Nonnull
  public static Iterable<Edge> transitiveClosure(@Nonnull Graph graph) {
    ArrayList<Edge> result = new ArrayList<>();
    Transitivity.transitiveClosure(graph, result);
    return result;
  }

  /**
   * Same collection pattern as transitiveClosure, for the reduction.
   */
  @Nonnull
  public static Iterable<Edge> transitiveReduction(@Nonnull Graph graph) {
    ArrayList<Edge> result = new ArrayList<>();
    Transitivity.transitiveReduction(graph, result);
    return result;
  }

  /**
   * The node predicate is wrapped as a Cache through Cache.fromFunction, with no sink attached.
   */
  @Nonnull
  public static Iterable<Edge> transitiveEdges(
      @Nonnull Graph graph, boolean directed,
      @Nonnull Predicate<Node> nodeFilter)
  {
    return Transitivity.transitiveEdges(
        graph, Cache.fromFunction(nodeFilter::test, (KeyValueSink) null), directed);
  }

  @Nonnull
  public static Iterable<Node> topologicalOrder(@Nonnull Graph graph) {
    return LayoutUtils.topologicalOrder(graph);
  }

  @Nonnull
  public static Iterable<Node> dfsCompletionOrder(@Nonnull Graph graph) {
    return LayoutUtils.dfsTopologicalOrder(graph);
  }

  /**
   * Forwards with no starting edge.
   */
  @Nonnull
  public static final Iterable<Node> orderStartingAt(@Nonnull Graph graph)
  {
    return orderStartingAt(graph, (Edge) null);
  }

  @Nonnull
  public static Iterable<Node> orderStartingAt(
      @Nonnull Graph graph,
      @Nonnull Edge edge)
  {
    return LayoutUtils.topologicalOrderFrom(graph, edge);
  }

  /**
   * Forwards with no cost map.
   */
  public static final int minCostFlow(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Integer> lowerBounds,
      @Nonnull Cache<Edge, Integer> upperBounds,
      @Nonnull Cache<Node, Integer> supply,
      @Nonnull Cache<Edge, Integer> flow,
      @Nonnull Cache<Node, Integer> duals)
  {
    return minCostFlow(graph, lowerBounds, upperBounds, supply, flow,
        duals, (Cache) null);
  }

  /**
   * Forwards with no dual or cost maps.
   */
  public static final int minCostFlow(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Integer> lowerBounds,
      @Nonnull Cache<Edge, Integer> upperBounds,
      @Nonnull Cache<Node, Integer> supply,
      @Nonnull Cache<Edge, Integer> flow)
  {
    return minCostFlow(graph, lowerBounds, upperBounds, supply, flow,
        (Cache) null, (Cache) null);
  }

  /**
   * Forwards with no flow, dual or cost maps.
   */
  public static final int minCostFlow(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Integer> lowerBounds,
      @Nonnull Cache<Edge, Integer> upperBounds,
      @Nonnull Cache<Node, Integer> supply)
  {
    return minCostFlow(graph, lowerBounds, upperBounds, supply,
        (Cache) null, (Cache) null, (Cache) null);
  }

  /**
   * A null cost map becomes all-zero costs. A null flow map becomes a fresh zero map, which the
   * helper can write but which is not returned, so callers who want the flow must pass their own
   * map.
   */
  public static int minCostFlow(
      @Nonnull Graph graph,
      @Nonnull Cache<Edge, Integer> lowerBounds,
      @Nonnull Cache<Edge, Integer> upperBounds,
      @Nonnull Cache<Node, Integer> supply,
      @Nonnull Cache<Edge, Integer> flow,
      @Nonnull Cache<Node, Integer> duals,
      @Nonnull Cache<Edge, Integer> costs)
  {
    return NetworkFlows.minCostFlow(
        graph,
        costs != null ?
            costs : ValueMaps.forEdges(Integer.class, Integer.valueOf(0)),
        lowerBounds,
        upperBounds,
        supply,
        flow != null ?
            flow : ValueMaps.forEdges(Integer.class, Integer.valueOf(0)),
        duals
    );
  }

  /**
   * Forwards with no flow map.
   */
  public static final int maxFlow(@Nonnull Graph graph,
                                  @Nonnull Node source,
                                  @Nonnull Node sink,
                                  @Nonnull Cache<Edge, Integer> capacities)
  {
    return maxFlow(graph, source, sink, capacities, (Cache) null);
  }

  /**
   * A null flow map is replaced by a fresh edge map defaulting to 0; the int from
   * NetworkFlows.maxFlow is returned.
   */
  public static int maxFlow(@Nonnull Graph graph,
                            @Nonnull Node source,
                            @Nonnull Node sink,
                            @Nonnull Cache<Edge, Integer> capacities,
                            @Nonnull Cache<Edge, Integer> flow)
  {
    return NetworkFlows.maxFlow(
        graph,
        source,
        sink,
        capacities,
        flow != null ?
            flow : ValueMaps.forEdges(Integer.class, Integer.valueOf(0)));
  }

  /**
   * Forwards with no source-side map.
   */
  public static final int maxFlowMinCut(@Nonnull Graph graph,
                                        @Nonnull Node source,
                                        @Nonnull Node sink,
                                        @Nonnull Cache<Edge, Integer> capacities,
                                        @Nonnull Cache<Edge, Integer> flow)
  {
    return maxFlowMinCut(graph, source, sink, capacities, flow,
        (Cache) null);
  }

  /**
   * Forwards with no flow or source-side maps.
   */
  public static final int maxFlowMinCut(@Nonnull Graph graph,
                                        @Nonnull Node source,
                                        @Nonnull Node sink,
                                        @Nonnull Cache<Edge, Integer> capacities)
  {
    return maxFlowMinCut(graph, source, sink, capacities,
        (Cache) null, (Cache) null);
  }

  /**
   * Null flow and sourceSide maps are replaced by fresh maps defaulting to 0 and false, so the
   * helper always receives writable outputs.
   */
  public static int maxFlowMinCut(
      @Nonnull Graph graph,
      @Nonnull Node source,
      @Nonnull Node sink,
      @Nonnull Cache<Edge, Integer> capacities,
      @Nonnull Cache<Edge, Integer> flow,
      @Nonnull Cache<Node, Boolean> sourceSide)
  {
    return NetworkFlows.maxFlowMinCut(
        graph,
        source,
        sink,
        capacities,
        flow != null ?
            flow : ValueMaps.forEdges(Integer.class, Integer.valueOf(0)),
        sourceSide != null ?
            sourceSide : ValueMaps.forNodes(Boolean.class, Boolean.valueOf(false)));
  }

  /**
   * Forwards with no node types.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findCliques(
      @Nonnull Graph graph,
      int minSize)
  {
    return findCliques(graph, minSize, (Cache) null);
  }

  @Nonnull
  public static Iterable<NodeEdgeGroups> findCliques(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes)
  {
    return ClusterFactory.computeClusters(graph, minSize, nodeTypes);
  }

  /**
   * Forwards with no edge directedness map.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findChains(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes)
  {
    return findChains(graph, minSize, nodeTypes, (Cache) null);
  }

  /**
   * Forwards with no node types and no edge directedness map.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findChains(
      @Nonnull Graph graph,
      int minSize)
  {
    return findChains(graph, minSize, (Cache) null, (Cache) null);
  }

  @Nonnull
  public static Iterable<NodeEdgeGroups> findChains(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes,
      @Nonnull Cache<Edge, Double> edgeDirectedness)
  {
    return ClusterFactory.computeChains(graph, minSize, nodeTypes, edgeDirectedness);
  }

  /**
   * Forwards with no edge directedness map.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findCycles(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes)
  {
    return findCycles(graph, minSize, nodeTypes, (Cache) null);
  }

  /**
   * Forwards with no node types and no edge directedness map.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findCycles(
      @Nonnull Graph graph,
      int minSize)
  {
    return findCycles(graph, minSize, (Cache) null, (Cache) null);
  }

  @Nonnull
  public static Iterable<NodeEdgeGroups> findCycles(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes,
      @Nonnull Cache<Edge, Double> edgeDirectedness)
  {
    return ClusterFactory.computeCycles(graph, minSize, nodeTypes, edgeDirectedness);
  }

  /**
   * Forwards with no edge directedness map.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findStars(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes)
  {
    return findStars(graph, minSize, nodeTypes, (Cache) null);
  }

  /**
   * Forwards with no node types and no edge directedness map.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findStars(
      @Nonnull Graph graph,
      int minSize)
  {
    return findStars(graph, minSize, (Cache) null, (Cache) null);
  }

  @Nonnull
  public static Iterable<NodeEdgeGroups> findStars(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes,
      @Nonnull Cache<Edge, Double> edgeDirectedness)
  {
    return ClusterFactory.computeStars(graph, minSize, nodeTypes, edgeDirectedness);
  }

  /**
   * Forwards with no edge directedness map.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findTrees(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes)
  {
    return findTrees(graph, minSize, nodeTypes, (Cache) null);
  }

  /**
   * Forwards with no node types and no edge directedness map.
   */
  @Nonnull
  public static final Iterable<NodeEdgeGroups> findTrees(
      @Nonnull Graph graph,
      int minSize)
  {
    return findTrees(graph, minSize, (Cache) null, (Cache) null);
  }

  @Nonnull
  public static Iterable<NodeEdgeGroups> findTrees(
      @Nonnull Graph graph,
      int minSize,
      @Nonnull Cache<Node, Object> nodeTypes,
      @Nonnull Cache<Edge, Double> edgeDirectedness)
  {
    return ClusterFactory.computeTrees(graph, minSize, nodeTypes, edgeDirectedness);
  }

  /**
   * Forwards with no tree node sets.
   */
  @Nonnull
  public static final Iterable<Edge>[] treeEdges(@Nonnull Graph graph) {
    return treeEdges(graph, (Iterable) null);
  }

  /**
   * The iterable of node sets is turned into an array for Trees.treeEdges, and null stays null.
   */
  @Nonnull
  public static Iterable<Edge>[] treeEdges(
      @Nonnull Graph graph,
      @Nonnull Iterable<Iterable<Node>> treeNodes)
  {
    return Trees.treeEdges(
        graph,
        treeNodes != null ? CollectionUtils.toArray(Iterable.class, treeNodes) : null);
  }

  /**
   * Treats edges as directed.
   */
  @Nonnull
  public static final Iterable<Node>[] trees(
      @Nonnull Graph graph)
  {
    return trees(graph, true);
  }

  @Nonnull
  public static Iterable<Node>[] trees(
      @Nonnull Graph graph,
      boolean directed)
  {
    return GraphUtil.findSubtrees(graph, directed);
  }

  public static boolean isNaryTree(
      @Nonnull Graph graph,
      int n)
  {
    return Trees.isNaryTree(graph, n);
  }

  /**
   * Treats edges as directed.
   */
  public static final boolean isTree(
      @Nonnull Graph graph)
  {
    return isTree(graph, true);
  }

  public static boolean isTree(
      @Nonnull Graph graph,
      boolean directed)
  {
    return GraphUtil.isTree(graph, directed);
  }

  public static boolean isForest(
      @Nonnull Graph graph,
      boolean directed)
  {
    return Trees.isForest(graph, directed);
  }

  /**
   * Treats edges as directed.
   */
  @Nonnull
  public static final Iterable<Node> leafNodes(
      @Nonnull Graph graph)
  {
    return leafNodes(graph, true);
  }

  @Nonnull
  public static Iterable<Node> leafNodes(@Nonnull Graph graph,
                                         boolean directed)
  {
    return Trees.leafNodes(graph, directed);
  }

  @Nonnull
  public static Node root(@Nonnull Graph graph) {
    return GraphUtil.findRoot(graph);
  }

  @Nonnull
  public static Node centerRoot(@Nonnull Graph graph) {
    return Trees.centerRoot(graph);
  }

  /**
   * Forwards with no node weights.
   */
  @Nonnull
  public static final Node weightedCenterNode(@Nonnull Graph graph) {
    return weightedCenterNode(graph, (Cache) null);
  }

  @Nonnull
  public static Node weightedCenterNode(@Nonnull Graph graph,
                                        @Nonnull Cache<Node, Integer> nodeWeights)
  {
    return Trees.weightedCenterNode(graph, nodeWeights);
  }

  /**
   * Forwards with no root.
   */
  @Nonnull
  public static final Iterable<Edge> directTree(@Nonnull Graph graph)
  {
    return directTree(graph, (Node) null);
  }

  @Nonnull
  public static Iterable<Edge> directTree(@Nonnull Graph graph,
                                          @Nonnull Node root)
  {
    return Trees.directTree(graph, root);
  }

  /**
   * Collects the subtree under root into a new list; no graph argument is needed because the nodes
   * are reached from root itself.
   */
  @Nonnull
  public static Iterable<Node> subtree(@Nonnull Node root) {
    ArrayList<Node> result = new ArrayList<>();
    Trees.subtree(root, result);
    return result;
  }

  @Nullable
  public static Node nearestCommonAncestor(@Nonnull Graph graph,
                                           @Nonnull Node root,
                                           boolean rootedDown,
                                           @Nonnull Iterable<Node> nodes)
  {
    return Trees.nearestCommonAncestor(graph, root, rootedDown, nodes);
  }

  /**
   * A node map defaulting to 0 is filled by Trees.nodeDepths, so any node the helper leaves unset
   * reads depth 0.
   */
  @Nonnull
  public static Cache<Node, Integer> nodeDepths(@Nonnull Graph graph) {
    DefaultValueMap<Node, Integer> map = new DefaultValueMap<>(Integer.valueOf(0));
    Trees.nodeDepths(graph, map);
    return map;
  }

  /**
   * Same pattern as nodeDepths, for descendant counts defaulting to 0.
   */
  @Nonnull
  public static Cache<Node, Integer> descendantCounts(@Nonnull Graph graph) {
    DefaultValueMap<Node, Integer> map = new DefaultValueMap<>(Integer.valueOf(0));
    Trees.descendantCounts(graph, map);
    return map;
  }

  /**
   * Forwards with no item subset.
   */
  @Nonnull
  public static final Iterable<ObjectPair> intersections(
      @Nonnull Graph graph, @Nonnull ElementFlags itemTypes)
  {
    return intersections(graph, itemTypes, (Iterable) null);
  }

  @Nonnull
  public static Iterable<ObjectPair> intersections(
      @Nonnull Graph graph,
      @Nonnull ElementFlags itemTypes,
      @Nonnull Iterable<Object> items)
  {
    return Intersections.find(graph, itemTypes, items);
  }

  /**
   * Runs the intersection search on any objects that carry bounds, and reports to onPair only
   * those pairs in which both objects are instances of type.
   */
  public static <TPlaneObject extends BoundsProvider> void intersectPairs(
      Class<TPlaneObject> type,
      @Nonnull Iterable<TPlaneObject> objects,
      @Nonnull BiConsumer<TPlaneObject, TPlaneObject> onPair)
  {
    com.syvoto.ylafc.layout.Intersections.intersect(objects, new PairConsumer<>(type, onPair));
  }

  /**
   * A fresh LayerAssigner is built around the policy. It gets an empty edge list and false as its
   * last argument, and its integer result is returned.
   */
  public static int assignLayers(@Nonnull Graph graph,
                                 @Nonnull LayoutStep policy,
                                 @Nonnull Cache<Node, Integer> layers)
  {
    return new LayerAssigner(policy).assignLayers(graph, layers,
        new NodeList<Edge>(),
        false);
  }

  /**
   * Returns the edge from Triangulator.triangulate, which may be null.
   */
  @Nullable
  public static Edge triangulate(@Nonnull Graph graph,
                                 @Nonnull Cache<Node, Point> positions,
                                 @Nullable Cache<Edge, Edge> reverseEdges)
  {
    return Triangulator.triangulate(graph, positions, reverseEdges);
  }

  /**
   * A pair of intersecting graph items together with their lazily computed intersection points.
   */
  public static final class ObjectPair {

    /**
     * Tolerance used throughout for zero-area overlaps, point containment, duplicate points and
     * label enlargement.
     */
    private static final double EPSILON = 1e-08;

    /**
     * Selects which point computation points() runs and how firstObject and secondObject unwrap
     * the items.
     */
    private final EndpointPairType type;

    /**
     * Either a Node or an Intersections.LabelItem, depending on type.
     */
    private final Object first;
    private final Object second;

    /**
     * The edge segment used by the EDGE_EDGE, NODE_EDGE and EDGE_LABEL computations.
     */
    @Deprecated
    @ApiMarker
    public Segment segment;
    /**
     * The second edge's segment, read only by the EDGE_EDGE computation.
     */
    @Deprecated
    @ApiMarker
    public Segment segment2;

    @Deprecated
    @ApiMarker
    public int index;
    @Deprecated
    @ApiMarker
    public int index2;

    /**
     * Lazily filled cache of intersection points; null until points() first runs.
     */
    private List<Point> points;

    /**
     * Sets no segments, so pairs that need a segment must use one of the other constructors.
     */
    @Deprecated
    @ApiMarker
    public ObjectPair(@Nonnull EndpointPairType type, Object first, Object second) {
      this.type = type;
      this.first = first;
      this.second = second;
    }

    @Deprecated
    @ApiMarker
    public ObjectPair(@Nonnull EndpointPairType type, Object first, Object second, Segment segment) {
      // Leaves segment2 null and both indices 0.
      this(type, first, second, segment, null, 0, 0);
    }

    @Deprecated
    @ApiMarker
    public ObjectPair(@Nonnull EndpointPairType type, Object first, Object second, Segment segment,
                      Segment segment2, int index, int index2) {
      this(type, first, second);
      this.segment = segment;
      this.segment2 = segment2;
      this.index = index;
      this.index2 = index2;
    }

    /**
     * Package-private, so only code in this package sees the pair kind.
     */
    @Nonnull
    final EndpointPairType kind() {
      return type;
    }

    /**
     * Returns the first item; for a label pair this is the label itself.
     */
    @Nonnull
    public final Object firstObject() {
      // For LABEL_LABEL the stored item is a LabelItem wrapper, so the label inside it is
      // returned; any other kind has a Node or an edge-related item first.
      if (type == EndpointPairType.LABEL_LABEL) {
        return ((Intersections.LabelItem) first).getLabel();
      }
      return first;
    }

    /**
     * Returns the second item; for pairs whose second part is a label this is the label itself.
     */
    @Nonnull
    public final Object secondObject() {
      // The three kinds that end in a label store a LabelItem second and return its label; all
      // other kinds return the stored item as is.
      if (type != EndpointPairType.EDGE_LABEL && type != EndpointPairType.NODE_LABEL
          && type != EndpointPairType.LABEL_LABEL) {
        return second;
      }
      return ((Intersections.LabelItem) second).getLabel();
    }

    /**
     * Returns the intersection points of both items; once computed, a copy is returned.
     */
    @Nonnull
    public final List<Point> points() {
      // Computes the points on first call and caches them in points; every call returns a new
      // ArrayList so callers cannot change the cache.
      final boolean wasInterrupted = interrupted;
      if (points != null) {
        return new ArrayList<>(points);
      }
      switch (type) {
        case NODE_NODE:
          // Each case converts its helper's result to a List before it is cached.
          points = nodeNodePoints().toList();
          break;
        case EDGE_EDGE:
          points = edgeEdgePoints().toList();
          break;
        case LABEL_LABEL:
          points = labelLabelPoints().toList();
          break;
        case NODE_EDGE:
          points = nodeEdgePoints();
          break;
        case NODE_LABEL:
          points = nodeLabelPoints().toList();
          break;
        case EDGE_LABEL:
          points = edgeLabelPoints();
          break;
        default:
          // A pair kind not handled above caches an empty list.
          points = new ArrayList<>();
          break;
      }
      if (wasInterrupted) {
        // When the interrupted flag was set at entry, an empty list is cached in place of the
        // computed one.
        points = new ArrayList<>();
      }
      return new ArrayList<>(points);
    }

    /**
     * Intersects the two axis-aligned node boxes: x1 and y1 are the larger of the left and top
     * edges, x2 and y2 the smaller of the right and bottom edges. A true overlap returns its four
     * corners; a zero-size overlap returns one point, or two points along a line. For example,
     * boxes (0,0,10,10) and (5,5,10,10) give (5,5), (5,10), (10,10), (10,5).
     */
    private NodeList<Point> nodeNodePoints() {
      final boolean wasInterrupted = interrupted;
      Node v0 = (Node) first;
      Node v1 = (Node) second;
      BoundsRect b0 = v0.bounds();
      BoundsRect b1 = v1.bounds();
      double x1 = Math.max(b0.getX(), b1.getX());
      double y1 = Math.max(b0.getY(), b1.getY());
      double x2 = Math.min(b0.getX() + b0.getWidth(), b1.getX() + b1.getWidth());
      double y2 = Math.min(b0.getY() + b0.getHeight(), b1.getY() + b1.getHeight());

      NodeList<Point> ub = new NodeList<>();
      if (x2 - x1 > EPSILON && y2 - y1 > EPSILON) {
        ub.add(new Point(x1, y1));
        ub.add(new Point(x1, y2));
        ub.add(new Point(x2, y2));
        ub.add(new Point(x2, y1));
        if (!wasInterrupted) {
          return ub;
        }
      }
      // Both extents under EPSILON means the boxes meet at a corner; boxes (0,0,10,10) and
      // (10,10,5,5) give the single point (10,10).
      if (x2 - x1 < EPSILON && y2 - y1 < EPSILON) {
        ub.add(new Point(x1, y1));
        if (!wasInterrupted) {
          return ub;
        }
      }
      // Only the width collapses, so the boxes share a vertical line segment: boxes (0,0,10,10)
      // and (10,0,5,5) give (10,0) and (10,5).
      if (x2 - x1 < EPSILON) {
        ub.add(new Point(x1, y1));
        ub.add(new Point(x1, y2));
        if (!wasInterrupted) {
          return ub;
        }
      }
      // Only the height collapses, so the result is the shared horizontal segment from (x1,y1) to
      // (x2,y1).
      if (y2 - y1 < EPSILON) {
        ub.add(new Point(x1, y1));
        ub.add(new Point(x2, y1));
      }
      return ub;
    }

    /**
     * Parallel edges are treated as overlapping even when they do not touch, because
     * onlyIfIntersecting is false here.
     */
    private NodeList<Point> edgeEdgePoints() {
      return segmentSegmentPoints(segment, segment2, false);
    }

    /**
     * The node box is rebuilt as an oriented rectangle anchored at its bottom-left corner (x,
     * y+height) with up vector (0,-1), which is the axis-aligned form that the rectangle routines
     * expect.
     */
    private List<Point> nodeEdgePoints() {
      BoundsRect rect = ((Node) first).bounds();
      return segmentRectPoints(segment, new OrientedRectangle(
          rect.getX(), rect.getY() + rect.getHeight(),
          rect.getWidth(), rect.getHeight(),
          0.0, -1.0));
    }

    /**
     * The label box is enlarged by EPSILON first, so an edge that only grazes the label border
     * still counts as touching it.
     */
    private List<Point> edgeLabelPoints() {
      OrientedRectangle labelRect = enlarged(((Intersections.LabelItem) second).getBounds());
      return segmentRectPoints(segment, labelRect);
    }

    /**
     * Uses the same axis-aligned node rectangle as nodeEdgePoints, together with an enlarged label
     * box.
     */
    private NodeList<Point> nodeLabelPoints() {
      BoundsRect rect = ((Node) first).bounds();
      OrientedRectangle labelRect = enlarged(((Intersections.LabelItem) second).getBounds());
      return rectRectPoints(new OrientedRectangle(
          rect.getX(), rect.getY() + rect.getHeight(),
          rect.getWidth(), rect.getHeight(),
          0.0, -1.0), labelRect);
    }

    /**
     * Both label boxes are used as they are, without enlargement.
     */
    private NodeList<Point> labelLabelPoints() {
      return rectRectPoints(((Intersections.LabelItem) first).getBounds(),
          ((Intersections.LabelItem) second).getBounds());
    }

    /**
     * Grows width and height by 2·EPSILON each. The anchor is saved before setSize and put back
     * afterwards, so the rectangle keeps its anchor corner and grows away from it.
     */
    private static OrientedRectangle enlarged(Bounds bounds) {
      OrientedRectangle rect = new OrientedRectangle(bounds);
      Point anchor = rect.getAnchor().toVector();
      rect.setSize(new SizeD(bounds.getWidth() + EPSILON * 2, bounds.getHeight() + EPSILON * 2));
      rect.setAnchor(anchor);
      return rect;
    }

    /**
     * Equal slopes are handled as collinear overlap: both segments are ordered along their main
     * axis, and the result is the larger of the two starts and the smaller of the two ends.
     * Different slopes give the single crossing point from Segment.intersection, or nothing. For
     * example, (0,0)-(10,0) with (20,0)-(5,0) orders the second as (5,0)..(20,0) and yields (5,0)
     * and (10,0).
     */
    private static NodeList<Point>
    segmentSegmentPoints(Segment seg1, Segment seg2, boolean onlyIfIntersecting) {
      final boolean wasInterrupted = interrupted;
      final NodeList<Point> ub = new NodeList<>();

      // Compares the slopes exactly; near-parallel segments with slightly different slopes take
      // the crossing-point path below.
      if (seg1.getSlope() == seg2.getSlope()) {
        // Called from the rectangle routines with onlyIfIntersecting true, so a parallel side that
        // does not touch the segment adds nothing.
        if (onlyIfIntersecting && Segment.intersection(seg1, seg2) == null) {
          return ub;
        }

        Point e1s = seg1.getStart();
        Point e1e = seg1.getEnd();
        Point e2s = seg2.getStart();
        Point e2e = seg2.getEnd();

        // Vertical segments are ordered by y, because their x values are all equal.
        if (seg1.isVertical(EPSILON)) {
          Point lower = e1e.y < e1s.y ? e1e : e1s;
          Point upper = e1e.y < e1s.y ? e1s : e1e;
          Point beginOfSecond = e2e.y < e2s.y ? e2e : e2s;
          Point endOfSecond = e2e.y < e2s.y ? e2s : e2e;
          lower = lower.y < beginOfSecond.y ? beginOfSecond : lower;
          upper = upper.y > endOfSecond.y ? endOfSecond : upper;
          ub.add(lower);
          // When the overlap shrinks to one point, only lower is added, so a touching end is not
          // listed twice.
          if (Point.distance(lower, upper) > EPSILON) {
            ub.add(upper);
          }
        } else {
          Point lower = e1e.x < e1s.x ? e1e : e1s;
          Point upper = e1e.x < e1s.x ? e1s : e1e;
          Point beginOfSecond = e2e.x < e2s.x ? e2e : e2s;
          Point endOfSecond = e2e.x < e2s.x ? e2s : e2e;
          lower = lower.x < beginOfSecond.x ? beginOfSecond : lower;
          upper = upper.x > endOfSecond.x ? endOfSecond : upper;
          ub.add(lower);
          if (Point.distance(lower, upper) > EPSILON) {
            ub.add(upper);
          }
        }
        if (!wasInterrupted) {
          return ub;
        }
      }
      Point point = Segment.intersection(seg1, seg2);
      if (point != null) {
        ub.add(point);
      }
      return ub;
    }

    /**
     * Both endpoints inside the rectangle mean the whole segment lies within it, and the two
     * endpoints are the answer. Otherwise the crossings with each of the four sides are added to
     * any inside endpoint, and the convex hull of that set is returned. For example, the square
     * (0,0)-(10,10) with the segment (5,5)-(15,5) collects (5,5) and (10,5).
     */
    private static List<Point> segmentRectPoints(Segment seg, Bounds rect) {
      final boolean wasInterrupted = interrupted;
      ArrayList<Point> ub = new ArrayList<>();

      Point start = seg.getStart();
      if (OrientedRectangles.containsPoint(rect, start, EPSILON)) {
        ub.add(start);
      }
      Point end = seg.getEnd();
      if (OrientedRectangles.containsPoint(rect, end, EPSILON)) {
        ub.add(end);
      }
      if (ub.size() == 2) {
        return ub;
      }

      // Consecutive corners make the four sides a-b, b-c, c-d and d-a that are tested against the
      // segment.
      Point[] corners = Geometry.corners(rect);
      Point a = corners[0];
      Point b = corners[1];
      Point c = corners[2];
      Point d = corners[3];

      Segment[] edges = new Segment[]{new Segment(a, b), new Segment(b, c),
          new Segment(c, d), new Segment(d, a)};

      for (Segment edge : edges) {
        if (wasInterrupted) {
          return ub;
        }
        ListUtils.addAll(ub, segmentSegmentPoints(seg, edge, true));
      }

      return CollectionUtils.toList(LineGeometry.convexHull(ub));
    }

    /**
     * Two rectangles with up vector (0,-1) take the axis-aligned path, which works like
     * nodeNodePoints, with the top edge at anchorY - height and the bottom edge at anchorY.
     * Rotated rectangles collect the corners of each that lie inside the other plus all pairwise
     * side crossings. Near-duplicates are removed and the convex hull is returned.
     */
    private static NodeList<Point>
    rectRectPoints(Bounds rect1, Bounds rect2) {
      final boolean wasInterrupted = interrupted;
      NodeList<Point> ub = new NodeList<>();
      if (rect1.getUpX() == 0.0 && rect1.getUpY() == -1.0 && rect2.getUpX() == 0.0 &&
          rect2.getUpY() == -1.0) {
        double x1 = Math.max(rect1.getAnchorX(), rect2.getAnchorX());
        // Anchors sit on the bottom edge, so subtracting the height gives the top; the overlap
        // lies from max(top) to min(bottom).
        double y1 = Math.max(rect1.getAnchorY() - rect1.getHeight(),
            rect2.getAnchorY() - rect2.getHeight());
        double x2 = Math.min(rect1.getAnchorX() + rect1.getWidth(),
            rect2.getAnchorX() + rect2.getWidth());
        double y2 = Math.min(rect1.getAnchorY(), rect2.getAnchorY());
        if (x2 - x1 > EPSILON && y2 - y1 > EPSILON) {
          ub.add(new Point(x1, y1));
          ub.add(new Point(x1, y2));
          ub.add(new Point(x2, y2));
          ub.add(new Point(x2, y1));
          if (!wasInterrupted) {
            return ub;
          }
        }
        if (x2 - x1 < EPSILON && y2 - y1 < EPSILON) {
          ub.add(new Point(x1, y1));
          if (!wasInterrupted) {
            return ub;
          }
        }
        if (x2 - x1 < EPSILON) {
          ub.add(new Point(x1, y1));
          ub.add(new Point(x1, y2));
          if (!wasInterrupted) {
            return ub;
          }
        }
        if (y2 - y1 < EPSILON) {
          ub.add(new Point(x1, y1));
          ub.add(new Point(x2, y1));
        }
        return ub;
      }

      // Corners of the first rectangle that lie inside the second; all four inside means the first
      // rectangle is the whole overlap.
      Point[] corners0 = Geometry.corners(rect1);
      for (Point p : corners0) {
        boolean contained = OrientedRectangles.containsPoint(rect2, p, EPSILON);
        if (wasInterrupted) {
          break;
        }
        if (contained) {
          ub.add(p);
        }
      }
      // Four points in total end the search, whether they are all from one rectangle or come from
      // both.
      if (ub.size() == 4) {
        return ub;
      }
      Point[] corners1 = Geometry.corners(rect2);
      for (Point p : corners1) {
        boolean contained = OrientedRectangles.containsPoint(rect1, p, EPSILON);
        if (wasInterrupted) {
          break;
        }
        if (contained) {
          ub.add(p);
        }
      }
      if (ub.size() == 4) {
        return ub;
      }

      // Sides are built from consecutive corners, so each side pair is tested once, 16 pairs in
      // all.
      Segment[] edges0 = new Segment[4];
      edges0[0] = new Segment(corners0[0], corners0[1]);
      edges0[1] = new Segment(corners0[1], corners0[2]);
      edges0[2] = new Segment(corners0[2], corners0[3]);
      edges0[3] = new Segment(corners0[3], corners0[0]);

      Segment[] edges1 = new Segment[4];
      edges1[0] = new Segment(corners1[0], corners1[1]);
      edges1[1] = new Segment(corners1[1], corners1[2]);
      edges1[2] = new Segment(corners1[2], corners1[3]);
      edges1[3] = new Segment(corners1[3], corners1[0]);

      // Only sides that actually intersect add points, because onlyIfIntersecting is true.
      for (Segment edge0 : edges0) {
        for (Segment edge1 : edges1) {
          ub.appendAll(segmentSegmentPoints(edge0, edge1, true));
          if (wasInterrupted) {
            break;
          }
        }
        if (wasInterrupted) {
          break;
        }
      }

      // drop points that lie within EPSILON of an earlier one
      Node2<Point> cell = ub.firstCell();
      // A corner lying on a side of the other rectangle is found both as a contained corner and as
      // a side crossing, so points within EPSILON of an earlier one are removed before the hull is
      // taken.
      while (cell != null) {
        Point p1 = cell.getValue();
        Node2<Point> compare = cell.next();
        while (compare != null) {
          if (wasInterrupted) {
            break;
          }
          Point p2 = compare.getValue();
          if (Point.distance(p1, p2) < EPSILON) {
            ub.removeCell(compare);
          }
          compare = compare.next();
        }
        cell = cell.next();

        if (wasInterrupted) {
          break;
        }
      }

      // The hull orders the remaining points around the overlap region and drops any that lie
      // inside it.
      return CollectionUtils2.toNodeList(Point.class, LineGeometry.convexHull(ub));
    }
  }

  /**
   * Adapts the untyped intersection callback to a typed BiConsumer, dropping any pair in which
   * either object is not an instance of type.
   */
  private static final class PairConsumer<TPlaneObject> implements com.syvoto.ylafc.layout.Intersections.IntersectionHandler {
    private final Class<TPlaneObject> type;
    private final BiConsumer<TPlaneObject, TPlaneObject> consumer;

    public PairConsumer(Class<TPlaneObject> type, @Nonnull BiConsumer<TPlaneObject,
        TPlaneObject> consumer) {
      this.type = type;
      this.consumer = consumer;
    }

    @Override
    public final void accept(Object a, Object b) {
      // The second object is tested only after the first passes, so the consumer sees a pair only
      // when both have the required type.
      Object a1 = type.isInstance(a) ?
          a : null;
      if (a1 != null) {
        Object b1 = type.isInstance(b) ?
            b : null;
        if (b1 != null) {
          consumer.accept((TPlaneObject) a1, (TPlaneObject) b1);
        }
      }
    }
  }

  /**
   * Traverser subclass that forwards each traversal event to an optional callback; a null callback
   * leaves that event ignored.
   */
  private static class DelegatingVisitor extends Traverser {

    private final NodeIndexVisitor nodeIndexVisitor;
    private final NodeIndexPairVisitor nodeIndexPairVisitor;
    private final EdgeFlagVisitor edgeFlagVisitor;
    private final EdgeVisitor edgeVisitor;
    private final NodeVisitor nodeVisitor;

    public DelegatingVisitor(NodeIndexVisitor nodeIndexVisitor,
                             NodeIndexPairVisitor nodeIndexPairVisitor,
                             EdgeFlagVisitor edgeFlagVisitor,
                             EdgeVisitor edgeVisitor,
                             NodeVisitor nodeVisitor)
    {
      this.nodeIndexVisitor = nodeIndexVisitor;
      this.nodeIndexPairVisitor = nodeIndexPairVisitor;
      this.edgeFlagVisitor = edgeFlagVisitor;
      this.edgeVisitor = edgeVisitor;
      this.nodeVisitor = nodeVisitor;
    }

    /**
     * Receives the node together with the number the traversal assigns on entry.
     */
    @Override
    protected void onNodeEntered(Node node, int number) {
      if (nodeIndexVisitor != null) {
        nodeIndexVisitor.accept(node, number);
      }
    }

    /**
     * Also receives the completion number assigned when the traversal leaves the node.
     */
    @Override
    protected void onNodeLeft(Node node, int number, int completionNumber) {
      if (nodeIndexPairVisitor != null) {
        nodeIndexPairVisitor.accept(node, number, completionNumber);
      }
    }

    /**
     * The boolean reports whether the checked edge became a tree edge of the traversal.
     */
    @Override
    protected void onEdgeChecked(Edge edge, Node node, boolean treeEdge) {
      if (edgeFlagVisitor != null) {
        edgeFlagVisitor.accept(edge, node, treeEdge);
      }
    }

    @Override
    protected void onEdgeAdded(Edge edge, Node node) {
      if (edgeVisitor != null) {
        edgeVisitor.accept(edge, node);
      }
    }

    @Override
    protected void onNodeStarted(Node node) {
      if (nodeVisitor != null) {
        nodeVisitor.accept(node);
      }
    }
  }

  /**
   * Callback for the node-started event of traverse.
   */
  public interface NodeVisitor {

    void accept(Node node);

  }

  /**
   * Callback for the edge-added event, given the edge and a node.
   */
  public interface EdgeVisitor {

    void accept(Edge edge, Node node);

  }

  /**
   * Callback for the edge-checked event; the flag is the tree-edge indicator from the traversal.
   */
  public interface EdgeFlagVisitor {

    void accept(Edge edge, Node node, boolean flag);

  }

  /**
   * Callback for leaving a node, with both its entry number and its completion number.
   */
  public interface NodeIndexPairVisitor {

    void accept(Node node, int number, int completionNumber);

  }

  /**
   * Callback for entering a node, with its entry number.
   */
  public interface NodeIndexVisitor {

    void accept(Node node, int number);

  }
}
