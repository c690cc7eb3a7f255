/*
 * Defines two bit-flag objective kinds, CROSSINGS (bit 1) and EDGE_LENGTH (bit 2), kept in ALL.
 * fromBits and fromId map ids back to these shared constants, and matches tests whether this value
 * includes another kind's bits.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.util.BitFlags;

/***
 * The kinds of objectives.
 */

final class ObjectiveKind extends BitFlags<ObjectiveKind> {

  @Override
  protected final ObjectiveKind[] allValues() {
    return ALL;
  }

  private ObjectiveKind(int bits, String name) {
    super(bits, name);
  }

  @Override
  protected final ObjectiveKind fromBits(int bits) {
    return fromId(bits);
  }

  public static final ObjectiveKind CROSSINGS = new ObjectiveKind(
      1,
      "CROSSINGS");

  public static final ObjectiveKind EDGE_LENGTH = new ObjectiveKind(
      2,
      "EDGE_LENGTH");

  /**
   ALL, list of all possible values of ObjectiveKind
   */
  private static final ObjectiveKind ALL[] = {
      CROSSINGS, EDGE_LENGTH
  };

  public static final ObjectiveKind fromId(int id) {
    switch (id) {
      case 1:
        return CROSSINGS;
      case 2:
        return EDGE_LENGTH;
    }
    // Any other id, for example 3, which holds both bits, gets a new unnamed instance instead of a
    // shared constant.
    return new ObjectiveKind(id, null);
  }

  public static final ObjectiveKind fromName(String name) {
    for (ObjectiveKind b : ALL) {
      // Compares each constant's toString ignoring case, and returns null when none matches.
      if (b.toString().compareToIgnoreCase(name) == 0) {
        return b;
      }

      if (LayoutContext2.Flags.flag) {
        break;
      }
    }
    return null;
  }

  public int getId() {
    return getBits();
  }

  /** Whether this combination holds all bits of the given kind. */
  public final boolean matches(ObjectiveKind kind) {
    return includes(kind);
  }
}
