package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

/**
 * The keys under which the end node pairs of the graph and their node indices are registered.
 */
final class Endpoints {

  /** The end node pairs of the graph, one value for the whole graph. */
  static final NamedKey<Endpoint[]> ENDPOINTS =
      new NamedKey<Endpoint[]>("com.syvoto.ylafc.routing3.Endpoints.Endpoints", null);

  /** For each node the indices of the source and the target of its pair. */
  static final NamedKey<int[]> INDEX_KEY =
      new NamedKey<int[]>("com.syvoto.ylafc.routing3.Endpoints.Indices", null);

  private Endpoints() {
  }

  /** One end node pair: the target takes the anchors of the source. */
  static final class Endpoint extends EdgeRecord {
    Endpoint(@Nonnull Node source, @Nonnull Node target) {
      super(source, target);
    }
  }
}
