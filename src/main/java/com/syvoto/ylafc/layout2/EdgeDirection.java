/*
 * Defines three edge direction constants with integer codes 0, 1 and 2, and maps a code back to
 * its constant.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;

@ApiMarker @Deprecated
public enum EdgeDirection
{
  IN_EDGES(0),
  OUT_EDGES(1),
  IN_OUT_EDGES(2);

	private final int value;

  EdgeDirection(int value)
  {
    this.value = value;
  }

  public int getValue()
  {
    return this.value;
  }

  /**
   * Linear search over the constants. A code other than 0, 1 or 2 throws IllegalArgumentException.
   */
  public static final EdgeDirection fromValue(int value) {
      EdgeDirection[] types = values();
      for (EdgeDirection type : types) {
          if (value == type.value) {
              return type;
          }
      }
      throw new IllegalArgumentException("Enum has no value " + value);
  }
}
