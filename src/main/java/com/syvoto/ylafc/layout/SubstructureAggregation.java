/*
 * Finds chain, star, cycle and (if enabled) clique substructures and collapses each one into a
 * single center node before delegating to a wrapped EdgeAcceptor. Each Substructure constructor
 * removes the non-center members of its group from the live graph and reroutes their outside edges
 * to the center, so every later search and the core acceptor see a smaller graph. After the core
 * acceptor runs, the substructures are expanded again in reverse order of discovery. Expansion
 * restores their nodes and edges and gives every member the cluster statistics computed for its
 * center.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.graph2.SeparationPolicy;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;

import javax.annotation.Nonnull;

/**
 * Adapter class that enhances an {@link EdgeAcceptor} with
 * support for substructure aggregation.
 */
class SubstructureAggregation implements EdgeAcceptor {
  /**
   * When the graph's data provider has a map under this key, nodes mapped to true get a value of
   * their own, built from the node itself.
   */
  static final NamedKey<Boolean> IGNORE_NODES_KEY = LayoutDataKeys.substructureAggregationIgnoreNodes;

  /**
   * Cliques are searched only when enabled; chains, stars and cycles are searched by default.
   */
  private boolean cliques;
  private boolean chains = true;
  private boolean stars = true;
  private boolean cycles = true;

  /**
   * Runs on the reduced graph while the substructures are collapsed; its result is the result of
   * accept.
   */
  private final EdgeAcceptor core;

  SubstructureAggregation(final EdgeAcceptor core) {
    this.core = core;
  }

  public final boolean isCliques() {
    return cliques;
  }

  public final void setCliques(final boolean value) {
    this.cliques = value;
  }

  public final boolean isChains() {
    return chains;
  }

  public final void setChains(final boolean value) {
    this.chains = value;
  }

  public final boolean isStars() {
    return stars;
  }

  public final void setStars(final boolean value) {
    this.stars = value;
  }

  public final boolean isCycles() {
    return cycles;
  }

  public final void setCycles(final boolean value) {
    this.cycles = value;
  }

  @Override
  public final boolean accept(final SearchConfig config) {
    return core.accept(config);
  }

  @Override
  public final boolean accept(final Graph graph, final Cache<Node, ClusterStatistics> stats, final SearchConfig config) {
    final boolean abortFlag = Intersections.abortFlag;
    // With SeparationPolicy.IGNORE no node types are read, so type values play no part in the
    // searches.
    final ValueMap2<Node, Object> anyValues =
        config.getMode() == SeparationPolicy.IGNORE ?
        null :
        graph.getDataProvider().get(LayoutDefaults.NODE_TYPE_KEY);
    final ValueMap2<Node, Boolean> ignoreNodes = graph.getDataProvider().get(IGNORE_NODES_KEY);
    // Per-node value handed to the searches: the ignore marker takes precedence over the node
    // type, and a node gets null when neither applies.
    final ValueMap2<Node, Object> values = ValueMap2.fromFunction(node -> {
      if (ignoreNodes != null && ignoreNodes.get2(node)) {
        return "ignore-" + node;
      }
      return anyValues != null ? anyValues.get2(node) : null;
    }, (KeyValueSink<Node, Object>) null);
    final ValueMap2<Edge, Double> labels = graph.getDataProvider().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
    final NodeList<Substructure> sub = new NodeList<>();
    // A configured threshold below 3 is raised to 3, so a threshold of 2 becomes 3.
    final int threshold = Math.max(3, config.getThreshold());
    // Each labelled block ends just before a later search, so an abort inside one search skips all
    // the searches after it, the second chain pass included.
    search:
    {
      untilSecondChains:
      {
        untilCliques:
        {
          untilCycles:
          {
            // Searches run in a fixed order: chains, stars, cycles, cliques, then chains again;
            // each new Substructure immediately shrinks the graph the next search works on.
            if (isChains()) {
              for (final NodeEdgeGroups groups : ClusterFactory.computeChains(graph, threshold, values, labels)) {
                sub.addLast(new Substructure(groups, graph, SubgraphType.CHAINS));
                if (abortFlag) {
                  break untilCycles;
                }
              }
            }
            if (isStars()) {
              for (final NodeEdgeGroups groups : ClusterFactory.computeStars(graph, threshold, values, labels)) {
                sub.addLast(new Substructure(groups, graph, SubgraphType.STARS));
                if (abortFlag) {
                  break untilCliques;
                }
              }
            }
          }
          if (isCycles()) {
            for (final NodeEdgeGroups groups : ClusterFactory.computeCycles(graph, threshold, values, labels)) {
              sub.addLast(new Substructure(groups, graph, SubgraphType.CYCLES));
              if (abortFlag) {
                break untilSecondChains;
              }
            }
          }
        }
        if (isCliques()) {
          for (final NodeEdgeGroups groups : ClusterFactory.computeClusters(graph, threshold, values)) {
            sub.addLast(new Substructure(groups, graph, SubgraphType.CLIQUES));
            if (abortFlag) {
              break search;
            }
          }
        }
      }
      // Chains are searched again on the graph reduced by the substructures found above
      if (isChains()) {
        for (final NodeEdgeGroups groups : ClusterFactory.computeChains(graph, threshold, values, labels)) {
          sub.addLast(new Substructure(groups, graph, SubgraphType.CHAINS));
          if (abortFlag) {
            break;
          }
        }
      }
    }

    // Called while all substructures are still collapsed, so statistics exist only for nodes left
    // in the reduced graph, among them the centers.
    boolean found = this.core.accept(graph, stats, config);
    // Applied in the reverse of the order the substructures were found.
    final ArrayList<Substructure> ordered = new ArrayList<>();
    for (final Substructure substructure : sub) {
      ordered.add(substructure);
    }
    // A later substructure may have removed the center of an earlier one; undoing the latest first
    // makes that center present again before the earlier substructure reads its statistics.
    for (int i = ordered.size() - 1; i >= 0; i--) {
      final Substructure substructure = ordered.get(i);
      substructure.apply(graph, stats, config);
      if (abortFlag) {
        break;
      }
    }
    return found;
  }

  @Override
  public String toString() {
    return "SubstructureAggregationAlgorithm{" +
           "core=" + core +
           '}';
  }

  /**
   * One collapsed group: its member nodes, the center kept in the graph, and snapshots of every
   * edge touched while collapsing.
   */
  private static final class Substructure {
    private final NodeList<Node> nodes;
    private final Node center;
    private final ArrayList<EdgeSnapshot> snapshots;
    private final SubgraphType type;

    Substructure(final NodeEdgeGroups groups, final Graph graph, @Nonnull final SubgraphType type) {
      this(groups.getNodes(), null, graph, type);
    }

    /**
     * Construct a substructure and compute re-routed edges.
     * The nodes except the center are removed from {@code graph}.
     */
    Substructure(final NodeList<Node> members, final Node preferredCenter, final Graph graph,
        @Nonnull final SubgraphType type) {
      final boolean abortFlag = Intersections.abortFlag;
      this.nodes = members;
      this.type = type;
      // Without a preferred center the last member becomes the center; the constructor taking
      // groups always passes null here.
      final Node centerNode = preferredCenter != null ? preferredCenter : members.last();
      center = centerNode;
      snapshots = new ArrayList<>();
      // Reroute edges to center
      final HashSet<Node> memberSet = CollectionUtils.toHashSet(members);
      for (final Node p : members) {
        if (p != centerNode) {
          for (final Edge edge : p.edges()) {
            // The snapshot is taken before the edge is changed, so it records the original
            // endpoints for restore.
            snapshots.add(new EdgeSnapshot(edge));
            if (edge.isLoop()) {
              // A self-loop on a member becomes a self-loop on the center.
              graph.reroute(edge, centerNode, centerNode, null, Side.AFTER, null, Side.AFTER);
            } else if (memberSet.contains(edge.opposite(p))) {
              // edges inside the substructure are dropped
              graph.removeEdge(edge);
            } else {
              // Incoming means the member is the target; for an edge x to p, the edge becomes x to
              // center, and for p to y it becomes center to y.
              final boolean incoming = edge.source() != p;
              graph.reroute(edge,
                        incoming ? edge.source() : centerNode,
                        incoming ? centerNode : edge.target(),
                        null,
                        Side.AFTER,
                        null,
                        Side.AFTER);
            }
            if (abortFlag) {
              break;
            }
          }
          // The member is removed only after all of its edges have been moved off it or removed.
          graph.removeNode(p);
        }
        if (abortFlag) {
          break;
        }
      }
    }

    /**
     * Restores the removed nodes and edges and associates every node of this substructure
     * with a copy of the center's cluster statistics.
     */
    final void apply(final Graph graph, final ValueMap2<Node, ClusterStatistics> stats, final SearchConfig config) {
      final boolean abortFlag = Intersections.abortFlag;
      // Read once before the loop; each member gets its own copy of these statistics.
      final ClusterStatistics coreStats = stats.get2(center);
      for (final Node p : nodes) {
        final boolean exists = graph.containsNode(p);
        if (abortFlag) {
          break;
        }
        if (!exists) {
          // Restore all removed nodes
          graph.addNode(p);
        }
        // Associate all nodes with a copy of the center's statistics
        stats.put2(p, new ClusterStatistics(coreStats));
        if (abortFlag) {
          break;
        }
      }
      // Restore edges
      for (final EdgeSnapshot snapshot : snapshots) {
        // Re-adds internal edges that were removed and moves rerouted edges back to their recorded
        // endpoints.
        snapshot.restore(graph);
        if (abortFlag) {
          return;
        }
      }
      // For stars, the first node with degree above one after restoring gets the center's
      // statistics object itself rather than a copy.
      if (config.isActive() && type == SubgraphType.STARS) {
        // The first node with more than one edge shares the center's statistics object
        Node starNode = null;
        for (final Node n : nodes) {
          if (n.degree() > 1) {
            starNode = n;
            break;
          }
        }
        if (starNode != null) {
          stats.put2(starNode, coreStats);
        }
      }
    }
  }

  /**
   * Records an edge with the endpoints it had when the substructure was collapsed.
   */
  private static final class EdgeSnapshot {
    private final Edge edge;
    private final Node source;
    private final Node target;

    EdgeSnapshot(final Edge edge) {
      this.edge = edge;
      source = edge.source();
      target = edge.target();
    }

    /**
     * Restores the edge by adding it to the graph and reroute its endpoints to the recorded node configuration.
     */
    final void restore(final Graph graph) {
      if (!graph.containsEdge(edge)) {
        graph.addEdge(edge);
      }
      // The reroute is skipped when the edge already has its recorded endpoints.
      if (edge.source() != source || edge.target() != target) {
        graph.reroute(edge, source, target, null, Side.AFTER, null, Side.AFTER);
      }
    }
  }
}
