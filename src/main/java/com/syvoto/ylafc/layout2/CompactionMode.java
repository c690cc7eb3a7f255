package com.syvoto.ylafc.layout2;

/**
 * Compaction modes, each identified by a numeric value.
 */
public enum CompactionMode {
  COMPACT(0),
  ADAPTIVE(1),
  /**
   * The values are not contiguous: 2 is unused, so fromValue(2) throws.
   */
  STABLE(3);

  /**
   * Returns the numeric value for the enum constant.
   */
  public int getValue() {
    return value;
  }

  CompactionMode(int value) {
    this.value = value;
  }

  private final int value;

  /**
   * Returns the enum constant which has the specified value, or throws an {@link IllegalArgumentException}.
   */
  public static final CompactionMode fromValue(int value) {
    // Linear search over the three constants. An unknown value falls through to the exception.
    for (CompactionMode element : values())
      if (value == element.value)
        return element;
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
