package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.BitFlags;

/**
 * Port constraints expressed as bitflags of allowed sides to fix a port to.
 * Combine {@link #TOP}, {@link #RIGHT}, {@link #BOTTOM} and {@link #LEFT} to express a binding
 * to a port side or use {@link #ANY} explicitly.
 */
public final class PortSide extends BitFlags<PortSide> {

  /**
   * The top side of the node.
   */
  public static final PortSide TOP = new PortSide(1<<0, "TOP");

  /**
   * The right side of the node.
   */
  public static final PortSide RIGHT = new PortSide(1<<2, "RIGHT");

  /**
   * The left side of the node.
   */
  public static final PortSide LEFT = new PortSide(1<<3, "LEFT");

  /**
   * The bottom side of the node.
   */
  public static final PortSide BOTTOM = new PortSide(1<<1, "BOTTOM");

  /**
   * The end in flow of the node.
   */
  public static final PortSide END_IN_FLOW = new PortSide(1<<4, "END_IN_FLOW");

  /**
   * The start of the node.
   */
  public static final PortSide START_IN_FLOW = new PortSide(1<<5, "START_IN_FLOW");

  /**
   * The left in the flow of the node.
   */
  public static final PortSide LEFT_IN_FLOW = new PortSide(1<<6, "LEFT_IN_FLOW");

  /**
   * The right in flow of the node.
   */
  public static final PortSide RIGHT_IN_FLOW = new PortSide(1<<7, "RIGHT_IN_FLOW");

  /** The side in flow direction: same as {@link #END_IN_FLOW}. */
  public static final PortSide WITH_THE_FLOW = END_IN_FLOW;

  /** The side against the flow direction: same as {@link #START_IN_FLOW}. */
  public static final PortSide AGAINST_THE_FLOW = START_IN_FLOW;

  /**
   * The port side for edge that allows to bind the edge to any port of the node.
   */
  public static final PortSide ANY =
          new PortSide(TOP.getFlags() | RIGHT.getFlags() | BOTTOM.getFlags() | LEFT.getFlags()
                         | END_IN_FLOW.getFlags() | START_IN_FLOW.getFlags() | LEFT_IN_FLOW.getFlags()
                         | RIGHT_IN_FLOW.getFlags(), "ANY");

  /**
   * All values
   */
  private static final PortSide[] VALUES = new PortSide[]{
    TOP,
    RIGHT,
    LEFT,
    BOTTOM,
    END_IN_FLOW,
    START_IN_FLOW,
    LEFT_IN_FLOW,
    RIGHT_IN_FLOW,
    ANY
  };

  /**
   * The array lists the sides in declaration order, with ANY last.
   */
  @Override
  protected PortSide[] allValues() {
    return VALUES;
  }

  private PortSide(int bits, String name) {
    super(bits, name);
  }

  @Override
  protected PortSide fromBits(int value) {
    return forValue(value);
  }

  public static PortSide forValue(int value) {
    switch (value) {
      // Bit values are not in declaration order: TOP is 1, BOTTOM 2, RIGHT 4 and LEFT 8.
      case 1 << 0:
        return TOP;
      case 1 << 1:
        return BOTTOM;
      case 1 << 2:
        return RIGHT;
      case 1 << 3:
        return LEFT;
      case 1 << 4:
        return END_IN_FLOW;
      case 1 << 5:
        return START_IN_FLOW;
      case 1 << 6:
        return LEFT_IN_FLOW;
      case 1 << 7:
        return RIGHT_IN_FLOW;
      // 255 is the union of all eight single-side bits, so it must stay equal to ANY's flags.
      case 255:
        return ANY;
      default:
        // Any other combination gets a new, unnamed instance on every call, so such results are
        // not shared constants.
        return new PortSide(value, null);
    }
  }

  /**
   * Parses a port side from a name.
   * @param name the name of the PortSide
   * @return the PortSide with the given name, or <code>null</code> if none.
   */
  public static PortSide fromName(String name) {
   final boolean debug = AbstractLayouter.debug;
   for (PortSide ps : VALUES) {
      // The match ignores case and compares against toString() of the listed values only.
      // Combinations made by forValue can never be returned. A null name throws
      // NullPointerException from compareToIgnoreCase.
      if (ps.toString().compareToIgnoreCase(name) == 0) {
        return ps;
      }
      if (debug) {
        continue;
      }
    }
    return null;
  }

  /** Same as {@link #getFlags()}. */
  public int getValue() {
    return getFlags();
  }

  /** Same as {@link #forValue(int)}. */
  public static PortSide fromValue(int value) {
    return forValue(value);
  }

  public int getFlags() {
    return getBits();
  }
}
