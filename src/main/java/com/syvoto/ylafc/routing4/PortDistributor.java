/*
 * Layout step that, for each edge passing a selection filter, resets the edge and sets its source
 * and target port offsets from the port constraints at that end. No constraint gives a zero
 * offset, a non-empty constraint gives the midpoint of one side of the node's bounds, and an empty
 * constraint leaves the offset as reset left it. doLayout runs twice. The first call sets
 * inProgress and re-enters itself through LayoutContext2.wrap with the port settings as a routing
 * step, and the inner call clears the flag and does the work.
 */
package com.syvoto.ylafc.routing4;

import java.util.Arrays;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutContext2;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.LayoutUtils;
import com.syvoto.ylafc.layout2.PortConstraints;
import com.syvoto.ylafc.layout2.PortMoveMode;
import com.syvoto.ylafc.layout2.PortSettings;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.layout2.RoutingStep;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Sets the port offsets of the selected edges according to their port constraints.
 */
public class PortDistributor extends AbstractLayouter {

  private final PortSettings portSettings;
  /**
   * Tells the outer doLayout call from the re-entrant one; it is cleared before the work starts,
   * so the next outer call wraps again.
   */
  private boolean inProgress;

  public PortDistributor() {
    this(null);
  }

  public PortDistributor(@Nullable LayoutContext context) {
    super(context);
    // The settings are built without a context and switched to MOVE_PORTS mode; they are the only
    // routing step given to the wrapped run.
    portSettings = withPortMode(new PortSettings((LayoutContext) null), PortMoveMode.MOVE_PORTS);
  }

  private static PortSettings withPortMode(PortSettings settings, PortMoveMode mode) {
    settings.setMode(mode);
    return settings;
  }

  @Nonnull
  public final PortSettings getPortSettings() {
    return portSettings;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    if (!inProgress) {
      inProgress = true;
      LayoutContext2.wrap(Arrays.asList(new RoutingStep[]{getPortSettings()}), this::doLayout).run(graph);
      return;
    }
    inProgress = false;
    notifyListener(graph);

    if (graph.getEdges().size() > 0) {
      Predicate<Edge> selectionFilter = getSelectionFilter(graph);
      if (selectionFilter == null) {
        return;
      }
      PortConstraints portConstraints = new PortConstraints(graph);
      Point zero = Point.ZERO;
      for (Edge edge : graph.getEdges()) {
        if (selectionFilter.test(edge) || debug) {
          // The reset happens before the offsets are set, so an empty constraint leaves whatever
          // offset reset produced.
          edge.reset();
          {
            @Nullable LabelSet constraint = portConstraints.getConstraint(edge, true);
            if (constraint == null) {
              edge.setSourcePortOffset(zero);
            } else if (!constraint.isEmpty()) {
              edge.setSourcePortOffset(computePortOffset(constraint, edge.getSource().getBoundsRect()));
            }
          }
          {
            @Nullable LabelSet constraint = portConstraints.getConstraint(edge, false);
            if (constraint == null) {
              edge.setTargetPortOffset(zero);
            } else if (!constraint.isEmpty()) {
              edge.setTargetPortOffset(computePortOffset(constraint, edge.getTarget().getBoundsRect()));
            }
          }
        }
        if (debug) {
          break;
        }
      }
    }
  }

  /**
   * Without a ROUTE_EDGES_KEY map every edge is selected; with one, the map's Boolean value for
   * each edge decides.
   */
  private Predicate<Edge> getSelectionFilter(Graph graph) {
    final ValueMap2 valueMap =
      graph.getProviders().get(LayoutDefaults.ROUTE_EDGES_KEY);
    if (valueMap != null) {
      return item -> (Boolean) valueMap.get2(item);
    } else {
      return item -> true;
    }
  }

  @Nonnull
  private static Point computePortOffset(LabelSet ls, BoundsRect r) {
    if (ls.containsDirection((Direction3) null)) {
      return Point.ZERO;
    }
    double hw = r.getWidth() * 0.5;
    double hh = r.getHeight() * 0.5;
    if (ls.hasSide(PortSide.TOP)) {
      return new Point(0, -hh);
    } else if (ls.hasSide(PortSide.BOTTOM)) {
      return new Point(0, hh);
    } else if (ls.hasSide(PortSide.RIGHT)) {
      return new Point(hw, 0);
    } else {
      return new Point(-hw, 0);
    }
  }

  public ConditionalPathConfig<Node, Edge, NodeLabel, Label> createPipeline(Graph g) {
    return LayoutUtils.createPathConfig(this, g);
  }
}
