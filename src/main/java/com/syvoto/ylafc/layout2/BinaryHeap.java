/*
 * Keeps items ordered by a double key in a list-backed binary min-heap. Each item stores its own
 * slot index, so it can be moved up or down in place after its key changes. insert appends an item
 * and sifts it up through decreaseKey, and extractMin swaps the root with the last slot, drops
 * that slot and sifts down. updateKey chooses the direction by comparing the old key with the new
 * one. Every move goes through swap, which keeps each item's index equal to its position in the
 * list, and the parent and child lookups depend on that.
 */
package com.syvoto.ylafc.layout2;

import java.util.ArrayList;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ListUtils2;

/**
 * {@link BinaryHeap} represents a binary min-heap data structure.
 * It is implemented on top of a list of items and supports the usual heap operations.
 *
 */
@ApiMarker @Deprecated
public final class BinaryHeap
{
  /**
   * Heap array: the children of slot i sit at 2i+1 and 2i+2, and no child has a smaller key than
   * its parent.
   */
  private final ArrayList<HeapItem> items;
  
  public BinaryHeap() {
    items = new ArrayList<>();
  }
  
  /**
   * Sets the key of the given item and sifts it up.
   */
  public final void decreaseKey(HeapItem item, double key) {
    item.setKey(key);
    // Sifts up while the parent's key is strictly larger. parent returns null at the root, which
    // ends the loop there, and an equal key stays below its parent.
    while(parent(item) != null && parent(item).getKey() > key) {
      swap(item, parent(item));
    }
  }
  
  public final void remove(HeapItem item) {
    // A key below every ordinary key lifts the item to the root, where extractMin takes it out.
    decreaseKey(item, -Double.MAX_VALUE);
    this.extractMin();
  }

  public final void increaseKey(HeapItem item, double key) {
    item.setKey(key);
    siftDown(item);
  }

  public final void updateKey(HeapItem item, double key) {
    // An equal key matches neither branch and leaves the item where it is.
    if(item.getKey() > key) {
      this.decreaseKey(item, key);
      return;
    }
    if(item.getKey() < key) {
      this.increaseKey(item, key);
      return;
    }
  }

  private void swap(HeapItem item, HeapItem item1) {
    // Writes both slots before exchanging the stored indexes, because each set uses the index
    // still held by the other item.
    items.set(item.getIndex(), item1);
    items.set(item1.getIndex(), item);
    int temp = item.getIndex();
    item.setIndex(item1.getIndex());
    item1.setIndex(temp);
  }

  @Deprecated @ApiMarker
  public static class HeapItem {
    
    private final BinaryHeap heap;
    private double key;
    private final Object value;
    /**
     * Slot of this item in its heap's list, kept current by swap.
     */
    private int index;
    
    HeapItem(BinaryHeap heap, double key, Object value, int index) {
      this.setKey(key);
      this.value = value;
      this.setIndex(index);
      this.heap = heap;
    }
    
    public final BinaryHeap getHeap() {
      return heap;
    }

    public final double getKey() {
      return key;
    }
    public final void setKey(double key) {
      this.key = key;
    }

    /** Changes the key and moves the item to its place in its heap. */
    public final void setPosition(double key) {
      // Delegates to the owning heap, which sifts up or down depending on whether the key falls or
      // rises.
      getHeap().updateKey(this, key);
    }
    
    public final int getIndex() {
      return index;
    }
    public final void setIndex(int i) {
      this.index = i;
    }
    
    @Override
    public String toString() {
      return "HeapItem [key=" + getKey() + ", value=" + getValue() + ", index=" + getIndex() + "]";
    }

    public final Object getValue() {
      return value;
    }
    
    public final void updateKey(double key) {
      this.getHeap().updateKey(this, key);
    }
  }
  
  public final HeapItem insert(double key, Object value) {
    // Starts with the largest key in the last slot, so decreaseKey can only move it up. With keys
    // [1, 5, 3], inserting 2 at slot 3 swaps it with slot 1 (key 5), then stops below slot 0 (key
    // 1).
    HeapItem item = new HeapItem(this, Double.MAX_VALUE, value, this.items.size());
    this.items.add(item);
    this.decreaseKey(item, key);
    return item;
  }
  
  public final HeapItem peekMin() {
    return peek();
  }
  
  public final HeapItem extractMin() {
    final HeapItem minimum = peekMin();
    // replace root with last item
    final HeapItem lastItem = items.get(items.size()-1);
    // After the swap the minimum sits in the last slot, so removing the last element drops it.
    // With a single item both are the same object and the swap changes nothing.
    swap(minimum, lastItem);
    ListUtils2.removeLast(items);
    // The former last item now sits at the root and sinks until neither child is smaller.
    siftDown(lastItem);
    return minimum;
  }


  public final HeapItem rightChild(HeapItem node)
  {
    return (rightIndex(node.getIndex()) >= items.size()) ? null : items.get(rightIndex(node.getIndex()));
  }

  public final HeapItem leftChild(HeapItem node)
  {
    return (leftIndex(node.getIndex()) >= items.size()) ? null : items.get(leftIndex(node.getIndex()));
  }

  /**
   * Returns <code>null</code> if the heap is empty.
   * @return the minimum <code>HeapItem</code> of the heap.
   */
  public final HeapItem peek()
  {
    return items.isEmpty() ? null : items.get(0);
  }

  public final HeapItem parent(HeapItem node)
  {
    // The root is recognised by identity with the item in slot 0, so it gets no parent.
    return (node == peek()) ? null : items.get(parentIndex(node.getIndex()));
  }

  private int leftIndex(int i)
  {
    return 2 * i + 1;
  }

  private int rightIndex(int i)
  {
    return 2 * i + 2;
  }

  private int parentIndex(int i)
  {
    // Equals (i - 1) / 2 for i of at least 1: slots 1 and 2 give 0, and slots 3 and 4 give 1.
    return (i + 1) / 2 - 1;
  }
  
  /**
   * @return the height of the heap.
   */
  public final int height()
  {
    // Number of levels, floor(log2 size) + 1; size 5 gives 2 + 1 = 3.
    return (int) (Math.log(size()) / Math.log(2)) + 1;
  }

  public final boolean hasLeftChild(HeapItem cur)
  {
    return leftChild(cur) != null;
  }

  public final boolean hasRightChild(HeapItem cur)
  {
    return rightChild(cur) != null;
  }

  public final void siftDown(HeapItem node)
  {
    // get smaller child
    HeapItem minChild = leftChild(node);
    // Takes the right child only when there is no left child or the right key is strictly smaller,
    // so ties go left.
    if(minChild == null || (hasRightChild(node) && rightChild(node).getKey() < minChild.getKey()))
    {
      minChild = rightChild(node);
    }
    // end if no child
    if(minChild == null) return;
    // sift down if child is smaller
    if(minChild.getKey() < node.getKey())
    {
      swap(minChild, node);
      siftDown(node);
    }
  }

  public final boolean isEmpty()
  {
    return this.size() == 0;
  }

  public final int size()
  {
    return items.size();
  }

  public final HeapItem itemAt(int i)
  {
    // Indexes the raw heap list, which is ordered only by the heap rule and is not sorted.
    return items.get(i);
  }

}
