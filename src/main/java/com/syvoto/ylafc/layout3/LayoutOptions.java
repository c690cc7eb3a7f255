package com.syvoto.ylafc.layout3;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

/**
 * Settings of ClusterLayouter, registered with the graph under {@link #OPTIONS_KEY}: whether the
 * cluster step runs, which nodes take the laid-out graph into their bounds, and which nodes stay
 * in the graph while it is fitted into them.
 */
final class LayoutOptions {

  static final NamedKey<LayoutOptions> OPTIONS_KEY =
      new NamedKey<>("com.syvoto.ylafc.layout3.LayoutOptions.OptionsKey");

  private final boolean enabled;
  private final boolean restrictedToSelection;
  private final Predicate<Node> accepted;
  private final Predicate<Node> kept;

  /**
   * @param enabled whether the cluster step runs at all
   * @param restrictedToSelection whether every node stays while the graph is fitted; otherwise
   *     only the kept nodes do
   * @param accepted the nodes that take the graph into their bounds
   * @param kept the nodes that stay while the graph is fitted
   */
  LayoutOptions(boolean enabled, boolean restrictedToSelection, @Nonnull Predicate<Node> accepted,
      @Nonnull Predicate<Node> kept) {
    this.enabled = enabled;
    this.restrictedToSelection = restrictedToSelection;
    this.accepted = accepted;
    this.kept = kept;
  }

  boolean isEnabled() {
    return enabled;
  }

  boolean isRestrictedToSelection() {
    return restrictedToSelection;
  }

  boolean accepts(Node node) {
    return accepted.test(node);
  }

  boolean isKept(Node node) {
    return kept.test(node);
  }
}
