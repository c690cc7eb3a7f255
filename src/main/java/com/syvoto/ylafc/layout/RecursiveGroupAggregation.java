/*
 * Runs the wrapped core once for each top-level group node and then once for the whole graph, then
 * hangs the cluster chains of every container's children under that container's own cluster.
 * Cyclic graphs skip all of this and go straight to the core. Each pass keeps a fixed order: reset
 * the helper, clear constraints for the relevant children, reroute edges crossing group borders
 * onto the group node, build the filtered hierarchy, run the core, release it and restore the
 * edges. The hierarchy, edge index, editor and original-endpoint maps are instance fields set
 * during each accept call and shared by the private helpers.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgeIndex;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Lays out every group node individually with the core algorithm and finally the complete graph,
 * then links the resulting clusters of the group contents to the cluster of their group node.
 */
class RecursiveGroupAggregation implements EdgeAcceptor {
  /** The actual layout algorithm. */
  private final EdgeAcceptor core;
  
  private Graph graph;
  private GraphEditor groupConstraints;
  /**
   * Holds the original source of each edge whose source was moved onto a group node; putIfAbsent
   * keeps the first original recorded.
   */
  private DefaultHashMap<Edge,Node> sourceMap;
  /**
   * Holds the original target of each edge whose target was moved onto a group node, read back by
   * restoreEdges.
   */
  private DefaultHashMap<Edge,Node> targetMap;
  private ChainIndex hierarchy;
  private EdgeIndex edgeIndex;

  public RecursiveGroupAggregation(EdgeAcceptor core) {
    this.core = core;
  }

  @Override
  public final boolean accept(final SearchConfig config) {
    return core.accept(config);
  }

  @Override
  public final boolean accept(final Graph g, final Cache<Node, ClusterStatistics> clusters, final SearchConfig config) {
    if (!EdgePaths.isAcyclic(g)) {
      return core.accept(g, clusters, config);
    }

    // The hierarchy and edge index must exist before aggregateGroupNodes, because fixGroupNode,
    // prepareEdgeReroute and createSubHierarchy all read them.
    hierarchy = ChainIndex.create(g);
    edgeIndex = new EdgeIndex(hierarchy);

    // If any core pass failed, clusters are not linked to their groups.
    if (!aggregateGroupNodes(g, clusters, config)) {
      return false;
    }

    for (Node node : g.nodes()) {
      if (hierarchy.isContainer(node)) {
        final TypedIterable<Node> children = hierarchy.childrenOf(node);
        if (children != null && children.size() > 0) {
          final ClusterStatistics groupCluster = clusters.get2(node);
          // Only the first child's chain decides between the two branches below.
          ClusterStatistics top = lastInChain(clusters.get2(children.first2()));

          if (top.pinned) {
            // hook each child's cluster chain, up to just below top, onto the group's cluster
            final HashSet set = new HashSet();
            for (Node child : children) {
              ClusterStatistics highest = clusters.get2(child);
              for (ClusterStatistics parent = highest.getParent(); parent != null; parent = parent.getParent()) {
                // The set ends a walk at an already visited cluster. For example, with children c1
                // and c2 both under parent p, whose parent is top, c1 walks to p and attaches p,
                // while c2 also reaches p but set.add(p) fails, so p is attached only once.
                if (parent == top || !set.add(highest)) {
                  break;
                }
                highest = parent;
              }
              if (set.add(highest)) {
                highest.attachTo(groupCluster);
              }
            }
          } else {
            // An unpinned top is attached directly, bringing its whole chain under the group's
            // cluster.
            top.attachTo(groupCluster);
          }
        }
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "RecursiveGroupAggregationAlgorithm{" +
           "core=" + core +
           '}';
  }

  /**
   * Because result is combined with &=, one failed core pass makes the return value false, yet
   * every later pass still runs.
   */
  private boolean aggregateGroupNodes(final Graph g, final Cache<Node, ClusterStatistics> clusters, final SearchConfig config) {
    this.graph = g;
    groupConstraints = new GraphEditor(g);
    sourceMap = new DefaultHashMap<Edge,Node>(Node.class, null);
    targetMap = new DefaultHashMap<Edge,Node>(Node.class, null);

    boolean result = true;
    // first mark every node with its enclosing group node at all levels
    final ValueMap2 nodeMap = g.createMap(Object.class, null);
    // Top-level nodes receive a fresh marker object; nodes inside a group receive that group node
    // as their marker.
    propagateDown(null, new Object(), nodeMap);

    // then we layout all group nodes ...
    final NodeList<Node> roots = CollectionUtils2.collect(Node.class, hierarchy.rootsOf(null));
    final GraphHelper helper = g.getDataMap().getHelper();
    for (Node2 curNode = roots.getHead(); curNode != null; curNode = curNode.getNextLink()) {
      final Node node = (Node) curNode.getValue();
      if (isGroupNode(node)) {
        helper.reset();
        final EdgeAcceptor algorithm = this.getCore();
        fixGroupNode(node);
        if (algorithm != null) {
          prepareEdgeReroute();
          final ChainIndex subHierarchy = createSubHierarchy(node, hierarchy);
          // The core always receives the full graph g; only the constraint state, the rerouted
          // edges and the filtered hierarchy differ between passes.
          result &= algorithm.accept(g, clusters, config);
          releaseHierarchy(subHierarchy);
          restoreEdges();
        }
      }
    }

    // ... and finally we layout the complete graph
    {
      final EdgeAcceptor algorithm = this.getCore();
      // With null, the constraints for the hierarchy's top-level children are cleared.
      fixGroupNode(null);
      if (algorithm != null) {
        helper.reset();
        prepareEdgeReroute();
        // A null group makes createSubHierarchy return null, so the final pass has no filtered
        // hierarchy and releaseHierarchy does nothing.
        final ChainIndex subHierarchy = createSubHierarchy(null, hierarchy);
        result &= algorithm.accept(g, clusters, config);
        releaseHierarchy(subHierarchy);
        restoreEdges();
      }
    }
    groupConstraints.clear();
    g.disposeMap(nodeMap);
    return result;
  }

  private EdgeAcceptor getCore() {
    return core;
  }

  private void fixGroupNode(Node node) {
    groupConstraints.clearAndPurgeNodes(CollectionUtils2.collect(Node.class, hierarchy.childrenOf(node)), true);
  }

  private boolean isGroupNode(final Node node) {
    return hierarchy.isGroup(node);
  }

  /**
   * Depth-first: if group G holds group H, and H holds x, then G gets the passed marker, H gets G
   * and x gets H.
   */
  private void propagateDown(final Node parent, final Object marker, final ValueMap2<Node, Object> map) {
    for (Node node : hierarchy.childrenOf(parent)) {
      map.put2(node, marker);
      if (isGroupNode(node)) {
        propagateDown(node, node, map);
      }
    }
  }

  private void releaseHierarchy(final ChainIndex subHierarchy) {
    if (subHierarchy != null) {
      subHierarchy.release();
    }
  }

  private ChainIndex createSubHierarchy(final Node group, final ChainIndex fullHierarchy) {
    if (group != null && isGroupNode(group)) {
      // The first lambda is true only for the group itself; the second maps a direct child of the
      // group to the group and every other node to null.
      return ChainIndex.createFiltered(graph,
          node -> node == group,
          node -> fullHierarchy.parentOf(node) == group ? group : null);
    } else {
      return null;
    }
  }

  private void prepareEdgeReroute() {
    // at each group node, edges crossing its border are rerouted to the group node itself
    for (Node node : graph.nodes()) {
      if (isGroupNode(node)) {
        // Incoming edges whose target is not the group node itself are moved so that they end at
        // the group node.
        Iterator it = edgeIndex.getPredecessors(node).iterator();
        while (it.hasNext()) {
          final Edge edge = (Edge) it.next();
          if (edge.getTarget() != node) {
            // With a labelled source, the edge is rerouted and, lacking a path, hidden. With an
            // unlabelled source, the edge is rerouted only when the source's bridge to the group's
            // parent is labelled.
            if (edge.getSource().getLabel() != null) {
              targetMap.putIfAbsent(edge, edge.getTarget());
              rerouteEdge(edge, edge.getSource(), node);
              if (edge.getPath() == null) {
                graph.hideEdge(edge);
              }
            } else {
              final Node bridge = hierarchy.bridgeTo(edge.getSource(), hierarchy.parentOf(node));
              if (bridge != null && bridge.getLabel() != null) {
                targetMap.putIfAbsent(edge, edge.getTarget());
                rerouteEdge(edge, edge.getSource(), node);
              }
            }
          }
        }

        // Mirrors the incoming case for outgoing edges, moving the source onto the group node and
        // recording the original in sourceMap.
        it = edgeIndex.getSuccessors(node).iterator();
        while (it.hasNext()) {
          final Edge edge = (Edge) it.next();
          if (edge.getSource() != node) {
            if (edge.getTarget().getLabel() != null) {
              sourceMap.putIfAbsent(edge, edge.getSource());
              rerouteEdge(edge, node, edge.getTarget());
              if (edge.getPath() == null) {
                graph.hideEdge(edge);
              }
            } else {
              final Node bridge = hierarchy.bridgeTo(edge.getTarget(), hierarchy.parentOf(node));
              if (bridge != null && bridge.getLabel() != null) {
                sourceMap.putIfAbsent(edge, edge.getSource());
                rerouteEdge(edge, node, edge.getTarget());
              }
            }
          }
        }
      }
    }
  }

  private void restoreEdges() {
    // The edge set is gathered once, before any edge is moved back.
    final NodeList<Edge> edges = CollectionUtils2.collect(Edge.class, graph.edges());
    // Sources are restored in a first loop and targets in a second, so an edge moved at both ends
    // gets its source back first. Each restored edge that has a path is shown again.
    for (Edge edge : edges) {
      final Node source = sourceMap.get(edge);
      if (source != null) {
        rerouteEdge(edge, source, edge.getTarget());
        if (edge.getPath() != null) {
          graph.showEdge(edge);
        }
      }
    }

    for (Edge edge : edges) {
      final Node target = targetMap.get(edge);
      if (target != null) {
        rerouteEdge(edge, edge.getSource(), target);
        if (edge.getPath() != null) {
          graph.showEdge(edge);
        }
      }
    }
  }

  /**
   * Unlabelled endpoints and a pathless edge are hidden only around moveEdge; afterwards exactly
   * the elements hidden here are shown again, the edge first.
   */
  private void rerouteEdge(final Edge edge, Node newSource, Node newTarget) {
    boolean sourceChanged = false;
    Node source = edge.getSource();
    if (source.getLabel() == null) {
      graph.hideNode(source);
      sourceChanged = true;
    }
    boolean targetChanged = false;
    Node target = edge.getTarget();
    if (target.getLabel() == null) {
      graph.hideNode(target);
      targetChanged = true;
    }
    boolean edgeChanged = false;
    if (edge.getPath() == null) {
      graph.hideEdge(edge);
      edgeChanged = true;
    }
    graph.moveEdge(edge, newSource, newTarget, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
    if (edgeChanged) {
      graph.showEdge(edge);
    }
    if (sourceChanged) {
      graph.showNode(source);
    }
    if (targetChanged) {
      graph.showNode(target);
    }
  }

  /**
   * Follows parent links to the root of the chain; the cluster passed in must be non-null, and a
   * cluster without a parent is returned as is.
   */
  private static ClusterStatistics lastInChain(ClusterStatistics cluster) {
    ClusterStatistics top = cluster;
    while (top.getParent() != null) {
      top = top.getParent();
    }

    return top;
  }

}
