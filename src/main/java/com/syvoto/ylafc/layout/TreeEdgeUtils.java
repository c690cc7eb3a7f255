package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.IndexedNodeQueue;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Utility class for selecting and marking edges of a graph.
 *
 * This class provides several strategies that mark a set of edges, either by a greedy weighting of the
 * incoming and outgoing edges of each node or by cutting the cycles of the graph at minimal cost.
 */
@Deprecated
@ApiMarker
public final class TreeEdgeUtils {
  private TreeEdgeUtils() {
  }

  /**
   * Marks edges in the graph with one of two strategies.
   *
   * @param graph The graph to process.
   * @param tffMap Cache mapping each edge to a boolean indicating if it is marked.
   * @param gffMap Cache mapping each edge to its cost (optional).
   * @param steiner Whether to use {@link #minimizeCost} instead of {@link #adjustOffsets}.
   */
  public static void balance(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Boolean> tffMap,
                             @Nonnull Cache<Edge, Double> gffMap, boolean steiner) {
    // When the abort flag is clear, the cost-based marking stands. adjustOffsets runs after it
    // only when the flag is set, and always runs when steiner is false.
    if (steiner) {
      minimizeCost(graph, tffMap, gffMap);
      if (!Intersections.abortFlag) return;
    }
    adjustOffsets(graph, tffMap, gffMap);
  }

  /**
   * Marks edges by greedily processing nodes in the order of their incoming and outgoing edge weights.
   *
   * This method:
   * 1. Unmarks all edges, then marks self-loops
   * 2. Sums up the weights of the incoming and outgoing edges of each node
   * 3. Repeatedly takes the node with the best key from a priority queue and decides whether its
   *    outgoing or its incoming unprocessed edges get marked
   * 4. Updates the weights and keys of the neighbours after each step
   *
   * @param graph The graph to process.
   * @param tree Cache mapping each edge to its marked status (modified in place).
   * @param criticality Cache mapping each edge to its weight (optional, defaults to 1.0).
   */
  @Deprecated
  @ApiMarker
  public static void adjustOffsets(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Boolean> tree, @Nonnull Cache<Edge, Double> criticality) {
    // The abort flag is read once, so a change while this method runs is not seen.
    boolean aborted = Intersections.abortFlag;
    // A null weight cache counts every edge as 1.0.
    Cache critMap = criticality != null ? criticality : Cache.constant(1.0);

    for (Edge edge : graph.edges()) {
      tree.put2(edge, false);
      if (aborted) {
        break;
      }
    }

    // Edge and node indices are used directly as array positions, so they must run densely from
    // zero.
    boolean[] processed = new boolean[graph.edges().size()];
    double[] outCost = new double[graph.nodes().size()];
    double[] inCost = new double[graph.nodes().size()];
    double[] inTieBreak = new double[graph.nodes().size()];
    double[] outTieBreak = new double[graph.nodes().size()];

    IndexedNodeQueue queue = new IndexedNodeQueue(graph);

    // total weight of the outgoing and incoming edges of each node, self-loops excluded
    Iterator nodeIter = graph.nodes().iterator();
    while (nodeIter.hasNext()) {
      Node node = (Node) nodeIter.next();
      double cost = 0.0;

      for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
        if (edge.target() != node || aborted) {
          cost += (Double) critMap.get2(edge);
        }
      }

      outCost[node.index()] = cost;
      cost = 0.0;

      for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
        if (edge.source() != node || aborted) {
          cost += (Double) critMap.get2(edge);
        }
      }

      inCost[node.index()] = cost;
    }

    // Self-loops are marked and flagged processed up front, so the queue loop never handles them
    // again.
    for (Edge edge : graph.edges()) {
      Node node = edge.source();
      if (node == edge.target()) {
        processed[edge.index()] = true;
        tree.put2(edge, true);
        if (!aborted) {
          continue;
        }
      }

      int sourceIdx = edge.source().index();
      int targetIdx = edge.target().index();
      // Change in the target's smaller side sum if this edge is removed from its incoming side.
      // For example, inCost 2, outCost 3 and weight 1 give min(1, 3) - min(2, 3) = -1, while
      // inCost 3, outCost 2 give 0. These deltas add up into the tie-break keys.
      double diff1 = Math.min(inCost[targetIdx] - (Double) critMap.get2(edge), outCost[targetIdx])
              - Math.min(inCost[targetIdx], outCost[targetIdx]);

      outTieBreak[sourceIdx] += diff1;
      double diff2 = Math.min(outCost[sourceIdx] - (Double) critMap.get2(edge), inCost[sourceIdx])
              - Math.min(inCost[sourceIdx], outCost[sourceIdx]);

      inTieBreak[targetIdx] += diff2;

      if (aborted) {
        break;
      }
    }

    nodeIter = graph.nodes().iterator();
    while (nodeIter.hasNext()) {
      Node node = (Node) nodeIter.next();
      int nodeIdx = node.index();
      double resultValue;
      double nodeKey;
      // The key is the node's smaller side sum together with that side's tie-break. The incoming
      // side wins only when strictly better, so a full tie picks the outgoing side, the same
      // choice made at the poll below.
      if (!aborted && (inCost[nodeIdx] < outCost[nodeIdx]
              || inCost[nodeIdx] == outCost[nodeIdx] && inTieBreak[nodeIdx] < outTieBreak[nodeIdx])) {
        resultValue = inCost[nodeIdx];
        nodeKey = inTieBreak[nodeIdx];
      } else {
        resultValue = outCost[nodeIdx];
        nodeKey = outTieBreak[nodeIdx];
      }

      queue.add(node, resultValue, nodeKey);
      if (aborted) {
        break;
      }
    }

    while (!queue.isEmpty()) {
      Node node = queue.poll();
      int nodeIdx = node.index();
      // Taken before the loops and still valid inside them. The polled node's own sums change only
      // through self-loops, which are already processed.
      double minVal = Math.min(inCost[nodeIdx], outCost[nodeIdx]);

      if (outCost[nodeIdx] < inCost[nodeIdx]
              || outCost[nodeIdx] == inCost[nodeIdx] && outTieBreak[nodeIdx] <= inTieBreak[nodeIdx]) {
        // the outgoing edges get marked
        for (Edge adjacentEdge = node.outHead; adjacentEdge != null; adjacentEdge = adjacentEdge.nextOut) {
          if (!processed[adjacentEdge.index()]) {
            Node adjacentNode = adjacentEdge.target();
            int adjacentIdx = adjacentNode.index();
            // The decided edge no longer counts for the neighbour, so its side sum and tie-break
            // shrink and its queue key is recomputed.
            inCost[adjacentIdx] -= (Double) critMap.get2(adjacentEdge);
            double keyValue1 = Math.min(inCost[nodeIdx], outCost[nodeIdx] - (Double) critMap.get2(adjacentEdge)) - minVal;
            inTieBreak[adjacentIdx] -= keyValue1;
            double resultValue;
            double adjacentKey;
            if (!aborted && (inCost[adjacentIdx] < outCost[adjacentIdx]
                    || inCost[adjacentIdx] == outCost[adjacentIdx] && inTieBreak[adjacentIdx] < outTieBreak[adjacentIdx])) {
              resultValue = inCost[adjacentIdx];
              adjacentKey = inTieBreak[adjacentIdx];
            } else {
              resultValue = outCost[adjacentIdx];
              adjacentKey = outTieBreak[adjacentIdx];
            }

            queue.update(adjacentNode, resultValue, adjacentKey);
            tree.put2(adjacentEdge, true);
            // Flagging the edge keeps the neighbour from handling it again when that node is
            // polled.
            processed[adjacentEdge.index()] = true;
          }
          if (aborted) {
            break;
          }
        }

        // Remaining incoming edges are only flagged processed, not marked, so they stay false in
        // the tree cache.
        for (Edge adjacentEdge = node.inHead; adjacentEdge != null; adjacentEdge = adjacentEdge.nextIn) {
          if (!processed[adjacentEdge.index()]) {
            Node adjacentNode = adjacentEdge.source();
            int adjacentIdx = adjacentNode.index();
            outCost[adjacentIdx] -= (Double) critMap.get2(adjacentEdge);
            double keyValue1 = Math.min(inCost[nodeIdx] - (Double) critMap.get2(adjacentEdge), outCost[nodeIdx]) - minVal;
            outTieBreak[adjacentIdx] -= keyValue1;
            double resultValue;
            double adjacentKey;
            if (!aborted && (inCost[adjacentIdx] < outCost[adjacentIdx]
                    || inCost[adjacentIdx] == outCost[adjacentIdx] && inTieBreak[adjacentIdx] < outTieBreak[adjacentIdx])) {
              resultValue = inCost[adjacentIdx];
              adjacentKey = inTieBreak[adjacentIdx];
            } else {
              resultValue = outCost[adjacentIdx];
              adjacentKey = outTieBreak[adjacentIdx];
            }

            queue.update(adjacentNode, resultValue, adjacentKey);
            processed[adjacentEdge.index()] = true;
          }
          if (aborted) {
            break;
          }
        }
      } else {
        // the incoming edges get marked
        for (Edge adjacentEdge = node.inHead; adjacentEdge != null; adjacentEdge = adjacentEdge.nextIn) {
          if (!processed[adjacentEdge.index()]) {
            Node adjacentNode = adjacentEdge.source();
            int adjacentIdx = adjacentNode.index();
            outCost[adjacentIdx] -= (Double) critMap.get2(adjacentEdge);
            double keyValue1 = Math.min(inCost[nodeIdx] - (Double) critMap.get2(adjacentEdge), outCost[nodeIdx]) - minVal;
            outTieBreak[adjacentIdx] -= keyValue1;
            double resultValue;
            double adjacentKey;
            if (!aborted && (inCost[adjacentIdx] < outCost[adjacentIdx]
                    || inCost[adjacentIdx] == outCost[adjacentIdx] && inTieBreak[adjacentIdx] < outTieBreak[adjacentIdx])) {
              resultValue = inCost[adjacentIdx];
              adjacentKey = inTieBreak[adjacentIdx];
            } else {
              resultValue = outCost[adjacentIdx];
              adjacentKey = outTieBreak[adjacentIdx];
            }

            queue.update(adjacentNode, resultValue, adjacentKey);
            tree.put2(adjacentEdge, true);
            processed[adjacentEdge.index()] = true;
          }
          if (aborted) {
            break;
          }
        }

        for (Edge adjacentEdge = node.outHead; adjacentEdge != null; adjacentEdge = adjacentEdge.nextOut) {
          if (!processed[adjacentEdge.index()]) {
            Node adjacentNode = adjacentEdge.target();
            int adjacentIdx = adjacentNode.index();
            inCost[adjacentIdx] -= (Double) critMap.get2(adjacentEdge);
            double keyValue1 = Math.min(inCost[nodeIdx], outCost[nodeIdx] - (Double) critMap.get2(adjacentEdge)) - minVal;
            inTieBreak[adjacentIdx] -= keyValue1;
            double resultValue;
            double adjacentKey;
            if (!aborted && (inCost[adjacentIdx] < outCost[adjacentIdx]
                    || inCost[adjacentIdx] == outCost[adjacentIdx] && inTieBreak[adjacentIdx] < outTieBreak[adjacentIdx])) {
              resultValue = inCost[adjacentIdx];
              adjacentKey = inTieBreak[adjacentIdx];
            } else {
              resultValue = outCost[adjacentIdx];
              adjacentKey = outTieBreak[adjacentIdx];
            }

            queue.update(adjacentNode, resultValue, adjacentKey);
            processed[adjacentEdge.index()] = true;
          }
          if (aborted) {
            break;
          }
        }
      }

      if (aborted) {
        break;
      }
    }
  }

  /**
   * Marks each edge whose source is numbered lower than its target.
   *
   * @param graph The graph to process.
   * @param tree Cache mapping each edge to its marked status (modified in place).
   */
  public static void markForwardEdges(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Boolean> tree) {
    boolean aborted = Intersections.abortFlag;
    int[] numbers = new int[graph.nodes().size()];
    LayoutUtils.computeTopologicalIndices(graph, numbers);

    for (Edge edge : graph.edges()) {
      // Every edge is reset first, so marks from earlier runs never survive. Only edges running to
      // a higher number end up marked.
      tree.put2(edge, false);
      if (numbers[edge.source().index()] < numbers[edge.target().index()]) {
        tree.put2(edge, true);
      }
      if (aborted) {
        break;
      }
    }
  }

  /**
   * Marks edges that cut the cycles of the graph at low cost.
   *
   * This method:
   * 1. Unmarks all edges, then hides and marks the fixed edges
   * 2. Repeatedly finds a cycle, subtracts its minimal residual cost from all its edges and hides
   *    the edges whose residual cost drops below a threshold
   * 3. Restores the hidden edges by decreasing weight; an edge that would close a cycle is hidden
   *    again and marked
   *
   * @param graph The graph to process.
   * @param tree Cache mapping each edge to its marked status (modified in place).
   * @param criticality Cache mapping each edge to its weight (optional, defaults to 1.0).
   */
  @Deprecated
  @ApiMarker
  public static void minimizeCost(Graph graph, ValueMap2<Edge, Boolean> tree, ValueMap2<Edge, Double> criticality) {
    boolean aborted = Intersections.abortFlag;
    // The weight cache is reached through a holder because it is reassigned below, and the sort
    // lambda can only capture effectively final locals.
    ValueHolder2 holder = new ValueHolder2<>(criticality);

    // An acyclic graph needs no cycle cutting, so every edge is reset and only the fixed edges are
    // marked.
    if (LayoutUtils.isAcyclic(graph)) {
      for (Edge edge : graph.edges()) {
        tree.put2(edge, edge.isFixed());
      }
      return;
    }

    // Residual costs below this count as used up, which absorbs rounding from the repeated
    // subtraction.
    double EPS = 0.001;

    holder.value = holder.value != null ? (ValueMap2) holder.value : Cache.constant(1.0);

    GraphEditor editor = new GraphEditor(graph);
    // Residual costs live in a separate map so the caller's weights stay unchanged.
    Cache costMap = ValueMaps.forEdges(Double.class, 0.0);

    for (Edge edge : graph.edges()) {
      costMap.put2(edge, ((ValueMap2) holder.value).get2(edge));
      tree.put2(edge, false);

      // Fixed edges are always marked and passed to the editor before any cycle search.
      if (edge.isFixed()) {
        editor.addEdge(edge);
        tree.put2(edge, true);
      }

      if (aborted) {
        break;
      }
    }

    NodeList hiddenEdges = new NodeList<>();
    Iterator iter;

    // Each round takes one cycle and lowers every residual cost on it by the cycle's minimum, so
    // at least one edge falls below EPS and goes to the editor. For example, residuals 2, 5, 3
    // become 0, 3, 1. The loop ends once no cycle is found.
    while (true) {
      NodeList visited = collectVisited(graph, true);

      // The hidden edges are sorted by their original weight from the weight cache, not by their
      // residual cost.
      if (visited.count == 0) {
        // restore the hidden edges starting with the heaviest one
        hiddenEdges.sort((Comparator<Edge>) (e1, e2) -> Comparators.compareDoubles(
                -((Double) ((ValueMap2) holder.value).get2(e1)).doubleValue(),
                -((Double) ((ValueMap2) holder.value).get2(e2)).doubleValue()
        ));
        iter = hiddenEdges.iterator();
        break;
      }

      double minCostValue = Double.MAX_VALUE;

      iter = visited.iterator();
      if (aborted) {
        break;
      }

      while (iter.hasNext()) {
        double costValue = (Double) costMap.get2((Edge) iter.next());

        if (costValue < minCostValue) {
          minCostValue = costValue;
        }
      }

      for (iter = visited.iterator(); iter.hasNext(); ) {
        Edge edge = (Edge) iter.next();
        double newCost = (Double) costMap.get2(edge) - minCostValue;

        costMap.put2(edge, newCost);
        if (newCost < EPS) {
          editor.addEdge(edge);
          hiddenEdges.add(edge);
        }
      }
    }

    while (iter.hasNext()) {
      Edge edge = (Edge) iter.next();
      editor.removeEdge(edge);
      if (aborted) {
        return;
      }

      // An edge that closes a cycle again goes back to the editor and is marked. Every other edge
      // stays restored and unmarked, so heavier edges get the first chance to stay unmarked.
      if (!LayoutUtils.isAcyclic(graph)) {
        editor.addEdge(edge);
        tree.put2(edge, true);
      }

      if (aborted) {
        break;
      }
    }

    editor.clear();
  }

  /**
   * Traverses the graph and returns the edges of the first cycle found.
   *
   * @param graph The graph to traverse.
   * @param restricted Passed to the traverser before the traversal starts.
   * @return A NodeList containing the collected edges.
   */
  @Nonnull
  public static NodeList<Edge> collectVisited(@Nonnull Graph graph, boolean restricted) {
    NodeList result = new NodeList<>();
    Traverser collector = new TreeCollector(result);
    collector.setRestricted(restricted);
    collector.traverse(graph);
    return result;
  }

  /**
   * Collects edges based on the specified criteria.
   *
   * If equalOnly is true, collects edges that connect nodes in the same component.
   * Otherwise, collects fixed edges and edges whose component holds more than one non-fixed edge.
   *
   * @param graph The graph to process.
   * @param equalOnly Whether to collect only equal edges.
   * @return A NodeList containing the collected edges.
   */
  @Nonnull
  public static NodeList<Edge> collectEdges(@Nonnull Graph graph, boolean equalOnly) {
    if (equalOnly) {
      return collectEqualEdges(graph);
    } else {
      return collectCriticalEdges(graph);
    }
  }

  /**
   * Collects edges whose end nodes lie in the same component.
   *
   * @param graph The graph to process.
   * @return A NodeList containing the collected edges.
   */
  static NodeList<Edge> collectEqualEdges(Graph graph) {
    boolean aborted = Intersections.abortFlag;
    NodeList result = new NodeList<>();

    Cache cache = ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.nodes().size()], 0));
    BiconnectedComponents.chainComponents(graph, cache);

    for (Edge edge : graph.edges()) {
      // Objects.equals compares the boxed component numbers by value. Using == would compare
      // Integer identity and can fail for larger numbers.
      if (Objects.equals(cache.get2(edge.source()), cache.get2(edge.target()))) {
        result.add(edge);
      }
      if (aborted) break;
    }

    return result;
  }

  /**
   * Collects fixed edges and edges whose component holds more than one non-fixed edge.
   *
   * @param graph The graph to process.
   * @return A NodeList containing the collected edges.
   */
  static NodeList<Edge> collectCriticalEdges(Graph graph) {
    boolean aborted = Intersections.abortFlag;
    Cache componentCache = ValueMaps.fromEdgeArray(ArrayUtil.fill(new Integer[graph.edges().size()], 0));
    int componentCount = BiconnectedComponents.splitEdgesByComponent(graph, componentCache, (Cache) null).length;
    int[] componentSizes = new int[componentCount];

    for (Edge edge : graph.edges()) {
      if (!edge.isFixed()) {
        // Component numbers index componentSizes directly, so they must lie in [0,
        // componentCount).
        componentSizes[(Integer) componentCache.get2(edge)]++;
      }
      if (aborted) break;
    }

    NodeList result = new NodeList<>();

    for (Edge edge : graph.edges()) {
      // Fixed edges are always kept. A non-fixed edge is kept only if its component holds at least
      // one other non-fixed edge.
      if (edge.isFixed() || componentSizes[(Integer) componentCache.get2(edge)] > 1) {
        result.add(edge);
      }
      if (aborted) break;
    }

    return result;
  }

  /**
   * Traverser that records the edges of the current path and keeps the edges of the first cycle it finds.
   */
  private static final class TreeCollector extends Traverser {
    boolean visited;
    private final NodeList<Edge> result;

    public TreeCollector(NodeList<Edge> nodes) {
      this.result = nodes;
      this.visited = false;
    }

    @Override
    protected void onEdgeChecked(Edge edge, Node node, boolean isTreeEdge) {
      boolean aborted = Intersections.abortFlag;
      if (!visited) {
        // A node still active on the current path closes a cycle with this edge. stop() and the
        // visited flag ensure only the first such cycle is kept.
        if (this.nodeMarks.get(node) == VISITING) {
          visited = true;
          stop();

          cycle:
          {
            int remaining = this.result.size();
            Buffer buffer = this.result.buffer();

            buffer.toLast();

            // drop the leading path edges that are not incident to the node closing the cycle
            while (buffer.ok()) {
              Node source = ((Edge) buffer.current()).source();
              if (aborted) {
                break cycle;
              }

              if (source == node || ((Edge) buffer.current()).target() == node) {
                break;
              }

              buffer.toFirst();
              --remaining;
            }

            // A fixed closing edge clears the recorded path, so the result holds that edge alone.
            if (edge.isFixed()) {
              this.result.clear();
            } else {
              while (--remaining > 0) {
                this.result.rewind();
              }
            }

            this.result.push(edge);
            return;
          }
        }

        // Tree edges extend the recorded path, and onEdgeAdded drops the last one again.
        if (isTreeEdge) {
          this.result.push(edge);
        }
      }
    }

    /**
     * Removes the last recorded edge while no cycle has been found.
     */
    @Override
    protected void onEdgeAdded(Edge edge, Node node) {
      // Once a cycle is found the result is frozen and is no longer trimmed.
      if (!visited) {
        result.removeFrom(result.tail());
      }
    }
  }
}
