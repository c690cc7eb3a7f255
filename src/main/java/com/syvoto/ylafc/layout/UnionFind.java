package com.syvoto.ylafc.layout;

import java.util.Collection;

/**
 * A basic implementation of the union-find algorithm that supports linking (<code>union</code>) and unlinking
 * elements referring to disjoint components.
 */
final class UnionFind {

  /**
   * Creates a new set referred to by the opaque node.
   *
   * @param value
   * @return node that belongs to the newly created component.
   */
  public final Node2 makeSet(Object value) {
    return new Node2(value);
  }

  /**
   * Finds the component of the specified node and compresses the path to it.
   *
   * @param n node
   * @return node that represents the component.
   */
  public final Node2 find(Node2 n) {
    boolean abortFlag = Intersections.abortFlag;
    // A node without a parent is its own representative.
    Node2 n1 = n.parent;
    if (n1 == null) {
      return n;
    }
    Node2 n2 = n;
    // The first loop walks up to the root. The second loop points every node on the path straight
    // at it. For example, with the chain a→b→c→d, find(a) leaves a, b and c all pointing to d.
    do {
      n2 = n2.parent;
      if (abortFlag) {
        return n2;
      }
    } while (n2.parent != null);
    while (n1 != n2) {
      n.parent = n2;
      n = n1;
      n1 = n.parent;
      if (abortFlag) {
        break;
      }
    }
    return n2;
  }

  /**
   * Determines whether both nodes belong to the same component.
   *
   * @param n1 first node
   * @param n2 second node
   * @return <code>true</code> iff both nodes belong to the same component.
   */
  public final boolean sameSet(Node2 n1, Node2 n2) {
    return find(n1) == find(n2);
  }

  /**
   * Unifies containing components.
   *
   * @param n1 first node
   * @param n2 second node
   */
  public final void union(final Node2 n1, final Node2 n2) {
    Node2 root1 = find(n1);
    Node2 root2 = find(n2);

    if (root1 == root2) {
      return;
    }

    // rank holds the component size, and the smaller root goes under the larger. On a tie, root1
    // goes under root2. Sizes add up, so 3 and 2 give 5.
    if (root1.rank > root2.rank) {
      root2.parent = root1;
      root1.rank += root2.rank;
      if (!Intersections.abortFlag) {
        return;
      }
    }
    root1.parent = root2;
    root2.rank += root1.rank;
  }

  final void unlink(final Node2 n) {
    final Node2 parent1 = n.parent;
    if (parent1 != null) {
      // The former parent's rank is reset to 1, whatever other children it still has.
      parent1.rank = 1;
      n.parent = null;
    }
  }

  public final void unlinkAll(final Collection<Node2> nodes) {
    boolean abortFlag = Intersections.abortFlag;
    for (final Node2 n : nodes) {
      unlink(n);
      if (abortFlag) {
        break;
      }
    }
  }

  public final Object getValue(final Node2 n) {
    return n.value;
  }

  /**
   * Representation of a basic tree, one per component. At each tree node, we keep track of the node's parent and the
   * number of elements in the subtree rooted at that node.
   */
  static final class Node2 {
    /** The parent of this node.*/
    Node2 parent;
    /** The rank (or weight) of this node.*/
    int rank = 1;
    /**
     * The payload given to makeSet and returned by getValue.
     */
    Object value;

    Node2(final Object value) {
      this.parent = null;
      this.value = value;
    }
  }
}
