package com.syvoto.ylafc.layout3;

/**
 * The region that the organic layout's drawing has to fit in. NONE, the only restriction that its
 * callers set, leaves the drawing free.
 */
public enum OutputRestriction {
  NONE
}
