/*
 * Callback that receives a non-null graph and one of its nodes.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

public interface NodeVisitor {

  void visit(@Nonnull Graph graph, @Nonnull Node node);
}
