package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

/**
 * The layers that a group node covers: the range from the first to the last layer of its members.
 * The port distribution reads it to tell whether the far end of an edge lies above, below or
 * within the group. Built by {@link ConfigValue#prepare(GraphItemContext)}.
 */
final class NodeSideInfo {
  /** The group node. */
  @Nonnull
  final Node node;
  /** The index of the first layer; Integer.MAX_VALUE until a layer is included. */
  final Slot minSlot = new Slot(Integer.MAX_VALUE);
  /** The index of the last layer; Integer.MIN_VALUE until a layer is included. */
  final Slot maxSlot = new Slot(Integer.MIN_VALUE);

  NodeSideInfo(@Nonnull Node node) {
    this.node = node;
  }

  /** Widens the range so that it covers the layer with the given index. */
  final void include(int slot) {
    minSlot.value = Math.min(minSlot.value, slot);
    maxSlot.value = Math.max(maxSlot.value, slot);
  }

  /** One end of the range. */
  static final class Slot {
    private int value;

    Slot(int value) {
      this.value = value;
    }

    final int getValue() {
      return value;
    }
  }
}
