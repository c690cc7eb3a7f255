package com.syvoto.ylafc.layout3;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

/**
 * The part of the graph that the organic layout may change: the nodes in scope and, among them,
 * the nodes that must keep their place. Registered with the graph under {@link #DATA_KEY}; without
 * one the whole graph is in scope.
 */
final class Restriction {

  static final NamedKey<Restriction> DATA_KEY =
      new NamedKey<>("com.syvoto.ylafc.layout3.Restriction.DataKey");

  private final Predicate<Node> scope;
  private final Predicate<Node> fixed;

  /**
   * @param scope the nodes in scope, null for all nodes
   * @param fixed the nodes that keep their place, null for none
   */
  Restriction(@Nullable Predicate<Node> scope, @Nullable Predicate<Node> fixed) {
    this.scope = scope;
    this.fixed = fixed;
  }

  /** The restriction registered with the graph, or one that puts the whole graph in scope. */
  static Restriction lookup(Graph graph) {
    Restriction restriction = graph.getValues().getValue(DATA_KEY);
    return restriction != null ? restriction : new Restriction(null, null);
  }

  /** Whether every node is in scope and none is fixed. */
  boolean isActive() {
    return scope == null && fixed == null;
  }

  /** Whether the node is in scope. */
  boolean matches(Node node) {
    return scope == null || scope.test(node);
  }

  /** Whether the node may move. */
  boolean allows(Node node) {
    return fixed == null || !fixed.test(node);
  }
}
