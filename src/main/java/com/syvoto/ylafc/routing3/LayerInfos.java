package com.syvoto.ylafc.routing3;

/**
 * The layers of a layered graph as seen by the coordinate assignment.
 */
public final class LayerInfos {
  private LayerInfos() {
  }

  /**
   * The layer of a node: its index and the vertical extent of the layer.
   */
  public static final class LayerInfo {
    private final int index;
    private final double top;
    private final double height;

    public LayerInfo(int index, double top, double height) {
      this.index = index;
      this.top = top;
      this.height = height;
    }

    public final int getIndex() {
      return index;
    }

    public final double getTop() {
      return top;
    }

    public final double getHeight() {
      return height;
    }
  }
}
