package com.syvoto.ylafc.graph;

import javax.annotation.Nullable;

/** Unchecked exception with an optional message. */
public final class LayoutException extends RuntimeException {
  public LayoutException(@Nullable String s) {
    super(s);
  }

  /**
   * The no-argument form passes an empty message instead of null.
   */
  public LayoutException() {
    this("");
  }
}
