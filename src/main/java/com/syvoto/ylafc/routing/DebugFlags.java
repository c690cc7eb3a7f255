package com.syvoto.ylafc.routing;

/**
 * Guard flags of the routing stages. Both stay false: the guarded branches (early exits and
 * watch-dog breaks) never run in a normal layout.
 */
final class DebugFlags {
  static boolean active;
  static boolean enabled;

  private DebugFlags() {
  }
}
