package com.syvoto.ylafc.layout2;

/**
 * The operations of a {@link TransformStep}.
 */
public enum SpringNode {
  /** Mirrors at a horizontal line (y changes). */
  MIRROR_X_AXIS,
  /** Mirrors at a vertical line (x changes). */
  MIRROR_Y_AXIS,
  ROTATE,
  SCALE,
  TRANSLATE
}
