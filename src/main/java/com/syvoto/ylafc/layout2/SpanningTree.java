/*
 * Keeps a tree of Lane nodes joined by FlowEdges, storing each lane's position relative to the
 * root at 0 and caching a size-weighted mean offset in average. A tree grows by propagate, which
 * places each neighbor at its parent's position plus or minus the edge's minimum length, or by
 * absorb, which shifts another tree's lanes and adopts them. splitEdge breaks a tree into two
 * rooted trees at one edge. traverse writes subtree sums onto edge values, which findMinEdge and
 * findConnectingEdge compare. The queue, the pending list and the visitor fields are shared
 * scratch state that reset clears for pooled reuse.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ListUtils2;

import java.util.ArrayList;

final class SpanningTree {
  
  private final DistanceVisitor forwardVisitor = new DistanceVisitor(this);
  /**
   * Used as a stack (removeLast) by propagate, traverse and traverseTo, so every walk is
   * depth-first; the visitors push onto it directly.
   */
  private final ArrayList<QueueEntry> queue;
  /**
   * Holds the entries traverse reaches, other than the root, in popped order; a descendant always
   * lies after its ancestor, so emptying from the end handles children before parents.
   */
  private final ArrayList<QueueEntry> pending;
  private final ArrayList<Lane> nodes;
  private final ExpandVisitor addVisitor;
  private final MinEdgeVisitor minVisitor;
  private final BestEdgeVisitor bestVisitor;
  private final TargetVisitor targetVisitor;
  
  private final Accumulator stats;
  private double average;
  int rank;
  
  SpanningTree(final Lane root, int rank) {
    this.queue = new ArrayList(30);
    this.pending = new ArrayList(30);
    this.addVisitor = new ExpandVisitor(this);
    this.minVisitor = new MinEdgeVisitor();
    this.bestVisitor = new BestEdgeVisitor();
    this.targetVisitor = new TargetVisitor(this);
    this.nodes = new ArrayList();
    this.stats = new SpanningTree.Accumulator();
    // The root sits at position 0 and is added first, so nodes.get(0) is the root, which
    // findMinEdge relies on.
    root.setPosition(0.0D);
    this.addNode(root);
    this.rank = rank;
  }
  
  final ArrayList<Lane> getNodes() {
    return this.nodes;
  }
  
  final void setRank(int rank) {
    this.rank = rank;
  }
  
  /**
   * Stats take the lane's position at the moment of adding, so the final position must be set
   * first, as absorb does by shifting before adding.
   */
  final void addNode(final Lane node) {
    node.setOwner(this);
    this.nodes.add(node);
    this.stats.accumulate(node);
    this.average = this.stats.mean();
  }
  
  final double getAverage() {
    return this.average;
  }
  
  /**
   * Sets the label set of every edge in any lane's ends or starts list to that edge's slack; an
   * edge between two lanes of this tree is updated from both sides.
   */
  private void recomputeCosts() {
    boolean debug = AbstractLayouter.debug;
    
    for (int i = 0; i < this.nodes.size(); ++i) {
      Lane node = this.nodes.get(i);
      
      for (int j = 0; j < node.ends.size(); ++j) {
        FlowEdge edge = node.ends.get(j);
        
        if (edge.labelSet != null) {
          edge.labelSet.setPosition(edge.getSlack());
          
          if (debug)
            return;
        }
        
        if (debug)
          break;
      }
      
      for (int j = 0; j < node.starts.size(); ++j) {
        FlowEdge edge = node.starts.get(j);
        
        if (edge.labelSet != null) {
          edge.labelSet.setPosition(edge.getSlack());
          
          if (debug)
            break;
        }
        
        if (debug)
          break;
      }
      
      if (debug)
        break;
    }
  }
  
  /**
   * Marks edge as reversed, then shifts each lane of tree by delta and adopts it; with delta 5, a
   * lane at -3 moves to 2.
   */
  final void absorb(SpanningTree tree, FlowEdge edge, double delta) {
    boolean debug = AbstractLayouter.debug;
    
    edge.setReversed(true);
    
    for (int i = 0; i < tree.nodes.size(); ++i) {
      Lane node = tree.nodes.get(i);
      node.setPosition(node.getPosition() + delta);
      this.addNode(node);
      
      if (debug)
        return;
      
      if (debug)
        break;
    }
    
    this.average = this.stats.mean();
    this.recomputeCosts();
  }
  
  /**
   * The edge is unmarked before the trees are built; the first tree added is rooted at the source,
   * the second at the target.
   */
  static void splitEdge(FlowEdge edge, ArrayList<SpanningTree> trees, ItemPool pool) {
    edge.setReversed(false);
    SpanningTree minTree = createRootedTree(edge.getSource(), pool);
    SpanningTree maxTree = createRootedTree(edge.getTarget(), pool);
    trees.add(minTree);
    trees.add(maxTree);
    minTree.recomputeCosts();
    maxTree.recomputeCosts();
  }
  
  private static SpanningTree createRootedTree(Lane root, ItemPool pool) {
    SpanningTree tree = obtainTree(root, -1, pool);
    tree.propagate(root);
    tree.recomputeCosts();
    return tree;
  }
  
  /**
   * Pops each entry and adds its lane, skipping the root already added by the constructor.
   * forwardVisitor then pushes and places the neighbors that visitEdgesReversed reports, given the
   * lane the entry was reached from.
   */
  private void propagate(Lane root) {
    boolean debug = AbstractLayouter.debug;
    QueueEntry entry = new QueueEntry(null, null, root, null);
    this.queue.add(entry);
    
    while (!this.queue.isEmpty()) {
      QueueEntry item = ListUtils2.removeLast(this.queue);
      
      if (item != entry)
        this.addNode(item.owner);
      
      this.forwardVisitor.current = item;
      item.owner.visitEdgesReversed(item.node, this.forwardVisitor);
      
      if (debug)
        return;
    }
  }
  
  static SpanningTree obtainTree(Lane node, int rank, ItemPool pool) {
    SpanningTree tree = pool != null ? (SpanningTree) pool.acquire(node, rank) : null;
    return tree != null ? tree : new SpanningTree(node, rank);
  }
  
  /**
   * The first pass expands the whole tree depth-first. The second pass pops pending from the end
   * and adds each entry's distance, which starts at its lane's extent, into its parent before
   * writing it on the connecting edge.
   */
  private void traverse(Lane root, Lane.EdgeVisitor visitor) {
    boolean debug = AbstractLayouter.debug;
    
    QueueEntry entry = new QueueEntry(null, null, root, null);
    this.queue.add(entry);
    
    QueueEntry item = null;
    QueueEntry top = null;
    boolean haveItem = false;
    
    // expand the tree, remembering every reached entry except the root
    while (!this.queue.isEmpty()) {
      top = ListUtils2.removeLast(this.queue);
      item = top;
      
      if (debug) {
        haveItem = true;
        break;
      }
      
      if (item != entry)
        this.pending.add(top);
      
      this.addVisitor.current = top;
      top.owner.visitEdges(top.node, this.addVisitor);
    }
    
    // add the distances up from the leaves and store them on the tree edges
    while (true) {
      if (!haveItem) {
        if (this.pending.isEmpty())
          return;
        
        top = ListUtils2.removeLast(this.pending);
        item = top.parent;
      }
      
      // The sign records direction: positive when the child is the edge's target, negative when it
      // is the source; a leaf of extent 3 reached as target gives the edge value 3 and adds 3 to
      // its parent.
      if (top.owner == top.edge.getTarget()) {
        item.distance = item.distance + top.distance;
        top.edge.setValue(top.distance);
        
        if (debug) {
          item.distance += top.distance;
          top.edge.setValue(-top.distance);
        }
        
      } else {
        item.distance += top.distance;
        top.edge.setValue(-top.distance);
      }
      
      if (visitor != null)
        visitor.visit(top.edge, top.owner);
      
      if (debug)
        return;
      
      haveItem = false;
    }
  }
  
  /**
   * Recomputes edge values from the root and returns the lowest-valued edge that is not high
   * priority, or null if there is none.
   */
  final FlowEdge findMinEdge() {
    this.minVisitor.minEdge = null;
    this.traverse(this.nodes.get(0), this.minVisitor);
    return this.minVisitor.minEdge;
  }
  
  /**
   * The first traverse only refreshes edge values rooted at minNode; the path walk then offers
   * each edge from maxNode back to minNode to bestVisitor.
   */
  private FlowEdge findConnectingEdge(Lane minNode, Lane maxNode) {
    this.traverse(minNode, null);
    this.bestVisitor.bestEdge = null;
    this.traverseTo(minNode, maxNode, this.bestVisitor);
    return this.bestVisitor.bestEdge;
  }
  
  /**
   * Stops expanding once the goal is found and discards the rest of the stack. It then walks the
   * parent chain to the root entry, calling visitor on each edge; if the goal is never reached,
   * visitor is never called.
   */
  private void traverseTo(Lane root, Lane goal, Lane.EdgeVisitor visitor) {
    boolean debug = AbstractLayouter.debug;
    QueueEntry entry = new QueueEntry(null, null, root, null);
    this.queue.add(entry);
    
    this.targetVisitor.found = null;
    
    QueueEntry top;
    
    while (true) {
      if (!this.queue.isEmpty()) {
        top = this.targetVisitor.found;
        
        if (debug)
          break;
        
        if (top == null) {
          top = ListUtils2.removeLast(this.queue);
          this.targetVisitor.origin = top;
          this.targetVisitor.target = goal;
          top.owner.visitEdges(top.node, this.targetVisitor);
          
          if (!debug)
            continue;
        }
      }
      
      if (!this.queue.isEmpty())
        this.queue.clear();
      
      top = this.targetVisitor.found;
      break;
    }
    
    if (top != null) {
      QueueEntry item = this.targetVisitor.found;
      
      do {
        if (item == entry)
          return;
        
        visitor.visit(item.edge, item.owner);
        item = item.parent;
        
      } while (!debug);
      
      return;
    }
  }
  
  /**
   * Follows only reversed edges in each lane's ends list, recursing through their targets; a lane
   * is connected to itself.
   */
  final boolean isConnected(Lane source, Lane target) {
    boolean debug = AbstractLayouter.debug;
    if (source == target)
      return true;
    
    for (int i = 0; i < source.getEnds().size(); ++i) {
      FlowEdge edge = source.getEnds().get(i);
      boolean reversed = edge.isReversed();
      
      if (debug)
        return reversed;
      
      if (reversed && this.isConnected(edge.getTarget(), target))
        return true;
      
      if (debug)
        break;
    }
    
    return false;
  }
  
  /**
   * Adds size times the squared gap between end and start for each lane; a lane of size 2, start 4
   * and end 7 adds 18.
   */
  final double computeError() {
    boolean debug = AbstractLayouter.debug;
    double result = 0.0D;
    
    for (int i = 0; i < this.nodes.size(); ++i) {
      Lane node = this.nodes.get(i);
      double diff = node.getEnd() - node.getStart();
      result += diff * diff * node.getSize();
      
      if (debug)
        return result;
      
      if (debug)
        break;
    }
    
    return result;
  }
  
  final void recompute() {
    boolean debug = AbstractLayouter.debug;
    this.stats.clear();
    
    for (int i = 0; i < this.nodes.size(); ++i) {
      this.stats.accumulate(this.nodes.get(i));
      
      if (debug)
        return;
      
      if (debug)
        break;
    }
    
    this.average = this.stats.mean();
    this.recomputeCosts();
  }
  
  /**
   * Returns the chosen edge after splitting the tree there, or null, leaving trees unchanged, when
   * the path offers no candidate.
   */
  final FlowEdge replaceEdge(FlowEdge edge, ArrayList<SpanningTree> trees, ItemPool pool) {
    FlowEdge connectingEdge = this.findConnectingEdge(edge.getSource(), edge.getTarget());
    
    if (connectingEdge != null) {
      splitEdge(connectingEdge, trees, pool);
      return connectingEdge;
    }
    
    return null;
  }
  
  final void reset() {
    this.nodes.clear();
    this.rank = -1;
    this.average = 0.0D;
    this.stats.clear();
    this.pending.clear();
    this.queue.clear();
    this.forwardVisitor.clear();
    this.addVisitor.clear();
    this.minVisitor.clear();
    this.bestVisitor.clear();
    this.targetVisitor.reset();
  }
  
  private static final class Accumulator {
    double weightedPositions;
    double weightedStarts;
    double totalWeight;
    
    final void accumulate(Lane lane) {
      double position = lane.getPosition();
      double weight = lane.getSize();
      
      if (weight != 0.0D) {
        this.weightedPositions += weight * position;
        this.weightedStarts += weight * lane.getStart();
        this.totalWeight += weight;
      }
      
    }
    
    /**
     * Gives the size-weighted mean of start minus position, or 0 without weight; lanes (start 10,
     * position 0, size 1) and (start 14, position 2, size 1) give (24 - 2) / 2 = 11.
     */
    final double mean() {
      return this.totalWeight == 0.0D ? 0.0D : (this.weightedStarts - this.weightedPositions) / this.totalWeight;
    }
    
    public final void clear() {
      this.weightedPositions = 0.0D;
      this.weightedStarts = 0.0D;
      this.totalWeight = 0.0D;
    }
  }
  
  private static final class BestEdgeVisitor implements Lane.EdgeVisitor {
    FlowEdge bestEdge;
    
    @Override
    public final void visit(FlowEdge edge, Lane neighbor) {
      // Only edges whose target is the lane reached through them, meaning edges oriented from
      // minNode toward maxNode, are candidates; the lowest value wins and ties keep the earlier
      // one visited.
      if (!edge.getHighPriority() && edge.getTarget() == neighbor && (this.bestEdge == null || edge.getValue() < this.bestEdge.getValue()))
        this.bestEdge = edge;
    }
    
    public final void clear() {
      this.bestEdge = null;
    }
  }
  
  private static final class TargetVisitor implements Lane.EdgeVisitor {
    Lane target;
    QueueEntry found;
    QueueEntry origin;
    private final SpanningTree tree;
    
    TargetVisitor(final SpanningTree tree) {
      this.tree = tree;
    }
    
    @Override
    public final void visit(FlowEdge edge, Lane target) {
      // Once the goal is found, no further entries are pushed and traverseTo stops popping.
      if (this.found == null) {
        QueueEntry entry = new QueueEntry(this.origin, this.origin.owner, target, edge);
        this.tree.queue.add(entry);
        
        if (target == this.target)
          this.found = entry;
      }
      
    }
    
    final void reset() {
      this.origin = null;
      this.found = null;
      this.target = null;
    }
  }
  
  private static final class MinEdgeVisitor implements Lane.EdgeVisitor {
    FlowEdge minEdge;
    
    @Override
    public final void visit(FlowEdge edge, Lane neighbor) {
      if (!edge.getHighPriority() && (this.minEdge == null || edge.getValue() < this.minEdge.getValue()))
        this.minEdge = edge;
    }
    
    public final void clear() {
      this.minEdge = null;
    }
  }
  
  private static final class ExpandVisitor implements Lane.EdgeVisitor {
    QueueEntry current;
    private final SpanningTree tree;
    
    ExpandVisitor(final SpanningTree tree) {
      this.tree = tree;
    }
    
    @Override
    public final void visit(FlowEdge edge, Lane neighbor) {
      this.tree.queue.add(new QueueEntry(this.current, this.current.owner, neighbor, edge));
    }
    
    public final void clear() {
      this.current = null;
    }
  }
  
  private static final class QueueEntry {
    final Lane node;
    final Lane owner;
    final QueueEntry parent;
    final FlowEdge edge;
    double distance;
    
    QueueEntry(final QueueEntry parent, final Lane treeNode, final Lane graphNode, FlowEdge edge) {
      this.node = treeNode;
      this.owner = graphNode;
      this.parent = parent;
      this.edge = edge;
      // Because distance starts at the lane's extent, after traverse each entry holds the extent
      // sum of its whole subtree.
      this.distance = graphNode.getExtent();
    }
  }
  
  private static final class DistanceVisitor implements Lane.EdgeVisitor {
    QueueEntry current;
    private final SpanningTree tree;
    
    DistanceVisitor(final SpanningTree tree) {
      this.tree = tree;
    }
    
    @Override
    public final void visit(FlowEdge edge, Lane neighbor) {
      QueueEntry entry = new QueueEntry(this.current, this.current.owner, neighbor, edge);
      this.tree.queue.add(entry);
      
      boolean isTargetNeighbor = edge.getTarget().equals(neighbor);
      double len = edge.getMinLength();
      // If the current lane is at 4 and the minimum length is 10, a target neighbor goes to 14 and
      // a source neighbor goes to -6.
      neighbor.setPosition(this.current.owner.getPosition() + (isTargetNeighbor ? len : -len));
    }
    
    public final void clear() {
      this.current = null;
    }
  }
}
