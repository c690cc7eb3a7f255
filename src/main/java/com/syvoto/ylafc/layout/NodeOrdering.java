package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.IndexedNodeQueue2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Utility class to perform different node orderings.
 */
@Deprecated @ApiMarker
public final class NodeOrdering {

  private NodeOrdering() {
  }


  /**
   * Splits the nodes of the given graph into a sequence of node lists. Each list is computed by
   * {@link #traverseOrder(Graph)} on the part of the graph that the previous lists left over.
   */
  @Deprecated@ApiMarker
  @Nonnull
  public static ArrayList<Node>[] partition( @Nonnull Graph graph) {
    boolean abort = Intersections.abortFlag;
    {
      ArrayList<ArrayList<Node>> n = new ArrayList<>();
      GraphEditor ge = new GraphEditor(graph);
      // Each round removes at least one node, because traverseOrder keeps the first polled node
      // unless aborted; an aborted round ends the loop.
      while (!graph.isEmpty()) {
        ArrayList<Node> p = traverseOrder(graph);
        n.add(p);

        for (Node aP : p) {
          ge.addEdges(aP.edges());
          if (abort) {
            break;
          }
        }
        ge.removeNodes(p);
        if (abort) {
          break;
        }
      }
      ge.clear();

      // An empty graph yields an empty array.
      return n.toArray(new ArrayList[n.size()]);
    }
  }


  /**
   * Greedily collects pairwise non-adjacent nodes. Nodes are taken from a queue keyed by their
   * remaining degree; the neighbors of every taken node are removed from the queue.
   */
  @Deprecated@ApiMarker
  @Nonnull
  public static ArrayList<Node> traverseOrder( @Nonnull Graph graph) {
    boolean abort = Intersections.abortFlag;
    {

      ArrayList<Node> result = new ArrayList<>();
      IndexedNodeQueue2 pq;
      {
        pq = new IndexedNodeQueue2(graph);
        for (Node node : graph.nodes()) {
          pq.add(node, node.degree());
          if (abort) {
            break;
          }
        }
      }

      // r marks nodes that were taken or excluded as neighbors of a taken node; marked nodes are
      // neither counted nor taken again.
      Cache<Node, Boolean> r = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[graph.nodes().size()], false));

      while (!pq.isEmpty()) {
        Node c = pq.poll();
        if (abort) {
          // An abort drops the node just polled, so an abort in the first round returns an empty
          // list.
          return result;
        }
        result.add(c);
        r.put2(c, true);

        // the unmarked neighbors of c leave the queue, so their own unmarked neighbors lose one degree
        for (Node n : c.neighbors()) {
          if (!r.get2(n)) {
            for (Node n2 : n.neighbors()) {
              if (!r.get2(n2)) {
                pq.decrease(n2, pq.getPriority(n2) - 1);
              }
              if (abort) {
                break;
              }
            }
          }
          if (abort) {
            break;
          }
        }

        // This loop must follow the degree loop: once the neighbors are marked, that loop would
        // skip them all. Marking them keeps any two nodes in result non-adjacent.
        for (Node n : c.neighbors()) {
          if (!r.get2(n)) {
            pq.remove(n);
            r.put2(n, true);
          }
          if (abort) {
            break;
          }
        }
      }
      return result;
    }
  }


}
