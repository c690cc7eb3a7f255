/*
 * Tests whether a directed graph is series-parallel and can also build its decomposition tree in a
 * second graph. decompose reduces the whole graph with reduceGraph, or, when a BundleRouter is
 * given and EdgePaths.isForest reports false, runs reduceGraph once per hierarchy root group
 * through decomposeNodes. reduceGraph numbers the nodes, gives each a left and right label in
 * labelChain, then contracts nodes of degree two, merging series and parallel pairs, until no
 * candidate remains. With a model graph, insertNodes adds SERIES, PARALLEL and LEAF nodes to it,
 * tracked in a map keyed by the node pair each one spans, and stores their RouteContext under
 * dataKey.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgeIndex;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

/**
 * Decomposition of series-parallel graphs.
 */
@Deprecated
@ApiMarker
public final class SeriesParallelDecomposition {

  // Key under which the decomposition graph stores the RouteContext of each of its nodes.
  @Deprecated
  @ApiMarker
  public static final NamedKey<RouteContext> dataKey = LayoutDataKeys.decompositionNodes;

  /**
   * Builds no model; after the check it calls applyChanges and clearState on the temporary router
   * before returning the result.
   */
  public static boolean isSeriesParallel(Graph graph) {
    BundleRouter router = new BundleRouter(graph, null);
    boolean result = decompose(graph, null, router);
    router.applyChanges(graph);
    router.clearState();
    return result;
  }

  /**
   * A non-null gModel is cleared and given a RouteContext map under dataKey before any reduction,
   * so insertNodes can look it up; with a null router the graph is always reduced as a whole.
   */
  public static boolean decompose(final Graph graph, Graph gModel, final BundleRouter router) {
    final boolean isModel = gModel != null;
    if (isModel) {
      // We need a decomposition model graph.
      gModel.clear();
      ValueMap2<Node, RouteContext> decomposition = ValueMaps.forNodes(RouteContext.class, null);
      gModel.getDataStore().addMap(RouteContext.class, dataKey, decomposition);
    }

    // Maps an ordered node pair to the model node that currently stands for the component between
    // them; one map is shared by every reduceGraph call of this decomposition.
    final Map<NodePair, Node> collapsedNodes = new DefaultHashMap<>(Node.class, null);
    if (router != null && !EdgePaths.isForest(graph)) {
      return decomposeNodes(graph, gModel, isModel, collapsedNodes, router);
    } else {
      return reduceGraph(graph, gModel, collapsedNodes, isModel);
    }
  }

  /**
   * Groups come from collectRootNodes plus the hierarchy root, with split nodes inserted first;
   * each root's successors and split nodes are handed to the editor before reduceGraph runs and
   * removed after it. The first failing group clears the editor and any model and returns false.
   */
  private static boolean decomposeNodes(final Graph graph, final Graph gModel, final boolean isModel, final Map<NodePair,
      Node> collapsedNodes, final BundleRouter router) {

    ChainIndex hierarchy = router.getHierarchy();
    EdgeIndex routing = router.getRouting();

    NodeList<Node> subgraphRoots = BundleRouter.collectRootNodes(hierarchy);
    subgraphRoots.add(hierarchy.getRoot());
    router.insertSplitNodes(graph, hierarchy, routing, subgraphRoots);

    GraphEditor editor = new GraphEditor(graph);
    editor.removeAllNodes();

    for (Node root : subgraphRoots) {
      NodeList<Node> nodes = router.collectSuccessors(root, hierarchy);
      editor.purgeNodes(nodes, true);

      NodeList<Node> split = router.getSplitNodes(root);
      if (split != null) {
        editor.purgeNodes(split, true);
        // Also include the edge between the two split nodes.
        if (split.size() == 2) {
          Node sourceNode = split.first();
          Node targetNode = split.last();
          editor.addEdge(sourceNode.getEdgeTo(targetNode));
        }
      }

      // A group that leaves the graph empty counts as reduced, and collapsedNodes keeps its
      // entries from one group to the next.
      if (!graph.isEmpty() && !reduceGraph(graph, gModel, collapsedNodes, isModel)) {
        editor.clear();
        if (isModel) gModel.clear();
        return false;
      }

      editor.removeNodes(nodes);
      if (split != null) {
        editor.removeNodes(split);
      }
    }

    editor.clear();
    return true;
  }

  /**
   * Checks whether the graph is series-parallel by contracting its nodes along a linear ordering. If {@code isModel}
   * is set, the decomposition tree is built in {@code gModel}, which is cleared again on failure.
   */
  private static boolean reduceGraph(final Graph gGraph, final Graph gModel,
                                     final Map<NodePair, Node> collapsedParallel, final boolean isModel) {
    // The arrays below are indexed by numbering value, so every number must lie between 0 and
    // order minus 1.
    final int order = gGraph.getNodes().size();
    // Starts at the node count and loses one per contraction; endsWith accepts only a final value
    // of 2. For s->a->t, order is 3, a is contracted once, and the count ends at 2.
    int edgeCount = order;
    final int[] nodeId = new int[order];

    // A failed numbering returns false before anything is added to gModel.
    if (!LayoutUtils.computeNumbering(gGraph, nodeId)) return false;

    final ValueMap2<Node, Integer> linearOrdering = ValueMaps.withDefault(Integer.class, 0);
    LayoutUtils.applyNumbering(gGraph, nodeId, linearOrdering);

    // Null when no node, or more than one, lacks in-edges, which makes the reduction fail below.
    final Node source = findUniqueSource(gGraph);
    final Node[] left = new Node[order];
    final Node[] right = new Node[order];
    // Write [linear order value] = [vertex degree]
    final int[] degree = new int[order];

    // Consider the nodes in a linear ordering and label them either as left or right, depending on the edge targets.
    if (source != null && labelChain(source, left, right, degree, linearOrdering)) {
      // Hold the nodes who have a series-connection with each other.
      final NodeList<Node> joins = new NodeList<>();
      final HashSet<Node> visitedNodes = new HashSet<>();

      // Group the candidates by the distance between their left and right node.
      final NodeList<Node>[] collocatedNodes = new NodeList[order];
      // Seeds the work: a node with one in-edge and one out-edge goes on joins when it is the left
      // label of its target, otherwise into the bucket for its right-minus-left gap when its right
      // label is its target. In s->a->t, edge a->t finds a == left[t], so a is pushed on joins.
      for (final Edge edge : gGraph.getEdges()) {
        final Node candidate = edge.getSource();
        final Node target = edge.getTarget();

        final int candidateOrder = orderOf(linearOrdering, candidate);
        if (candidate.inDegree() == 1 && candidate.outDegree() == 1) {
          if (candidate == left[orderOf(linearOrdering, target)]) {
            // visitedNodes lets each node enter joins at most once over the whole reduction.
            if (visitedNodes.add(candidate)) {
              joins.push(candidate);
            }
          } else if (right[candidateOrder] == target) {
            int connectivity = orderOf(linearOrdering, right[candidateOrder])
                - orderOf(linearOrdering, left[candidateOrder]);
            if (collocatedNodes[connectivity] == null) {
              collocatedNodes[connectivity] = new NodeList<>();
            }
            collocatedNodes[connectivity].push(candidate);
          }
        }
      }

      // Intermediate nodes shall be contracted if possible.
      int smallest = 0;
      while (true) {
        Node blocker = null;
        // Nodes on joins are taken before any bucket is scanned.
        if (joins.count != 0) {
          blocker = joins.pop();
        } else {
          // Take a candidate whose left and right node are closest in the linear ordering.
          while (blocker == null && smallest < order) {
            final NodeList<Node> candidates = collocatedNodes[smallest];
            while (blocker == null && candidates != null && candidates.count != 0) {
              Node candidate = candidates.pop();
              // Bucket entries can be stale: nodes no longer in a graph, or whose gap has changed
              // since they were bucketed, are dropped here.
              if (candidate.getGraph() != null) {
                int candidateIndex = orderOf(linearOrdering, candidate);
                int minima = orderOf(linearOrdering, right[candidateIndex])
                    - orderOf(linearOrdering, left[candidateIndex]);
                if (minima == smallest) {
                  blocker = candidate;
                }
              }
            }
            if (blocker == null) {
              smallest++;
            }
          }

          // Done loop.
          if (blocker == null) break;
        }

        // Extract series component based on left and right node.
        int index = orderOf(linearOrdering, blocker);

        Node leftNode = left[index];
        Node rightNode = right[index];
        int leftIndex = orderOf(linearOrdering, leftNode);
        int rightIndex = orderOf(linearOrdering, rightNode);

        // The left and right node are already neighbors; combine as parallel.
        boolean parallel = leftNode == left[rightIndex] || rightNode == right[leftIndex];

        // Series case with the blocker as rightNode's left label: that label moves past the
        // blocker to leftNode.
        if (!parallel && blocker == left[rightIndex]) {
          left[rightIndex] = leftNode;

          edgeCount -= 1;

          if (isModel) {
            insertNodes(gModel, blocker, leftNode, rightNode, false, collapsedParallel);
          }
        } else if (!parallel) {
          // Otherwise the blocker may be bypassed from the left only if leftNode is the left label
          // of its own current right label; any other shape fails.
          if (leftNode == left[orderOf(linearOrdering, right[leftIndex])]) {
            right[leftIndex] = rightNode;

            edgeCount -= 1;

            if (isModel) {
              insertNodes(gModel, blocker, leftNode, rightNode, false, collapsedParallel);
            }
          } else {
            if (isModel) {
              gModel.clear();
            }
            return false;
          }
        } else if (blocker != left[rightIndex]) {
          degree[leftIndex]--;
          degree[rightIndex]--;

          edgeCount -= 1;

          if (isModel) {
            insertNodes(gModel, blocker, leftNode, rightNode, true, collapsedParallel);
          }
        } else {
          // Parallel while the blocker is still rightNode's left label: the reduction fails.
          if (isModel) {
            gModel.clear();
          }
          return false;
        }

        // Keeps leftNode's right label off the contracted blocker; in s->a->t, right[s] changes
        // from a to t.
        if (right[leftIndex] == blocker) {
          right[leftIndex] = rightNode;
        }

        // The contraction may have turned the left or right node into a new candidate.
        if (degree[leftIndex] == 2 && left[leftIndex] != null && right[leftIndex] != null) {
          if (leftNode == left[orderOf(linearOrdering, right[leftIndex])]) {
            if (visitedNodes.add(leftNode)) {
              joins.push(leftNode);
            }
          } else {
            int connectivity = orderOf(linearOrdering, right[leftIndex]) - orderOf(linearOrdering, left[leftIndex]);
            if (collocatedNodes[connectivity] == null) {
              collocatedNodes[connectivity] = new NodeList<>();
            }
            collocatedNodes[connectivity].push(leftNode);
          }
        }
        if (degree[rightIndex] == 2 && left[rightIndex] != null && right[rightIndex] != null) {
          if (rightNode == left[orderOf(linearOrdering, right[rightIndex])]) {
            if (visitedNodes.add(rightNode)) {
              joins.push(rightNode);
            }
          } else {
            int connectivity = orderOf(linearOrdering, right[rightIndex])
                - orderOf(linearOrdering, left[rightIndex]);
            if (collocatedNodes[connectivity] == null) {
              collocatedNodes[connectivity] = new NodeList<>();
            }
            collocatedNodes[connectivity].push(rightNode);
          }
        }
      }

      // Needs exactly two counted nodes left and the highest-numbered node labelled with source on
      // its left; in s->a->t, edgeCount is 2 and left[t] is s.
      return endsWith(edgeCount, source, left);
    }

    // Reached when there is no unique source or labelChain fails; the partial model is discarded.
    if (isModel) {
      gModel.clear();
    }
    return false;
  }

  /**
   * Walks the nodes reachable from source, recording degrees and setting left[v] to the node from
   * which v is first reached. right[u] takes u's first successor; a later successor replaces it
   * only while u is the left label of the current right, otherwise false is returned. Unreached
   * nodes keep null labels and degree 0.
   */
  private static boolean labelChain(final Node source,
                                    final Node[] left, final Node[] right, final int[] degree,
                                    final ValueMap2<Node, Integer> linearOrdering) {

    final NodeList<Node> collectedNodes = new NodeList<>();
    collectedNodes.add(source);
    while (collectedNodes.count != 0) {
      final Node node = collectedNodes.pop();

      final int nodeOrder = orderOf(linearOrdering, node);
      degree[nodeOrder] = node.degree();

      // Store out-edges sorted by the order of their successors.
      node.sortOutEdges((o1, o2) -> Comparators.compareInts(linearOrdering.get2(o1.getTarget()).intValue(),
          linearOrdering.get2(o2.getTarget()).intValue()));

      for (Node successor : node.successors()) {
        final int successorOrder = orderOf(linearOrdering, successor);

        degree[successorOrder] = successor.degree();

        if (left[successorOrder] == null) {
          // First visit of the successor: label it and queue it.
          left[successorOrder] = node;
          collectedNodes.add(successor);
          if (right[nodeOrder] == null) {
            right[nodeOrder] = successor;
          }
        } else if (right[nodeOrder] == null) {
          right[nodeOrder] = successor;
        } else if (node != left[orderOf(linearOrdering, right[nodeOrder])]) {
          return false;
        } else {
          right[nodeOrder] = successor;
        }
      }
    }

    return true;
  }

  private static int orderOf(ValueMap2<Node, Integer> linearOrdering, Node node) {
    return linearOrdering.get2(node).intValue();
  }

  /**
   * Returns the only node without incoming edges, or {@code null} if there is none or more than one.
   */
  public static Node findUniqueSource(final Graph gGraph) {
    Node result = null;
    for (final Node node : gGraph.getNodes()) {
      if (node.inDegree() == 0) {
        // A second node without in-edges ends the scan at once.
        if (result != null) {
          result = null;
          break;
        }
        result = node;
      }
    }

    return result;
  }

  private static boolean endsWith(final int edgeCount, final Node source, final Node[] left) {
    return edgeCount == 2 && left[left.length - 1].equals(source);
  }

  /**
   * Records one contraction in the model: a new SERIES node for (leftNode, rightNode) with
   * children for (leftNode, parent) and (parent, rightNode), each reusing the node already mapped
   * for that pair or else a new LEAF. The pair then maps to the series node, or, for a parallel
   * merge, to a PARALLEL node that also holds the earlier component.
   */
  private static void insertNodes(final Graph gGraph, final Node parent, final Node leftNode, final Node rightNode,
                                  final boolean isParallel, final Map<NodePair, Node> collapsedParallel) {
    final ValueMap2<Node, RouteContext> decomposition = gGraph.getDataStore().getMap(dataKey);

    final NodePair nodes = new NodePair(leftNode, rightNode);

    // Read before the pair is remapped: the earlier node for the pair, else a LEAF for a direct
    // leftNode-to-rightNode edge, else null.
    Node parallel;
    if (collapsedParallel.containsKey(nodes)) {
      parallel = collapsedParallel.get(nodes);
    } else if (leftNode.getEdgeTo(rightNode) != null) {
      parallel = gGraph.createNode((Node) null, (Rectangle) null);
      decomposition.put2(parallel, new RouteContext(NodeType.LEAF, leftNode, rightNode));
    } else {
      parallel = null;
    }

    Node series = gGraph.createNode((Node) null, (Rectangle) null);
    decomposition.put2(series, new RouteContext(NodeType.SERIES, leftNode, rightNode));
    // Overwrites any earlier entry for the pair; that earlier node is still held in parallel.
    collapsedParallel.put(nodes, series);

    // For left node
    final NodePair leftPair = new NodePair(leftNode, parent);
    Node left;
    // Pairs are ordered, so (leftNode, parent) and (parent, rightNode) are distinct keys.
    if (!collapsedParallel.containsKey(leftPair)) {
      left = gGraph.createNode((Node) null, (Rectangle) null);
      decomposition.put2(left, new RouteContext(NodeType.LEAF, leftNode, parent));
    } else {
      left = collapsedParallel.get(leftPair);
    }

    // For right node
    final NodePair rightPair = new NodePair(parent, rightNode);
    Node right;
    if (!collapsedParallel.containsKey(rightPair)) {
      right = gGraph.createNode((Node) null, (Rectangle) null);
      decomposition.put2(right, new RouteContext(NodeType.LEAF, parent, rightNode));
    } else {
      right = collapsedParallel.get(rightPair);
    }

    gGraph.createEdge(series, left, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
    gGraph.createEdge(series, right, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);

    if (isParallel) {
      // The pair was just mapped to the new series node, so the branch turns on whether parallel
      // is already a PARALLEL node.
      if (!collapsedParallel.containsKey(nodes)
          || decomposition.get2(parallel).getContext() != NodeType.PARALLEL) {
        // Create a new parallel node
        Node junction = gGraph.createNode((Node) null, (Rectangle) null);
        decomposition.put2(junction, new RouteContext(NodeType.PARALLEL, leftNode, rightNode));
        collapsedParallel.put(nodes, junction);

        gGraph.createEdge(junction, series, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        gGraph.createEdge(junction, parallel, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        return;
      }

      // parallel is an existing PARALLEL node here: the new series node becomes another of its
      // children and the pair maps back to it.
      Node previous = collapsedParallel.get(nodes);
      collapsedParallel.put(nodes, parallel);
      gGraph.createEdge(parallel, previous, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
    }
  }

  /**
   * Key for an ordered pair of nodes.
   */
  private static class NodePair {
    private final Node first;
    private final Node second;

    public NodePair(Node first, Node second) {
      this.first = first;
      this.second = second;
    }

    /**
     * Compares both nodes with equals, tolerating nulls, and respects order, so (a, b) differs
     * from (b, a); hashCode hashes the same fields in the same order.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final NodePair nodePair = (NodePair) o;

      if (first != null ? !first.equals(nodePair.first) : nodePair.first != null) return false;
      if (second != null ? !second.equals(nodePair.second) : nodePair.second != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      return Objects.hash(first, second);
    }
  }
}
