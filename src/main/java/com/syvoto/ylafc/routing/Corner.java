package com.syvoto.ylafc.routing;

/**
 * A connection between two nodes of the planarity test ({@link NodeChain}s and
 * {@link RoutedPath}s): an edge of the graph or a shortcut that joins two nodes of the outer side
 * directly (see {@link BaseRouter#joinShortcuts}). Each end node keeps the corner in its
 * {@link Graph2}. invert() turns the corner's orientation round; it is undone by a second invert().
 */
final class Corner implements RankedNode {
  private AbstractShortcutNode first;
  private final AbstractShortcutNode second;
  private final boolean shortcut;
  private boolean inverted;
  /** The graph edge that the corner stands for; null for a shortcut or a link of the search. */
  private final com.syvoto.ylafc.graph.Edge edge;
  private int weight = 1;
  private boolean routed;

  Corner(AbstractShortcutNode first, AbstractShortcutNode second, boolean shortcut) {
    this(first, second, shortcut, null);
  }

  Corner(AbstractShortcutNode first, AbstractShortcutNode second, boolean shortcut, com.syvoto.ylafc.graph.Edge edge) {
    this.first = first;
    this.second = second;
    this.shortcut = shortcut;
    this.edge = edge;
  }

  /**
   * The end node other than the given one. A root copy ({@link RoutedPath}) that was merged into
   * its chain (invalidated) counts as that chain.
   */
  final AbstractShortcutNode opposite(AbstractShortcutNode node) {
    AbstractShortcutNode one = resolve(first);
    return node == first || node == one ? resolve(second) : one;
  }

  private static AbstractShortcutNode resolve(AbstractShortcutNode node) {
    return node.isInvalid() ? node.getChain() : node;
  }

  /** The graph edge of the corner, null for a shortcut. */
  final com.syvoto.ylafc.graph.Edge getEdge() {
    return edge;
  }

  /** The weight of the corner in the walk distances: 1 unless a rank was set. */
  final int weight() {
    return weight;
  }

  @Override
  public final void setRank(int rank) {
    this.weight = rank;
  }

  /** Moves the first end (the ancestor chain of a return edge) to the node it is embedded at. */
  final void attach(AbstractShortcutNode node) {
    this.first = node;
  }

  /** Marks the return edge as embedded: the search does not route it again. */
  final void markRouted() {
    this.routed = true;
  }

  final boolean isRouted() {
    return routed;
  }

  /** Whether this is a shortcut rather than an edge of the graph. */
  final boolean isShortcut() {
    return shortcut;
  }

  /** Turns the orientation of the corner round. */
  final void invert() {
    inverted = !inverted;
  }

  /** Whether the orientation is turned round (an odd number of invert() calls). */
  final boolean isInverted() {
    return inverted;
  }

  /** The chain node that the corner leads from: its first end. */
  final NodeChain getChainNode() {
    return (NodeChain) first;
  }

  @Override
  public String toString() {
    return first.label() + (shortcut ? "~" : "-") + second.label();
  }
}
