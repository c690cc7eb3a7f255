package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.graph2.Flags;
import com.syvoto.ylafc.util.Cache;

/**
 * Runs the wrapped algorithm, then lifts the nodes flagged under {@link #FILTER_KEY} out of their
 * clusters: each becomes a direct child of the root cluster, so the flagged nodes stay on the top
 * level. Without a flag map in graph data the wrapped result is left as it is.
 */
class FilterWrapper implements EdgeAcceptor {

  /** The node flags; the top-level nodes of an aggregation. */
  static final NamedKey<Boolean> FILTER_KEY = Flags.MARKED;

  private final EdgeAcceptor core;

  FilterWrapper(EdgeAcceptor core) {
    this.core = core;
  }

  @Override
  public final boolean accept(SearchConfig config) {
    return core.accept(config);
  }

  @Override
  public final boolean accept(Graph graph, Cache<Node, ClusterStatistics> clusters, SearchConfig config) {
    // The flags are read before the core runs, which may replace or remove graph data entries.
    final Cache<Node, Boolean> filter = graph.data().get(FILTER_KEY);
    if (!core.accept(graph, clusters, config)) {
      return false;
    }
    if (filter == null) {
      return true;
    }

    // the root is the top of the parent chain of the first node that has a cluster
    ClusterStatistics root = null;
    for (Node node : graph.nodes()) {
      ClusterStatistics cluster = clusters.get2(node);
      if (cluster != null) {
        while (cluster.getParent() != null) {
          cluster = cluster.getParent();
        }
        root = cluster;
        break;
      }
    }
    if (root == null) {
      root = new ClusterStatistics(null, true);
    }

    for (Node node : graph.nodes()) {
      if (!Boolean.TRUE.equals(filter.get2(node))) {
        continue;
      }
      final ClusterStatistics cluster = clusters.get2(node);
      if (cluster == null) {
        clusters.put2(node, new ClusterStatistics(root, false));
      } else if (cluster != root) {
        cluster.attachTo(root);
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "FilterWrapper{" +
           "core=" + core +
           '}';
  }
}
