/*
 * Enumerates simple paths between two nodes with a resumable depth-first search. markEdges first
 * uses component numbers to mark edges that the search must skip. PathEnumerator then extends a
 * current path edge by edge and returns a copy each time the target is reached and the optional
 * filter accepts it. collectPaths drains an enumerator into an array, while iteratePaths returns
 * the enumerator so paths are produced on demand. Every loop checks the shared abort flag and
 * stops early when it is set.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Cursor3;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Helper for common path handling
 */
final class PathUtil {

  private PathUtil() {
    // prevent instances
  }

  /**
   * Returns all paths between the {@code source} and {@code target} that the
   * optional {@code pathFilter} accepts.
   */
  static NodeList<Edge>[] collectPaths(final Graph graph, final Node source, final Node target,
          final boolean forward,
      final /* Nullable */Predicate<NodeList<Edge>> pathFilter) {
    // advance runs before the abort check, so a path found just as the flag is set is not stored.
    final ArrayList<NodeList<Edge>> buffer = new ArrayList<>();
    for (final PathEnumerator paths = new PathEnumerator(graph, source, target, forward, pathFilter); paths
        .advance() && !Intersections.abortFlag;) {
      buffer.add(paths.current());
    }
    return buffer.toArray(new NodeList[buffer.size()]);
  }

  static Cursor3<NodeList<Edge>> iteratePaths(final Graph graph, final Node source,
          final Node target, final boolean forward,
          final Predicate<NodeList<Edge>> pathFilter) {
    // Edge marking runs here in the constructor; the search itself waits for the first advance.
    return new PathEnumerator(graph, source, target, forward, pathFilter);
  }

  /**
   * Marks the edges that are excluded from the path search between source and target.
   * Unmarked edges may lie on such a path, but not necessarily.
   */
  static ValueMap2<Edge, Boolean> markEdges(final Graph g, final Node source, final Node target,
      final boolean forward) {
    // Every edge starts unmarked and the helpers only ever set marks to true; when the forward
    // marking is cut short by the abort flag, markReachable also runs on the same map.
    final ValueMap2<Edge, Boolean> marked = ValueMaps.fromEdgeArray(ArrayUtil.fill(new Boolean[g.getEdges().size()], false));
    // the forward case compares the components of the edge end points only;
    // the other case keeps the components that a path from source to target meets
    if (forward) {
      markOrderChanges(g, source, target, marked);
      if (!Intersections.abortFlag) {
        return marked;
      }
    }
    markReachable(g, source, target, marked);

    return marked;
  }

  private static void markOrderChanges(final Graph g, final Node source,
                                       final Node target,
      final ValueMap2<Edge, Boolean> marked) {
    // temporary edge from target to source, present only while the components are computed
    final Edge e = g.createEdge(target, source, null, Side.AFTER, null, Side.AFTER);
    {
      // Component numbers are computed while the temporary edge is present, so a route from source
      // to target together with it forms a cycle; the edge is removed before the numbers are read.
      final ValueMap2<Node, Integer> entries = ValueMaps.fromArray(ArrayUtil.fill(new Integer[g.getNodes().size()], 0));
      BiconnectedComponents.biconnectedComponents(g, entries);

      g.removeEdge(e);

      final int componentSource = entries.get2(source);
      final int componentTarget = entries.get2(target);

      // If source and target carry different numbers, every edge is marked; otherwise an edge
      // stays unmarked only when both its end nodes carry the source's number.
      for (final Edge edge : g.getEdges()) {
        if (componentTarget != componentSource
            || entries.get2(edge.source()) != componentSource
            || entries.get2(edge.target()) != componentSource) {
          marked.put2(edge, true);
        }

        if (Intersections.abortFlag) {
          break;
        }
      }
    }
  }

  private static void markReachable(final Graph g, final Node source, final Node target,
      final ValueMap2<Edge, Boolean> marked) {
    // Here components are numbered per edge; the numbers met by one reference path are kept,
    // namely the edges at source when source equals target, otherwise a shortest path under unit
    // costs.
    final ValueMap2<Edge, Integer> entries = ValueMaps.fromEdgeArray(ArrayUtil.fill(new Integer[g.getEdges().size()], 0));
    BiconnectedComponents.splitEdgesByComponent(g, entries, null);

    final NodeList<Edge> paths = target == source ? CollectionUtils2.collect(
        Edge.class,
        source.getEdges()) : ShortestPathFinder.shortestPathEdgesSimple(g, source, target, false, ShortestPathFinder.unitCosts(g));

    final Set<Integer> reachable = new HashSet<>();
    for (final Edge e : paths) {
      reachable.add(entries.get2(e));

      if (Intersections.abortFlag) {
        break;
      }
    }

    // Any edge of a component not met is marked. Example: path edges in components 2 and 5 leave
    // all edges of component 3 marked; an empty path list marks every edge.
    for (final Edge e : g.getEdges()) {
      if (!reachable.contains(entries.get2(e))) {
        marked.put2(e, true);
      }

      if (Intersections.abortFlag) {
        return;
      }
    }
  }

  /**
   * Iterates over all simple paths between two specified nodes.
   */
  static final class PathEnumerator implements Cursor3<NodeList<Edge>>, Iterator<NodeList<Edge>> {
    final Graph graph;
    final Node sourceNode;
    final Node targetNode;
    final boolean forward;

    /**
     * Holds the path last produced by advance, or null once the search is exhausted.
     */
    NodeList<Edge> current;

    /**
     * currentPath is the edge sequence from the source to the node being expanded; nodeStack holds
     * the nodes whose remaining edges are still to be tried, deepest on top.
     */
    private NodeList<Edge> currentPath;
    private NodeList<Node> nodeStack;

    /**
     * visitedNodes marks only the nodes on the current path, so a node is free again once the
     * search backs out of it; pendingEdges keeps one cursor per node that survives between calls.
     */
    private ValueMap2<Node, Boolean> visitedNodes;
    private ValueMap2<Node, Buffer<Edge>> pendingEdges;
    private final Predicate<NodeList<Edge>> pathFilter;
    /**
     * Edges marked true here are skipped by the search.
     */
    private final ValueMap2<Edge, Boolean> edgeFilter;
    private boolean first = true;
    /**
     * Let hasNext advance once and keep the answer until next consumes it.
     */
    private boolean hasPeeked;
    private boolean peekedResult;

    /**
     * Creates a new instance.
     *
     * @param forward   selects how the incident edges of each node are enumerated and
     * which edges are excluded from the search
     * @param pathFilter an optional predicate that a path has to satisfy to be returned
     */
    PathEnumerator(final Graph graph, final Node sourceNode, final Node targetNode,
            final boolean forward, final Predicate<NodeList<Edge>> pathFilter) {
      if (graph == null || sourceNode == null || targetNode == null) {
        throw new IllegalArgumentException("Arguments need to be non-null");
      }

      // Computed once per instance; reset does not recompute it.
      this.edgeFilter = markEdges(graph, sourceNode, targetNode, forward);
      this.graph = graph;
      this.sourceNode = sourceNode;
      this.targetNode = targetNode;
      this.forward = forward;
      this.pathFilter = pathFilter;
    }

    @Override
    public final boolean advance() {
        // initialize already finds the first path, so the first call returns it without another
        // call to nextPath.
        if (this.first) {
            this.first = false;
            this.initialize();
            if (!Intersections.abortFlag) {
              return this.current != null;
            }
        }
        this.current = this.nextPath();
        return this.current != null;
    }

    @Override
    public final void reset() {
      // Only the flags are cleared. The next advance rebuilds all search state through initialize.
      this.first = true;
      this.hasPeeked = false;
      this.current = null;
    }

    @Override
    public final NodeList<Edge> current() {
      return this.current;
    }

    public final void initialize() {
      // Each node's cursor runs over incidentEdgesAfter when forward is set and over incidentEdges
      // otherwise; the source starts marked and alone on the stack.
      this.visitedNodes = ValueMaps.fromArray(ArrayUtil.fill(new Boolean[this.graph.getNodes().size()], false));
      this.pendingEdges = ValueMaps.fromArray(new Buffer[this.graph.getNodes().size()]);
      for (final Node n : this.graph.getNodes()) {
        Buffer<Edge> edges;
        if (this.forward) {
          edges = n.incidentEdgesAfter(null);
        } else {
          edges = n.incidentEdges(null);
        }
        this.pendingEdges.put2(n, edges);
        if (Intersections.abortFlag) {
          break;
        }
      }
      this.nodeStack = new NodeList<>();
      this.visitedNodes.put2(this.sourceNode, true);
      this.nodeStack.push(this.sourceNode);

      this.currentPath = new NodeList<>();
      this.current = this.nextPath();
    }

    /**
     * Each popped node resumes at its cursor; a returned path leaves its last node on the stack,
     * so the next call continues with that node's next edge. The target is never marked or
     * entered, so a path ends at its first visit to it. Example with edges s–a, a–t and s–t, s–a
     * tried first: calls return [sa, at], then [st], then null.
     */
    private NodeList<Edge> nextPath() {
      while (this.nodeStack.count != 0) {
        Node node = this.nodeStack.pop();
        Buffer<Edge> edges = this.pendingEdges.get2(node);
        while (edges.ok()) {
          final Edge e = edges.current();
          if (edgeFilter != null && edgeFilter.get2(e)) {
            edges.next();
            continue;
          }

          final Node target = e.opposite(node);
          if (target == this.targetNode) {
            // a cycle must not be closed over the edge that was just used
            if (this.sourceNode == this.targetNode
                && this.currentPath.count != 0
                && e == this.currentPath.last()) {
              edges.next();
              continue;
            }

            this.currentPath.add(e);
            edges.next();

            if (this.pathFilter == null
                || this.pathFilter.test(this.currentPath)) {
              // Pushing node back keeps its cursor, already moved past e, for the next call.
              this.nodeStack.push(node);

              final NodeList<Edge> newPath = new NodeList<>(this.currentPath);
              this.currentPath.removeLast();
              return newPath;
            } else {
              // A rejected path drops the edge again and the loop goes on with the next edge of
              // the same node.
              this.currentPath.removeLast();
            }
            continue;
          }

          // A visited node lies on the current path, so following e would repeat a node.
          if (this.visitedNodes.get2(target)) {
            edges.next();
          } else {
            // descend into the unvisited node
            this.visitedNodes.put2(target, true);
            // The current node is pushed before descending so the search returns to it once the
            // new node is exhausted.
            this.nodeStack.push(node);
            this.currentPath.add(e);
            edges.next();

            edges = this.pendingEdges.get2(target);
            node = target;
          }
        }
        // The node's edges are used up: drop the edge that led here, release the node for other
        // paths and rewind its cursor so a later visit tries all its edges again. At the source
        // the path is already empty.
        if (this.currentPath.count != 0) {
          this.currentPath.removeLast();
        }
        this.visitedNodes.put2(node, false);
        edges.toFirst();
        if (Intersections.abortFlag) {
          return null;
        }
      }
      return null;
    }

    @Override
    public final void dispose() {
      // Only the last result is dropped; the search state stays, and a later advance continues
      // from it.
      this.current = null;
    }

    @Override
    public NodeList<Edge> next() {
      // next needs no prior hasNext, since it advances itself when nothing is cached; once advance
      // has returned false, every call throws NoSuchElementException.
      if (!this.hasPeeked) {
        this.hasPeeked = true;
        this.peekedResult = advance();
      }
      if (this.peekedResult) {
        this.hasPeeked = false;
        return this.current();
      } else {
        throw new NoSuchElementException();
      }
    }

    @Override
    public boolean hasNext() {
      // Repeated calls reuse the cached answer, so hasNext never skips a path.
      if (!this.hasPeeked) {
        this.hasPeeked = true;
        this.peekedResult = advance();
      }
      return this.peekedResult;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
