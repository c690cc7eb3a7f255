package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Picks the one port at a node that a group of edges (the edges whose ends at the node share a
 * port group key) leave or enter through together: the cheapest port candidate of the node that
 * takes an edge and whose side every edge of the group allows at that end.
 */
final class PortPicker {
  /**
   * The port candidates of the nodes (NodeLabelValue by node), or null.
   */
  private final ValueMap2 candidates;

  /**
   * @param config the configuration of the run (the choice needs none of its settings)
   * @param candidates the port candidates of the nodes (NodeLabelValue by node), or null
   */
  PortPicker(LayoutConfigBuilder config, ValueMap2 candidates) {
    this.candidates = candidates;
  }

  /**
   * The port for the edges at the node, or null if the node has no candidate that fits them all.
   *
   * @param edges the edges of the group
   * @param node the node the edges share
   * @param graph the graph
   * @param settings the edge settings with the port candidates of the edge ends
   * @param key the port group key of the ends at the node
   */
  LabelSet pick(NodeList<Edge> edges, Node node, Graph graph, EdgeStyleProvider settings, Object key) {
    Object value = candidates != null ? candidates.get2(node) : null;
    if (!(value instanceof NodeLabelValue)) {
      return null;
    }
    LabelSet best = null;
    for (LabelSet candidate : ((NodeLabelValue) value).getCandidates()) {
      if (!candidate.isValid()) {
        continue;
      }
      if (!fitsAll(candidate, edges, node, settings, key)) {
        continue;
      }
      if (best == null || candidate.getCost() < best.getCost()) {
        best = candidate;
      }
    }
    return best;
  }

  /**
   * True if each edge allows the side of the candidate at its end on the node: it has no port
   * candidates there, or one of them allows that side.
   */
  private static boolean fitsAll(LabelSet candidate, NodeList<Edge> edges, Node node, EdgeStyleProvider settings,
                                 Object key) {
    for (Edge edge : edges) {
      boolean source = edge.getSource() == node && key.equals(settings.getEndKey(edge, true));
      boolean any = false;
      boolean allowed = false;
      for (LabelSet port : settings.getEndPorts(edge, source)) {
        any = true;
        if (port.hasSide(candidate.getSide())) {
          allowed = true;
          break;
        }
      }
      if (any && !allowed) {
        return false;
      }
    }
    return true;
  }
}
