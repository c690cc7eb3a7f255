package com.syvoto.ylafc.routing;

/**
 * Guard flags of the routing stages. All of them stay false: the guarded branches (early exits,
 * watch-dog breaks and alternate paths) never run in a normal layout.
 */
public final class Flags {
  static boolean DEBUG;
  static boolean ENABLED;
  public static boolean debug;
  static boolean enabled;
  static boolean flag;
  static boolean abort;
  static boolean stop;
  static boolean alternate;

  private Flags() {
  }

  /** Common base of the per-element records that the stages keep in their maps. */
  abstract static class Base {
  }
}
