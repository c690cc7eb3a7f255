package com.syvoto.ylafc.util;

public interface Copyable {

  /**
   * This is public here, unlike the protected Object.clone, so callers can copy through the
   * interface.
   */
  Object clone();

}
