package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.MinHeap.HeapNode;

/**
 * Specialized priority queue for nodes. The queue keeps one heap handle per node, stored at the node's index.
 */
@Deprecated
@ApiMarker
public final class IndexedNodeQueue2 implements NodeQueue {
  @Override
  public final void add( Node node, int priority ) {
    HeapNode<Node> handle = heap.insert(priority, node);
    // Handles are indexed by node.index(). Nodes created after construction can exceed the initial
    // array length.
    if (node.index() < handles.length) {
      handles[node.index()] = handle;
      return;
    }
    // at this point the node exceeds the node count that is a basis that was
    // used in the Graph's nodes list. Enlarge the node array...
    @SuppressWarnings("unchecked")
    HeapNode<Node>[] expanded = new HeapNode[Math.max(handles.length *2, node.index() + 1)];
    System.arraycopy( handles, 0, expanded, 0, handles.length );
    this.handles = expanded;
    // finally add the item.
    handles[node.index()] = handle;
  }

  @Override
  public final void decrease(Node node, int priority) {
    // The node must be in the queue; a null handle is passed to the heap unchecked.
    HeapNode<Node> handle = handles[node.index()];
    heap.decreaseKey(handle, priority);
  }

  public final void increase(Node node, int priority) {
    HeapNode<Node> handle = handles[node.index()];
    heap.increaseKey(handle, priority);
  }

  public final void setKey(Node node, int priority) {
    HeapNode<Node> handle = handles[node.index()];
    heap.updateKey(handle, priority);
  }

  @Override
  public final Node poll() {
    HeapNode<Node> handle = heap.min();
    heap.removeNode(handle);
    Node node = handle.value;
    // Clearing the handle keeps contains false after the node leaves the heap.
    handles[node.index()] = null;
    return node;
  }

  @Override
  public final Node peek() {
    return heap.min().value;
  }

  public final int peekValue() {
    return heap.min().key;
  }

  @Override
  public final boolean contains(Node node) {
    // A node whose index lies beyond the handle array length has never been added, so it is not
    // contained.
    return node.index() < handles.length && handles[node.index()] != null;
  }

  @Override
  public final boolean isEmpty() {
    return heap.isEmpty();
  }

  public final int size() {
    return heap.size();
  }


  public IndexedNodeQueue2(Graph graph ) {
    this.graph = graph;
    this.heap = new MinHeap<Node>(graph.nodes().size());
    // Both the heap and the handles are sized by the node count at construction.
    this.handles = new HeapNode[graph.nodes().size()];
  }

  @Override
  public final int getPriority(Node node) {
    // Throws NullPointerException for a node not in the queue, as NodeQueue states.
    return handles[node.index()].key;
  }

  public final void remove(Node node) {
    heap.removeNode( handles[node.index()] );
    handles[node.index()] = null;
  }

  @Override
  public final void clear() {
    // Walks the graph's nodes, not the heap, to reset the handles.
    for (Node node : graph.nodes()) {
      if (contains(node)) {
        handles[node.index()] = null;
      }
    }
    heap.clear();
  }

  @Override
  public final void trim() {}

  private final MinHeap<Node> heap;
  private MinHeap.HeapNode<Node>[] handles;
  private final Graph graph;
}
