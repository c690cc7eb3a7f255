package com.syvoto.ylafc.routing4;

public enum GroupLabelMode {
  IGNORE(0x0),

  CONSIDER(0x1),

  /**
   * This value specifies, that labels of groups are not considered as an obstacle by
   * the router.
   */
  IGNORE_GROUP_LABELS(0x2),

  GENERIC(0x3);

  private final int value;

  GroupLabelMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Inverse of getValue(): scans the constants for a matching value. An int that no constant
   * carries throws IllegalArgumentException.
   */
  public static final GroupLabelMode fromValue(int value) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    try {

      for (GroupLabelMode v : GroupLabelMode.values()) {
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
