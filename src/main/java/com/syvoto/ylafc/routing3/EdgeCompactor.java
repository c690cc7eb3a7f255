package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nullable;

/**
 * Widens port offsets so that neighbouring straight bend chains met along the sorted routes get
 * separate slots; the class only offers static methods and cannot be instantiated.
 */
final class EdgeCompactor {
  private static final int UNIT = 1;
  private EdgeCompactor() {
  }

  /**
   * We iterate over each node along the sorted routes. Whenever we encounter an edge which is currently
   * completely straight we investigate
   * if a shift may be useful such that other, so far straight, edge bends may be added to the adjacent port
   * locations.
   */
  public static void compactEdges(Graph graph, Indexable<Layer> sortedRoutes, Node[] group0Nodes, Node[] group1Nodes, ValueMap2<Edge, Integer> portOffsets, ValueMap2<Edge, Integer> offsetsDiff, GraphItemContext graphItemContext, ConstraintProvider groupingProvider) {
    // Chain bounds and path cells are computed once here; the loop below only reads them.
    LayoutState ls = LayoutState.build(graph, sortedRoutes, graphItemContext);

    // Indexed by node index, so every node index must be below the node count. A segment is marked
    // in full once handled, so later routes sharing its nodes skip it.
    boolean[] segmentVisited = new boolean[graph.nodes().size()];
    for (Layer routedEdge : sortedRoutes) {
      // Paths are walked from their last cell back to the first.
      for (Node2<Node> n = routedEdge.getNodes().lastCell(); n != null; n = n.getPrev()) {
        Node u = n.getValue();
        if (segmentVisited[u.index()])
          continue;
        // Check if u lies on a straight segment.
        if (!ls.hasLeftEdge(u)) {
          continue;
        }
        Edge currentLeftEdge = u.firstInEdge(); //current edge is the first edge
        // The recorded exit edge's source is the chain's last bend, which serves as the segment
        // end for marking and shifting.
        Edge lastEdge = ls.rightNodes[u.index()]; // end of segment is the last edge
        Node currentEdgeTarget = lastEdge.source(); // last node of the segment
        // Without a group1 proxy at either end there is no port offset to widen, so the segment is
        // only marked.
        Node leftProxy = group1Nodes[currentLeftEdge.index()]; // proxy of the first edge
        Node rightProxy = group1Nodes[lastEdge.index()]; // proxy of the last edge
        if (leftProxy == null || rightProxy == null) {
          // It doesn't make sense to compact this.
          markSegment(u, currentEdgeTarget, segmentVisited);
          continue;
        }
        int leftWidth = portOffsets.get2(leftProxy.firstOutEdge());
        int rightWidth = portOffsets.get2(rightProxy.firstOutEdge());
        // The new width is one above the wider end, e.g. widths 2 and 3 give 4.
        int preferredSlot = Math.max(leftWidth, rightWidth);
        // Each comparison adds -1, 0 or 1, so diff ends between -2 and 2; its sign picks the proxy
        // to widen.
        int diff = 0;

        /*
         * Evaluate how we will insert a straight segment between the current endpoint and the next.
         * Consider the immediate successor. We may have to insert a straight between u and the successor.
         */
        if (n.getNext() != null) {
          Node right = n.getNext().getValue();
          // Only a neighbour that begins its own chain is compared.
          if (!ls.isLeftmost(right)) {
            // "right" does not have a straight segment as well.
          } else {
            Edge rEdge = ls.rightNodes[right.index()];
            Node rightTarget = rEdge.source();
            int r = compareOrder(right, u, rightTarget, currentEdgeTarget, ls, group0Nodes, group1Nodes, offsetsDiff, groupingProvider);
            diff += r;
          }
        }

        /*
         * the current immediate predecessor has a straight segment as well.
         */
        if (n.getPrev() != null) {
          Node left = n.getPrev().getValue();
          if (!ls.isLeftmost(left)) {
            // "left" does not have a straight segment as well.
          } else {
            Edge lLEdge = ls.rightNodes[left.index()];
            Node lTarget = lLEdge.source();
            int l = compareOrder(u, left, currentEdgeTarget, lTarget, ls, group0Nodes, group1Nodes, offsetsDiff, groupingProvider);
            diff += l;
          }
        }

        /*
         * Decide whether we have to insert a new straight segment between the current endpoint and the next.
         */
        if (diff > 0) {
          // We will insert a segment between the current and the predecessor segments by adding an offset to the current
          // port of the predecessor.
          portOffsets.put2(leftProxy.firstOutEdge(), preferredSlot + UNIT);
          // Both out-edges of the proxy are set to the same width.
          portOffsets.put2(leftProxy.lastOutEdge(), preferredSlot + UNIT);
        } else if (diff < 0) {
          // We will insert a segment between the current and the successor segments by adding an offset to the current
          // port of the successor.
          portOffsets.put2(rightProxy.firstOutEdge(), preferredSlot + UNIT);
          portOffsets.put2(rightProxy.lastOutEdge(), preferredSlot + UNIT);
        } else if (leftWidth == rightWidth) {
          // we could still insert a segment between them, but it does not matter which of the two offsets we increase.
          portOffsets.put2(leftProxy.firstOutEdge(), leftWidth + UNIT);
          // With diff 0 and unequal widths nothing is widened; the segment is still shifted
          // afterwards, walking backward unless diff is negative.
          portOffsets.put2(leftProxy.lastOutEdge(), leftWidth + UNIT);
        }

        // Shift the segments, respecting the changed port width.
        shiftSegments(u, currentEdgeTarget, group1Nodes, portOffsets, diff < 0);

        // Update the visited nodes for the current segment.
        markSegment(u, currentEdgeTarget, segmentVisited);
      }
    }
  }

  /**
   *  Marks the nodes on the "current" segment between "start" and "end" as "visited.".
   */
  private static void markSegment(Node start, Node end, boolean[] segmentVisited) {
    // Follows first out-edges from start, so end must be reachable that way; end is marked after
    // the loop because the loop stops on it.
    Node n = start;
    while (n != end) {
      segmentVisited[n.index()] = true;
      n = n.firstOutEdge().target();
    }
    segmentVisited[end.index()] = true;
  }

  /*
   * Compares the segment starting at v1 with the segment starting at v2.
   * The offset sums at the starts, at the ends and along the chains are compared:
   *  - returns -1 if the start sum is smaller than the other two
   *  - returns 1 if the end sum is smaller than the other two
   *  - returns 0 otherwise or if a sum cannot be computed.
   */
  private static int compareOrder(Node v1, Node v2, Node v1opposite, Node v2opposite, LayoutState ls,
                                  Node[] group0Nodes, Node[] group1Nodes, ValueMap2<Edge, Integer> offsetsDiff,
                                  ConstraintProvider groupingProvider) {
    // All four nodes must lie on a straight chain; otherwise the pair counts as indifferent.
    if (!ls.hasLeftEdge(v1) || !ls.hasLeftEdge(v2) || !ls.hasLeftEdge(v1opposite) || !ls.hasLeftEdge(v2opposite)) {
      return 0;
    }
    Edge v1Edge = v1.firstInEdge();
    Edge v2Edge = v2.firstInEdge();
    Integer intersects = computeShift(v1Edge, v2Edge, ls.chains[v1Edge.source().index()],
        ls.chains[v2Edge.source().index()], group0Nodes, group1Nodes, offsetsDiff, groupingProvider);
    if (intersects == null) return 0;
    Edge v1OppEdge = v1opposite.firstOutEdge();
    Edge v2OppEdge = v2opposite.firstOutEdge();
    Integer intersects2 = computeShift(v1OppEdge, v2OppEdge, ls.chains[v1OppEdge.target().index()],
        ls.chains[v2OppEdge.target().index()], group0Nodes, group1Nodes, offsetsDiff, groupingProvider);
    if (intersects2 == null) return 0;

    Integer distance = computeMaxShift(ls.chains[v1.index()], ls.chains[v2.index()], ls, group0Nodes, offsetsDiff);
    if (distance == null) return 0;

    // Comparisons are strict, so ties give 0; e.g. sums 1, 3 and 2 give -1.
    if (intersects < intersects2 && intersects < distance) {
      return -1;
    }
    if (intersects2 < intersects && intersects2 < distance) {
      return 1;
    }

    return 0;
  }

  /**
   * Advances both cells in step while chain1's node is on a chain and keeps the largest sum; the
   * result is never below 0, and one null sum makes it null.
   */
  @Nullable
  private static Integer computeMaxShift(Node2<Node> chain1, Node2<Node> chain2,
                                         LayoutState ls, Node[] group0Nodes, ValueMap2<Edge, Integer> offsetsDiff) {
    int maxShift = 0;
    Node2<Node> n1 = chain1;
    Node2<Node> n2 = chain2;
    while (ls.hasLeftEdge(n1.getValue())) {
      Integer off = sumOffsets(n1, n2, group0Nodes, offsetsDiff);
      if (off == null) return null;
      maxShift = Math.max(maxShift, off);
      n1 = ls.nextInChain(n1);
      n2 = ls.nextInChain(n2);
    }
    return maxShift;
  }

  /**
   * Null when an edge has no group1 proxy, or when the leaves differ and are not in the same
   * non-null group; without a groupingProvider only equal leaves qualify.
   */
  @Nullable
  private static Integer computeShift(Edge e1, Edge e2,
                                      Node2<Node> chain1, Node2<Node> chain2,
                                      Node[] group0Nodes, Node[] group1Nodes,
                                      ValueMap2<Edge, Integer> offsetsDiff,
                                      ConstraintProvider groupingProvider) {
    Node e1Right = group1Nodes[e1.index()];
    Node e2Right = group1Nodes[e2.index()];
    // if they are not set the edge can be ignored for calculation.
    if (e1Right == null || e2Right == null) {
      return null;
    }
    Node topLeaf = chain1.getValue();
    Node topNode = group0Nodes[topLeaf.index()];
    Node bottomLeaf = chain2.getValue();
    Node bottomNode = group0Nodes[bottomLeaf.index()];

    int leaf1Diff = endpointDelta(e1Right, topNode, offsetsDiff);
    int leaf2Diff = endpointDelta(e2Right, bottomNode, offsetsDiff);

    // For one shared leaf only the endpoint deltas count, e.g. 3 - 1 = 2; for leaves in one group
    // the offsets summed between the two cells are added.
    if (topLeaf == bottomLeaf) {
      // then the diff is just the difference in the between leave's ports
      return leaf1Diff - leaf2Diff;
    } else {
      Node topGroup = null;
      Node bottomGroup = null;
      if (groupingProvider != null) {
        topGroup = groupingProvider.getGroup(topLeaf);
        bottomGroup = groupingProvider.getGroup(bottomLeaf);
      }
      if (topGroup == null || topGroup != bottomGroup) {
        return null;
      }
      Integer distance = sumOffsets(chain1, chain2, group0Nodes, offsetsDiff);
      if (distance == null) return null;
      return leaf1Diff - leaf2Diff + distance;
    }
  }

  /**
   * Sums offsetsDiff on the edges joining group0 nodes of consecutive cells, walking from chain1
   * to earlier cells until chain2. Equal cells give 0; e.g. offsets 2 and -1 give 1. Null when
   * chain2 is not reached or two consecutive nodes have no connecting edge.
   */
  @Nullable
  private static Integer sumOffsets(Node2<Node> chain1, Node2<Node> chain2, Node[] group0Nodes, ValueMap2<Edge, Integer> offsetsDiff) {
    int offDiffSum = 0;
    Node2<Node> cell = chain1;
    Node n1 = group0Nodes[chain1.getValue().index()];
    while (cell != chain2) {
      Node2<Node> next = cell.getPrev();
      if (next == null) {
        return null;
      }
      Node n2 = group0Nodes[next.getValue().index()];
      Edge e = n1.edgeTo(n2);
      if (e == null) {
        return null;
      }
      offDiffSum += offsetsDiff.get2(e);
      cell = next;
      n1 = n2;
    }
    return offDiffSum;
  }

  /**
   * If firstOutEdge leads to rightNode the result is first minus last, else last minus first; e.g.
   * 3 and 1 with the first reaching rightNode give 2. A proxy whose first and last out-edges
   * coincide gives 0.
   */
  private static int endpointDelta(Node leaf1Right, Node rightNode, ValueMap2<Edge, Integer> offsetsDiff) {
    int offsetENode1Source = offsetsDiff.get2(leaf1Right.firstOutEdge());
    int offsetENode1Target = offsetsDiff.get2(leaf1Right.lastOutEdge());
    if (leaf1Right.firstOutEdge().target() == rightNode) {
      return offsetENode1Source - offsetENode1Target;
    } else {
      return offsetENode1Target - offsetENode1Source;
    }
  }

  /**
   * Adds increasing offsets to the proxies along the segment.
   * If reverse is true, the segment is walked forward from startNode,
   * otherwise it is walked backward from endNode.
   */
  private static void shiftSegments(Node startNode, Node endNode, Node[] group0Nodes, ValueMap2<Edge, Integer> offsetsDiff, boolean reverse) {
    // Amounts start at 0 at the walk's starting end and rise by one per edge, also past edges
    // without proxy; e.g. three edges walked forward get +0, +1, +2.
    if (reverse) {
      int intOff = 0;
      for (Node x = startNode; x != endNode; x = x.firstOutEdge().target()) {
        Node r0 = group0Nodes[x.firstOutEdge().index()];
        if (r0 != null) {
          Edge e = r0.firstOutEdge();
          offsetsDiff.put2(e, offsetsDiff.get2(e) + intOff);
          e = r0.lastOutEdge();
          offsetsDiff.put2(e, offsetsDiff.get2(e) + intOff);
        }
        ++intOff;
      }
      return;
    }
    int intOff = 0;
    for (Node x = endNode; x != startNode; x = x.firstInEdge().source()) {
      Node r0 = group0Nodes[x.firstInEdge().index()];
      if (r0 != null) {
        Edge e = r0.firstOutEdge();
        offsetsDiff.put2(e, offsetsDiff.get2(e) + intOff);
        e = r0.lastOutEdge();
        offsetsDiff.put2(e, offsetsDiff.get2(e) + intOff);
      }
      ++intOff;
    }
  }

  /**
   * Per node index, leftNodes and rightNodes hold the edges entering and leaving the straight bend
   * chain the node was assigned to, null off any chain; chains holds the node's path cell.
   */
  static class LayoutState {
    public final Edge[] leftNodes;
    public final Edge[] rightNodes;
    public final Node2<Node>[] chains;

    private LayoutState(Edge[] left, Edge[] right, Node2<Node>[] chains) {
      this.leftNodes = left;
      this.rightNodes = right;
      this.chains = chains;
    }

    public final boolean hasLeftEdge(Node node) { return leftNodes[node.index()] != null; }
    /**
     * True only where the node's own in-edge is the recorded entry, i.e. the chain's first bend.
     */
    public final boolean isLeftmost(Node node) { return hasLeftEdge(node) && leftNodes[node.index()] == node.firstInEdge(); }
    /**
     * Cell of the node reached over left's first out-edge; null if that node never appeared on a
     * route.
     */
    public final Node2<Node> nextInChain(Node2<Node> left) { return chains[getOpposite(left.getValue()).index()]; }
    public final Node getOpposite(Node node) { return node.firstOutEdge().target(); }

    public static LayoutState build(Graph g, Indexable<Layer> r, GraphItemContext graphItemContext) {
      Edge[] left = new Edge[g.nodes().size()];
      Edge[] right = new Edge[g.nodes().size()];
      Node2<Node>[] chains = new Node2[g.nodes().size()];
      for (Layer a : r) {
        for (Node2<Node> n = a.getNodes().lastCell(); n != null; n = n.getPrev()) {
          Node u = n.getValue();
          // Set for every cell, even of handled nodes, so a node on several routes keeps the cell
          // seen last.
          chains[u.index()] = n;
          if (left[u.index()] != null) {
            // Already done.
            continue;
          }
          if (isStraightBend(u, graphItemContext)) {
            {
              Edge e1 = u.firstInEdge();
              Edge e2 = u.firstOutEdge();
              // Follow the chain of straight bends to its end.
              while (isStraightBend(e2.target(), graphItemContext)) {
                e2 = e2.target().firstOutEdge();
              }
              Node u2 = u;
              // Every node from u to e2's source gets the same entry and exit edge.
              while (u2 != e2.target()) {
                left[u2.index()] = e1;
                right[u2.index()] = e2;
                u2 = u2.firstOutEdge().target();
              }
            }
          }
        }
      }
      return new LayoutState(left, right, chains);
    }

    /**
     * Exactly one in- and one out-edge and a BEND role; a node without context never qualifies.
     */
    private static boolean isStraightBend(Node r, GraphItemContext graphItemContext) {
      NodeInfo role;
      return r.inDegree() == UNIT && r.outDegree() == UNIT
          && ((role = graphItemContext.getNodeContext(r)) != null ? role.getKind() : null) == NodeType2.BEND;
    }
  }
}
