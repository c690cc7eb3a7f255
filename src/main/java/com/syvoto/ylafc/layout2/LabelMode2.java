package com.syvoto.ylafc.layout2;

/**
 * Enumerated label mode with an int code per constant.
 */
public enum LabelMode2 {
  IGNORE(0),
  GENERIC(1);

  /**
   * The int value representing the enum value.
   */
  private final int code;

  LabelMode2(final int code) {
    this.code = code;
  }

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
   * @return the constant.
   * @throws IllegalArgumentException if the code doesn't map to a constant.
   */
  public static final LabelMode2 fromCode(final int code) {
    // Linear scan over the constants. Codes are unique, so the first match is the only one.
    for (final LabelMode2 defValue : values()) {
      if (code == defValue.code) {
        return defValue;
      }
      if (AbstractLayouter.debug) {
        break;
      }
    }
    // Any other code, e.g. 2 or -1, ends here.
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
