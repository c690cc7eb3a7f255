package com.syvoto.ylafc.layout.router;

/**
 * Guard flags of the router phases. They stay false: the guarded branches (early exits and
 * alternate paths) never run in a normal layout.
 */
final class Flags {
  static boolean debug;

  private Flags() {
  }
}
