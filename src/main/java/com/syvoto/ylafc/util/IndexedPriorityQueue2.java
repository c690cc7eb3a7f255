package com.syvoto.ylafc.util;

/**
 * A priority queue for nodes that are addressed by their index. It can be freely updated,
 * regarding its content and contained priorities.
 */
@Deprecated
@ApiMarker
public final class IndexedPriorityQueue2 {

  private MinHeap2<com.syvoto.ylafc.graph.Node> heap;
  private MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node>[] nodes;
  /**
   * stamps[i] == generation marks node index i as queued; bumping generation invalidates every
   * stamp at once.
   */
  private int[] stamps;
  // initialize with != 0 to ensure that all stamps are outdated.
  private int generation = 1;
  private static final double GROWTH_FACTOR = 2;

  /**
   * Constructor with initial size.
   */
  public IndexedPriorityQueue2(int size) {
    // The heap and both arrays all start with the given size.
    heap = new MinHeap2<>(size);
    nodes = new MinHeap2.HeapCell[size];
    stamps = new int[size];
  }

  /**
   * Ensures that the capacity of the priority queue is at least as big as the given value.
   */
  public final void ensureCapacity(int cap) {
    // If capacity already suffices, the queue is only cleared; otherwise fresh structures are
    // allocated. The queue is empty either way.
    if (nodes.length >= cap) {
      clear();
    } else {
      int newCap = Math.max((int) (GROWTH_FACTOR * nodes.length), cap);
      heap = new MinHeap2<>(newCap);
      nodes = new MinHeap2.HeapCell[newCap];
      stamps = new int[newCap];
      // Freshly zeroed stamps with generation 1 guarantee that no slot counts as queued.
      generation = 1;
    }
  }

  /**
   * Adds the given node with the given priority.
   */
  public final void add(com.syvoto.ylafc.graph.Node n, double priority) {
    MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node> hc = heap.insert(priority, n);
    // Indices past the arrays grow them to max(2 * length, index + 1), e.g. length 10 and index 25
    // give 26.
    if (n.index() >= nodes.length) {
      int newCap = Math.max((int) (GROWTH_FACTOR * nodes.length), n.index() + 1);
      MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node>[] newNodes = new MinHeap2.HeapCell[newCap];
      System.arraycopy(nodes, 0, newNodes, 0, nodes.length);
      nodes = newNodes;

      int[] newStamps = new int[newCap];
      System.arraycopy(stamps, 0, newStamps, 0, stamps.length);
      stamps = newStamps;
    }
    nodes[n.index()] = hc;
    // The stamp is what contains() checks; the heap cell is what the update methods use to find
    // the node.
    stamps[n.index()] = generation;
  }

  /**
   * Changes the priority of the given node which is not yet polled from current priority to the new
   * 'increased' priority.
   */
  public final void increase(com.syvoto.ylafc.graph.Node n, double priority) {
    // n must currently be queued, because its heap cell is looked up through the array filled by
    // add.
    MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node> hc = nodes[n.index()];
    heap.decreaseKey(hc, priority);
  }

  /**
   * Changes the priority of the given node which is not yet polled from current priority to the new
   * 'decreased' priority.
   */
  public final void decrease(com.syvoto.ylafc.graph.Node n, double priority) {
    MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node> hc = nodes[n.index()];
    heap.increaseKey(hc, priority);
  }

  /**
   * Changes the priority of the given node which is not yet polled.
   * <p>
   * The new priority may be larger or smaller than the old priority.
   * </p>
   */
  public final void update(com.syvoto.ylafc.graph.Node n, double priority) {
    MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node> hc = nodes[n.index()];
    heap.updateKey(hc, priority);
  }

  /**
   * Removes and returns the next node in this queue.
   */
  public final com.syvoto.ylafc.graph.Node poll() {
    MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node> hc = heap.peek();
    com.syvoto.ylafc.graph.Node node = hc.item;
    if (hc.item == null) {
      heap.updateKey(hc, 1);
    }
    heap.remove(hc);
    nodes[node.index()] = null;
    // generation - 1 never equals the current generation, so contains() reports false for the
    // polled node.
    stamps[node.index()] = generation - 1;
    return node;
  }

  /**
   * Returns the next node in this queue.
   */
  public final com.syvoto.ylafc.graph.Node peek() {
    MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node> hc = heap.peek();
    return hc.item;
  }

  /**
   * Returns priority of next node in this queue.
   */
  public final double peekPriority() {
    MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node> hc = heap.peek();
    return hc.key;
  }

  /**
   * Clears this queue.
   */
  public final void clear() {
    // bumping the generation outdates all stamps without clearing the arrays
    generation++;
    heap.reset();
  }

  /**
   * Checks if a node is in this queue.
   */
  public final boolean contains(com.syvoto.ylafc.graph.Node n) {
    // The bounds check comes first, since indices beyond the arrays were never added.
    return n.index() < nodes.length && stamps[n.index()] == generation;
  }

  /**
   * Checks if this queue is empty.
   */
  public final boolean isEmpty() {
    return heap.isEmpty();
  }

  /**
   * Returns the number of elements in this queue.
   */
  public final int size() {
    return heap.getSize();
  }

  /**
   * Returns the priority of the given node.
   */
  public final double priorityOf(com.syvoto.ylafc.graph.Node n) {
    return nodes[n.index()].key;
  }

  /**
   * Removes the given node from this queue.
   */
  public final void remove(com.syvoto.ylafc.graph.Node n) {
    MinHeap2.HeapCell<com.syvoto.ylafc.graph.Node> hc = nodes[n.index()];
    heap.remove(hc);
    nodes[n.index()] = null;
    stamps[n.index()] = generation - 1;
  }
}
