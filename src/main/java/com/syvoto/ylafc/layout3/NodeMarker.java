package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The nodes that {@link TrackAligner} moves into their grid cells instead of fitting the grid to
 * them. It is registered on the graph under {@link #MARKER_KEY}; without one no node is marked.
 */
final class NodeMarker {
  static final NamedKey<NodeMarker> MARKER_KEY =
      new NamedKey<NodeMarker>("com.syvoto.ylafc.layout3.NodeMarker.MARKER_KEY");

  /** Marks no node: what the aligner uses when the graph holds no marker. */
  static final NodeMarker NONE = new NodeMarker(Collections.<Node>emptySet());

  private final Set<Node> marked;

  NodeMarker(Collection<Node> nodes) {
    this.marked = new HashSet<>(nodes);
  }

  boolean isMarked(@Nullable Object node) {
    return node != null && marked.contains(node);
  }
}
