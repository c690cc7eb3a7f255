package com.syvoto.ylafc.routing3;

/**
 * A cost made of a value and an index. Costs are compared by their value first and by their index second.
 **/
final class Cost {
  private final double value;
  private final int index;

  /**
   * Constructs the highest possible cost.
   */
  Cost() {
    // Any cost with a smaller value, or the same value and a smaller index, is cheaper than this
    // one.
    this(Double.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * Constructs a new cost instance.
   *
   * @param value The primary cost value.
   * @param index The secondary cost value.
   */
  Cost(double value, int index) {
    this.value = value;
    this.index = index;
  }

  /**
   * Gets the primary cost value.
   */
  final double getValue() {
    return value;
  }

  /**
   * Gets the secondary cost value.
   */
  final int getIndex() {
    return index;
  }

  /**
   * Returns true if this cost is cheaper than the other specified cost.
   */
  final boolean isCheaperThan(Cost other) {
    // Example: (1.0, 5) is cheaper than (1.0, 7) and than (2.0, 0). Equal costs are not cheaper
    // than each other.
    return (value < other.value) || ((value == other.value) && (index < other.index));
  }

  /**
   * Returns true if the value or the index of this cost is positive.
   */
  final boolean isNonZero() {
    // Zero and negative parts both count as not positive.
    return value > 0 || index > 0;
  }
}
