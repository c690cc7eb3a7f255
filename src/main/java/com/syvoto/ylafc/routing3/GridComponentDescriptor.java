package com.syvoto.ylafc.routing3;

/**
 * Describes how the children of a grid component root are arranged: whether they are placed
 * before the bus that connects them, and how far the root is offset from the bus.
 */
public final class GridComponentDescriptor {
  private boolean placeBeforeBus;
  private int rootOffset;

  public GridComponentDescriptor() {
  }

  public final boolean isPlaceBeforeBus() {
    return placeBeforeBus;
  }

  public final void setPlaceBeforeBus(boolean placeBeforeBus) {
    this.placeBeforeBus = placeBeforeBus;
  }

  public final int getRootOffset() {
    return rootOffset;
  }

  public final void setRootOffset(int rootOffset) {
    this.rootOffset = rootOffset;
  }
}
