package com.syvoto.ylafc.layout2;

/**
 * Determines how component-based layout algorithms position the components in the layout.
 */
public enum PositionMode {
  /**
   * Arranges the components from scratch, without using the input layout.
   */
  SHUFFLE(0),

  /**
   * Uses the input layout to derive initial positions for the components.
   */
  PRESERVE_RELATIVE_LOCATIONS(1);

  private final int code;

  PositionMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  /**
   * Linear scan over values(), so codes must stay unique or the first match wins. An unknown code,
   * for example 2, throws IllegalArgumentException.
   */
  public static final PositionMode fromCode(int code) {
    for (PositionMode enumeration : values()) {
      if (code == enumeration.code) {
        return enumeration;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
