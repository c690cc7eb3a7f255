/*
 * Keeps, per node, the anchor node lists taken from mapped edge holders. storeAnchors fills a
 * source map from every node that has a holder, and a target map from each endpoint's target using
 * the holder of that endpoint's source. lookupAnchors reads these maps and prefers the source map.
 * Both maps stay null until storeAnchors puts an entry, and storeAnchors does nothing unless the
 * graph carries source or target anchors. recordEndpointIndices separately fills in missing
 * endpoint index pairs.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

final class SourcePortMap {
  private ValueMap2<Node, NodeList<Node>> sourceMap, targetMap;

  /**
   * Falls back to the target map only when the source map has no list for the node, and returns
   * null when neither map exists.
   */
  final NodeList<Node> lookupAnchors(Node mappedEdge) {
    if (sourceMap != null) {
      NodeList anchors = sourceMap.get2(mappedEdge);
      if (anchors != null) {
        return anchors;
      }
    }
    if (targetMap != null) {
      return targetMap.get2(mappedEdge);
    }
    return null;
  }

  final void storeAnchors(Graph graph, ValueMap2<Node, NodeHolder> mappedEdges) {
    boolean sourceAnchors = graph.getAttributes().getRawAttribute(Attributes2.SOURCE_ANCHORS) != null;
    boolean targetAnchors = graph.getAttributes().getRawAttribute(Attributes2.TARGET_ANCHORS) != null;
    if (!sourceAnchors && !targetAnchors) {
      return;
    }
    for (Node node : graph.getNodes()) {
      NodeHolder holder = mappedEdges.get2(node);
      if (holder != null) {
        sourceMap = sourceMap != null ? sourceMap : ValueMaps.withDefault(NodeList.class, null);
        sourceMap.put2(node, holder.getNodes());
      }
    }
    Endpoints.Endpoint[] endpoints = getEndpoints(graph);
    if(endpoints != null && endpoints.length > 0) {
      for (Endpoints.Endpoint endpoint : endpoints) {
        boolean so = endpoint != null && endpoint.target != null;
        if(so) {
          Node target = endpoint.target;

          NodeHolder holder = mappedEdges.get2(endpoint.source);
          if (holder != null) {
            targetMap = targetMap != null ? targetMap : ValueMaps.withDefault(NodeList.class, null);
            // Several endpoints with the same target are combined: the new holder's nodes come
            // first, followed by those stored earlier.
            if(targetMap.get2(target) != null) {
              NodeList<Node> merged = new NodeList<>(holder.getNodes());
              merged.appendAll(targetMap.get2(target));
              targetMap.put2(target, merged);
            } else {
              targetMap.put2(target, holder.getNodes());
            }

          }
        }

      }

    }
  }

  final void recordEndpointIndices(Graph graph, ConfigValue config, boolean routingByEndpoints) {
    Endpoints.Endpoint[] endpoints = getEndpoints(graph);
    ValueMap2<Node, int[]> indices = graph.getAttributes().getRawAttribute(Endpoints.INDEX_KEY);
    // Returns early when there is no index map, or when the config is unset and no endpoints
    // exist.
    if (!config.isSet() && endpoints == null || indices == null) {
      return;
    }

    // result is the graph's own index map, so the new pairs are written into the graph attribute.
    ValueMap2<Node, int[]> result = indices;
    for (Node node : graph.getNodes()) {
      Node partner = config.getPartner(node);
      if (partner != null) {
        int[] indexList = indices.get2(partner);
        // Only partners that lack indices get the source and target indices from the config
        // record.
        if (indexList == null) {
          EdgeRecord record = config.getRecord(partner);
          result.put2(partner, new int[] {record.source.getIndex(), record.target.getIndex()});
        }
      }
    }
  }

  private static Endpoints.Endpoint[] getEndpoints(Graph graph) {
    return graph.getAttributes().getValue(Endpoints.ENDPOINTS);
  }
}
