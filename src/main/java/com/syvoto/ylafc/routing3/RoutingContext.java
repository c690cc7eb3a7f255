package com.syvoto.ylafc.routing3;

/**
 * Tracing switch of the hierarchic layout's steps. The steps read {@link #ENABLE_DEBUGGING} before
 * their loops; any value other than 0 makes them stop after the first round, so it stays 0.
 */
final class RoutingContext {

  /** 0: tracing off. */
  static final int ENABLE_DEBUGGING = 0;

  private RoutingContext() {
  }
}
