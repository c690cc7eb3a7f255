package com.syvoto.ylafc.layout2;

/**
 * Which point or area of an item stays in place when a layout is anchored: one of its corners,
 * its center, its whole bounds, or nothing.
 */
public enum AnchoringPolicy {
  NONE,
  CENTER,
  UPPER_LEFT,
  UPPER_RIGHT,
  LOWER_RIGHT,
  LOWER_LEFT,
  BOUNDS
}
