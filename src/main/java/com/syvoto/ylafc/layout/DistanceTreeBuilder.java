/*
 * Lists paths from a source node to a target node in order of increasing total edge cost, by
 * building a shortest-path tree toward the target and then searching over the detours from it.
 * PathIterator.init computes, for every node, its distance to the target and its next edge toward
 * it, then prices every other usable out-edge by the extra cost it adds. rebuildNode gives each
 * node a tree of these detour edges that shares structure with the tree of the node it leads to.
 * expand then runs a best-first search over those trees, yielding one path per call and rebuilding
 * its full edge list with collectPath. The tables that init builds live on the owning builder, so
 * init must run before expand, and every iterator from one builder shares them.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.layout2.BinaryHeap;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Copyable;
import com.syvoto.ylafc.util.Cursor3;
import com.syvoto.ylafc.util.ElementIterable;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ObjectStack;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

final class DistanceTreeBuilder
{
  /**
   * Per node index, the root of its detour tree; a node with no detour edges of its own points at
   * the tree of the node its shortest path leads to.
   */
  private TreeNode[] nodes;
  /**
   * Graph nodes by index, so rebuildNode can reach a node's out-edges from its index.
   */
  private Node[] rows;
  /**
   * Extra cost of each detour edge over staying on the shortest path, filled in by init.
   */
  private Cache<Edge, Double> costs;
  /**
   * True only for edges that leave the shortest path and whose target can still reach the target
   * node.
   */
  private Cache<Edge, Boolean> reached;

  static final class HeapEntry implements Copyable, Cloneable
  {
    /**
     * Tree node that this search entry refers to.
     */
    TreeNode node;
    /**
     * Entry this one was expanded from; expand walks this chain back to the start to rebuild the
     * path.
     */
    HeapEntry parent;
    /**
     * Total extra cost of the path this entry stands for, used as its priority in the queue.
     */
    double cost;
    /**
     * -1 means the tree node's own item; otherwise a position in the tree node's heap, whose
     * children sit at 2i+1 and 2i+2.
     */
    int edgeIndex;

    @Override
    public final HeapEntry clone()
    {
      try {
        return (HeapEntry) super.clone();
      } catch (CloneNotSupportedException ex) {
        throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
      }
    }
  }

  static final class TreeNode implements Copyable, Cloneable
  {
    /**
     * Children are filled by mergeNode, which keeps the cheaper item nearer the root.
     */
    TreeNode left;
    TreeNode right;
    /**
     * Number of nodes below this one; a new leaf starts at 0 and each insertion through it adds 1.
     */
    int size;
    /**
     * Cheapest detour edge of the node this tree node was built for.
     */
    Edge item;
    /**
     * Holds the node's other detour edges keyed by cost, or null when there are none.
     */
    BinaryHeap heap;
    /**
     * Number of entries in heap.
     */
    int count;
    int index;

    @Override
    public final TreeNode clone()
    {
      try {
        return (TreeNode) super.clone();
      } catch (CloneNotSupportedException ex) {
        throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
      }
    }
  }

  // Lazily enumerates the paths from source to target, cheapest first.
  public final Iterable<List<Edge>> paths(Graph graph, Cache<Edge, Double> edgeCosts, Node source, Node target, int nodeLimit)
  {
    // Each call to iterator() creates a fresh PathIterator, so every iteration starts its search
    // from the beginning.
    return (Iterable) new IterableAdapter<NodeList<Edge>>(() -> new PathIterator(this, graph, edgeCosts, source, target, 31, nodeLimit));
  }

  static final class PathIterator implements Cursor3<NodeList<Edge>>, Iterator<NodeList<Edge>>
  {
    private final DistanceTreeBuilder owner;
    private boolean checked;
    private boolean hasValue;
    Graph graph;
    Cache<Edge, Double> weights;
    Node from;
    Node to;
    int depthLimit;
    int nodeLimit;
    /**
     * True until the first advance, which runs init instead of expand.
     */
    private boolean started = true;
    /**
     * Paths produced so far; expand stops once this passes nodeLimit.
     */
    int expansions;
    HeapEntry current;
    Cache<Node, Edge> predecessors;
    Cache<Node, Double> distances;
    BinaryHeap queue;
    /**
     * Keeps every entry taken off the queue, since later entries still point to them as parents.
     */
    HeapEntry[] stack;
    int stackSize;
    NodeList<Edge> result;

    PathIterator(DistanceTreeBuilder owner, Graph graph, Cache<Edge, Double> weights, Node from, Node to, int depthLimit, int nodeLimit)
    {
      this.owner = owner;
      this.graph = graph;
      this.weights = weights;
      this.from = from;
      this.to = to;
      this.depthLimit = depthLimit;
      this.nodeLimit = nodeLimit;
    }

    @Override
    public final boolean advance()
    {
      try {
        // The first call yields the shortest path from init, and later calls yield one path each
        // from expand.
        if (started) {
          started = false;
          init();
          if (!Intersections.abortFlag) return (result != null);
        }
        expand();
        return (result != null);
      } catch (NoSuchElementException ex) {
        throw ex;
      }
    }

    @Override
    public final void reset()
    {
      // Clearing started makes the next advance run init again and rebuild all tables.
      started = true;
      checked = false;
      result = null;
      expansions = 0;
    }

    @Override
    public final NodeList<Edge> current()
    {
      return result;
    }

    final void init()
    {
      final boolean fast = Intersections.abortFlag;
      result = null;
      // Both tables are indexed by node and sized to the graph's node count.
      predecessors = ValueMaps.fromArray(new Edge[graph.nodes().size()]);
      distances = ValueMaps.fromArray(ArrayUtil.fill(new Double[graph.nodes().size()], 0.0));
      for (Edge e : graph.edges()) {
        try {
          EdgePaths.addDefaultEdge(graph, e);
          if (fast) break;
        } catch (NoSuchElementException ex) {
          throw ex;
        }
      }
      // As used below, distances holds each node's cost to reach the target, and predecessors
      // holds the out-edge that continues toward it.
      ShortestPathFinder.fillDistancesAndPaths(graph, to, true, weights, distances, predecessors);
      for (Edge e : graph.edges()) {
        EdgePaths.addDefaultEdge(graph, e);
        if (fast) break;
      }
      NodeList<Edge> result = new NodeList<Edge>();
      try {
        // The source cannot reach the target, so result stays null and the iteration is empty;
        // when source equals target the path is empty.
        if (predecessors.get2(from) == null && from != to) return;
      } catch (NoSuchElementException ex) {
        throw ex;
      }
      // The first result is the plain shortest path, found by following predecessor edges from the
      // source.
      owner.collectPath(from, to, predecessors, result);
      this.result = result;
      // With a depth limit of 1 or less, only the shortest path is produced and no detour
      // structures are built.
      if (depthLimit <= 1) {
        expansions++;
        return;
      }
      owner.rows = graph.nodeArray();
      owner.nodes = new TreeNode[graph.nodes().size()];
      owner.costs = ValueMaps.fromEdgeArray(ArrayUtil.fill(new Double[graph.edges().size()], 0.0));
      owner.reached = ValueMaps.fromEdgeArray(ArrayUtil.fill(new Boolean[graph.edges().size()], false));
      for (Node r : graph.nodes()) {
        Edge predecessor = predecessors.get2(r);
        try {
          if (fast) break;
          for (Edge edge = r.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
            // extra cost of leaving the shortest path through this edge
            if (edge != predecessor && distances.get2(edge.target()) < Double.MAX_VALUE) {
              double d = weights.get2(edge);
              double pd = distances.get2(edge.target());
              // Equals edge weight plus the target's distance minus this node's distance; for
              // example, weight 5, target distance 3 and node distance 6 give an extra cost of 2,
              // while a shortest-path edge gives 0.
              double ll = d - (distances.get2(r) - pd);
              owner.costs.put2(edge, ll);
              owner.reached.put2(edge, true);
            }
            if (fast) break;
          }
          if (fast) break;
        } catch (NoSuchElementException ex) {
          throw ex;
        }
      }
      // Walks the shortest-path tree from the target outward through in-edges, so each node is
      // rebuilt only after the node its predecessor leads to, whose tree it inherits.
      ObjectStack<Node> boundary = new ObjectStack<>(Node.class, graph.nodes().size());
      boundary.push(to);
      while (!boundary.isEmpty()) {
        Node r = boundary.pop();
        Edge predecessor = predecessors.get2(r);
        if (fast) break;
        int nodeIndex = r.index();
        int predIndex;
        try {
          if (predecessor != null) predIndex = predecessor.target().index();
          else predIndex = -1;
        } catch (NoSuchElementException ex) {
          throw ex;
        }
        // predIndex is the index of the node the shortest path moves to next, or -1 at the target.
        owner.rebuildNode(nodeIndex, predIndex);
        Edge edge = r.firstInEdge();
        while (edge != null) {
          Node r2 = edge.source();
          predecessor = predecessors.get2(r2);
          if (fast) break;
          // Only sources whose next edge is this one belong to the tree below r; other in-edges
          // are detours.
          if (predecessor == edge) {
            boundary.push(r2);
          }
          edge = edge.nextInEdge();
          if (fast) break;
        }
        if (fast) break;
      }
      try {
        // A null tree means the source's path has no detour edges at all, so queue stays null and
        // expand ends the iteration.
        if (owner.nodes[from.index()] != null) {
          stack = new HeapEntry[depthLimit + 1];
          stackSize = 0;
          current = new HeapEntry();
          // The search starts at the root of the source's tree, whose item is the cheapest single
          // detour from the source's path.
          current.cost = owner.costs.get2(owner.nodes[from.index()].item);
          current.edgeIndex = -1;
          current.node = owner.nodes[from.index()];
          current.parent = null;

          queue = new BinaryHeap();
          // A clone is queued because current is a scratch entry that is overwritten for every
          // insertion.
          queue.insert(current.cost, current.clone());
        }
      } catch (NoSuchElementException ex) {
        throw ex;
      }
      expansions++;
    }

    final void expand()
    {
      final boolean fast = Intersections.abortFlag;
      try {
        result = null;
        // Ends the iteration when no entries remain or when the count of produced paths would pass
        // nodeLimit.
        if (queue == null || queue.isEmpty() || ++expansions > nodeLimit) return;
      } catch (NoSuchElementException ex) {
        throw ex;
      }
      // The cheapest entry is read first to build this call's path, and is removed further down
      // before its children are queued.
      HeapEntry entry = (HeapEntry) queue.peekMin().getValue();
      NodeList<Edge> p = new NodeList<Edge>();
      Edge edge;
      if (entry.edgeIndex == -1) {
        edge = entry.node.item;
        if (fast) {
          edge = (Edge) entry.node.heap.itemAt(entry.edgeIndex).getValue();
        }
      } else {
        edge = (Edge) entry.node.heap.itemAt(entry.edgeIndex).getValue();
      }
      p.addFirst(edge);
      ValueHolder2<HeapEntry> parent = new ValueHolder2<HeapEntry>();
      // The root entry has no parent, so the instanceof test fails there and the walk stops.
      while (assignIfNode(entry.parent, parent)) {
        try {
          if (parent.value.edgeIndex == -1 && (entry.edgeIndex == 0 || entry.node == parent.value.node.left || entry.node == parent.value.node.right)) {
            // reached through a tree link or the heap root: no further sidetrack edge
          } else if (parent.value.edgeIndex < 0 || entry.edgeIndex == -1) {
            // reached through a cross link: the parent's edge is a sidetrack of the path
            if (parent.value.edgeIndex == -1) edge = parent.value.node.item;
            else edge = (Edge) parent.value.node.heap.itemAt(parent.value.edgeIndex).getValue();
            p.addFirst(edge);
          }
          entry = parent.value;
          if (fast) break;
        } catch (NoSuchElementException ex) {
          throw ex;
        }
      }
      // Joins the detour edges, earliest first, with shortest-path segments: source to the first
      // detour's start, each detour's end to the next one's start, and the last end to the target.
      NodeList<Edge> result = new NodeList<Edge>();
      Node cursor = from;
      for (Edge r : p) {
        owner.collectPath(cursor, r.source(), predecessors, result);
        cursor = r.target();
        result.add(r);
        if (fast) break;
      }
      owner.collectPath(cursor, to, predecessors, result);
      this.result = result;
      // Grows by the current length but by at most 1024, so 32 slots become 64, and 2048 become
      // 3072.
      if (stack.length <= stackSize) {
        HeapEntry[] stack2 = new HeapEntry[stack.length + Math.min(stack.length, 1024)];
        System.arraycopy(stack, 0, stack2, 0, stack.length);
        stack = stack2;
      }
      // Setting current.parent before any insertion makes every child queued below record the
      // popped entry as its parent.
      stack[stackSize++] = (current.parent = ((HeapEntry) queue.extractMin().getValue()));
      int edgeIndex = current.parent.edgeIndex;
      TreeNode ni = current.parent.node;
      double pc = current.parent.cost;
      Edge parentEdge;
      // Children of a tree item are its two tree children and the root of its heap, each priced by
      // swapping the parent's detour cost for the child's.
      if (edgeIndex == -1) {
        parentEdge = ni.item;
        try {
          current.edgeIndex = -1;
          if (ni.left != null) {
            current.node = ni.left;
            current.cost = pc + owner.costs.get2(current.node.item) - owner.costs.get2(parentEdge);
            queue.insert(current.cost, current.clone());
          }
        } catch (NoSuchElementException ex) {
          throw ex;
        }
        try {
          if (ni.right != null) {
            current.node = ni.right;
            current.cost = pc + owner.costs.get2(current.node.item) - owner.costs.get2(parentEdge);
            queue.insert(current.cost, current.clone());
          }
        } catch (NoSuchElementException ex) {
          throw ex;
        }
        // Heap position 0 holds the node's cheapest remaining detour.
        if (ni.count > 0) {
          current.edgeIndex = 0;
          current.node = ni;
          Edge rootEdge = (Edge) current.node.heap.itemAt(0).getValue();
          current.cost = pc + owner.costs.get2(rootEdge) - owner.costs.get2(parentEdge);
          queue.insert(current.cost, current.clone());
          if (fast) return;
        }
      } else {
        parentEdge = (Edge) ni.heap.itemAt(edgeIndex).getValue();
        current.node = ni;
        // Heap children of position i are at 2i+1 and 2i+2; for i = 1 these are 3 and 4, each
        // queued only if it is below count.
        int childIndex = 2 * edgeIndex + 1;
        if (ni.count > childIndex) {
          current.edgeIndex = childIndex;
          Edge leftEdge = (Edge) current.node.heap.itemAt(childIndex).getValue();
          current.cost = pc + owner.costs.get2(leftEdge) - owner.costs.get2(parentEdge);
          queue.insert(current.cost, current.clone());
          ++childIndex;
          if (ni.count > childIndex) {
            current.edgeIndex = childIndex;
            Edge rightEdge = (Edge) current.node.heap.itemAt(childIndex).getValue();
            current.cost = pc + owner.costs.get2(rightEdge) - owner.costs.get2(parentEdge);
            queue.insert(current.cost, current.clone());
          }
        }
      }
      try {
        // Taking the parent's detour edge leads to its target node, whose tree root adds its own
        // detour cost on top of the path cost so far.
        if (owner.nodes[parentEdge.target().index()] != null) {
          current.edgeIndex = -1;
          current.node = owner.nodes[parentEdge.target().index()];
          current.cost = pc + owner.costs.get2(current.node.item);
          queue.insert(current.cost, current.clone());
        }
      } catch (NoSuchElementException ex) {
        throw ex;
      }

    }


    private static boolean assignIfNode(HeapEntry o, ValueHolder2<HeapEntry> n)
    {
      // Also returns false for null, which is how the parent walk in expand detects the root.
      boolean b = o instanceof HeapEntry;
      n.value = b ? o : null;
      return b;
    }

    @Override
    public final void dispose()
    {
    }

    @Override
    public NodeList<Edge> next()
    {
      try {
        // Caches the result of advance so that repeated hasNext calls do not skip paths.
        if (!checked) {
          checked = true;
          hasValue = advance();
        }
        if (hasValue) {
          checked = false;
          return current();
        }
      } catch (NoSuchElementException ex) {
        throw ex;
      }
      throw new NoSuchElementException();
    }

    @Override
    public boolean hasNext()
    {
      try {
        if (!checked) {
          checked = true;
          hasValue = advance();
        }
      } catch (NoSuchElementException ex) {
        throw ex;
      }
      return hasValue;
    }

    @Override
    public void remove()
    {
      throw new UnsupportedOperationException();
    }

  }

  // Builds the sidetrack heap of a node and inserts it into the tree inherited from the node its shortest path leads to.
  final void rebuildNode(int index, int predecessor)
  {
    final boolean fast = Intersections.abortFlag;
    // The tree of the node this one's shortest path leads to, which must already be built.
    TreeNode pn = predecessor != -1 ? nodes[predecessor] : null;
    // count excludes the cheapest edge, which is kept as the item
    int count = 0;
    Edge mi = null;
    Edge edge = rows[index].firstOutEdge();
    while (edge != null) {
      // Only reached edges count as detours; the scan keeps the cheapest in mi, and every other
      // reached edge adds 1 to count.
      boolean reached = this.reached.get2(edge);
      double c = costs.get2(edge);

      if (fast) break;
      if (reached) {
        if (mi == null) {
          mi = edge;
        } else {
          if (c < costs.get2(mi)) mi = edge;
          ++count;
        }
      }
      edge = edge.nextOutEdge();
      if (fast) break;
    }

    // A node without detour edges shares its successor's tree unchanged.
    if (mi == null) {
      nodes[index] = pn;
      return;
    }
    nodes[index] = new TreeNode();
    nodes[index].item = mi;
    nodes[index].count = count;
    nodes[index].index = index;
    // The remaining detours go into a heap; this is a second scan that skips mi.
    if (count > 0) {
      Edge[] array = new Edge[count];
      int i = 0;
      edge = rows[index].firstOutEdge();
      while (edge != null) {
        if (fast) {
          nodes[index] = mergeNode(pn, nodes[index]);
          return;
        }
        if (this.reached.get2(edge) && edge != mi) {
          array[i++] = edge;
        }
        edge = edge.nextOutEdge();
        if (fast) break;
      }
      BinaryHeap heap = new BinaryHeap();
      for (Edge e : array) {
        double c = costs.get2(e);
        heap.insert(c, e);
        if (fast) break;
      }
      nodes[index].heap = heap;
    } else nodes[index].heap = null;
    // The new tree node is inserted into the inherited tree, which mergeNode copies rather than
    // changes.
    nodes[index] = mergeNode(pn, nodes[index]);
  }

  final void collectPath(Node r1, Node r2, Cache<Node, Edge> predecessors, NodeList<Edge> result)
  {
    boolean fast = Intersections.abortFlag;
    Edge edge;
    Node r = r1;
    // Precondition: r2 must lie on the path formed by following predecessor edges from r1, since
    // each step moves to the chosen edge's target.
    while (r != r2) {
      edge = predecessors.get2(r);
      result.add(edge);
      r = edge.target();
      if (fast) break;
    }
  }

  // Inserts r into the tree l, copying the nodes along the insertion path so that l stays unchanged.
  final DistanceTreeBuilder.TreeNode mergeNode(DistanceTreeBuilder.TreeNode l, DistanceTreeBuilder.TreeNode r)
  {
    boolean fast = Intersections.abortFlag;
    // An empty tree becomes r alone, with no children and size 0.
    if (l == null) {
      r.right = null;
      r.left = null;
      r.size = 0;
      return r;
    }
    // Only the nodes on the insertion path are cloned, so trees that other nodes share keep their
    // old children.
    l = l.clone();
    ++l.size;
    // Inserts to the left when the left side is empty or the right side is larger; otherwise
    // inserts to the right.
    boolean insertLeft = !(l.left != null && (l.right == null || l.right.size <= l.left.size));
    double costLeft = costs.get2(l.item);
    double costRight = costs.get2(r.item);
    // The cheaper item stays at the root: when r is cheaper it takes over l's children and size,
    // and l is pushed down into them.
    if (costLeft > costRight) {
      r.left = l.left;
      r.right = l.right;
      r.size = l.size;
      if (insertLeft) {
        r.left = mergeNode(r.left, l);
        if (!fast) return r;
      }
      r.right = mergeNode(r.right, l);
      return r;
    } else {
      if (insertLeft) {
        l.left = mergeNode(l.left, r);
        if (!fast) return l;
      }
      l.right = mergeNode(l.right, r);
      return l;
    }
  }
  static final class IterableAdapter<T> implements ElementIterable<T>
  {
    private final Supplier<Cursor3<T>> supplier;

    public IterableAdapter(Supplier<Cursor3<T>> supplier)
    {
      this.supplier = supplier;
    }

    @Override
    public final Iterator<T> iterator()
    {
      // Each call asks the supplier for a new cursor and wraps it as an iterator.
      return Adapters.toIterator(supplier.get());
    }
  }
}
