package com.syvoto.ylafc.labeling;

/**
 * Guard value of the port-candidate helpers. It stays 0: the guarded early exits never run in a
 * normal layout.
 */
final class Switches {
  static int mode;

  private Switches() {
  }
}
