package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;

/**
 * Interface representing a node shape which is capable of calculating
 * the perimeter point of the shape given the requested direction. 
 */
interface IntersectionCalculator {
  
  /**
   * Computes the intersection point for a node shape.
   * @param bounds the bounds of the node
   * @param centerRelativeInX the x coordinate of the current edge end point, relative to the center of the node
   * @param centerRelativeInY the y coordinate of the current edge end point, relative to the center of the node
   * @param infinityDirX the x component of the normalized direction of the edge segment towards the end point
   * @param infinityDirY the y component of the normalized direction of the edge segment towards the end point
   * @return the intersection point relative to the center of the node, or <code>null</code>
   */
  Point calculate(BoundsRect bounds, double centerRelativeInX, double centerRelativeInY, double infinityDirX, double infinityDirY);
}
