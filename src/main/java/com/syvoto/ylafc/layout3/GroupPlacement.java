package com.syvoto.ylafc.layout3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Groups that a grid layout places as a whole.
 */
final class GroupPlacement {

  private GroupPlacement() {
  }

  /**
   * A group as {@link AbstractGridLayout.WrappedNode} shows it to the layout: the graph that holds
   * it, the node that stands for it, whether it is fixed, and its bounds.
   */
  interface Group {
    Graph getChildNodes();

    Node getParentNode();

    boolean getTag();

    @Nonnull
    Rectangle getPosition();
  }
}
