package com.syvoto.ylafc.layout.placement;

/**
 * The direction in which {@link StackLabelLayout} stacks the children of a node: in rows
 * ({@link #HORIZONTAL}), in columns ({@link #VERTICAL}), or whichever of the two needs less area
 * ({@link #AUTOMATIC}).
 */
public enum OrientationMode {
  HORIZONTAL,

  VERTICAL,

  AUTOMATIC
}
