/*
 * Maps the four exit/entry direction pairs to the integer codes 0 to 3 and back; fromValue checks
 * every constant and throws for any other code.
 */
package com.syvoto.ylafc.routing4;

enum ExitEntryDirection {
  UP_UP(0),
  UP_DOWN(1),
  DOWN_UP(2),
  DOWN_DOWN(3);

  private final int value;

  ExitEntryDirection(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final ExitEntryDirection fromValue(int val) {
    for (ExitEntryDirection i : ExitEntryDirection.values()) {
      if (val == i.value) {
        return i;
      }
    }

    throw new IllegalArgumentException("Enum has no value " + val);
  }
}
