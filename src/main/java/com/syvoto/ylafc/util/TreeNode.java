package com.syvoto.ylafc.util;

/**
 *  Representing a tree node to be used internally in {@link OrderedTree} implementations.
 * @see #getLeft()
 * @see #getRight()
 */
class TreeNode<T> {
  TreeNode<T> parent;
  TreeNode<T> left;
  TreeNode<T> right;
  T value;
  byte balance;

  public TreeNode(T value) {
    this.value = value;
  }

  /**
   * Keeps the child's parent link in sync; assigning the field directly skips that. The previous
   * child's parent is left unchanged.
   */
  final void setLeft(TreeNode<T> left) {
    this.left = left;

    if (null != left) {
      left.parent = this;
    }
  }

  final void setRight(TreeNode<T> right) {
    this.right = right;

    if (null != right) {
      right.parent = this;
    }
  }

  public final TreeNode<T> getLeft() {
    return left;
  }

  public final TreeNode<T> getRight() {
    return right;
  }

  @Override
  public String toString() {
    // Example: value 7 with balance -1 prints "7 / -1".
    return value + " / " + this.balance;
  }
}
