/*
 * Base for a binary search tree ordered by the supplied comparator, where subclasses implement add
 * and remove and must keep root, size and every node's parent links current, since the lookups and
 * traversal here read them. Searches go left when the comparator reports smaller and right when
 * larger, so elements that compare equal count as the same element. pollFirst pairs minNode with
 * the subclass's remove, and toList yields values in ascending order by an in-order walk.
 */
package com.syvoto.ylafc.util;

import java.util.Comparator;

/**
 *  Implementation base for a tree that keeps the elements ordered.
 */
abstract class OrderedTree<T> {

  private final Class<T> elementType;

  protected TreeNode<T> root;

  protected int size;

  private final Comparator<T> comparator;

  public OrderedTree(Class<T> elementType, Comparator<T> comparator) {
    this.elementType = elementType;
    this.comparator = comparator;
  }

  public final TreeNode<T> getRoot() {
    return this.root;
  }

  public final void clear() {
    this.root = null;
    this.size = 0;
  }

  public final boolean isEmpty() {
    // Emptiness is judged by root rather than size, so subclasses must change the two together.
    return null == this.root;
  }

  public final T first() {
    if (!this.isEmpty()) {
      return this.minNode(this.root).value;
    }

    return null;
  }

  public final T pollFirst() {
    if (!isEmpty()) {
      TreeNode<T> min = this.minNode(this.root);
      T minValue = min.value;

      this.remove(minValue);

      return minValue;
    }

    return null;
  }

  public final boolean contains(T element) {
    return null != this.findNode(element);
  }

  public final int getSize() {
    return this.size;
  }

  public abstract void remove(T element);

  public abstract void add(T element);

  protected final int compare(T element1, T element2) {
    return this.comparator.compare(element1, element2);
  }

  protected final TreeNode<T> findNode(T element) {
    TreeNode<T> current = this.root;

    while (current != null) {
      if (compare(element, current.value) < 0) {
        current = current.left;
      } else if (compare(element, current.value) > 0) {
        current = current.right;
      } else {
        break;
      }
    }

    return current;
  }

  protected static <T> void swapValues(TreeNode<T> n1, TreeNode<T> n2) {
    T temp = n1.value;
    n1.value = n2.value;
    n2.value = temp;
  }

  /**
   * startNode must be non-null; following left links ends at the smallest value of that subtree.
   */
  protected final TreeNode<T> minNode(TreeNode<T> startNode) {
    TreeNode<T> min = startNode;

    do {
      if (null != min.left) {
        min = min.left;
      } else {
        break;
      }
    } while (true);

    return min;
  }

  protected final TreeNode<T> successor(TreeNode<T> node) {
    if (null != node.right) {
      return minNode(node.right);
    }

    // With no right subtree, climb while the node is a right child; the first parent reached from
    // a left child is the successor. Example: root 5 has left child 3, whose right child is 4;
    // from 4 the walk climbs to 3, 3 is the left child of 5, so 5 is returned, and null means the
    // node held the largest value.
    TreeNode<T> current = node;

    TreeNode<T> parent = current.parent;

    do {
      if (null != parent && current == parent.right) {
        current = parent;
        parent = current.parent;
      } else {
        break;
      }
    } while (true);

    return parent;
  }
  
  public final Buffer<T> toOrdered() {
    return this.toList().toBuffer();
  }

  public final NodeList<T> toList() {
    NodeList<T> ub = new NodeList<>();

    if (null != this.getRoot()) {
      this.collectInOrder(this.getRoot(), ub);
    }

    return ub;
  }

  private void collectInOrder(TreeNode<T> node, NodeList<T> ub) {
    if (null != node.getLeft()) {
      collectInOrder(node.getLeft(), ub);
    }

    ub.add(node.value);

    if (null != node.getRight()) {
      collectInOrder(node.getRight(), ub);
    }
  }
}
