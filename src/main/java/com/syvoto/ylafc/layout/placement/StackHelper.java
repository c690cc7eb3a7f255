package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;

import javax.annotation.Nonnull;

/**
 * Turns the placement styles that the compact placer chose into the placers of the nodes.
 */
final class StackHelper {

  /**
   * The strategy memento: under this key the graph may hold a map in which the compact placer finds
   * the {@link StackType} of each node from an earlier layout and stores the one it used now.
   */
  static final NamedKey<Object> STACK_TYPE_KEY = ObjectKeys.NODE_KEY_FUNCTION_KEY;

  /** The placement style of a node, as kept in the strategy memento. */
  static final class StackType {
    final LayoutStyle2 style;

    StackType(@Nonnull LayoutStyle2 style) {
      this.style = style;
    }
  }

  /** The compact placer's information of one node during a tree layout: where its placer is kept. */
  static final class NodeStack {
    private final Node node;
    private final Cache<Node, Placer> placers;
    private final StackHelper helper = new StackHelper();

    NodeStack(@Nonnull Node node, @Nonnull Cache<Node, Placer> placers) {
      this.node = node;
      this.placers = placers;
    }

    /** Makes the placer the one that lays out the node's subtree in this layout. */
    void setPlacer(@Nonnull Placer placer) {
      placers.put2(node, placer);
    }

    @Nonnull
    Placer getPlacer() {
      return placers.get2(node);
    }

    @Nonnull
    StackHelper getHelper() {
      return helper;
    }
  }

  /**
   * The placer of the given style; a stacked node gets the {@link LayoutStyle2#STACKED} arrangement
   * instead of the row or column.
   */
  @Nonnull
  Placer createPlacer(@Nonnull Node node, @Nonnull LayoutStyle2 style, boolean stacked) {
    switch (style) {
      case HORIZONTAL:
      case VERTICAL:
        return new StylePlacer(stacked ? LayoutStyle2.STACKED : style);
      case VERTICAL_LEAFS:
      case STACKED:
        return new StylePlacer(style);
      case ASSISTANT:
        return new AssistantPlacer();
      default:
        throw new IllegalArgumentException("No placer for style " + style + " of " + node);
    }
  }
}
