/*
 * Maps four node ordering modes to fixed integer codes and back; each constant keeps its code in a
 * final field.
 */
package com.syvoto.ylafc.layout;

enum NodeOrderingMode {
  DEFAULT(0), PIVOT(1), LOCAL(2), RANDOM(3);
  
  private final int value;

  private NodeOrderingMode(final int value) {
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }
  
  /**
   * Scans every constant linearly, so fromValue(2) returns LOCAL, while fromValue(4) matches
   * nothing and throws IllegalArgumentException.
   */
  public final static NodeOrderingMode fromValue(final int value) {
    for (final NodeOrderingMode c : NodeOrderingMode.values()) {
      try {
        if (value == c.value) {
          return c;
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }
    }
    
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
