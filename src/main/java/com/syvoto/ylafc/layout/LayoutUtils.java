package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CircularBuffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods for the topological ordering of graphs.
 */
@Deprecated
@ApiMarker
public final class LayoutUtils {
  private LayoutUtils() {
    // instances cannot be created
  }

  /**
   * Determines whether a graph is acyclic.
   * <p>
   * The method also computes a topological order of the graphs nodes by filling an array
   * of length {@code g.nodes().size()} indexed by {@code Node.index()}.
   *
   * @param g the given graph
   * @param order the array will be filled with the ordering
   * @return the value {@code true}, if and only if {@code g} is acyclic.
   */
  @Deprecated
  @ApiMarker
  public static boolean isAcyclic(@Nonnull final Graph g, @Nonnull final int[] order) {
    return kahnSort(g, order, new int[g.nodes().size()],
        new CircularBuffer<>(Node.class, g.nodes().size()));
  }

  /**
   * Returns a topological order for the given acyclic graph, or throws an exception, if the graph is not acyclic.
   *
   * @param g the graph
   * @return a list of nodes that corresponds to a topological order of the given graph
   * @throws java.lang.IllegalArgumentException if the graph contains a cycle
   */
  @Deprecated
  @ApiMarker
  @Nonnull
  public static NodeList<Node> topologicalOrder(@Nonnull final Graph g) {
    final int[] indices = new int[g.nodes().size()];
    if (!isAcyclic(g, indices)) {
      throw new IllegalArgumentException("Graph is not acyclic");
    }
    return nodesByIndex(g, indices);
  }

  /**
   * Stores, indexed by node index, the position of each node in a DFS post-order
   * that starts at the sources of the graph.
   *
   * @param g the graph
   * @param result the array that receives the positions
   */
  @Deprecated
  @ApiMarker
  public static void computeTopologicalIndices(@Nonnull final Graph g, @Nonnull final int[] result) {
    new TopologicalSorter().computeIndices(g, result);
  }

  /**
   * Returns the nodes of the given graph in DFS post-order, starting at the sources of the graph.
   * This method does not use recursion so it can be safely applied to large graphs.
   *
   * @param g the graph
   * @return a list of the nodes in DFS post-order
   */
  @Deprecated
  @ApiMarker
  @Nonnull
  public static NodeList<Node> dfsTopologicalOrder(@Nonnull final Graph g) {
    return new TopologicalSorter().sort(g);
  }

  /**
   * Returns an ordering of the nodes computed from a spanning tree of the graph,
   * built from the given source edge if one is given.
   *
   * @param g the graph
   * @param source the root edge of the spanning tree
   * @return a list of nodes following a traversal.
   */
  @Deprecated
  @ApiMarker
  public static NodeList<Node> topologicalOrderFrom(@Nonnull final Graph g, @Nullable final Edge source) {
    return source == null ?
           new SpanningTree(g).findSpanningTree() :
           new SpanningTree(g).buildSpanningTree(source);
  }

  /** Whether the graph has no directed cycle. */
  public static boolean isAcyclic(@Nonnull final Graph g) {
    return isAcyclic(g, new int[g.nodes().size()]);
  }

  /** Whether the graph has a directed cycle. */
  public static boolean hasCycle(@Nonnull final Graph g) {
    return !isAcyclic(g);
  }

  /** Same as {@link #isAcyclic(Graph, int[])}: fills the topological position of each node. */
  public static boolean computeNumbering(@Nonnull final Graph g, @Nonnull final int[] order) {
    return isAcyclic(g, order);
  }

  /** Same as {@link #isAcyclic(Graph, int[])}, ignoring whether the graph is acyclic. */
  public static void computeNodeOrder(@Nonnull final Graph g, @Nonnull final int[] order) {
    isAcyclic(g, order);
  }

  /** Stores the value of each node, given per node index, in the map. */
  public static void applyNumbering(@Nonnull final Graph g, @Nonnull final int[] values,
      @Nonnull final ValueMap2<Node, Integer> map) {
    for (final Node p : g.nodes()) {
      map.put2(p, values[p.index()]);
    }
  }

  /**
   * The nodes in topological order; nodes on or behind a cycle follow in graph order.
   */
  @Nonnull
  public static NodeList<Node> collectNodes(@Nonnull final Graph g) {
    final int[] order = new int[g.nodes().size()];
    isAcyclic(g, order);
    final Node[] sorted = new Node[order.length];
    final NodeList<Node> rest = new NodeList<>();
    for (final Node p : g.nodes()) {
      final int position = order[p.index()];
      if (position >= 0) {
        sorted[position] = p;
      } else {
        rest.add(p);
      }
    }
    final NodeList<Node> result = new NodeList<>();
    for (final Node p : sorted) {
      if (p != null) {
        result.add(p);
      }
    }
    result.appendAll(rest);
    return result;
  }

  /**
   * Gives each node, visited in the given order, the layer one above the highest layer of its
   * predecessors visited before it (0 for nodes without such predecessors).
   */
  public static void assignLayers(@Nonnull final Iterable<Node> order, @Nonnull final ValueMap2<Node, Integer> layers) {
    final java.util.Set<Node> seen = new java.util.HashSet<>();
    for (final Node p : order) {
      int layer = 0;
      for (final Edge e : p.inEdges()) {
        final Node source = e.source();
        if (source != p && seen.contains(source)) {
          layer = Math.max(layer, layers.get2(source) + 1);
        }
      }
      layers.put2(p, layer);
      seen.add(p);
    }
  }

  /** Same as {@link #isAcyclic(Graph, int[])}. */
  public static boolean computeTopologicalOrder(@Nonnull final Graph g, @Nonnull final int[] order) {
    return isAcyclic(g, order);
  }

  /** The nodes ordered by the positions given per node index; same as {@code nodesByIndex}. */
  @Nonnull
  public static NodeList<Node> sortedNodes(@Nonnull final Graph g, @Nonnull final int[] indices) {
    return nodesByIndex(g, indices);
  }

  /**
   * Stores in depths the breadth-first distance of each node from the roots, following edges in
   * the given direction; same as {@link BfsLayers#computeLayers}.
   */
  @Nonnull
  public static NodeList<Node>[] assignDepths(@Nonnull final Graph g, @Nonnull final Iterable<Node> roots,
      @Nullable final ValueMap2<Node, Integer> depths, @Nonnull final com.syvoto.ylafc.graph2.EdgeDirection dir,
      final int maxDepth) {
    return BfsLayers.computeLayers(g, roots, depths, dir, maxDepth);
  }

  @Nonnull
  static NodeList<Node> nodesByIndex(@Nonnull final Graph g, @Nonnull final int[] indices) {
    final boolean abortFlag = Intersections.abortFlag;
    // position in the order -> node
    final Node[] order = new Node[g.nodes().size()];
    for (final Node p : g.nodes()) {
      // Inverts the position array. For indices [2,0,1] the list is node1, node2, node0. Indices
      // must be a permutation of 0..n-1, or slots stay null or are overwritten.
      order[indices[p.index()]] = p;
      if (abortFlag) {
        break;
      }
    }
    return new NodeList<>(order);
  }

  /**
   * Stores integer indexed values into a map instance.
   *
   * @param g the graph
   * @param indices an array of node indices
   * @param map the result map
   */
  @Deprecated
  @ApiMarker
  public static void storeIndices(
      @Nonnull final Graph g,
      @Nonnull final int[] indices,
      @Nonnull final ValueMap2<Node, Integer> map) {
    final boolean abortFlag = Intersections.abortFlag;
    int index = 0;
    for (final Node p : g.nodes()) {
      // Values are taken in node iteration order through a running counter, not by p.index().
      map.put2(p, indices[index++]);
      if (abortFlag) {
        break;
      }
    }
  }

  /**
   * Stores the position of each node of a list into a map instance.
   *
   * @param order a list of nodes
   * @param map the result map
   */
  @Deprecated
  @ApiMarker
  public static void storeIndices(
      @Nonnull final NodeList<Node> order,
      @Nonnull final ValueMap2<Node, Integer> map) {
    final boolean abortFlag = Intersections.abortFlag;
    int index = 0;
    for (final Node p : order) {
      map.put2(p, index++);
      if (abortFlag) {
        break;
      }
    }
  }

  private static boolean kahnSort(
      final Graph g,
      final int[] order,
      final int[] inDegrees,
      final CircularBuffer<Node> queue) {
    final boolean abortFlag = Intersections.abortFlag;
    queue.clear();
    // Counts dequeued nodes; each count is the next position in the order.
    int sinkCount = 0;
    int degree = 0;
    for (final Node p : g.nodes()) {
      degree = inDegrees[p.index()] = p.inDegree();
      if (abortFlag) {
        break;
      }
      if (degree == 0) {
        queue.add(p);
      }
      // -1 marks nodes that never get a position. These are nodes on a cycle or reachable only
      // through one.
      order[p.index()] = -1;
      if (abortFlag) {
        break;
      }
    }

    // process queue
    while (!queue.isEmpty()) {
      final Node p1 = queue.pull();
      order[p1.index()] = sinkCount++;
      if (abortFlag) {
        return false;
      }
      for (Edge e = p1.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        final int tindex = e.target().index();
        // A target is enqueued when its last remaining incoming edge has been counted down.
        degree = --inDegrees[tindex];
        if (abortFlag) {
          break;
        }
        if (degree == 0) {
          queue.add(e.target());
        }
        if (abortFlag) {
          break;
        }
      }
    }
    // Every node is dequeued exactly once in an acyclic graph. A source feeding a 3-node cycle
    // dequeues only the source, and 1 != 4 reports a cycle.
    return sinkCount == g.nodes().size();
  }

  /**
   * A reusable acyclic checker instance.
   */
  @Deprecated
  @ApiMarker
  public static final class AcyclicChecker {
    private static final double GROWTH_FACTOR = 1.2d;
    private int[] order = {};
    private int[] inDegrees = {};
    private CircularBuffer<Node> queue = new CircularBuffer<>(Node.class, 0);

    /**
     * Checks whether the given graph is acyclic.
     * <p>
     * The method also computes a topological order of the graphs nodes by filling an array
     * of length {@code g.nodes().size()} indexed by {@code Node.index()}.
     *
     * @param g the graph
     */
    public final boolean isAcyclic(final Graph g) {
      final int nodeCount = order.length;
      // Buffers grow only when the graph is larger than the current capacity. With capacity 10 and
      // 11 nodes, the new size is max(12, 11) = 12; from the empty start it is the node count. The
      // queue is cleared inside kahnSort, so reuse is possible.
      if (nodeCount < g.nodes().size()) {
        // ensure a bit of spare room
        final int newSize = Math.max((int) (nodeCount * GROWTH_FACTOR), g.nodes().size());
        order = new int[newSize];
        inDegrees = new int[newSize];
        queue = new CircularBuffer<>(Node.class, newSize);
      }
      return kahnSort(g, order, inDegrees, queue);
    }
  }

  /**
   * Sorter implementation that performs a DFS-based ordering approach.
   */
  private static final class TopologicalSorter {
    private static final byte UNVISITED = 0;
    /**
     * Byte arrays start as zero, so every node is UNVISITED without an explicit fill.
     */
    private static final byte IN_PROGRESS = -1;
    private static final byte DONE = -2;

    private static final int UNSET = -1;
    /**
     * Negative marks can't collide with assigned positions, which start at 0.
     */
    private static final int VISITING = -2;
    private static final int CYCLIC = -3;

    private int nextIndex;

    /**
     * Computes the topological indices after visiting all the sources of the
     * graph (nodes without incoming edges.)
     *
     * @param g the input graph
     * @param order the array that receives the indices
     */
    final void computeIndices(final Graph g, final int[] order) {
      final boolean abortFlag = Intersections.abortFlag;
      for (int i = g.nodes().size() - 1; i >= 0; --i) {
        order[i] = UNSET;
        if (abortFlag) {
          break;
        }
      }
      // One slot per DFS depth. A node is pushed only while unset, so depth never exceeds the node
      // count.
      final Edge[] stack = new Edge[g.nodes().size()];
      nextIndex = 0;
      for (final Node p : g.nodes()) {
        final int deg = p.inDegree();
        if (abortFlag) {
          break;
        }
        if (deg == 0) {
          visitIndex(p, stack, order);
        }
        if (abortFlag) {
          break;
        }
      }
      // nodes that are not reachable from any source node are visited afterwards
      for (final Node p : g.nodes()) {
        // Covers nodes with no path from any source, such as a cycle with no source feeding it.
        if (order[p.index()] == UNSET) {
          visitIndex(p, stack, order);
        }
        if (abortFlag) {
          break;
        }
      }
    }

    /**
     * Lists the nodes of the graph in DFS post-order.
     *
     * @param g the input graph
     * @return a list of the nodes in DFS post-order
     */
    final NodeList<Node> sort(final Graph g) {
      final boolean abortFlag = Intersections.abortFlag;
      final NodeList<Node> result = new NodeList<>();
      final byte[] marks = new byte[g.nodes().size()];
      final Edge[] stack = new Edge[g.nodes().size()];
      for (final Node p : g.nodes()) {
        final int deg = p.inDegree();
        if (abortFlag) {
          break;
        }
        if (deg == 0) {
          visit(p, stack, marks, result);
        }
        if (abortFlag) {
          break;
        }
      }
      // nodes that are not reachable from any source node are visited afterwards
      for (final Node p : g.nodes()) {
        if (marks[p.index()] == UNVISITED) {
          visit(p, stack, marks, result);
        }
        if (abortFlag) {
          break;
        }
      }
      return result;
    }

    private void visitIndex(Node node, Edge[] stack, int[] order) {
      final boolean abortFlag = Intersections.abortFlag;
      if (node.outDegree() == 0) {
        // SINK
        order[node.index()] = nextIndex++;
        if (!abortFlag) {
          return;
        }
      }
      int sp = 0; // Stack pointer
      order[node.index()] = VISITING; // this node is in progress
      // The stack holds the current edge of each open node; the open node is that edge's source.
      stack[sp] = node.firstOutEdge();
      while (sp >= 0) {
        final Edge e = stack[sp]; // Get the current edge on the stack
        final Node n = e.target();
        final int tindex = n.index();
        step:
        {
          // Only unset targets are descended into. Targets that are done or still in progress (a
          // cycle) just advance to the next edge.
          if (order[tindex] == UNSET) {
            if (n.outDegree() == 0) {
              // SINK
              order[tindex] = nextIndex++;
              // don't add the sink to the stack - we're done here
              if (!abortFlag) {
                break step;
              }
            }
            order[tindex] = VISITING;
            // go deeper into the DFS tree
            ++sp;
            stack[sp] = n.firstOutEdge();
            if (!abortFlag) {
              break step;
            }
          }
          final Edge next = e.nextOutEdge();
          if (next == null) {
            // Our work with the source node is done
            order[e.source().index()] = nextIndex++;
            --sp;
            if (abortFlag) {
              stack[sp] = next;
            }
          } else {
            stack[sp] = next;
          }
        }
        if (abortFlag) {
          break;
        }
      }
    }

    private void visit(Node node, Edge[] stack, byte[] marks, NodeList<Node> result) {
      final boolean abortFlag = Intersections.abortFlag;
      if (node.outDegree() == 0) {
        // SINK
        marks[node.index()] = DONE;
        result.add(node);
        if (!abortFlag) {
          return;
        }
      }
      int sp = 0;
      marks[node.index()] = IN_PROGRESS;
      stack[sp] = node.firstOutEdge();
      while (sp >= 0) {
        final Edge e = stack[sp];
        final Node n = e.target();
        final int tindex = n.index();
        step:
        {
          if (marks[tindex] == UNVISITED) {
            if (n.outDegree() == 0) {
              // SINK
              marks[tindex] = DONE;
              result.add(n);
              // don't add the sink to the stack - we're done here
              if (!abortFlag) {
                break step;
              }
            }
            marks[tindex] = IN_PROGRESS;
            // go deeper into the DFS tree
            ++sp;
            stack[sp] = n.firstOutEdge();
            if (!abortFlag) {
              break step;
            }
          }
          final Edge next = e.nextOutEdge();
          if (next == null) {
            // Our work with the source node is done
            marks[e.source().index()] = DONE;
            result.add(e.source());
            --sp;
            if (abortFlag) {
              stack[sp] = next;
            }
          } else {
            stack[sp] = next;
          }
        }
        if (abortFlag) {
          break;
        }
      }
    }
  }
}
