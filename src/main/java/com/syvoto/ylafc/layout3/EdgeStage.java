package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Finds the parallel substructures: movable nodes that have the same neighbours (and, where
 * the layout is layer aware, the same node key). Each group of at least the minimum chain size is
 * laid out around one centre, as a circle for the radial style and as a compact grid otherwise.
 */
class EdgeStage extends NodeGroupStage {

  EdgeStage(LayoutContext3 context, ValueMap2<Node, ProxyNodeLayouter> nodeStages) {
    super(context, nodeStages);
    this.level = context.getMinimumChainSize();
  }

  @Override
  ArrayList<ProxyNodeLayouter> createStages(Graph source) {
    LinkedHashMap<List<Object>, NodeList<Node>> groups = new LinkedHashMap<>();
    for (Node node : source.getNodes()) {
      if (node.degree() == 0 || !isMovable(node) || source.isGroupNode(node)) {
        continue;
      }
      HashSet<Node> neighbours = new HashSet<>();
      for (Node n : node.neighbors()) {
        neighbours.add(n);
      }
      if (neighbours.contains(node)) {
        continue;
      }
      List<Object> key = new ArrayList<>();
      key.add(neighbours);
      if (config.isLayerAware()) {
        key.add(keyOf(node));
      }
      groups.computeIfAbsent(key, k -> new NodeList<>()).add(node);
    }
    ArrayList<ProxyNodeLayouter> stages = new ArrayList<>();
    for (NodeList<Node> group : groups.values()) {
      if (group.size() < Math.max(2, level) || !sameEquivalences(group)) {
        continue;
      }
      if (config.getEdgeMode() == LayoutShape.RADIAL) {
        stages.add(new CircularLayout(group, source, config));
      } else {
        stages.add(new NodeOverlapConstraint(group, source, config.getBaseSpacing(), false));
      }
    }
    return stages;
  }

  private boolean sameEquivalences(NodeList<Node> group) {
    Node first = group.first();
    for (Node n : group) {
      if (!sameEquivalence(first, n)) {
        return false;
      }
    }
    return true;
  }
}
