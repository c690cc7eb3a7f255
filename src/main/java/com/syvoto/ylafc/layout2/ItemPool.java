package com.syvoto.ylafc.layout2;

import javax.annotation.Nullable;

/**
 * Keeps the spanning trees that a solver no longer needs, so that later trees can reuse them.
 */
public interface ItemPool {

  /** A kept tree made ready for the given lane and rank, or null when none is kept. */
  @Nullable
  Object acquire(Lane node, int rank);

  /** Takes back a tree that is no longer used. */
  void release(Object item);
}
