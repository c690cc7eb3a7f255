/*
 * Bit-flag values for dirty and improvement state, each holding a bit code and a name. Flags are
 * merged with combine and tested with contains. fromInt maps a code back to its constant, so the
 * base class's bit operations yield the shared instance when the code is known and a new unnamed
 * flag otherwise.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.util.BitFlags;

final class DirtyFlag extends BitFlags<DirtyFlag>
{
  /**
   * EDGES_DIRTY holds the bits of both OUT_EDGES_DIRTY and IN_EDGES_DIRTY, so combining those two
   * (0b0001 | 0b0010 = 0b0011) gives back this constant, which contains each of them.
   */
  public static final DirtyFlag EDGES_DIRTY = new DirtyFlag(0b0011, "EDGES_DIRTY");
  public static final DirtyFlag OUT_EDGES_DIRTY = new DirtyFlag(0b0001, "OUT_EDGES_DIRTY");
  public static final DirtyFlag IN_EDGES_DIRTY = new DirtyFlag(0b0010, "IN_EDGES_DIRTY");
  public static final DirtyFlag IMPROVED = new DirtyFlag(0b0100, "IMPROVED");
  /**
   * NOT_IMPROVED has no bits set, so combining it with another flag leaves that flag's bits
   * unchanged.
   */
  public static final DirtyFlag NOT_IMPROVED = new DirtyFlag(0b0000, "NOT_IMPROVED");

  private static final DirtyFlag[] VALUES = new DirtyFlag[]{
          EDGES_DIRTY,
          OUT_EDGES_DIRTY,
          IN_EDGES_DIRTY,
          IMPROVED,
          NOT_IMPROVED
  };

  @Override
  protected final DirtyFlag[] allValues() { return VALUES; }

  private DirtyFlag(int code, String name) {
    super(code, name);
  }

  @Override
  protected final DirtyFlag fromBits(int code) {
    return fromInt(code);
  }

  public static final DirtyFlag fromInt(int code) {
    switch(code) {
      case        0b0011:  return EDGES_DIRTY;
      case        0b0001:  return OUT_EDGES_DIRTY;
      case        0b0010:  return IN_EDGES_DIRTY;
      case        0b0100:  return IMPROVED;
      case        0b0000:  return NOT_IMPROVED;
      // A code that matches no constant, such as 0b0101, gets a new flag with no name, so such
      // results are a fresh instance on each call.
      default:  return new DirtyFlag(code, null);
    }
  }

  /**
   * Returns the constant whose string form matches the name, ignoring case, or null when none
   * does.
   */
  public static final DirtyFlag fromName(String name) {
    for (DirtyFlag value : DirtyFlag.VALUES) {
      // Case insensitive comparison
      if (value.toString().compareToIgnoreCase(name) == 0) { return value; }
    }
    return null; // name not found.
  }

  /** Whether every bit of the other flag is set in this one. */
  public final boolean contains(DirtyFlag other) {
    return includes(other);
  }

  /** The flag holding the bits of this flag and of the other one. */
  public final DirtyFlag combine(DirtyFlag other) {
    return or(other);
  }

  public int getValue () {
    return getBits();
  }
}
