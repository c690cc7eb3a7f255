package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

/**
 * Callback that selects nodes of a graph.
 */
@Deprecated
@ApiMarker
public interface NodeSelector {
  /**
   * Selects nodes of the given graph.
   * @param view the graph to select nodes from.
   * @return the selected nodes.
   */
  @Nonnull
  Iterable<Node> select(@Nonnull Graph view);
}
