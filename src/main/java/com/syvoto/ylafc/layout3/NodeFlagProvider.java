package com.syvoto.ylafc.layout3;

import java.util.function.Predicate;

import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

/**
 * Tells which nodes are flagged. Registered with the graph under {@link #FLAG_KEY}; while it is
 * enabled, only flagged nodes get the ring sources of {@link RingLayoutStage}.
 */
final class NodeFlagProvider {

  static final NamedKey<NodeFlagProvider> FLAG_KEY =
      new NamedKey<>("com.syvoto.ylafc.layout3.NodeFlagProvider.FLAG_KEY");

  private final Predicate<Node> flagged;
  private final boolean enabled;

  /**
   * @param flagged the flagged nodes
   * @param enabled whether the flags are to be used at all
   */
  NodeFlagProvider(Predicate<Node> flagged, boolean enabled) {
    this.flagged = flagged;
    this.enabled = enabled;
  }

  boolean isEnabled() {
    return enabled;
  }

  boolean isFlagged(Node node) {
    return flagged.test(node);
  }
}
