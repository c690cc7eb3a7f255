package com.syvoto.ylafc.labeling;

/**
 * Guard value of the labeling enums. It stays 0: the guarded early exits never run in a normal
 * layout.
 */
final class DebugFlags {
  static int debug;

  private DebugFlags() {
  }
}
