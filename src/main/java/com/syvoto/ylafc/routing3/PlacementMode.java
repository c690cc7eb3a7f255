/*
 * Two placement modes, COMPACT and TOPMOST, each with an integer code; fromCode converts a code
 * back and rejects unknown codes with IllegalArgumentException.
 */
package com.syvoto.ylafc.routing3;

public enum PlacementMode {
  COMPACT(0),
  TOPMOST(1);

  private final int code;

  PlacementMode(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public static final PlacementMode fromCode(final int codeid) {
    for (PlacementMode e : values()) {
      if (codeid == e.code) {
        return e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + codeid);
  }
}
