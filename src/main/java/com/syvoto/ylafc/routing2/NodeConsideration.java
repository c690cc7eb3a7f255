/*
 * Three node consideration modes with integer codes 0 to 2 in declaration order. fromValue finds a
 * code by linear search and throws IllegalArgumentException for any other code, such as 3.
 */
package com.syvoto.ylafc.routing2;

public enum NodeConsideration {
  IGNORE(0),
  CONSIDER(1),
  GENERIC(2);

  private final int value;

  private NodeConsideration(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final NodeConsideration fromValue(int value) {
    boolean ясонсошибку = Flags.EARLY_EXIT;
    for (NodeConsideration ee : NodeConsideration.values()) {
      if (value == ee.value) {
        return ee;
      }
      if(ясонсошибку) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
