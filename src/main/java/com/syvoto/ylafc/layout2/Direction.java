package com.syvoto.ylafc.layout2;

/**
 * The four directions of an axis-parallel segment, and NONE for no direction. The values of the
 * four directions are 0 to 3, so they can index arrays.
 */
public enum Direction {
  UP(0), RIGHT(1), DOWN(2), LEFT(3), NONE(4);

  private final int value;

  Direction(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static Direction fromValue(int value) {
    for (Direction direction : values()) {
      if (direction.value == value) {
        return direction;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
