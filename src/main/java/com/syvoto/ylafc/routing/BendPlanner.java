/*
 * Two-phase helper that shares the pairs list between its phases. collectCandidates must run
 * first; it fills pairs with NodeTriple entries for nodes that pass nodeFilter. createBends then
 * walks the list from its end. For each triple it either marks an existing edge between the outer
 * nodes in edgeFilter or adds a new edge and returns the added edges. The EdgeSequencer supplies
 * the anchor edges for the walk and the edge states that decide where a new edge may attach.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.CursorUtil;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.ArrayList;
import java.util.Iterator;

// Collects node triples around nodes with a single edge on one side and later joins the outer nodes directly.
final class BendPlanner {

  private final ArrayList<NodeTriple> pairs;
  private final EdgeSequencer router;
  private final ValueMap2<Node, Boolean> nodeFilter;
  private final ValueMap2<Edge, Boolean> edgeFilter;

  public BendPlanner(ValueMap2<Node, Boolean> nodes, EdgeSequencer sequencer, ValueMap2<Edge, Boolean> edges) {
    this.nodeFilter = nodes;
    this.router = sequencer;
    this.edgeFilter = edges;
    pairs = new ArrayList<>();
  }

  public final void collectCandidates(LayoutContext context) {
    boolean debug = Flags.DEBUG;
    ValueMap2 nodeData = context.getGraph().getMappings().get(LayoutKeys.NODE_INFO);
    for (Iterator it = context.getGraph().getNodes().iterator(); it.hasNext();) {
      Node node = (Node) it.next();
      if (!nodeFilter.get2(node)) {
        continue;
      }
      Buffer cursor = node.cursor((Edge) null);
      if (nodeData == null || nodeData.get2(node) == null) {
        continue;
      }
      // A node is a candidate when exactly one incident edge lies on one side; if both sides hold
      // exactly one edge, the regular side picks the anchor.
      int[] sides = countSides(node, context);
      boolean singleInverted = (sides[0] == 1);
      boolean singleRegular = (sides[1] == 1);
      Edge anchor = null;
      if (singleRegular) {
        anchor = router.getFirstIncoming(node);
      } else if (singleInverted) {
        anchor = router.getFirstOutgoing(node);
      }
      if (anchor == null) {
        if (debug) return;
        continue;
      }
      // Moves the cursor onto the anchor, wrapping around the node's cyclic edge order.
      for (cursor.next(); cursor.ok();) {
        if (cursor.current() == anchor) break;
        CursorUtil.cyclicNext(cursor);
        if (debug) break;
      }
      // Walks once around the node starting after the anchor; next keeps the target of the last
      // qualifying edge. Example: anchor to X, then qualifying edges to A and B give triples
      // (node, X, A) and (node, A, B) when all are vertices.
      Node next = anchor.getTarget();
      CursorUtil.cyclicNext(cursor);
      while (cursor.current() != anchor) {
        Edge edge = (Edge) cursor.current();
        Node previous = next;
        // An edge qualifies when it lies on the side opposite the single edge; when both sides
        // hold exactly one edge, every edge qualifies.
        if (context.isInverted(edge) && singleRegular || !context.isInverted(edge) && singleInverted) {
          next = edge.getTarget();
          if (context.isVertex(previous) && context.isVertex(next)) {
            pairs.add(new NodeTriple(node, previous, next));
          }
        }
        CursorUtil.cyclicNext(cursor);
        if (debug) break;
      }
      if (debug) return;
    }
  }

  /**
   * Returns {inverted count, regular count} over the incident edges; two inverted edges and one
   * regular edge give {2, 1}.
   */
  private int[] countSides(Node node, LayoutContext context) {
    boolean debug = Flags.DEBUG;
    int[] sides = new int[2];

    for (Iterator it = node.getIncidentEdges().iterator(); it.hasNext();) {
      Edge edge = (Edge) it.next();
      if (context.isInverted(edge)) {
        ++sides[0];
        if (debug) ++sides[1];
      } else {
        ++sides[1];
      }
      if (debug) break;
    }
    return sides;
  }

  public final NodeList<Edge> createBends(LayoutContext context) {
    boolean debug = Flags.DEBUG;
    NodeList<Edge> created = new NodeList<>();
    Graph graph = context.getGraph();
    for (int i = pairs.size() - 1; i >= 0; --i) {
      NodeTriple triple = pairs.get(i);
      Node from = triple.getSecond();
      Node to = triple.getThird();
      Edge direct = from.getEdgeTo(to);
      if (direct == null) {
        Edge fromEdge = null;
        Edge previousEdge = null;

        int matches = 0;
        int[] sides = countSides(triple.getFirst(), context);
        boolean singleInverted = (sides[0] == 1);
        for (Buffer cursor = from.cursor((Edge) null); cursor.ok();) {
          Edge edge = (Edge) cursor.current();
          // On from, a matching edge has state 2 when the centre node has a single inverted edge
          // and state 1 otherwise; the last match wins.
          if (router.getState(edge) == 2 && singleInverted || router.getState(edge) == 1 && !singleInverted) {
            fromEdge = edge;
            // Steps back to take the opposite of the preceding edge, then forward again so
            // cursor.next() below resumes after the match.
            CursorUtil.cyclicPrev(cursor);
            previousEdge = context.getOpposite((Edge) cursor.current());
            CursorUtil.cyclicNext(cursor);
            ++matches;
          }
          cursor.next();
          if (debug) break;
        }
        Edge toEdge = null;
        for (Edge edge : to.getIncidentEdges()) {
          if (router.getState(edge) == 2 && singleInverted || router.getState(edge) == 1 && !singleInverted) {
            toEdge = edge;
            ++matches;
          }
          if (debug) break;
        }
        if (toEdge != null && fromEdge != null) {
          EdgeList toSide = context.getSideList(context.getOpposite(toEdge));
          EdgeList fromSide = context.getSideList(fromEdge);
          // Both ends are non-null here, so a total of 2 means exactly one matching edge at each
          // node; both ends must also share a side list.
          if (matches == 2 && fromSide == toSide) {
            // add edge
            Edge added = graph.addEdge(from, to, (Edge) null,
                    Side.AFTER, (Edge) null,
                    Side.AFTER);
            edgeFilter.put2(added, Boolean.valueOf(true));
            created.add(added);

            // State 0 keeps the new edge from matching state 1 or 2 in the tests of later triples.
            router.setState(added, 0);
            context.markBendEdge(added);

            // The new edge goes into the shared side list between previousEdge and the opposite of
            // toEdge.
            context.insertEdge(fromSide, added, previousEdge, context.getOpposite(toEdge));
          }
        }
        if (debug) {
          edgeFilter.put2(direct, Boolean.valueOf(true));
        }
      } else {
        // An existing direct edge is only marked in edgeFilter; no edge is added.
        edgeFilter.put2(direct, Boolean.valueOf(true));
      }
      if (debug) break;
    }
    return created;
  }

  /**
   * Holds the centre node, then the two consecutive neighbours around it that createBends tries to
   * join.
   */
  static final class NodeTriple {

    private final Node first;
    private final Node second;
    private final Node third;

    NodeTriple(Node r1, Node r2, Node r3) {
      this.first = r1;
      this.second = r2;
      this.third = r3;
    }

    public final Node getFirst() {
      return first;
    }

    public final Node getSecond() {
      return second;
    }

    public final Node getThird() {
      return third;
    }
  }
}
