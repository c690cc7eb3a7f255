package com.syvoto.ylafc.routing3;

/**
 * Where the layers of a component go among the layers that are there already: the component's
 * first layer at the top, its center at the center or its last layer at the bottom, with its nodes
 * added to the right or to the left of the nodes of each layer; or all its layers above or below
 * the existing ones.
 */
public enum LayerAlignment {
  ADD_RIGHT_TOP_ALIGNED(0),
  ADD_RIGHT_CENTER_ALIGNED(1),
  ADD_RIGHT_BOTTOM_ALIGNED(2),
  ADD_LEFT_TOP_ALIGNED(3),
  ADD_LEFT_CENTER_ALIGNED(4),
  ADD_LEFT_BOTTOM_ALIGNED(5),
  ADD_ABOVE(6),
  ADD_BELOW(7);

  private final int value;

  LayerAlignment(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * The constant of the code; the codes 0 to 2 match those of {@link Alignment} (top, center,
   * bottom), adding to the right.
   */
  public static LayerAlignment fromValue(int value) {
    for (LayerAlignment alignment : values()) {
      if (alignment.value == value) {
        return alignment;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
