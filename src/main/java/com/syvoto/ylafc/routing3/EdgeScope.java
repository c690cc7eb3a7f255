/*
 * Enumerates three edge-selection scopes, each tied to a fixed integer code (0, 1, 2) that
 * fromCode maps back to its constant.
 */
package com.syvoto.ylafc.routing3;

/**
 * Selects which edges are taken into account.
 */
enum EdgeScope {
  ALL(0),
  TARGET(1),
  NON_TARGET(2);


  private final int code;


  EdgeScope(final int code) {
    this.code = code;
  }


  public int getCode() {
    return code;
  }


  /**
   * Linear search over all constants; any other code, such as 3, throws IllegalArgumentException.
   */
  public static final EdgeScope fromCode(final int code) {
    for (final EdgeScope s : EdgeScope.values()) {
      if (code == s.code) {
        return s;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
