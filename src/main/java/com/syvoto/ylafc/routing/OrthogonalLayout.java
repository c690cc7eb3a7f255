package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.layout2.IgnoreMode;
import com.syvoto.ylafc.layout2.LabelMode;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;

import javax.annotation.Nonnull;

/**
 * The orthogonal layout: every edge becomes a chain of horizontal and vertical segments. A run
 * passes the graph through the orientation stage and the component stage; each component is laid
 * out on its own by a {@link LayoutStage} (planarization, orthogonalization and compaction on a
 * grid), and the component stage arranges the components afterwards.
 */
public class OrthogonalLayout extends AbstractLayouter {
  private final EdgeRoutingConfig componentLayouter;
  private final OrientedLayouter orientation;
  private final LayoutStage stage;

  public OrthogonalLayout() {
    super((LayoutContext) null);
    this.componentLayouter = new EdgeRoutingConfig(this::layoutComponent);
    this.orientation = new OrientedLayouter(componentLayouter, Orientation.TOP_TO_BOTTOM);
    this.stage = new LayoutStage(orientation);
    this.stage.setResult(new SegmentLengths());
    setLayoutMode(LayoutMode.STRICT);
  }

  /** The core layout of one component, as the component stage runs it. */
  private void layoutComponent(@Nonnull Graph graph) {
    // The core reads and extends per-edge segment lengths under SEGMENT_LENGTHS while it runs (it
    // copies them onto the parts of split self-loops); as HierarchyLayouter does, it gets a
    // working map for the run when the caller registered none.
    if (graph.getDataRegistry().get(LayoutKeys.SEGMENT_LENGTHS) != null) {
      stage.layout(graph);
      return;
    }
    graph.getDataRegistry().put(SegmentLengths.class, LayoutKeys.SEGMENT_LENGTHS,
        ValueMaps.forEdges(SegmentLengths.class, (SegmentLengths) null));
    try {
      stage.layout(graph);
    } finally {
      graph.getDataRegistry().remove((TypedKey) LayoutKeys.SEGMENT_LENGTHS);
    }
  }

  /** Splits the graph into its components, lays out each and arranges them. */
  @Nonnull
  public EdgeRoutingConfig getComponentLayouter() {
    return componentLayouter;
  }

  /** The stage that turns or mirrors the result. */
  @Nonnull
  public OrientedLayouter getOrientation() {
    return orientation;
  }

  /** The segment lengths of edges that have none of their own. */
  @Nonnull
  public SegmentLengths getSegmentLengths() {
    return stage.getResult();
  }

  public void setLayoutMode(@Nonnull LayoutMode mode) {
    stage.setVerticalMode((short) mode.getValue());
  }

  /** The time after which the layout stops improving the result. */
  public void setTimeout(@Nonnull Duration timeout) {
    stage.setTimeout(timeout);
  }

  /** The grid spacing: nodes and bends lie on multiples of it. */
  public void setGridSpacing(int gridSpacing) {
    stage.setLimit(gridSpacing);
  }

  /** Whether edges are inserted into the planar drawing in the smoothed, incremental way. */
  public void setSmoothing(boolean smoothing) {
    stage.setSmoothing(smoothing);
  }

  /** Whether self-loops and the other edges hidden for the layout get their routes afterwards. */
  public void setRouteEdges(boolean routeEdges) {
    stage.setRouteEdges(routeEdges);
  }

  /** Whether the current drawing is the sketch the layout keeps (from-sketch mode). */
  public void setPrecomputed(boolean precomputed) {
    stage.setPrecomputed(precomputed);
  }

  /** How edge labels are handled: IGNORE leaves them out, the other modes fit them on the edges. */
  public void setLabelMode(@Nonnull LabelMode mode) {
    stage.setLabelMode((short) mode.getValue());
  }

  /** How node labels are handled: IGNORE leaves them out, the other modes keep room for them. */
  public void setIgnoreMode(@Nonnull IgnoreMode mode) {
    stage.setHorizontalMode((short) mode.getValue());
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    orientation.apply(graph);
  }
}
