package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the edges of a graph by the bus (backbone) settings registered for them under
 * LayoutConfigBuilder.BACKBONE_KEY.
 */
final class BackboneCollector {

  private BackboneCollector() {
  }

  /**
   * Fills edgesBySettings with the edges of each backbone setting, in edge order, and returns the
   * settings in the order they are first met. Edges without settings are left out; without the map
   * the result is empty.
   */
  static List<BackboneSettings> collect(Graph graph, DefaultHashMap<BackboneSettings, NodeList<Edge>> edgesBySettings) {
    ArrayList<BackboneSettings> result = new ArrayList<>();
    ValueMap2<Edge, BackboneSettings> settings = graph.getLayoutData().get(LayoutConfigBuilder.BACKBONE_KEY);
    if (settings == null) {
      return result;
    }
    for (Edge edge : graph.getEdges()) {
      BackboneSettings backbone = settings.get2(edge);
      if (backbone == null) {
        continue;
      }
      NodeList<Edge> edges = edgesBySettings.get(backbone);
      if (edges == null) {
        edges = new NodeList<>();
        edgesBySettings.put(backbone, edges);
        result.add(backbone);
      }
      edges.add(edge);
    }
    return result;
  }
}
