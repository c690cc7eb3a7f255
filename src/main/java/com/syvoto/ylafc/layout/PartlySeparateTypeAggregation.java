/*
 * Wraps another EdgeAcceptor and adds label-based regrouping only when the graph has a node-type
 * data map and the mode is SEPARATE_AT_LEAVES; every other case goes straight to the core. In the
 * regrouping case the core must succeed first, so the HierarchyBuilder sees the clusters the core
 * produced. New aggregate clusters are created under each tree node's cluster, and the neighbours'
 * input-node clusters are then attached to them.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.graph2.SeparationPolicy;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * When separating at leaves, groups the unpinned neighbours of each tree node by their label
 * and puts each group into a new aggregate cluster, provided there are at least two labels.
 */
class PartlySeparateTypeAggregation implements EdgeAcceptor {

  private final EdgeAcceptor core;

  public PartlySeparateTypeAggregation(EdgeAcceptor core) {
    this.core = core;
  }

  @Override
  public final boolean accept(final SearchConfig config) {
    return core.accept(config);
  }

  @Override
  public final boolean accept(final Graph g, final Cache<Node, ClusterStatistics> clusters, final SearchConfig config) {
    final ValueMap2 labels = g.getDataMap().get(LayoutDefaults.NODE_TYPE_KEY);
    // When the map is missing or the mode differs, control falls through to the plain core call at
    // the bottom.
    if (labels != null && config.getMode() == SeparationPolicy.SEPARATE_AT_LEAVES) {
      if (!core.accept(g, clusters, config)) {
        return false;
      }

      final HierarchyBuilder builder = new HierarchyBuilder(g, clusters);
      for (Node node : builder.getTreeGraph().nodes()) {
        // Tree nodes with out-degree zero are skipped before any neighbour is grouped.
        if (node.outDegree() == 0) {
          continue;
        }
        final ClusterStatistics parentCluster = builder.clusterOf(node);
        final NodeList<Node> neighborList = builder.neighborsOf(node);
        final DefaultHashMap map = new DefaultHashMap<>(NodeList.class, null);

        for (Node neighbor : neighborList) {
          final ClusterStatistics neighborCluster = builder.clusterOf(neighbor);
          // Neighbours that have no cluster, or whose cluster is pinned, keep their current
          // placement.
          if (neighborCluster == null || neighborCluster.pinned) {
            continue;
          }

          Node inputNode = builder.toInput(neighbor);
          // A neighbour without an input node gets a null label, so it joins no group.
          final Object label = (inputNode == null) ? null : labels.get2(inputNode);
          if (label != null) {
            // One list is created per distinct label on first use; neighbours labelled A, A, B
            // give two lists, {n1, n2} and {n3}.
            if (map.get(label) == null) {
              map.put(label, new NodeList<Node>());
            }
            ((NodeList) map.get(label)).add(neighbor);
          }
        }

        // with fewer than two different labels there is nothing to separate
        if (map.keySet().size() < 2) {
          continue;
        }

        for (Object value : map.keySet()) {
          final NodeList<Node> nodeList = (NodeList<Node>) map.get(value);
          // Each label gets its own new aggregate, created with the tree node's cluster as its
          // parent.
          final ClusterStatistics aggregate = new ClusterStatistics(parentCluster, true);
          for (Node member : nodeList) {
            final Node inputNode = builder.toInput(member);
            if (inputNode != null) {
              // The cluster that is attached is the one for the member's input node, looked up in
              // the shared cache, not the tree node's.
              clusters.get2(inputNode).attachTo(aggregate);
            }
          }
        }
      }
      // The builder is disposed only after all tree nodes are processed, just before success is
      // reported.
      builder.dispose();
      return true;
    }
    return core.accept(g, clusters, config);
  }

  @Override
  public String toString() {
    return "PartlySeparateTypeAggregation{" +
           "core=" + core +
           '}';
  }

}
