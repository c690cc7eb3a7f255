package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.DataRegistry;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.layout.LayoutEdit;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskMonitor;
import org.cytoscape.work.undo.UndoSupport;

/**
 * Task that arranges a network view with one layout kind. The visible node and edge views are
 * copied into a layout graph, the layout runs on that graph, and the resulting node bounds and edge
 * bends are written back to the views.
 */
class LayoutTask extends AbstractTask {

  private final LayoutKind layout;
  private final CyNetworkView networkView;
  /** The nodes to arrange; empty for all node views. */
  private final Set<View<CyNode>> nodes;
  private final ServiceLocator context;

  /**
   * Creates a new task.
   * @param layout The kind of layout to run.
   * @param networkView The view whose network will be arranged.
   * @param nodes The nodes that will be arranged by layout; empty for all node views.
   * @param column The layout attribute name; no layout kind reads an attribute, so it is not used.
   * @param context The service locator to use.
   */
  LayoutTask(final LayoutKind layout,
             final CyNetworkView networkView,
             final Set<View<CyNode>> nodes,
             final String column,
             final ServiceLocator context) {
    this.layout = layout;
    this.networkView = networkView;
    this.nodes = nodes == null ? Collections.<View<CyNode>>emptySet() : nodes;
    this.context = context;
  }

  /**
   * Runs the layout. Each run is counted in the usage statistics with its node count and duration,
   * and as a failure when the layout throws; the exception then reaches the host.
   */
  public void run(final TaskMonitor monitor) throws Exception {
    final long start = System.currentTimeMillis();
    int nodeCount = 0;
    boolean failed = true;
    try {
      final Graph graph = new Graph();
      final Map<View<CyNode>, Node> nodeMap = new LinkedHashMap<View<CyNode>, Node>();
      final Map<View<CyEdge>, Edge> edgeMap = new LinkedHashMap<View<CyEdge>, Edge>();
      buildGraph(graph, nodeMap, edgeMap);
      nodeCount = graph.nodeCount();

      layout.createLayout().apply(graph);

      // The edit keeps the view as it is before the results are written, so that undo restores it.
      final UndoSupport undoSupport = context.getService(UndoSupport.class);
      if (undoSupport != null) {
        undoSupport.postEdit(new LayoutEdit(layout.getDisplayName(), networkView));
      }
      writeResults(nodeMap, edgeMap);
      failed = false;
    } finally {
      final UsageStatistics statistics = context.getService(UsageStatistics.class);
      if (statistics != null) {
        statistics.addPendingEntry(layout.getAlgorithmId(), nodeCount, failed ? 1 : 0,
            System.currentTimeMillis() - start);
      }
    }
  }

  /**
   * Creates one node for each visible node view, with the view's bounds, and one edge for each
   * visible edge view whose end nodes are both in the graph. Then registers the data the layouts
   * read.
   */
  private void buildGraph(final Graph graph,
                          final Map<View<CyNode>, Node> nodeMap,
                          final Map<View<CyEdge>, Edge> edgeMap) {
    final Map<CyNode, Node> modelMap = new HashMap<CyNode, Node>();
    for (final View<CyNode> nodeView : networkView.getNodeViews()) {
      if (VisualPropertyHelper.isNodeVisible(nodeView)) {
        // The view holds the center, the graph the top-left corner.
        final double w = VisualPropertyHelper.getNodeWidth(nodeView);
        final double h = VisualPropertyHelper.getNodeHeight(nodeView);
        final double x = VisualPropertyHelper.getNodeX(nodeView) - w * 0.5;
        final double y = VisualPropertyHelper.getNodeY(nodeView) - h * 0.5;
        final Node node = graph.createNode(x, y, w, h);
        nodeMap.put(nodeView, node);
        modelMap.put(nodeView.getModel(), node);
      }
    }
    for (final View<CyEdge> edgeView : networkView.getEdgeViews()) {
      if (VisualPropertyHelper.isEdgeVisible(edgeView)) {
        final Node source = modelMap.get(edgeView.getModel().getSource());
        final Node target = modelMap.get(edgeView.getModel().getTarget());
        if (source != null && target != null) {
          edgeMap.put(edgeView, graph.createEdge(source, target));
        }
      }
    }

    final DataRegistry registry = graph.getDataRegistry();

    // Directed kinds treat every edge as leading from its source to its target; the others treat
    // edges as undirected.
    final Cache<Edge, Double> directedness = graph.createEdgeMap(Double.class, null);
    for (final Edge edge : edgeMap.values()) {
      directedness.put2(edge, layout.isDirected() ? 1.0 : 0.0);
    }
    registry.set(Double.class, LayoutDataKeys.edgeDirectedness, directedness);

    if (layout.isSelectionAware()) {
      // A given node set is what counts as selected; without one, the selected node views do.
      final Cache<Node, Boolean> nodeSelected = graph.createNodeMap(Boolean.class, Boolean.FALSE);
      for (final Map.Entry<View<CyNode>, Node> entry : nodeMap.entrySet()) {
        final boolean selected = nodes.isEmpty()
            ? VisualPropertyHelper.isNodeSelected(entry.getKey())
            : nodes.contains(entry.getKey());
        nodeSelected.put2(entry.getValue(), selected);
      }
      registry.set(Boolean.class, DpKeys.nodeSelectedKey, nodeSelected);

      final Cache<Edge, Boolean> edgeSelected = graph.createEdgeMap(Boolean.class, Boolean.FALSE);
      for (final Map.Entry<View<CyEdge>, Edge> entry : edgeMap.entrySet()) {
        edgeSelected.put2(entry.getValue(), VisualPropertyHelper.isEdgeSelected(entry.getKey()));
      }
      registry.set(Boolean.class, DpKeys.edgeSelectedKey, edgeSelected);
    }

    // Each node's shape gives the calculator for the edge ends at that node; shapes without one
    // (rectangles among them) leave their edge ends as the layout puts them.
    final Cache<Node, IntersectionCalculator> shapeCalculators =
        graph.createNodeMap(IntersectionCalculator.class, null);
    for (final Map.Entry<View<CyNode>, Node> entry : nodeMap.entrySet()) {
      shapeCalculators.put2(entry.getValue(),
          VisualPropertyHelper.getIntersectionCalculator(entry.getKey()));
    }
    registry.set(IntersectionCalculator.class, DpKeys.nodeShapeCalculatorKey, shapeCalculators);

    final Cache<Edge, IntersectionCalculator> sourceCalculators =
        graph.createEdgeMap(IntersectionCalculator.class, null);
    final Cache<Edge, IntersectionCalculator> targetCalculators =
        graph.createEdgeMap(IntersectionCalculator.class, null);
    for (final Edge edge : edgeMap.values()) {
      sourceCalculators.put2(edge, shapeCalculators.get2(edge.getSource()));
      targetCalculators.put2(edge, shapeCalculators.get2(edge.getTarget()));
    }
    registry.set(IntersectionCalculator.class, EdgeIntersectionAdjuster.SOURCE_CALCULATOR_KEY,
        sourceCalculators);
    registry.set(IntersectionCalculator.class, EdgeIntersectionAdjuster.TARGET_CALCULATOR_KEY,
        targetCalculators);
  }

  /**
   * Writes the node bounds and the edge bends of the graph to the views. The view draws an edge
   * from its source node's center through its handles to its target node's center, so an edge
   * end that the layout moved off its node's center (a port) is written as the first or last
   * handle. An edge without bends or ports gets its bend removed, so that it is drawn straight.
   */
  private void writeResults(final Map<View<CyNode>, Node> nodeMap,
                            final Map<View<CyEdge>, Edge> edgeMap) {
    for (final Map.Entry<View<CyNode>, Node> entry : nodeMap.entrySet()) {
      final BoundsRect bounds = entry.getValue().getLayout();
      VisualPropertyHelper.setNodeBounds(entry.getKey(),
          bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }
    for (final Map.Entry<View<CyEdge>, Edge> entry : edgeMap.entrySet()) {
      final View<CyEdge> edgeView = entry.getKey();
      final Edge edge = entry.getValue();
      final boolean sourcePort = !Point.ZERO.equals(edge.getSourceOffset());
      final boolean targetPort = !Point.ZERO.equals(edge.getTargetOffset());
      if (edge.bendCount() == 0 && !sourcePort && !targetPort) {
        VisualPropertyHelper.resetEdgeBends(edgeView);
      } else {
        final BendHandleEditor editor = BendHandleEditor.create(networkView, edgeView, context);
        if (sourcePort) {
          editor.addHandle(edge.getSourcePoint().x, edge.getSourcePoint().y);
        }
        for (final BendPoint bend : edge.getBends()) {
          editor.addHandle(bend.getX(), bend.getY());
        }
        if (targetPort) {
          editor.addHandle(edge.getTargetPoint().x, edge.getTargetPoint().y);
        }
        VisualPropertyHelper.setEdgeBends(edgeView, editor);
      }
    }
  }
}
