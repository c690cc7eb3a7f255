package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Port alignment of the edges of the layered graph: edges whose ends at a node carry the same
 * alignment id ({@link LayoutDataKeys#sourcePortAlignmentId}, {@link LayoutDataKeys#targetPortAlignmentId})
 * share one port position.
 */
final class PortAlignment {

  private PortAlignment() {
  }

  /**
   * Whether an edge at the node carries an alignment id at this node. The ids are looked up for the
   * edge itself and for the input edge that its layout data stands for.
   */
  static boolean hasValueOnNode(@Nonnull Node node, @Nonnull GraphItemContext context) {
    Graph graph = node.getGraph();
    if (graph == null) {
      return false;
    }
    ValueMap2<Edge, Object> sourceIds = graph.getDataProvider().get(LayoutDataKeys.sourcePortAlignmentId);
    ValueMap2<Edge, Object> targetIds = graph.getDataProvider().get(LayoutDataKeys.targetPortAlignmentId);
    if (sourceIds == null && targetIds == null) {
      return false;
    }
    for (Edge edge : node.getEdges()) {
      EdgeLayoutData data = context.getEdgeContext(edge);
      Edge original = data != null && data.getEdge() != null ? data.getEdge() : edge;
      boolean atSource = edge.getSource() == node;
      ValueMap2<Edge, Object> ids = atSource ? sourceIds : targetIds;
      if (ids != null && (ids.get2(edge) != null || ids.get2(original) != null)) {
        return true;
      }
    }
    return false;
  }
}
