package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.BitFlags;

/**
 * Bit flag values describing flow directions.
 */
public final class FlowDirection extends BitFlags<FlowDirection> {
  /**
   * No flow.
   */
  public static final FlowDirection NONE = new FlowDirection(0, "NONE");

  /**
   * Nodes flow in top-down direction.
   */
  public static final FlowDirection TOP_TO_BOTTOM =
      new FlowDirection(1, "TOP_TO_BOTTOM");

  /**
   * Nodes flow in right-left direction.
   */
  public static final FlowDirection RIGHT_TO_LEFT =
      new FlowDirection(2, "RIGHT_TO_LEFT");

  /**
   * Nodes flow in bottom-up direction.
   */
  public static final FlowDirection BOTTOM_TO_TOP =
      new FlowDirection(4, "BOTTOM_TO_TOP");

  /**
   * Nodes flow in left-right direction.
   */
  public static final FlowDirection LEFT_TO_RIGHT =
      new FlowDirection(8, "LEFT_TO_RIGHT");

  /**
   * Holds only NONE and the four single-bit values. ofName therefore can never find a combined
   * mask.
   */
  private static final FlowDirection[] ALL = {NONE, TOP_TO_BOTTOM, RIGHT_TO_LEFT,
BOTTOM_TO_TOP, LEFT_TO_RIGHT};

  @Override
  protected final FlowDirection[] allValues() {
    return ALL;
  }

  private FlowDirection(int bits, String name) {
    super(bits, name);
  }

  /**
   * Routes bit results through ofValue, so known masks give back the shared constants.
   */
  @Override
  protected final FlowDirection fromBits(int value) {
    return ofValue(value);
  }

  /**
   * Tries to find the corresponding <b>FlowDirection</b> value for the given bit mask.
   *
   * @param value The bit mask.
   * @return The element of the corresponding enumeration or a new element for the provided bit mask.
   */
  public static final FlowDirection ofValue(int value) {
    // A combined mask such as 1 | 8 = 9 gives a new unnamed instance on every call. Such values
    // cannot be compared by identity.
    switch (value) {
      case 0:
        return NONE;
      case 1:
        return TOP_TO_BOTTOM;
      case 2:
        return RIGHT_TO_LEFT;
      case 4:
        return BOTTOM_TO_TOP;
      case 8:
        return LEFT_TO_RIGHT;
      default:
        return new FlowDirection(value, null);
    }
  }

  /**
   * Tries to find the corresponding <b>FlowDirection</b> element for the given name.
   *
   * @param name The name.
   * @return The element of the corresponding enumeration or <code>null</code>.
   */
  public static final FlowDirection ofName(String name) {
    for (FlowDirection element : ALL) {
      // Compares against each element's toString ignoring case. A null name throws
      // NullPointerException from compareToIgnoreCase.
      if (element.toString().compareToIgnoreCase(name) == 0) {
        return element;
      }
    }
    return null;
  }

  /**
   * Returns the corresponding bit mask integer value.
   *
   * @return The integer value of this <b>FlowDirection</b> object.
   */
  public int getValue() {
    return getBits();
  }

  /** Whether this and the other direction share a flag. */
  public boolean intersects(FlowDirection other) {
    return (getBits() & other.getBits()) != 0;
  }
}
