package com.syvoto.ylafc.util;

/**
 * Base of the enum-like flag classes: each value is a bit mask with an optional name. Named
 * constants are declared by the subclass; combinations are made with {@link #or} and
 * {@link #unionOf} and mapped back to a constant (or a new unnamed value) by {@link #fromBits}.
 *
 * @param <T> the subclass
 */
public abstract class BitFlags<T extends BitFlags<T>> {
  private final int bits;
  private final String name;

  protected BitFlags(int bits, String name) {
    this.bits = bits;
    this.name = name;
  }

  /** Returns the named constants of the subclass. */
  protected abstract T[] allValues();

  /** Returns the value with the given bits: a named constant or a new unnamed value. */
  protected abstract T fromBits(int bits);

  public final int getBits() {
    return bits;
  }

  /** Returns the value holding the bits of this value and of the other one. */
  public final T or(T other) {
    return fromBits(bits | other.getBits());
  }

  /** Returns the value holding the bits that this value and the other one share. */
  public final T and(T other) {
    return fromBits(bits & other.getBits());
  }

  /** Returns whether all bits of the other value are set in this one. */
  public final boolean includes(T other) {
    return (bits & other.getBits()) == other.getBits();
  }

  /** Returns whether this value and the other one share at least one bit. */
  public boolean intersects(T other) {
    return (bits & other.getBits()) != 0;
  }

  /** Returns the union of both values; a null value counts as no bits. */
  public static <T extends BitFlags<T>> T unionOf(T a, T b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    return a.or(b);
  }

  @Override
  public boolean equals(Object o) {
    return o == this || o != null && o.getClass() == getClass() && ((BitFlags<?>) o).bits == bits;
  }

  @Override
  public int hashCode() {
    return bits;
  }

  /**
   * Returns the name; an unnamed value lists the names of the constants whose bits it holds,
   * separated by ", ".
   */
  @Override
  public String toString() {
    if (name != null) {
      return name;
    }
    final StringBuilder sb = new StringBuilder();
    for (T value : allValues()) {
      final int b = value.getBits();
      if (b != 0 && (bits & b) == b) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(value);
      }
    }
    return sb.length() > 0 ? sb.toString() : String.valueOf(bits);
  }
}
