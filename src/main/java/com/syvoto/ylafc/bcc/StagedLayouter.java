package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;

import javax.annotation.Nonnull;

/**
 * Base of the circular layouts: a run passes the graph through the orientation stage and the
 * component stage to {@link #process(Graph)}, which places the nodes. A disabled stage hands the
 * graph on unchanged.
 */
abstract class StagedLayouter extends AbstractLayouter {
  private final EdgeRoutingConfig components;
  private final OrientedLayouter orientation;

  StagedLayouter() {
    super((LayoutContext) null);
    this.components = new EdgeRoutingConfig(this::process);
    this.orientation = new OrientedLayouter(components, Orientation.TOP_TO_BOTTOM);
  }

  /**
   * @return the stage that lays out each connected component on its own and arranges the
   * components in rows.
   */
  @Nonnull
  public final EdgeRoutingConfig getLayouter() {
    return components;
  }

  /**
   * @return the stage that turns or mirrors the result.
   */
  @Nonnull
  public final OrientedLayouter getOrientation() {
    return orientation;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    orientation.apply(graph);
  }

  /**
   * Places the nodes of the graph as it reaches the core of this layout.
   */
  protected abstract void process(@Nonnull Graph graph);
}
