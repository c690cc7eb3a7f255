package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashSet;
import java.util.Iterator;

/**
 * After the core run, pins every cluster that is also an ancestor of another cluster
 * and gives its node a new cluster built from it.
 */
class ReplaceInnerOrigNodes implements EdgeAcceptor {
  private final EdgeAcceptor core;

  ReplaceInnerOrigNodes(EdgeAcceptor core) {
    this.core = core;
  }

  @Override
  public final boolean accept(final SearchConfig config) {
    return core.accept(config);
  }

  @Override
  public final boolean accept(final Graph g, final Cache<Node, ClusterStatistics> clusters, final SearchConfig config) {
    // An active config goes straight to the core.
    if (config.isActive()) {
      return core.accept(g, clusters, config);
    }
    int n = config.getLimit();
    // For example, with limit 10, threshold 5 and 20 nodes, the core sees 9. A limit of 5, or only
    // 10 nodes, leaves it unchanged.
    if (n < g.nodes().size() && n > config.getThreshold()) {
      // the core runs with the limit lowered by one
      config.setLimit(n - 1);
    }
    final boolean accepted = core.accept(g, clusters, config);
    // The limit is restored before the result is checked, so a failed run also leaves the original
    // limit.
    config.setLimit(n);
    if (!accepted) {
      return false;
    }
    HashSet ancestors = new HashSet();

    Iterator nodes;
    Node node;
    ClusterStatistics cluster;

    // collect all clusters that are ancestors of some node's cluster
    for (nodes = g.nodes().iterator(); nodes.hasNext();) {
      node = (Node) nodes.next();
      for (cluster = clusters.get2(node).getParent(); cluster != null; cluster = cluster.getParent()) {
        // A cluster already seen means the rest of its chain is in the set too.
        if (!ancestors.add(cluster)) {
          break;
        }
      }
    }
    for (nodes = g.nodes().iterator(); nodes.hasNext();) {
      node = (Node) nodes.next();
      cluster = clusters.get2(node);
      // Only clusters that belong to a node and also sit above another cluster are pinned and
      // replaced.
      if (ancestors.contains(cluster)) {
        cluster.pinned = true;
        clusters.put2(node, new ClusterStatistics(cluster));
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "ReplaceInnerOrigNodes{" +
           "core=" + core +
           '}';
  }

}
