package com.syvoto.ylafc.layout3;

/**
 * Computes a displacement vector for a given position.
 */
interface Displacer {
  /**
   * Computes a displacement vector of node for the current control point.
   * node The vertex for which the displacement has to be computed.
   * context The layout context.
   * result The resulting vector.
   * the displacement vector (i.e. result).
   */
  public Point3D displace(LayoutContext2.Flags node, LayoutContext context, Point3D result);
}
