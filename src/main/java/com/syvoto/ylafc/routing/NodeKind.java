package com.syvoto.ylafc.routing;

/**
 * What a node of the planarized graph stands for: a node of the input, a crossing of two edges or
 * a node on the border of the drawing.
 */
enum NodeKind {
  VERTEX,
  CROSSING,
  BORDER
}
