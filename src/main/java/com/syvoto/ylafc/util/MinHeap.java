package com.syvoto.ylafc.util;

/**
 * A binary min-heap of nodes with int keys.
 */
@Deprecated
@ApiMarker
@SuppressWarnings("MagicNumber")
public final class MinHeap<K> {
  /**
   * An instance of a HeapNode is returned by Insert.   It must be preserved to use it
   * as a handle to access the data in the Heap.
   */
  @Deprecated
  @ApiMarker
  public static final class HeapNode<K> {
    @Deprecated
    @ApiMarker
    public int key;
    @Deprecated
    @ApiMarker
    public K value;
    int index;

    HeapNode(int key, K value, int index) {
      this.key = key;
      this.value = value;
      this.index = index;
    }
  }

  private HeapNode<K>[] nodes;

  private int capacity;

  private int size;



  /**
   * Standard constructor.
   */
  @SuppressWarnings("unchecked")
  public MinHeap(int capacity) {
    this.nodes = new HeapNode[capacity + 2];  // add two for sift up sentinel at 0, and sift down last sentinel at size
    this.setSize(0);
    this.capacity = capacity;
  }

  /**
   * Add the given key and data as a node to the Heap structure.
   *
   * @return a HeapNode referencing the created Node.
   */
  @SuppressWarnings("unchecked")
  public final HeapNode<K> insert(int key, K value) {
    if (this.size() == capacity) {
      // Growth is 1024 slots at a time and keeps the two extra slots; for example, capacity 10
      // becomes 1034 in an array of 1036.
      capacity += 1024;
      HeapNode<K>[] nodes = new HeapNode[capacity + 2];
      System.arraycopy(this.nodes, 0, nodes, 0, this.nodes.length);
      this.nodes = nodes;
    }

    this.setSize(this.size() + 1);
    // The new node starts in the first free slot, index size, and sifts up from there.
    HeapNode<K> result = new HeapNode<>(key, value, this.size());
    siftUp(this.size(), result);
    return result;
  }

  public final void clear() {
    for (int i = 1; i <= this.size(); i++) {
      this.nodes[i] = null;
    }

    this.setSize(0);
  }

  /**
   * Places the node at slot i and moves it up until its parent's key is not greater.
   */
  public final void siftUp(int i, HeapNode<K> node) {
    // Slot 0 holds the node itself as a sentinel: at the root the parent index becomes 0, equal
    // keys end the loop, and no bounds check is needed.
    nodes[0] = node;
    int child = i;
    int parent = i / 2;
    HeapNode<K> parentNode = this.nodes[parent];

    while (parentNode.key > node.key) {
      this.nodes[child] = parentNode;
      parentNode.index = child;
      child = parent;
      // This is the same as parent / 2; for example, child 5 has parent 2, whose parent is 1.
      parent >>= 1;
      parentNode = this.nodes[parent];
    }

    this.nodes[child] = node;
    node.index = child;
    // Clearing the sentinel keeps slot 0 from holding a reference.
    this.nodes[0] = null;
  }

  /**
   * Places the node at slot i and moves it down until no child has a smaller key.
   */
  @SuppressWarnings("unchecked")
  public final void siftDown(int i, HeapNode<K> node) {
    int parent = i;
    // Children of slot i sit at 2i and 2i+1; for example, slot 3 has children 6 and 7.
    int child = i << 1;
    this.nodes[this.size() + 1] = this.nodes[this.size()];

    while (child <= this.size()) {
      HeapNode<K> childNode = this.nodes[child];
      if (child < this.size()) { // there may be two childs
        HeapNode<K> secondChild = this.nodes[child + 1];
        // The smaller child is chosen, and on a tie the left one is kept.
        if (secondChild.key < childNode.key) { childNode = this.nodes[++child]; }
      }

      // For example, node key 5 with children 7 and 6 stays in place.
      if (node.key <= childNode.key) { break; }

      this.nodes[parent] = childNode;
      childNode.index = parent;
      parent = child;
      child <<= 1;
    }

    this.nodes[parent] = node;
    node.index = parent;
    this.nodes[this.size() + 1] = null;
  }

  /**
   * Removes the given node from the heap.
   */
  public final void removeNode(HeapNode<K> node) {
    // The size drops before sifting, so the vacated last slot lies outside the heap.
    HeapNode<K> lastNode = this.nodes[this.size()];
    this.nodes[this.size()] = null;
    this.setSize(this.size() - 1);
    // If the removed node was the last one, nothing has to move.
    if (node != lastNode) {
      // A larger last node can only need to move down from the removed slot; otherwise it may need
      // to move up.
      if (lastNode.key > node.key) {
        // the last node takes the slot of the removed node
        siftDown(node.index, lastNode);
        return;
      }

      siftUp(node.index, lastNode);
    }
  }

  /**
   * Changes the key of the given node to a lower value and sifts it up.
   */
  public final void decreaseKey(HeapNode<K> node, int newKey) {
    // This only moves the node up, so newKey must not be larger than the old key.
    node.key = newKey;
    siftUp(node.index, node);
  }

  /**
   * Changes the key of the given node to a greater value and sifts it down.
   */
  public final void increaseKey(HeapNode<K> node, int newKey) {
    node.key = newKey;
    siftDown(node.index, node);
  }

  /**
   * Updates and sifts the node. Checks whether the key is to be increased or decreased and acts accordingly.
   */
  public final void updateKey(HeapNode<K> node, int newKey) {
    // An equal key goes to increaseKey, whose siftDown leaves the node in place.
    if (newKey < node.key) {
      decreaseKey(node, newKey);
    } else {
      increaseKey(node, newKey);
    }
  }

  /**
   * Returns, but does not remove, the node with the smallest key in this heap.
   */
  public final HeapNode<K> min() {
    // The root sits at index 1, and the result is null when the heap is empty.
    return this.nodes[1];
  }


  public final boolean isEmpty() {
    return this.size() == 0;
  }


  public final int size() {
    return this.size;
  }

  private void setSize(int value) {
    this.size = value;
  }

  public final boolean isValid() {
    // Every node from 2 on is compared with its parent at i / 2.
    for (int i = 2; i <= this.size(); i++) {
      if (this.nodes[i].key < this.nodes[i / 2].key) {
        DebugLog.log("check failed at " + i);
        DebugLog.log("child = " + this.nodes[i].key + " parent = " + this.nodes[i / 2].key);
        return false;
      }
    }

    return true;
  }
}
