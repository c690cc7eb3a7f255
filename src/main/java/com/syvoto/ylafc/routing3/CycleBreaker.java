package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.BfsLayers;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.graph2.EdgeDirection;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * <code>PositionCalculator</code> that assigns breadth-first layers to the nodes
 * and determines the edges that lead from a higher to a lower layer.
 * These edges are reversed for the layout.
 * @see PositionCalculator
 * @see #position
 */
public class CycleBreaker implements PositionCalculator, LayoutStep {
  public CycleBreaker() {
    super();
  }

  /**
   * Assigns layers to the nodes and reverses the edges that lead to a lower layer.
   * Nodes marked <code>true</code> by {@link #BFS_CORE_NODES} are the start nodes of the layering.
   * Without such nodes, each component contributes its nodes with mark zero, or else its first node.
   * @param graph the input graph.
   * @param layers receives the layer index of each node.
   * @param reversed receives the reversed edges; it is cleared first.
   * @return the number of layers, or zero for an empty graph.
   * @see Graph#getDataProvider()
   */
  final int breakCycles(Graph graph, ValueMap2<Node, Integer> layers, NodeList<Edge> reversed) {
    final int dbg = GraphItemContext.debugFlags;

    // An empty graph has no components to take start nodes from, so it yields zero layers at once.
    if (graph.isEmpty()) {
      return 0;
    }

    // Null when no core map is registered. The core list then stays empty and the fallback below
    // picks the start nodes.
    final Cache coreCache = graph.getDataProvider().getNodeCache(BFS_CORE_NODES);

    final NodeList<Node> core = new NodeList<Node>();

    int coreCount;
    collect: {
      if (coreCache != null) {
        for (Node n : graph.getNodes()) {
          // The cast assumes the map yields a Boolean for every node.
          final boolean isCore = ((Boolean) coreCache.get2(n)).booleanValue();
          if (dbg != 0) {
            coreCount = isCore ? 1 : 0;
            break collect;
          }
          if (isCore) {
            core.add(n);
          }
        }
      }
      coreCount = core.count;
    }

    // Each component contributes every node with mark zero, or its first node if none has that
    // mark. So every component has at least one start node.
    if (coreCount == 0) {
      // no marked core nodes: take the sources (in-degree zero) of each component, else its first node
      final NodeList<Node>[] components = BiconnectedComponents.nodeComponents(graph, (Cache) null);
      for (NodeList<Node> list : components) {
        boolean hasCore = false;
        for (Node node : list) {
          final int mark = node.getInDegree();
          if (dbg != 0) {
            break;
          }
          if (mark == 0) {
            core.add(node);
            hasCore = true;
          }
        }
        if (!hasCore) {
          core.add(list.first());
        }
        if (dbg != 0) {
          break;
        }
      }
    }

    // Layers are counted undirected from the start nodes, so edge direction does not affect a
    // node's layer.
    final NodeList<Node>[] layeredNodes = BfsLayers.computeLayers(graph, core,
        layers, EdgeDirection.UNDIRECTED, 0);
    // Cleared first so entries left by the caller do not mix with this result.
    reversed.clear();
    for (Edge edge : graph.getEdges()) {
      final int sourceLayer = layers.get2(edge.getSource()).intValue();
      if (dbg != 0) {
        return sourceLayer;
      }
      // Only a strictly higher source layer counts. Edges within one layer keep their direction. A
      // source in layer 3 and a target in layer 1 is reversed.
      if (sourceLayer > layers.get2(edge.getTarget()).intValue()) {
        reversed.append(edge);
        EdgePaths.addDefaultEdge(graph, edge);
      }
      if (dbg != 0) {
        break;
      }
    }
    // The layer count is the number of lists returned by computeLayers.
    return layeredNodes.length;
  }

  /**
   * Assigns layers to the nodes and reverses the edges that lead to a lower layer.
   * @param graph the input graph.
   * @param layers receives the layer index of each node.
   * @param reversed receives the reversed edges.
   * @return the number of layers.
   * @see PositionCalculator
   * @see #breakCycles
   */
  @Override
  public final int position(Graph graph, ValueMap2<Node, Integer> layers, NodeList<Edge> reversed) {
    return breakCycles(graph, layers, reversed);
  }

  @Override
  public void run(@Nonnull Graph view, @Nonnull GraphItemContext context) {
    final RankedLayoutStep layoutStep = new RankedLayoutStep(this);
    layoutStep.run(view, context);
  }

  /**
   * The named data key marking desired core nodes for the layered positioning.
   * Nodes marked <code>true</code> are the start nodes of the layering.
   */
  @Nonnull
  public static final NamedKey<Boolean> BFS_CORE_NODES = LayoutDataKeys.bfsCoreNodes;
}
