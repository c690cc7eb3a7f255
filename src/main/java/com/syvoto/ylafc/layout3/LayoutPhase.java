/*
 * Names the layout phases with integer codes; fromValue scans the constants for a matching code
 * and throws IllegalArgumentException when none has it.
 */
package com.syvoto.ylafc.layout3;

enum LayoutPhase {
  PHASE1_INITIALIZE(0),
  PHASE2_GLOBAL_CONSTRAINTS(1),
  /**
   * Declared third but coded 5, so declaration order differs from code order.
   */
  PHASE_OPTIONAL_ALIGNMENT_CORRECTION(5),
  PHASE3_ALL_CONSTRAINTS(2),
  PHASE4_FINALIZE(3),
  PROCESS_FINISHED(4);
  private final int value;

  LayoutPhase(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final LayoutPhase fromValue(int value) {
    boolean cancelled = LayoutContext2.Flags.cancelled;
    for (LayoutPhase v : values()) {
      if (value == v.value) {
        return v;
      }
      if (cancelled) {
        continue;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
