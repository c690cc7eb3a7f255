package com.syvoto.ylafc.layout.placement;

/**
 * Where {@link StackLabelLayout} puts the root of the stacked children and how the edges reach
 * them: the root at the corner of the stack ({@link #CORNER}), at the corner with the edge labels
 * moved back towards the root ({@link #CORNER_COMPACT}), or centered over the stack, whose halves
 * then stand on both sides of a shared trunk ({@link #CENTER}).
 */
public enum PortAlignment {
  CORNER,

  CORNER_COMPACT,

  CENTER
}
