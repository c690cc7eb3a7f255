package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LayoutContext;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The subcomponents of a hierarchic layout: parts of the graph laid out by their own layout and
 * integrated into the layers afterwards.
 */
public final class SubcomponentData {
  private SubcomponentData() {
  }

  /**
   * One integrated subcomponent: its nodes and the layout that arranges them.
   */
  public static final class ComponentInfo {
    private final List<Node> nodes;
    private final LayoutContext layout;

    public ComponentInfo(@Nonnull List<Node> nodes, @Nonnull LayoutContext layout) {
      this.nodes = nodes;
      this.layout = layout;
    }

    @Nonnull
    public final List<Node> getNodes() {
      return nodes;
    }

    @Nonnull
    public final LayoutContext getLayout() {
      return layout;
    }
  }
}
