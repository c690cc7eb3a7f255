package com.syvoto.ylafc.layout2;

/**
 * A group of snap candidates that may share snap lines, for example the nodes of one chain; a
 * {@link SnapLineFinder} never puts candidates of different layers on one line. Layers are told
 * apart by identity; the index only names the layer.
 */
final class Layer {
  private final int index;

  Layer(int index) {
    this.index = index;
  }

  /** The index of the layer, -1 for the layer of the nodes outside any chain. */
  int getIndex() {
    return index;
  }

  @Override
  public String toString() {
    return "Layer " + index;
  }
}
