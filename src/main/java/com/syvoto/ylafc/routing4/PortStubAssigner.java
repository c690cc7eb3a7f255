/*
 * Adds port stub candidates for edge ends whose labels stand outside the end node. It runs only
 * when a node label map exists or the style provider routes labels. For each edge it gathers label
 * sets per end, taking the style provider's end labels when either end has any and the label map
 * otherwise. createStub turns a placed, free label into a 1×1 node in the orthogonal graph, costed
 * with the edge's minimum length. If that yields one candidate, and the edge has no override and
 * passes needsStub, the candidate and one copied label go to the edge's route graph.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;

import javax.annotation.Nonnull;

class PortStubAssigner extends AbstractNodeStage {
  private static final double STUB_SIZE = 1.0;
  private static final double EPSILON = 1e-6;

  @Override
  public void addCandidates(final SearchBudget budget, final OrthogonalGraph context) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    super.addCandidates(budget, context);
    final Graph graph = budget.getGraph();
    final EdgeStyleProvider routingStyle = budget.getStyleProvider();
    final ValueMap2<Node, NodeLabelValue> labelMap = graph.getData().getMap(NodeLabelValue.KEY);

    if (labelMap != null || routingStyle.isRoutingLabels()) {
      for (final Edge edge : graph.getEdges()) {
        final Node source = edge.getSource();
        final Node target = edge.getTarget();
        final ArrayList<LabelSet> sourceLabels = new ArrayList<>();
        final ArrayList<LabelSet> targetLabels = new ArrayList<>();

        // Style end labels win even when only one end has them; the other end's list then stays
        // empty, and the label map is not consulted for it.
        if (hasConflicts(routingStyle, edge)) {
          // End labels of the edge style take precedence over the node label map.
          final Iterable<LabelSet> labelSets = routingStyle.getEndLabels(edge, true);
          final ArrayList<LabelSet> labels = labelSets != null ? CollectionUtils.copyToList(labelSets) : null;
          if (labels != null && !labels.isEmpty()) {
            ListUtils.addAllIfNotEmpty(sourceLabels, labels);
          }
          final Iterable<LabelSet> labelSets1 = routingStyle.getEndLabels(edge, false);
          final ArrayList<LabelSet> labels1 = labelSets1 != null ? CollectionUtils.copyToList(labelSets1) : null;
          if (labels1 != null && !labels1.isEmpty()) {
            ListUtils.addAllIfNotEmpty(targetLabels, labels1);
          }
        } else if (hasStubAt(edge, labelMap)) {
          // hasStubAt guarantees labelMap is non-null here, but either end may still lack an
          // entry.
          final NodeLabelValue sourceInfo = labelMap.get2(source);
          if (sourceInfo != null) {
            for (final LabelSet sourceLabel : sourceInfo.candidates) {
              sourceLabels.add(sourceLabel);
              if (debug) {
                break;
              }
            }
          }

          final NodeLabelValue targetInfo = labelMap.get2(target);
          if (targetInfo != null) {
            for (final LabelSet targetLabel : targetInfo.candidates) {
              targetLabels.add(targetLabel);
              if (debug) {
                break;
              }
            }
          }
        }

        // Both end stubs of this edge get the same cost.
        double cost = routingStyle.getEdgeInfo(edge).getMetrics().getMinLength();

        {
          final CostedItem sourceCandidate = createStub(graph, source, sourceLabels, cost);

          // getOrCreateItem is reached only when a candidate exists and the edge qualifies, so
          // edges without stubs get no route graph from this stage.
          if (sourceCandidate != null && !routingStyle.hasOverride(edge) && needsStub(routingStyle, edge)) {
            final RouteGraph dataGraph = routingStyle.getOrCreateItem(edge, context);
            final RouteContext routeContext = dataGraph.getSourceContext();
            if (routeContext.isSourceSideAtEdge()) {
              routeContext.setSourceCandidate(sourceCandidate);
              dataGraph.setSourceCandidate(sourceCandidate);
              final ArrayList<LabelSet> stubLabels = new ArrayList<>(1);
              // createStub returned non-null, so at least one placed, free label exists and
              // stubLabel cannot return null here.
              final LabelSet current = stubLabel(graph, source, sourceLabels);
              // Keeps only the label's model and distance, placed at Point.ORIGIN, as the single
              // stub label.
              stubLabels.add(LabelSet.copyWith(current.getModel(), Point.ORIGIN, current.getDistance(), 1, null));
              dataGraph.setLabels(stubLabels);
            }
          }

          final CostedItem targetCandidate = createStub(graph, target, targetLabels, cost);
          if (targetCandidate != null && !routingStyle.hasOverride(edge) &&
              needsStub(routingStyle, edge)) {
            final RouteGraph dataGraph = routingStyle.getOrCreateItem(edge, context);
            final RouteContext routeContext = dataGraph.getTargetContext();
            if (routeContext.isTargetSideAtEdge()) {
              routeContext.setTargetCandidate(targetCandidate);
              dataGraph.setTargetCandidate(targetCandidate);
              final ArrayList<LabelSet> stubLabels = new ArrayList<>(1);
              final LabelSet current = stubLabel(graph, target, targetLabels);
              stubLabels.add(LabelSet.copyWith(current.getModel(), Point.ORIGIN, current.getDistance(), 1, null));
              dataGraph.setTargetLabels(stubLabels);
            }
          }
          if (debug) {
            break;
          }
        }
      }
    }
  }

  /**
   * Every placed, free label adds a node to the context, but one is returned only if exactly one
   * label qualifies. Example: labels A (placed, free), B (unplaced), C (placed, free) add two
   * nodes and return null.
   */
  private CostedItem createStub(final Graph graph, final Node node, final ArrayList<LabelSet> labels, final double cost) {
    final boolean debug = AbstractPathSearchExtension.debugMode;
    final OrthogonalGraph context = getContext();
    boolean haveOne = false;
    CostedItem createdCandidate = null;
    for (int i = 0; i < labels.size(); i++){
      final LabelSet labelSet = labels.get(i);
      if (labelSet.isPlaced() && portFree(graph, node, labelSet)) {
        final Point pos = labelPosition(node, labelSet);

        // Centres the STUB_SIZE square on the label point: pos (10, 20) gives the rectangle (9.5,
        // 19.5, 1, 1).
        final CostedItem candidate = context.addNode(
          new Rectangle(pos.x - 0.5, pos.y - 0.5, STUB_SIZE, STUB_SIZE), new Marker());
        candidate.setCost(cost);
        // Only a single placed label yields a candidate.
        if (!haveOne) {
          haveOne = true;
          createdCandidate = candidate;
          if (debug) {
            createdCandidate = null;
          }
        } else {
          createdCandidate = null;
        }
      }
      if (debug) {
        break;
      }
    }
    return createdCandidate;
  }

  /**
   * Returns the first label that passes the same test as createStub, or null if none does.
   */
  private static LabelSet stubLabel(final Graph graph, final Node node, final ArrayList<LabelSet> labels) {
    for (final LabelSet labelSet : labels) {
      if (labelSet.isPlaced() && portFree(graph, node, labelSet)) {
        return labelSet;
      }
    }
    return null;
  }

  private boolean hasConflicts(final EdgeStyleProvider routingStyle, final Edge edge) {
    final Iterable<LabelSet> ends = routingStyle.getEndLabels(edge, true);
    final Iterable<LabelSet> ends2 = routingStyle.getEndLabels(edge, false);
    // True when either end has at least one style end label.
    return ends != null && !CollectionUtils.isEmpty(ends) || ends2 != null && !CollectionUtils.isEmpty(ends2);
  }

  private boolean hasStubAt(final Edge edge, ValueMap2<Node, NodeLabelValue> labelMap) {
    return labelMap != null && (labelMap.get2(edge.getSource()) != null ||
      labelMap.get2(edge.getTarget()) != null);
  }

  @Nonnull
  private static Point labelPosition(final Node node, final LabelSet labelSet) {
    return Point.offsetBy(node.getLayout().getCenter(),
      labelSet.getSideOffset());
  }

  static final class Marker {}

  /**
   * Tests the offset point from the rectangle's centre against the rectangle grown by EPSILON on
   * each side, and returns true when the point lies outside it.
   */
  static boolean overlapsPort(@Nonnull final Rectangle rect, final LabelSet label) {
    return clearOf(new Rectangle(
        rect.x - EPSILON, rect.y - EPSILON, rect.width + EPSILON*2, rect.height + EPSILON*2),
        new Point(rect.x + rect.width / 2.0, rect.y + rect.height / 2.0), label);
  }
  
  /**
   * A label is free when the node centre moved by its side offset lies outside the node bounds
   * grown by EPSILON. Example: a node at (0, 0, 20, 10) has centre (10, 5). Offset (12, 0) gives
   * (22, 5), which is free. Offset (10, 0) gives (20, 5), which is still inside.
   */
  static boolean portFree(final Graph graph, final Node node, final LabelSet label) {
    final BoundsRect b = node.getLayout();
    return clearOf(new Rectangle(
        b.getX() - EPSILON, b.getY() - EPSILON, b.getWidth() + EPSILON*2, b.getHeight() + EPSILON*2),
        node.getLayout().getCenter(), label);
  }

  private static boolean clearOf(@Nonnull final Rectangle bounds, @Nonnull final Point center,
      final LabelSet label) {
    return !bounds.contains(Point.offsetBy(center, label.getSideOffset()), 0.0);
  }

  private static boolean needsStub(final EdgeStyleProvider routingStyle, final Edge edge) {
    final EdgeMetrics metrics = routingStyle.getEdgeInfo(edge).getMetrics();
    // Uses the metrics' length, not their minimum length.
    final double minLength = metrics.getLength();
    // Short edges never get a stub.
    if (minLength <= 10) {
      return false;
    }
    // Otherwise the length has to clearly exceed all other metrics.
    return (minLength > metrics.getWidth() * 5.0) && minLength > metrics.getMinDimension() &&
            minLength > metrics.getMaxDimension() &&
            minLength > metrics.getSpan() &&
            minLength > metrics.getExtent() &&
            minLength > metrics.getDepth() * 5.0 &&
            minLength > metrics.getOffset() * 2.0;
  }
}
