package com.syvoto.ylafc.routing3;

/** Where a node goes among the layers of an expanded group: the top, center or bottom layer. */
public enum Alignment {
  TOP(0),
  CENTER(1),
  BOTTOM(2);

  private final int value;

  Alignment(int value) {
    this.value = value;
  }

  /** The code; {@link LayerAlignment#fromValue(int)} gives the layer merge of the same alignment. */
  public int getValue() {
    return value;
  }
}
