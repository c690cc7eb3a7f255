package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.util.BitFlags;

/**
 * The positions of an edge label: along the edge at the source, the middle or the target, and
 * across it above the path (START), on it (ANY) or below it (END). The placement-mode names
 * (TOP_LEFT ... BOTTOM_RIGHT) are the same nine positions seen with the edge running left to
 * right. SOURCE_SIDE/TARGET_SIDE and SOURCE_ANCHOR/TARGET_ANCHOR are extra bits that keep the
 * label beside the end node and anchored at the port.
 */
public final class EdgeKeys extends BitFlags<EdgeKeys> {

  /** Above the path near the source. */
  public static final EdgeKeys SOURCE_START = new EdgeKeys(0x01, "SOURCE_START");
  /** On the path near the source. */
  public static final EdgeKeys SOURCE_ANY = new EdgeKeys(0x02, "SOURCE_ANY");
  /** Below the path near the source. */
  public static final EdgeKeys SOURCE_END = new EdgeKeys(0x04, "SOURCE_END");
  /** Above the path at its middle. */
  public static final EdgeKeys SOURCE_MIDDLE = new EdgeKeys(0x08, "SOURCE_MIDDLE");
  /** On the path at its middle. */
  public static final EdgeKeys MIDDLE_START = new EdgeKeys(0x10, "MIDDLE_START");
  /** Below the path at its middle. */
  public static final EdgeKeys MIDDLE_END = new EdgeKeys(0x20, "MIDDLE_END");
  /** Above the path near the target. */
  public static final EdgeKeys TARGET_START = new EdgeKeys(0x40, "TARGET_START");
  /** On the path near the target. */
  public static final EdgeKeys TARGET_ANY = new EdgeKeys(0x80, "TARGET_ANY");
  /** Below the path near the target. */
  public static final EdgeKeys TARGET_END = new EdgeKeys(0x100, "TARGET_END");

  public static final EdgeKeys SOURCE_SIDE = new EdgeKeys(0x200, "SOURCE_SIDE");
  public static final EdgeKeys TARGET_SIDE = new EdgeKeys(0x400, "TARGET_SIDE");
  public static final EdgeKeys SOURCE_ANCHOR = new EdgeKeys(0x800, "SOURCE_ANCHOR");
  public static final EdgeKeys TARGET_ANCHOR = new EdgeKeys(0x1000, "TARGET_ANCHOR");

  public static final EdgeKeys TOP_LEFT = SOURCE_START;
  public static final EdgeKeys TOP = SOURCE_MIDDLE;
  public static final EdgeKeys TOP_RIGHT = TARGET_START;
  public static final EdgeKeys LEFT = SOURCE_ANY;
  public static final EdgeKeys CENTER = MIDDLE_START;
  public static final EdgeKeys RIGHT = TARGET_ANY;
  public static final EdgeKeys BOTTOM_LEFT = SOURCE_END;
  public static final EdgeKeys BOTTOM = MIDDLE_END;
  public static final EdgeKeys BOTTOM_RIGHT = TARGET_END;

  /** All nine positions. */
  public static final EdgeKeys DEFAULT = new EdgeKeys(0x1FF, "DEFAULT");

  /** Must stay below the constants it lists, which are initialised in textual order. */
  private static final EdgeKeys[] ALL_VALUES = {
      SOURCE_START, SOURCE_ANY, SOURCE_END, SOURCE_MIDDLE, MIDDLE_START, MIDDLE_END, TARGET_START,
      TARGET_ANY, TARGET_END, SOURCE_SIDE, TARGET_SIDE, SOURCE_ANCHOR, TARGET_ANCHOR, DEFAULT
  };

  private EdgeKeys(int bits, String name) {
    super(bits, name);
  }

  @Override
  protected EdgeKeys[] allValues() {
    return ALL_VALUES;
  }

  /** A named constant with the given bits, or a new unnamed value. */
  @Override
  protected EdgeKeys fromBits(int bits) {
    for (EdgeKeys value : ALL_VALUES) {
      if (value.getBits() == bits) {
        return value;
      }
    }
    return new EdgeKeys(bits, null);
  }

  /** The value holding the bits of this value and of the other one. */
  public EdgeKeys with(EdgeKeys other) {
    return or(other);
  }

  /** The bit value of this position (1 for SOURCE_START up to 0x100 for TARGET_END). */
  public int getLevel() {
    return getBits();
  }
}
