package com.syvoto.ylafc.routing;

/**
 * Receives a whole-number width, for example the width that a visited interval gives.
 */
public interface WidthTarget {
  /**
   * Sets the width of this target.
   */
  void setWidth(int width);
}
