package com.syvoto.ylafc.bcc;

/**
 * Shape of the edges drawn by the circular layout.
 */
public enum CurveStyle {
  /**
   * Edges are drawn as straight lines.
   */
  STRAIGHT_LINE,

  /**
   * Edges are drawn as curves.
   */
  CURVED
}
