/*
 * Enumerates up to k cheapest paths between two nodes, cheapest first, in the manner of Yen's
 * algorithm. PathIterator drives the work on a ResidualGraph copy in which each parallel edge gets
 * a middle node of its own. It takes the first path from ShortestPathFinder. Each later path comes
 * from deviating off the previous one edge by edge, with some edges and root nodes blocked for a
 * single search. Candidates wait in a cost heap, PathAugmenter's prefix tree filters out paths
 * already seen, and paths are translated back to the caller's edges only when handed out. Each
 * method reads Intersections.abortFlag once at its start and cuts its loops short when it is set.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.BinaryHeap;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Cursor3;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Allows to retrieve the K-shortest paths between 2 nodes in a graph.
 */
final class KShortestPaths {

  /**
   * Returns the edges from index from up to but not including to, or a new empty list when the
   * range is empty, negative or past the end; the third argument passed on is the count to minus
   * from. From 0 to 0 gives the empty root path of the first deviation.
   */
  private static ArrayList<Edge> safeSubList(ArrayList<Edge> l, int from, int to)
  {
    int p = l.size();
    if (from >= to)
      return new ArrayList<Edge>();
    if (from < 0 || to < 0)
      return new ArrayList<Edge>();
    if (from >= p || to > p)
      return new ArrayList<Edge>();
    return AddAllHelper.subList(l, from, to - from);
  }

  /**
   * Computes the k shortest paths between two specified nodes for the specified graph.
   *
   * @return an iterable over the paths, each given as a list of edges
   */
  public final Iterable<NodeList<Edge>> paths(Graph graph, ValueMap2<Edge, Double> costs, Node source, Node target, int k)
  {
    // The PathIterator, and with it the residual graph copy, is only built when the supplier is
    // invoked.
    return new DistanceTreeBuilder.IterableAdapter<>(() -> new PathIterator(graph, costs, source, target, k));
  }

  /**
   * Records paths in a prefix tree, computing the cost of each added path and telling
   * whether it was not yet known.
   */
  static final class PathAugmenter
  {
    /**
     * The root stands for the source with cost 0; each child branch is keyed by the index of the
     * node an edge reaches, so a path down the tree spells a node sequence, not an edge sequence.
     */
    private final Branch root;
    /**
     * Cumulative cost of the most recently augmented path; Double.MAX_VALUE before any call.
     */
    private double cost = Double.MAX_VALUE;

    PathAugmenter(Node source)
    {
      root = new Branch(source.index(), 0);
    }

    final double getCost() {
      return cost;
    }

    /**
     * Walks the path down the tree, reusing branches while they match and creating branches once
     * they stop matching. For example, with s->a->t recorded at edge costs 1 and 2, augmenting
     * s->a->b with costs 1 and 5 reuses a (cost 1), adds b at 1 + 5 = 6, returns true and leaves
     * getCost at 6.
     */
    final boolean augment(ArrayList<Edge> augmentation, ValueMap2<Edge, Double> costs)
    {
      boolean A = Intersections.abortFlag;
      boolean added = false;
      cost = 0;
      Branch current = root;
      for (Edge e : augmentation)
      {
        NodeList<Branch> l = current.getChildren();
        int targetId = e.target().index();
        if (A)
          return added;
        boolean exists = false;
        // Once a branch has been created the rest of the path is new, so matching children is
        // skipped.
        if (!added)
        {
          for (Branch child : l)
          {
            int idx = child.getIndex();
            if (A)
              break;
            if (idx == targetId)
            {
              exists = true;
              // An existing branch already stores the cumulative cost of its prefix, so it is
              // taken over rather than recomputed.
              cost = child.getCost();
              current = child;
              break;
            }
          }
        }
        if (!exists)
        {
          cost = current.getCost() + costs.get2(e).doubleValue();
          Branch newChild = new Branch(targetId, cost);
          current.getChildren().add(newChild);
          current = newChild;
          added = true;
        }
        if (A)
          break;
      }
      // True only if a branch was created, meaning the path was not recorded before; an identical
      // path gives false, while getCost still reports its stored cost.
      return added;
    }

    /**
     * Prefix tree node holding a node index, the cost from the source to that node along the tree,
     * and the branches below it.
     */
    private final static class Branch
    {
      private final int index;
      private final double cost;

      private final NodeList<Branch> children;

      final int getIndex() {
        return index;
      }

      final double getCost() {
        return cost;
      }

      final NodeList<Branch> getChildren() {
        return children;
      }

      Branch(int index, double cost)
      {
        this.index = index;
        this.cost = cost;
        this.children = new NodeList<Branch>();
      }
    }
  }

  /**
   * Computes the shortest path based on Dijkstra's algorithm operating with additional constraints.
   */
  public final static class ShortestPathFinder {

    /**
     * Tentative distances from the current search's source, meaningful only for nodes whose
     * visited stamp equals counter.
     */
    private final double[] dist;
    private final Edge[] prevEdge;
    /**
     * Stamp of the search in which each node was first reached; a stamp below counter means
     * unreached in this search, so no array needs clearing between searches.
     */
    private final int[] visited;
    /**
     * Heap handles by node index, needed for decreaseKey.
     */
    private final BinaryHeap.HeapItem[] nodes;

    /**
     * Hold counter + 1 for items blocked for the next search; once counter moves past that stamp
     * the block lapses by itself.
     */
    private final int[] blockedNodes;
    private final int[] blockedEdges;
    private int counter = 0;

    /**
     * Arrays are sized from the node and edge counts at construction, so every node and edge index
     * met in later searches must lie below those counts.
     */
    public ShortestPathFinder(Graph graph)
    {
      int nodesCount = graph.nodes().size();
      int edgesCount = graph.edges().size();
      dist = new double[nodesCount];
      prevEdge = new Edge[nodesCount];
      visited = new int[nodesCount];
      nodes = new BinaryHeap.HeapItem[nodesCount];
      blockedNodes = new int[nodesCount];
      blockedEdges = new int[edgesCount];
    }

    /**
     * Returns the cheapest source-to-target path that avoids blocked items, or an empty list if
     * the target cannot be reached.
     */
    final ArrayList<Edge> findPath(Node source, Node target, ValueMap2<Edge, Double> costs)
    {
      relax(source, target, costs);
      return buildPath(source, target);
    }

    private void relax(Node source, Node target, ValueMap2<Edge, Double> costs)
    {
      boolean A = Intersections.abortFlag;

      // entries marked with an older counter value count as unset for this search
      counter++;

      BinaryHeap heap = new BinaryHeap();
      dist[source.index()] = 0;
      // Resetting the target's distance lets buildPath tell an unreachable target from one reached
      // in an earlier search.
      dist[target.index()] = Double.MAX_VALUE;
      nodes[0] = heap.insert(0.0, source);

      Iterator i;
      while (!heap.isEmpty())
      {
        Node w = (Node)heap.extractMin().getValue();
        int wIdx = w.index();

        // With non-negative costs the target's distance is final once it leaves the heap, so the
        // search stops there.
        if (wIdx == target.index())
          return;

        for (i = w.outEdges().iterator(); i.hasNext();)
        {
          Edge edge = (Edge)i.next();
          Node endRelax = edge.target();
          int endRelaxIdx = endRelax.index();
          int edgeIndex = edge.index();

          if (blockedEdges[edgeIndex] < counter)
          {
            if (blockedNodes[endRelaxIdx] < counter)
            {
              double cost = costs.get2(edge).doubleValue();

              // A node reached for the first time in this search is inserted with the distance
              // through w, regardless of values left from earlier searches.
              if ((visited[endRelaxIdx] < counter))
              {
                dist[endRelaxIdx] = (dist[wIdx] + cost);
                nodes[endRelaxIdx] = heap.insert(dist[endRelaxIdx], endRelax);
                visited[endRelaxIdx] = counter;
                prevEdge[(endRelaxIdx)] = edge;
              }
              else if ((visited[endRelaxIdx] == counter) && (dist[wIdx] + costs.get2(edge).doubleValue() < dist[endRelaxIdx]))
              {
                // A cheaper route through w replaces the recorded one: with s->a cost 2, s->b cost
                // 1 and b->a cost 0.5, a is inserted at 2, then lowered to 1.5 with b->a as its
                // predecessor edge.
                dist[endRelaxIdx] = (dist[wIdx] + cost);
                heap.decreaseKey(nodes[endRelaxIdx], dist[endRelaxIdx]);

                prevEdge[(endRelaxIdx)] = edge;
              }
            }
          }
          if (A) {
            break;
          }
        }

        if (A)
          break;
      }
    }

    private ArrayList<Edge> buildPath(Node source, Node target)
    {
      boolean A = Intersections.abortFlag;

      if (dist[target.index()] == Double.MAX_VALUE)
      {
        return new ArrayList<Edge>();
      }

      NodeList<Edge> stack = new NodeList<Edge>();
      Node current = target;
      int sourceIndex = source.index();
      // Every predecessor edge on this chain was set in the current search, because the target was
      // reached in it.
      while (!(current.index() == sourceIndex))
      {
        Edge e = prevEdge[current.index()];
        // Prepending while walking backwards leaves the edges in source-to-target order.
        stack.addFirst(e);
        current = e.source();

        if (A) {
          break;
        }

      }

      ArrayList<Edge> result = new ArrayList<Edge>();

      for (Edge e : stack)
      {
        if (A) {
          break;
        }
        result.add(e);

        if (A) {
          break;
        }

      }

      return result;
    }

    /**
     * Excludes the node from the next search only.
     */
    final void blockNode(Node node)
    {
      // counter + 1 equals the value the next relax raises counter to, so the block covers exactly
      // that search and must be set between the previous search and the intended one.
      blockedNodes[node.index()] = (counter + 1);
    }

    /**
     * Excludes the edge from the next search only.
     */
    final void blockEdge(Edge edge)
    {
      blockedEdges[edge.index()] = (counter + 1);
    }
  }

  /**
   * Copies a graph and splits parallel edges with additional nodes, keeping track of the
   * original edge behind each edge of the copy.
   */
  private final static class ResidualGraph
  {

    public final Graph getWorkGraph() {
      return workGraph;
    }

    public final ValueMap2<Edge, Double> getResidualCost() {
      return residualCost;
    }

    private final Graph workGraph;

    /**
     * Marks work-graph edges already grouped with their parallels; sized before spur nodes add
     * edges, so it covers only the copied edges.
     */
    private final boolean[] usedEdge;

    private final Graph graph;
    /**
     * Maps each work-graph edge to the caller's edge it stands for; edges added for spur nodes map
     * to null.
     */
    private final ValueMap2<Edge, Edge> reverseEdges;
    private final ValueMap2<Edge, Double> residualCost;
    private final ValueMap2<Edge, Double> weight;
    private final NodeList<Edge> spurEdges;

    ResidualGraph(Graph graph, ValueMap2<Edge, Double> weight)
    {
      this.graph = graph;
      // mapNode and addReverseEdges rely on the copy keeping the original's node indices and edge
      // order.
      this.workGraph = Graph.copy(graph, (Iterable)null, (Iterable)null, false);
      this.reverseEdges = ValueMaps.withDefault(Edge.class, (Edge)null);
      this.weight = weight;
      this.residualCost = ValueMaps.forEdges(Double.class, 0.0D);
      this.spurEdges = new NodeList<Edge>();
      this.usedEdge = new boolean[getWorkGraph().edges().size()];

      initialize();
    }

    /**
     * Order matters: edges are paired while copy and original still have the same edges, and
     * parallel groups are collected before splitting, since split edges no longer share both ends.
     */
    private void initialize()
    {
      addReverseEdges();

      collectSpurEdges();

      addSpurNodes();
    }

    private void addReverseEdges() {
      boolean A = Intersections.abortFlag;

      // The cursor walks the caller's edges in step with the copy's edges, pairing them by
      // position.
      Cursor3 cursor = AddAllHelper.cursor(graph.edges());

      for (Edge e : getWorkGraph().edges())
      {
        cursor.advance();
        Edge reverse = (Edge)cursor.current();
        reverseEdges.put2(e, reverse);
        getResidualCost().put2(e, weight.get2(reverse));

        if (A) {
          return;
        }

      }

      cursor.dispose();
    }

    /**
     * Groups work-graph edges by their end pair; a group of more than one edge marks every member
     * for splitting, while a lone edge stays unchanged. Each group is gathered once, because
     * edgesBetween marks its members used.
     */
    private void collectSpurEdges()
    {
      boolean A = Intersections.abortFlag;

      for (Edge e : getWorkGraph().edges())
      {
        if ((!usedEdge[e.index()]) || (A)) {
          NodeList<Edge> multiEdges = edgesBetween(e.source(), e.target());
          if ((multiEdges.size() != 1) || (A))
            for (Edge a : multiEdges)
            {
              spurEdges.add(a);

              if (A) {
                break;
              }

            }
        }
      }
    }

    final Edge reverseEdge(Edge e) {
      return reverseEdges.get2(e);
    }

    final Node mapNode(Node graphNode) {
      return getWorkGraph().nodeArray()[graphNode.index()];
    }

    private NodeList<Edge> edgesBetween(Node start, Node end)
    {
      boolean A = Intersections.abortFlag;

      NodeList<Edge> otherEdges = new NodeList<Edge>();
      for (Edge candidate : start.outEdges())
      {
        if (candidate.target().equals(end))
        {
          otherEdges.add(candidate);
          usedEdge[candidate.index()] = true;
        }
        if (A) {
          break;
        }

      }
      return otherEdges;
    }

    /**
     * For example, edges e1 (cost 3) and e2 (cost 4), both from u to v, become u->x1->v and
     * u->x2->v with second halves costing 0. The prefix tree then tells the two routes apart by x1
     * and x2.
     */
    private void addSpurNodes()
    {
      boolean A = Intersections.abortFlag;

      // route each parallel edge through a node of its own so that the paths differ by their nodes
      for (Edge e : spurEdges)
      {
        Node spurSrc = e.source();
        Node spurNode = getWorkGraph().createNode((Node)null, (Rectangle)null);
        Node spurTgt = e.target();
        // The redirected edge keeps its mapping to the caller's edge and its cost.
        getWorkGraph().changeEdge(e, spurSrc, spurNode, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
        Edge newEdge = getWorkGraph().createEdge(spurNode, spurTgt, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
        // The second half maps to no caller edge and costs nothing, so the route's cost is
        // unchanged and toPath drops it.
        reverseEdges.put2(newEdge, (Edge)null);
        getResidualCost().put2(newEdge, Double.valueOf(0.0D));

        if (A) {
          break;
        }

      }
    }
  }

  /**
   * Enumerates up to k shortest paths from a certain source to a given target, one at a time.
   */
  static final class PathIterator implements Cursor3<NodeList<Edge>>, Iterator<NodeList<Edge>>
  {
    private final Node source;
    private final Node target;
    private final ResidualGraph graph;
    private final ValueMap2<Edge, Double> weight;
    private final int k;
    private int pathCount;
    /**
     * Found paths in work-graph edges, rank 0 first; entries below pathCount belong to the current
     * enumeration.
     */
    private final ArrayList<Edge>[] pathsByRank;

    /**
     * Paths not yet handed out, keyed by total cost; they stay queued across deviate calls.
     */
    private final BinaryHeap candidates;
    private PathAugmenter augmenter;
    private final ShortestPathFinder finder;

    private boolean first = true;

    private NodeList<Edge> current;
    /**
     * hasNext and next share one pending advance through peeked and peekedResult.
     */
    private boolean peeked;
    private boolean peekedResult;

    PathIterator(Graph graph, ValueMap2<Edge, Double> costs, Node source, Node target, int k)
    {
      this.graph = new ResidualGraph(graph, costs);
      Graph workGraph = this.graph.getWorkGraph();
      try
      {
        this.weight = this.graph.getResidualCost();
        this.source = this.graph.mapNode(source);
        this.target = this.graph.mapNode(target);
        // A k of 0 is treated as 1, so at least the shortest path is sought.
        this.k = (k == 0 ? 1 : k);
      }
      catch (NoSuchElementException e)
      {
        throw e;
      }
      this.pathCount = 0;
      this.pathsByRank = new ArrayList[this.k];
      setCurrent(null);

      this.candidates = new BinaryHeap();
      this.augmenter = new PathAugmenter(this.source);
      this.finder = new ShortestPathFinder(workGraph);
    }

    /**
     * The first call seeks the shortest path; later calls derive the next one from the most recent
     * path. Returns false once no path is left or k paths were given.
     */
    @Override
    public final boolean advance()
    {
      if (this.first)
      {
        this.first = false;
        computeNext();
        if (!Intersections.abortFlag)
          return current() != null;
      }
      deviate();
      return current() != null;
    }

    @Override
    public final void reset()
    {
      // Stale pathsByRank entries are overwritten as pathCount grows again, and the finder's
      // stamps need no clearing.
      this.first = true;
      this.pathCount = 0;
      while (!this.candidates.isEmpty())
        this.candidates.extractMin();
      this.augmenter = new PathAugmenter(this.source);
      this.peeked = false;
      setCurrent(null);
    }

    @Override
    public final NodeList<Edge> current() {
      return this.current;
    }

    private final void setCurrent(NodeList<Edge> current) {
      this.current = current;
    }

    /**
     * Translates work-graph edges to the caller's edges and drops spur-node halves, so a split
     * parallel edge yields one caller edge.
     */
    private NodeList<Edge> toPath(ArrayList<Edge> path)
    {
      boolean A = Intersections.abortFlag;

      try
      {
        if (path == null)
          return null;
      }
      catch (NoSuchElementException e)
      {
        throw e;
      }
      NodeList<Edge> realPath = new NodeList<Edge>();
      for (Edge e : path)
      {
        Edge real = this.graph.reverseEdge(e);
        try
        {
          if (real != null)
            realPath.add(real);
        }
        catch (NoSuchElementException ex)
        {
          throw ex;
        }
        if (A) {
          break;
        }

      }

      return realPath;
    }

    final void computeNext()
    {
      try
      {
        // pathCount counts the first path even when none is found; current then stays null and
        // advance returns false.
        this.pathCount += 1; if (this.source == this.target)
        {
          // Source equal to target yields a single empty path.
          this.pathsByRank[0] = new ArrayList<Edge>();
          setCurrent(new NodeList<Edge>());
          return;
        }
      }
      catch (NoSuchElementException e)
      {
        throw e;
      }
      try
      {
        this.pathsByRank[0] = this.finder.findPath(this.source, this.target, this.weight);
        if (this.pathsByRank[0].size() == 0)
          return;
      }
      catch (NoSuchElementException e)
      {
        throw e;
      }
      setCurrent(toPath(this.pathsByRank[0]));
      // Recording the first path in the prefix tree keeps deviations from offering it again.
      this.augmenter.augment(this.pathsByRank[0], this.weight);
    }

    /**
     * With k = 3, computeNext sets rank 0 and pathCount 1; deviate from rank 0 yields rank 1, from
     * rank 1 yields rank 2, and the next call sees pathCount 3 >= k and ends.
     */
    final void deviate()
    {
      boolean A = Intersections.abortFlag;
      if ((current() == null) || (this.pathCount >= this.k))
      {
        setCurrent(null);
        return;
      }
      setCurrent(null);
      ArrayList<Edge> path = this.pathsByRank[(this.pathCount - 1)];
      int i = 0;
      // Each edge position i is a deviation point: the pivot is that edge's source and the root is
      // the first i edges.
      while (i <= path.size() - 1)
      {
        Edge arc = path.get(i);
        Node pivotNode = arc.source();

        ArrayList<Edge> rootPath = safeSubList(path, 0, i);

        // edges that leave the pivot on already found paths with the same root may not be taken again
        int j = 0;
        while (j < this.pathCount)
        {
          ArrayList<Edge> q = this.pathsByRank[j];
          boolean hasPrefix = CollectionUtils.equalLists(rootPath, safeSubList(q, 0, i));
          if (A) {
            break;
          }
          if (hasPrefix) {
            try
            {
              this.finder.blockEdge(q.get(i));
            }
            catch (NoSuchElementException e)
            {
              throw e;
            }
          }

          j++;
          if (A) {
            break;
          }

        }

        // Blocking the nodes before the pivot keeps the deviation from running back through the
        // root.
        for (Edge arcToBlock : rootPath)
        {
          this.finder.blockNode(arcToBlock.source());

          if (A) {
            break;
          }

        }

        // This search consumes the blocks set above, so the next position starts without them.
        ArrayList<Edge> deviatingPath = this.finder.findPath(pivotNode, this.target, this.weight);
        if (deviatingPath.size() > 0)
        {
          AddAllHelper.addAll(rootPath, deviatingPath);
          // Only paths new to the prefix tree become candidates, so nothing found or queued is
          // queued twice; augment records the path and leaves its full cost in getCost.
          if (this.augmenter.augment(rootPath, this.weight))
          {
            double cost = this.augmenter.getCost();
            this.candidates.insert(cost, rootPath);
          }
        }
        i++;
        if (A) {
          break;
        }


      }

      boolean empty = this.candidates.isEmpty();

      if (empty) {
        return;
      }

      // The cheapest queued candidate becomes the next rank.
      this.pathsByRank[this.pathCount] = ((ArrayList)this.candidates.extractMin().getValue());
      setCurrent(toPath(this.pathsByRank[this.pathCount]));
      this.pathCount += 1;
    }

    @Override
    public final void dispose()
    {
      // Only the current path is dropped; the other state remains until reset.
      setCurrent(null);
    }

    @Override
    public boolean hasNext()
    {
      // Advances at most once per pending element, so repeated hasNext calls skip no paths.
      if (!this.peeked) {
        this.peeked = true;
        this.peekedResult = advance();
      }
      return this.peekedResult;
    }

    @Override
    public NodeList<Edge> next()
    {
      // Works without a prior hasNext by advancing here.
      if (!this.peeked) {
        this.peeked = true;
        this.peekedResult = advance();
      }
      if (this.peekedResult) {
        this.peeked = false;
        return current();
      }
      throw new NoSuchElementException();
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }
  }
}
