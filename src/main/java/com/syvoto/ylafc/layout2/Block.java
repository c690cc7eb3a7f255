package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * A part of the graph that a {@link LayerBlockLayouter} lays out on its own and then moves as a
 * whole: its nodes, its edges and the bounds it had after its layout.
 */
final class Block {
  final List<Node> nodes = new ArrayList<>();

  final List<Edge> edges = new ArrayList<>();

  /** The bounds of the laid out block; null until it is laid out. */
  Rectangle bounds;
}
