package com.syvoto.ylafc.routing;

/**
 * A connection between two nodes of the planarity test ({@link NodeChain}s and
 * {@link RoutedPath}s): an edge of the graph or a shortcut that joins two nodes of the outer side
 * directly (see {@link BaseRouter#joinShortcuts}). Each end node keeps the corner in its
 * {@link Graph2}. flush() turns the corner's orientation round; it is undone by a second flush.
 */
final class Corner {
  private final AbstractShortcutNode first;
  private final AbstractShortcutNode second;
  private final boolean shortcut;
  private boolean inverted;

  Corner(AbstractShortcutNode first, AbstractShortcutNode second, boolean shortcut) {
    this.first = first;
    this.second = second;
    this.shortcut = shortcut;
  }

  /** The end node other than the given one. */
  final AbstractShortcutNode opposite(AbstractShortcutNode node) {
    return node == first ? second : first;
  }

  /** Same as {@link #opposite(AbstractShortcutNode)}. */
  final AbstractShortcutNode B(AbstractShortcutNode node) {
    return opposite(node);
  }

  /** Whether this is a shortcut rather than an edge of the graph. */
  final boolean E() {
    return shortcut;
  }

  /** Same as {@link #E()}. */
  final boolean F() {
    return E();
  }

  /** Turns the orientation of the corner round. */
  final void flush() {
    inverted = !inverted;
  }

  /** Whether the orientation is turned round (an odd number of flushes). */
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
