/*
 * Enum of which labels an operation targets, each with a fixed int code that fromValue maps back
 * and rejects when unknown.
 */
package com.syvoto.ylafc.labeling;

public enum LabelTarget {
  ALL(0),
  EDGE_LABELS(1),
  NODE_LABELS(2);

  private final int value;

  LabelTarget(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static LabelTarget fromValue(int value) {
    for (final LabelTarget labelTarget : LabelTarget.values()) {
      if (value == labelTarget.value) {
        return labelTarget;
      }
    }

    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
