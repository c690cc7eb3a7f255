/*
 * Fixed-length int table whose reads clamp high indices to the final entry.
 */
package com.syvoto.ylafc.layout.placement;

final class IntTable {

  private final int[] values;
  private final int length;

  public IntTable(int length) {
    this.values = new int[length];
    this.length = length;
  }

  public final void put(int index, int value) {
    values[index] = value;
  }

  // Indices past the end yield the last value.
  public final int at(int at) {
    // Example: with length 3, at(7) reads values[2]; a negative index or a zero-length table
    // throws.
    return at > getLength() - 1 ? values[getLength() - 1] : values[at];
  }

  public final int getLength() {
    return length;
  }
}
