/*
 * Gives each edge label mode a fixed integer code, and fromValue turns a code back into its
 * constant.
 */
package com.syvoto.ylafc.routing4;

public enum EdgeLabelMode {

  /**
   * The implementation ignores edge labels.
   */
  IGNORE(0x0),

  /**
   * The implementation considers only labels of unaffected edges.
   */
  CONSIDER_UNAFFECTED_EDGE_LABELS(0x1),

  INTEGRATED(0x2),

  GENERIC(0x3);

  private final int value;

  EdgeLabelMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Scans the constants in declaration order and returns the one with a matching code, so 2 gives
   * INTEGRATED; any other code, such as 4, throws IllegalArgumentException.
   */
  public static final EdgeLabelMode fromValue(int value) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    try {

      for (EdgeLabelMode v : EdgeLabelMode.values()) {
        if (value == v.value) {
          return v;
        }
        if (debug) {
          continue;
        }
      }
      throw new IllegalArgumentException("Enum has no value " + value);
    } catch (IllegalArgumentException e){
      throw e;}
  }
}
