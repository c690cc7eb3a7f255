package com.syvoto.ylafc.graph2;

/**
 * Pairs of graph elements (nodes or edges) as reported by an intersection test.
 */
public final class ElementPairs {

  private ElementPairs() {
  }

  /** Two elements that were found to meet: a node and an edge, or two edges. */
  public static final class NodeAndParallel {
    private final Object first;
    private final Object second;

    public NodeAndParallel(Object first, Object second) {
      this.first = first;
      this.second = second;
    }

    public Object getFirst() {
      return first;
    }

    public Object getSecond() {
      return second;
    }

    @Override
    public String toString() {
      return "(" + first + ", " + second + ")";
    }
  }
}
