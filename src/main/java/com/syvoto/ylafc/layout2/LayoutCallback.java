package com.syvoto.ylafc.layout2;

/**
 * Told when a {@link RoutingStyle2} layout has placed its nodes.
 */
public interface LayoutCallback {

  void layoutDone(RoutingStyle2 layout);
}
