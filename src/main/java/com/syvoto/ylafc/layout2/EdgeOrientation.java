package com.syvoto.ylafc.layout2;

/**
 * Directional category of edges.
 */
enum EdgeOrientation {
  HORIZONTAL(0),
  VERTICAL(1),
  BRIDGE(2);

  /**
   * The int value representing the enum value.
   */
  private final int code;

  EdgeOrientation(final int code) {this.code = code;}

  /**
   * The code of this constant.
   *
   * @return the code.
   */
  public int getCode() {
    return code;
  }

  /**
   * Returns the constant for a certain code.
   *
   * @param code the value to look up.
   * @return the appropriate enum value.
   * @throws IllegalArgumentException if the value can't be mapped to an enum type.
   */
  public static final EdgeOrientation fromCode(final int code) {
    // Looks up by code, not by ordinal, so reordering the constants keeps existing codes valid.
    for (final EdgeOrientation defValue : values()) {
      if (code == defValue.code) {
        return defValue;
      }
      if (AbstractLayouter.debug) {
        break;
      }
    }
    // Codes outside 0..2 throw.
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
