package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LayoutContext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A stage that runs its core layout and then moves the nodes and bends back so that the center of
 * the node bounds is where it was before the layout. A graph without nodes is only laid out.
 */
final class CenteringStep extends AbstractLayouter {

  CenteringStep() {
    this(null);
  }

  CenteringStep(@Nullable LayoutContext core) {
    super(core);
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    if (graph.getNodes().size() == 0) {
      notifyListener(graph);
      return;
    }
    Rectangle before = EdgeRouteUtils.computeNodeBounds(graph.getNodes());
    notifyListener(graph);
    Rectangle after = EdgeRouteUtils.computeNodeBounds(graph.getNodes());
    double dx = Geometry.centerX(before) - Geometry.centerX(after);
    double dy = Geometry.centerY(before) - Geometry.centerY(after);
    if (dx != 0 || dy != 0) {
      EdgeRouteUtils.moveNodesAndBends(graph, graph.getNodes(), dx, dy);
    }
  }
}
