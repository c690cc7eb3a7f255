package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * A priority queue of nodes backed by a {@link HeapQueue}, ordered by the priorities stored in a {@link ValueMap2}.
 * @see NodeQueue
 */
@Deprecated
@ApiMarker
public final class PrioritySet implements NodeQueue {

  /**
   * Initializes a new queue whose priorities are kept in a node map created by the given graph.
   * The map is disposed again by {@link #trim()}.
   *
   * @param source the graph that creates the priority map.
   */
  public PrioritySet(final Graph source) {
    // This queue creates the map itself, so built is set and trim disposes it.
    this.source=source;
    priorities=source.createNodeMap(Integer.class,0);
    rebuildIndex(priorities);
    built=true;
  }

  /**
   * Initializes a new queue whose priorities are kept in a node map created by the given graph
   * and adds all nodes of the graph with their priorities from the given map.
   * @param source the graph that creates the priority map and provides the nodes
   * @param priorities the initial priorities of the nodes
   */
  public PrioritySet(Graph source,final ValueMap2<Node, Integer> priorities) {
    this.source=source;
    this.priorities=source.createNodeMap(Integer.class,0);
    rebuildIndex(this.priorities);
    // Every node of the graph is added, with its priority copied from the given map into the map
    // this queue owns.
    for(Node node:source.getNodes()){
      add(node,priorities.get2(node));
    }
    built=true;
  }

  /**
   * Initializes a new queue that keeps the priorities in the given map.
   * @param priorities the map that stores the priorities
   */
  public PrioritySet(final ValueMap2<Node, Integer> priorities) {
    // The caller's map is used directly; add and decrease write into it, and trim never disposes
    // it.
    rebuildIndex(priorities);
    source=null;
    built=false;
  }

  private ValueMap2<Node, Integer> priorities=null;
  private boolean built;
  private final Graph source;

  // orders by priority; nodes with equal priorities are ordered by their keys
  private void rebuildIndex(final ValueMap2<Node, Integer> priorities){
    this.priorities =priorities;
    // Priorities are read when nodes are compared, so a node's priority must not change while it
    // is in the heap. Ties are broken by key, which gives a total order.
    queue =new HeapQueue<Node>(Node.class, Comparators.wrap((x,y)->{
      final int px=priorities.get2(x);
      final int py=priorities.get2(y);
      if(px==py){
        return Comparators.compareInts(x.index(), y.index());
      }
      if(px<py)
        return -1;
      return 1;
    }));
  }


  @Override
  public final boolean isEmpty(){
    return queue.isEmpty();
  }


  @Override
  public final boolean contains(final Node element) {
    return queue.contains(element);
  }

  @Override
  public final void add(final Node element, final int priority) {
    // The priority is stored before the node enters the heap, so the node is placed by its new
    // value.
    priorities.put2(element,priority);
    queue.add(element);
  }

  public final void remove(final Node node) {
    queue.remove(node);
  }

  @Override
  public final Node peek() {
    return queue.peek();
  }

  @Override
  public final Node poll() {
    final Node e= peek();
    remove(e);
    return e;
  }

  @Override
  public final void decrease(final Node key, final int priority) {
    // The node is removed while its old priority is still stored, because the heap finds it by
    // comparing with that value. It is re-added after the update.
    queue.remove(key);
    priorities.put2(key,priority);
    queue.add(key);
  }

  @Override
  public final void clear() {
    queue.clear();
  }

  @Override
  public final int getPriority(final Node element) {
    return priorities.get2(element);
  }

  private HeapQueue<Node> queue=null;



  @Override
  public final void trim() {
    queue.clear();
    if(built){
      source.disposeNodeMap(priorities);
    }
  }
}
