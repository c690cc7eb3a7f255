package com.syvoto.ylafc.bcc;

/**
 * Guard values of the circular layout classes. Both stay 0: the guarded early exits and breaks
 * never run in a normal layout.
 */
final class BccFlags {
  static int flag;
  static int value;

  private BccFlags() {
  }
}
