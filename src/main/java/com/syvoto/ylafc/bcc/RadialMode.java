package com.syvoto.ylafc.bcc;

/**
 * How star substructures (a root with leaves of degree one) are laid out.
 */
public enum RadialMode {
  /**
   * Star substructures are not handled on their own.
   */
  NONE,

  /**
   * Each star is laid out radially around its root.
   */
  RADIAL,

  /**
   * Each star is laid out radially around a center of its own, through which its edges run to the
   * root.
   */
  SEPARATED_RADIAL
}
