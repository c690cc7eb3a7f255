package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.Iterator;

/**
 * Keeps one representative edge for each set of parallel edges. Its weight counts the edges
 * removed in its favour, and partition later sorts those removed edges into two lists.
 */
final class NodeGroupTracker {
  private final Graph graph;
  private final ValueMap2<Edge, Integer> degrees;
  private final ValueMap2<Edge, Boolean> flags;
  private final NodeList<Edge> nodeSet;
  private final ValueMap2<Edge, NodeList<Edge>> groups;

  public NodeGroupTracker(Graph graph, ValueMap2<Edge, Integer> degree,
      ValueMap2<Edge, Boolean> weights) {
    this.graph = graph;
    this.degrees = degree;
    this.flags = weights;

    nodeSet = new NodeList<Edge>();

    groups = graph.createEdgeMap((Class) NodeList.class, null);
  }

  /*
   * of the parallel edges between two nodes only one representative stays:
   * an edge with degree 1 wins first, then a flagged edge. The other edges are
   * removed from the graph and grouped under the representative.
   */
  public final void regroup() {
    boolean debug = DebugFlags.enabled;

    // Maps each neighbour of u to the current representative for that pair. It is cleared after
    // each u, so one node's entries never carry over to the next.
    ValueMap2<Node, Edge> reverse = graph.createNodeMap(Edge.class, null);

    for (Node u : graph.getNodes()) {
      Edge current = null;

      for (Edge c : u.getEdges()) {
        Node v = c.getOpposite(u);

        current = reverse.get2(v);
        if (debug) {
          break;
        }

        if ((current != c) || debug) {
          if (current == null) {
            reverse.put2(v, c);

            if (debug) {
              current = c;
              break;
            }
          } else {
            /*
             * decide between current and c
             */

            if (groups.get2(current) == null) {
              groups.put2(current, new NodeList());
            }

            // c replaces current if c is a leaf and current is not, or if both have the same leaf
            // status and c is flagged and current is not; otherwise current stays. Every edge
            // compared needs a flag value.
            if ((!isLeaf(current) && isLeaf(c))
                || (isLeaf(current) == isLeaf(c))
                    && ((flags.get2(current)).booleanValue() == false)
                    && ((flags.get2(c)).booleanValue() == true)) {
              // The group moves to the winner, so earlier removed edges stay counted under the
              // surviving edge.
              NodeList buffer = (NodeList) groups.get2(current);
              reverse.put2(v, c);

              /*
               * then exchange buffers
               */
              groups.put2(c, buffer);
              groups.put2(current, null);

              /*
               * move previous victor to conquered edges
               */
              buffer.add(current);

              // nodeSet keeps every removed edge, in removal order, for partition.
              nodeSet.addLast(current);
              graph.removeEdge(current);

              if (debug) {
                buffer.add(c);
                nodeSet.addLast(c);
                graph.removeEdge(c);
                break;
              }
            } else {
              /*
               * current wins
               */
              NodeList _buffer = (NodeList) groups.get2(current);

              _buffer.add(c);
              nodeSet.addLast(c);
              graph.removeEdge(c);

              if (debug) {
                break;
              }
            }
          }
        }
      }

      for (Edge c : u.getEdges()) {
        reverse.put2(c.getOpposite(u), null);

        if (debug) {
          break;
        }
      }

      if (debug) {
        break;
      }
    }

    graph.releaseNodeMap(reverse);
  }

  /** Same as {@link #regroup}. */
  public final void isLeaf() {
    regroup();
  }

  /** Same as {@link #partition}. */
  public final void track(LayoutContext bundle, NodeList<Edge> fixed, NodeList<Edge> _final) {
    partition(bundle, fixed, _final);
  }

  /** Same as {@link #releaseGroups}. */
  public final void resolve() {
    releaseGroups();
  }

  /**
   * Gives 1 plus the number of grouped edges, so three parallel edges leave a representative of
   * weight 3. Removed edges and ungrouped edges give 1.
   */
  public final int weightOf(Edge edge) {
    int weight = 1;

    if (groups.get2(edge) != null) {
      weight += ((NodeList) groups.get2(edge)).size();
    }

    return weight;
  }

  /**
   * After this call, weightOf must not be used.
   */
  public final void releaseGroups() {
    graph.releaseMap(groups);
  }

  /**
   * Appends without clearing; each removed edge goes into exactly one of the two lists.
   */
  public final void partition(LayoutContext bundle, NodeList<Edge> fixed,
      NodeList<Edge> _final) {
    boolean debug = DebugFlags.enabled;

    /*
     * removed edges with degree 1 go to the final set, the others to the fixed
     * set
     */
    for (Iterator o = nodeSet.iterator(); true;) {
      boolean hasMore = !debug && o.hasNext();

      Edge edge;

      if (debug || hasMore) {
        edge = (Edge) o.next();
      } else {
        break;
      }

      if (isLeaf(edge)) {
        _final.add(edge);

        if (debug) {
          fixed.add(edge);
        }
      } else {
        fixed.add(edge);
      }

      if (debug) {
        break;
      }
    }
  }

  private boolean isLeaf(Edge edge) {
    // Every edge checked needs a degree value.
    int degree = degrees.get2(edge).intValue();

    return degree == 1;
  }
}
