package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper functions that traverse the graph topology and gather measures into per node or per edge maps.
 */
@Deprecated
@ApiMarker
public final class GraphMeasures {

  /**
   * Static helpers only, so instances are never created.
   */
  private GraphMeasures() {
  }

  /**
   * Sets all node values to 0.0 and then computes the node values for the given graph.
   *
   * @param graph           to gather values from
   * @param nodeValues      the result map
   * @param traverseBadjac  passed on to the computation
   * @param edgeValues      optional edge values that are taken into account
   */
  public static void initNodeValues(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Double> nodeValues,
                                    boolean traverseBadjac, @Nullable ValueMap2<Edge, Double> edgeValues) {
    // The flag is read once. A change made while this method runs is not seen. When the flag is
    // set, the reset loop stops after the first node.
    boolean abortFlag = Intersections.abortFlag;
    for (Node v : graph.nodes()) {
      nodeValues.put2(v, 0.0);
      if (abortFlag) {
        break;
      }
    }

    // Without edge values, the node values are computed from the graph topology alone.
    if (edgeValues == null) {
      Centrality.nodeBetweenness(graph, nodeValues, traverseBadjac, null);
      if (!abortFlag) {
        return;
      }
    }
    Centrality.nodeBetweenness(graph, nodeValues, traverseBadjac, edgeValues);
  }

  /**
   * Sets all edge values to 0.0 and then computes the edge values for the given graph.
   *
   * @param graph           to gather values from
   * @param edgeValues      the result map
   * @param traverseBadjac  passed on to the computation
   * @param nodeValues      optional edge values that are taken into account
   */
  public static void initEdgeValues(@Nonnull Graph graph, @Nonnull ValueMap2<Edge, Double> edgeValues,
                                    boolean traverseBadjac, @Nullable ValueMap2<Edge, Double> nodeValues) {
    boolean abortFlag = Intersections.abortFlag;
    for (Edge e : graph.edges()) {
      edgeValues.put2(e, 0.0);
      if (abortFlag) {
        break;
      }
    }

    if (nodeValues == null) {
      Centrality.edgeBetweenness(graph, edgeValues, traverseBadjac, null);
      if (!abortFlag) {
        return;
      }
    }
    Centrality.edgeBetweenness(graph, edgeValues, traverseBadjac, nodeValues);
  }

  /**
   * Creates a new value map with the default value 0.0 and fills it with the computed values.
   *
   * @param graph           to gather values from
   * @param traverseBadjac  passed on to the computation
   * @param edgeValues      optional edge values that are taken into account
   * @return the new result map
   */
  public static ValueMap2<GraphElement, Double> createNodeWeights(
          @Nonnull Graph graph, boolean traverseBadjac,
          @Nullable ValueMap2<Edge, Double> edgeValues) {
    // Elements the computation never writes read back as 0.0 through the map's default value.
    final DefaultValueMap<GraphElement, Double> nodeValues = new DefaultValueMap<GraphElement, Double>(0.0);

    if (edgeValues == null) {
      Centrality.graphBetweenness(graph, nodeValues, traverseBadjac, null);
      if (!Intersections.abortFlag) {
        return nodeValues;
      }
    }
    Centrality.graphBetweenness(graph, nodeValues, traverseBadjac, edgeValues);

    return nodeValues;
  }

  /**
   * Assigns a weight to each node in the graph.
   *
   * @param graph          Input graph.
   * @param nodeWeights    Node weights. (<i>this map will be filled</i>)
   * @param traverseBadjac passed on to the computation
   * @param edgeValues     optional edge values that are taken into account
   */
  public static void assignNodeWeights(@Nonnull Graph graph,
                                       @Nonnull ValueMap2<Node, Double> nodeWeights, boolean traverseBadjac,
                                       @Nullable ValueMap2<Edge, Double> edgeValues) {
    if (edgeValues == null) {
      Centrality.closeness(graph, nodeWeights, traverseBadjac, null);
      if (!Intersections.abortFlag) {
        return;
      }
    }
    Centrality.closeness(graph, nodeWeights, traverseBadjac, edgeValues);
  }

  /**
   * Assigns an offset to each node in the graph.
   *
   * @param graph          Input graph.
   * @param nodeOffsets    Node offsets. (<i>this map will be filled</i>)
   * @param traverseBadjac passed on to the computation
   * @param edgeValues     optional edge values that are taken into account
   */
  public static void assignNodeOffsets(@Nonnull Graph graph,
                                       @Nonnull ValueMap2<Node, Double> nodeOffsets, boolean traverseBadjac,
                                       @Nullable ValueMap2<Edge, Double> edgeValues) {
    if (edgeValues == null) {
      Centrality.graphCentrality(graph, nodeOffsets, traverseBadjac, null);
      if (!Intersections.abortFlag) {
        return;
      }
    }
    Centrality.graphCentrality(graph, nodeOffsets, traverseBadjac, edgeValues);
  }

  /**
   * Assigns each node the sum of its selected degrees.
   *
   * @param graph        Input graph.
   * @param nodeOffsets  Node values. (<i>this map will be filled</i>)
   * @param fromIncoming whether the in-degree is added
   * @param fromOutgoing whether the out-degree is added
   */
  public static void accumulateDegrees(@Nonnull Graph graph,
                                       @Nonnull ValueMap2<Node, Double> nodeOffsets, boolean fromIncoming,
                                       boolean fromOutgoing) {
    // The flag is read once. When it is set, only the first node gets a value.
    boolean abortFlag = Intersections.abortFlag;

    for (final Node node : graph.nodes()) {
      // The counts are summed as an int and stored as a double. For example, with both flags set,
      // a node with 2 incoming and 3 outgoing edges gets 5.0. With neither flag set, every node
      // gets 0.0.
      int degree = 0;

      if (fromIncoming) {
        degree += node.inDegree();
      }

      if (fromOutgoing) {
        degree += node.outDegree();
      }

      nodeOffsets.put2(node, (double) degree);

      if (abortFlag) {
        return;
      }
    }
  }

  /**
   * Assigns each node the sum of the values of its selected edges. Without edge values the degrees are used.
   *
   * @param graph             Input graph.
   * @param nodeOffsets       Node values. (<i>this map will be filled</i>)
   * @param traverseBadjac    whether the incoming edges are added
   * @param ignoreOrientation whether the outgoing edges are added
   * @param edgeValues        if given, the values of the edges are added
   */
  public static void accumulateEdgeDegrees(@Nonnull final Graph graph,
                                           @Nonnull ValueMap2<Node, Double> nodeOffsets, boolean traverseBadjac,
                                           boolean ignoreOrientation, @Nullable ValueMap2<Edge, Double> edgeValues) {
    boolean abortFlag = Intersections.abortFlag;

    // traverseBadjac selects in-edges and ignoreOrientation selects out-edges. They are passed in
    // the same positions as fromIncoming and fromOutgoing.
    if (edgeValues == null) {
      accumulateDegrees(graph, nodeOffsets, traverseBadjac, ignoreOrientation);
      return;
    }

    for (final Node v : graph.nodes()) {
      // Each selected edge adds its value. For example, in-edges valued 1.5 and 2.0 plus one
      // out-edge valued 0.5 give 4.0 when both flags are set.
      double weight = 0.0;

      if (traverseBadjac) {
        for (Edge e : v.inEdges()) {
          weight += edgeValues.get2(e).doubleValue();
          if (abortFlag) {
            return;
          }
        }
      }

      if (ignoreOrientation) {
        for (Edge e : v.outEdges()) {
          weight += edgeValues.get2(e).doubleValue();
          if (abortFlag) {
            return;
          }
        }
      }

      nodeOffsets.put2(v, weight);

      if (abortFlag) {
        return;
      }
    }
  }

  /**
   * Divides all node values by the largest node value if that value is positive.
   *
   * @param graph       Input graph.
   * @param nodeOffsets Node values. (<i>this map will be changed</i>)
   */
  public static void normalizeNodeValues(@Nonnull Graph graph,
                                         @Nonnull ValueMap2<Node, Double> nodeOffsets) {
    boolean abortFlag = Intersections.abortFlag;
    // The start is the most negative finite double, so the first value always replaces it, even
    // when every value is negative.
    double max = -Double.MAX_VALUE;
    for (Node nw : graph.nodes()) {
      if (nodeOffsets.get2(nw) > max) {
        max = nodeOffsets.get2(nw);
      }

      if (abortFlag) {
        break;
      }
    }
    // The map is divided only by a positive maximum. If all values are zero or negative, or the
    // graph has no nodes, it stays unchanged. This avoids a division by zero and a sign flip. For
    // example, 2, 4 and 1 become 0.5, 1.0 and 0.25.
    if (max > 0) {
      for (Node nw : graph.nodes()) {
        nodeOffsets.put2(nw, nodeOffsets.get2(nw) / max);

        if (abortFlag) {
          break;
        }
      }
    }
  }

  /**
   * Divides all edge values by the largest edge value if that value is positive.
   *
   * @param graph      Input graph.
   * @param edgeValues Edge values. (<i>this map will be changed</i>)
   */
  public static void normalizeEdgeValues(@Nonnull Graph graph,
                                         @Nonnull ValueMap2<Edge, Double> edgeValues) {
    boolean abortFlag = Intersections.abortFlag;
    // The start is the most negative finite double, so any first edge value replaces it.
    double max = -Double.MAX_VALUE;

    for (Edge e : graph.edges()) {
      if (edgeValues.get2(e).doubleValue() > max) {
        max = edgeValues.get2(e).doubleValue();
      }
      if (abortFlag) {
        break;
      }
    }
    // The same rule as for nodes: with no positive maximum the edge values stay as they are. For
    // example, 3 and 6 become 0.5 and 1.0.
    if (max > 0) {
      for (Edge e : graph.edges()) {
        edgeValues.put2(e, edgeValues.get2(e).doubleValue() / max);
        if (abortFlag) {
          break;
        }
      }
    }
  }

  /**
   * Checks whether the node values stay within the expected bound.
   */
  public static boolean isWithinBound(@Nonnull Graph graph,
                                      @Nonnull ValueMap2<Node, Double> nodeOffsets,
                                      double errorDetectionOnly) {
    return Centrality.eigenvectorCentrality(graph, nodeOffsets, errorDetectionOnly);
  }

  /**
   * Runs the weighted layout algorithm. The given optional maps are registered at the graph for the duration of the
   * run and removed afterwards.
   *
   * @param graph        The input graph.
   * @param result       A node value map to store the result in.
   * @param nodeWeights  A map that maps weights to (some) nodes, or <code>null</code>.
   * @param nodeLimits   A map that maps limits to (some) nodes, or <code>null</code>.
   * @param edgeWeights  A map that maps weights to (some) edges, or <code>null</code>.
   * @param edgeLimits   A map that maps limits to (some) edges, or <code>null</code>.
   * @param forwardness  clamped to <code>[0.0, 1.0]</code>
   * @param defDirNodeOf clamped to values not below 0.0
   * @return the value computed by the algorithm
   */
  public static double runWeightedLayout(@Nonnull Graph graph,
                                         @Nonnull ValueMap2<Node, Double> result, @Nullable ValueMap2<Node, Double> nodeWeights,
                                         @Nullable ValueMap2<Node, Double> nodeLimits,
                                         @Nullable ValueMap2<Edge, Double> edgeWeights,
                                         @Nullable ValueMap2<Edge, Double> edgeLimits, double forwardness,
                                         double defDirNodeOf) {
    final WeightedLayout wgis = new WeightedLayout();
    // Forwardness is clamped into [0, 1]. For example, 1.7 becomes 1.0 and -0.2 becomes 0.0.
    wgis.setForwardness(Math.max(0, Math.min(1, forwardness)));
    // A negative default cost becomes 0. Positive values pass unchanged.
    wgis.setDefaultCost(Math.max(0, defDirNodeOf));
    // Only the maps given here are registered, under the keys the layout reads them from.
    if (nodeLimits != null) {
      graph.registry().addNodeMap(Double.class, WeightedLayout.NODE_LIMITS, nodeLimits);
    }
    if (edgeWeights != null) {
      graph.registry().addEdgeMap(Double.class, WeightedLayout.EDGE_WEIGHTS, edgeWeights);
    }
    if (nodeWeights != null) {
      graph.registry().addNodeMap(Double.class, WeightedLayout.NODE_WEIGHTS, nodeWeights);
    }
    if (edgeLimits != null) {
      graph.registry().addEdgeMap(Double.class, WeightedLayout.EDGE_LIMITS, edgeLimits);
    }
    final double ret = wgis.run(graph, result);
    // Removal checks the same conditions as registration. A key whose map was not passed in here
    // is left as it is in the registry.
    if (nodeLimits != null) {
      graph.registry().removeMap((TypedKey) WeightedLayout.NODE_LIMITS);
    }
    if (edgeWeights != null) {
      graph.registry().removeMap((TypedKey) WeightedLayout.EDGE_WEIGHTS);
    }
    if (nodeWeights != null) {
      graph.registry().removeMap((TypedKey) WeightedLayout.NODE_WEIGHTS);
    }
    if (edgeLimits != null) {
      graph.registry().removeMap((TypedKey) WeightedLayout.EDGE_LIMITS);
    }
    return ret;
  }
}
