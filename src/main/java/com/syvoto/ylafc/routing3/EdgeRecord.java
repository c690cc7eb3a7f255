package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Node;

/**
 * A pair of nodes that stand for the two ends of one connection, in its direction.
 */
class EdgeRecord {
  @Nonnull
  final Node source;
  @Nonnull
  final Node target;

  EdgeRecord(@Nonnull Node source, @Nonnull Node target) {
    this.source = source;
    this.target = target;
  }
}
