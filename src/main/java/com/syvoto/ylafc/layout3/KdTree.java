/*
 * Builds a three-dimensional k-d tree over items whose x, y and z positions come from the three
 * accessor functions. The constructor only allocates storage, so build() must run before indices,
 * coords or nodes hold data. Each tree node covers a contiguous slice of indices, is split at the
 * mean of its longest axis, and records its mean position, item count and a bounding-box size.
 */
package com.syvoto.ylafc.layout3;

import java.util.function.Function;

class KdTree<T> {
  static final int MAX_DEPTH = 30;
  private static final int MIN_LEAF_SIZE = 5;
  private static final double SPREAD_SCALE = 1.9;
  /**
   * Permutation of item positions, which build() reorders so that every tree node covers the slice
   * from start to end.
   */
  final int[] indices;
  final Node2<T>[] nodes;
  /**
   * Node indices on the current root-to-node path; pushes stop at MAX_DEPTH entries, so the array
   * never fills.
   */
  private final int[] stack;
  final double[][] coords;
  private final T[] items;
  private final Function<T, Double> xAccessor;
  private final Function<T, Double> yAccessor;
  private final Function<T, Double> zAccessor;

  public KdTree(T[] items, Function<T, Double> xAccessor, Function<T, Double> yAccessor, Function<T, Double> zAccessor) {
    this.xAccessor = xAccessor;
    this.yAccessor = yAccessor;
    this.zAccessor = zAccessor;
    this.items = items;
    this.indices = new int[this.items.length];
    this.coords = new double[items.length][];

    for(int i = 0; i < this.coords.length; ++i) {
      this.coords[i] = new double[]{0.0D, 0.0D, 0.0D};
    }

    this.stack = new int[MAX_DEPTH + 2];
    this.nodes = new Node2[this.items.length];

    for(int i = 0; i < this.nodes.length; ++i) {
      this.nodes[i] = new Node2();
    }

  }

  /**
   * Returns the axis with the largest extent, and ties go to the later axis, e.g. dx = dy = 3, dz
   * = 1 gives 1.
   */
  private static int longestAxis(double dx, double dy, double dz) {
    if(dx > dy) {
      return dx > dz ? 0 : 2;
    } else {
      return dy > dz ? 1 : 2;
    }
  }

  public final void build() {
    int N = this.items.length;

    int node;
    for(node = 0; node < N; ++node) {
      T item = this.items[node];
      this.indices[node] = node;
      this.coords[node][0] = this.xAccessor.apply(item);
      this.coords[node][1] = this.yAccessor.apply(item);
      this.coords[node][2] = this.zAccessor.apply(item);
    }

    node = 0;
    int nodeCount = node + 1;
    int stackPos = 0;
    this.nodes[node].start = 0;
    this.nodes[node].end = N;
    this.nodes[node].link = 0;
    this.nodes[node].sibling = 0;
    this.stack[stackPos] = node;
    ++stackPos;

    // Iterative depth-first construction: a node is measured and split when first reached,
    // its upper half is pushed once the lower half has been finished.
    int prevNode;
    Node2 currentNode;
    for(int tmpNode = 0; stackPos > 0; tmpNode = prevNode) {
      prevNode = this.stack[stackPos - 1];
      currentNode = this.nodes[prevNode];
      // A node index at least as large as the previous one means the node was just pushed; a
      // smaller one means control has returned from child tmpNode.
      if(prevNode >= tmpNode) {
        int start = currentNode.start;
        int end = currentNode.end;
        int size = end - start;
        double sumX = 0.0D;
        double sumY = 0.0D;
        double sumZ = 0.0D;
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        double count = 0.0D;

        for(int i = start; i < end; ++i) {
          int index = this.indices[i];
          double x = this.coords[index][0];
          double y = this.coords[index][1];
          double z = this.coords[index][2];
          ++count;
          sumX += x;
          sumY += y;
          sumZ += z;
          minX = Math.min(minX, x);
          minY = Math.min(minY, y);
          minZ = Math.min(minZ, z);
          maxX = Math.max(maxX, x);
          maxY = Math.max(maxY, y);
          maxZ = Math.max(maxZ, z);
        }

        double dx = maxX - minX;
        double dy = maxY - minY;
        double dz = maxZ - minZ;
        currentNode.center[0] = sumX / (double)size;
        currentNode.center[1] = sumY / (double)size;
        currentNode.center[2] = sumZ / (double)size;
        currentNode.count = count;
        // Scaled bounding-box diagonal, e.g. extents 3, 4 and 0 give 5 / 1.9, about 2.63.
        currentNode.spread = Math.sqrt(dx * dx + dy * dy + dz * dz) / SPREAD_SCALE;
        int axis = longestAxis(dx, dy, dz);
        // The split value is the mean; items strictly below it move to the front, e.g. axis values
        // 1, 2 and 9 give mean 4 and median2 = start + 2.
        double median = currentNode.center[axis];
        int median2 = start;

        int smallerCount;
        int leftNode;
        for(leftNode = start; leftNode < end; ++leftNode) {
          int index = this.indices[leftNode];
          double posWeight = this.coords[index][axis];
          int diff = posWeight < median?-1:(posWeight == median?0:1);
          if(diff < 0) {
            if(median2 < leftNode) {
              int hold = this.indices[median2];
              this.indices[median2] = index;
              this.indices[leftNode] = hold;
            }

            ++median2;
          }
        }

        smallerCount = median2 - start;
        // Splits only when both halves hold at least MIN_LEAF_SIZE items, so any node of nine or
        // fewer items stays a leaf with link 0.
        if(smallerCount >= MIN_LEAF_SIZE && end - median2 >= MIN_LEAF_SIZE && stackPos < MAX_DEPTH) {
          leftNode = nodeCount++;
          this.nodes[leftNode].start = start;
          this.nodes[leftNode].end = median2;
          this.nodes[leftNode].link = 0;
          this.nodes[leftNode].sibling = 0;
          this.stack[stackPos] = leftNode;
          ++stackPos;
        } else {
          --stackPos;
        }
      } else if(currentNode.link == 0) {
        currentNode.link = tmpNode;
        int newNode = nodeCount++;
        this.nodes[newNode].start = this.nodes[tmpNode].end;
        this.nodes[newNode].end = currentNode.end;
        this.nodes[newNode].link = 0;
        this.nodes[newNode].sibling = 0;
        this.stack[stackPos] = newNode;
        ++stackPos;
      } else {
        // Back from the upper child, so both children are recorded and the node is popped.
        currentNode.sibling = tmpNode;
        --stackPos;
      }
    }

  }

  /**
   * Child indices stay 0 when absent, which cannot clash because the root is never a child.
   */
  static class Node2<T> {
    final double[] center = new double[]{0.0D, 0.0D, 0.0D};
    int start;
    int end;
    double count;
    double spread;
    int link;
    int sibling;
  }
}
