/*
 * Shared helpers for graph compaction, where subclasses build NodeEdgeGroups and reuse these final
 * steps. processWeights reverses every negative-weight edge and records it in the caller's list,
 * and reverseEdges flips that same list back, so the two calls must be paired on an unchanged
 * list. Each loop copies Intersections.abortFlag on entry and stops after its first pass when it
 * was set.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

abstract class CompactionBase {
  abstract List<NodeEdgeGroups> buildGroups(Graph graph);

  protected final void fillValues(Graph graph, Cache<Node, Integer> values) {
    boolean aborted = Intersections.abortFlag;
    for (Node node : graph.nodes()) {
      // Each node's value becomes its own id.
      values.put2(node, node.id());
      if (aborted) {
        break;
      }
    }
  }

  protected final void forEachFlagged(Graph graph, GraphEditor editor) {
    boolean aborted = Intersections.abortFlag;
    Cache<Node, Boolean> flagMap = graph.getDataRegistry().getFlagMap(ClusterFactory.flagKey);
    // Without a registered flag map, no node is removed.
    if (flagMap == null) {
      return;
    }

    for (Node node : graph.nodes()) {
      Boolean atomigClusterNode = flagMap.get2(node);
      if (atomigClusterNode) {
        editor.removeNode(node);
      }
      if (aborted) {
        break;
      }
    }
  }

  protected final List<Object> distinctKeys(Graph graph) {
    boolean aborted = Intersections.abortFlag;
    Cache<Node, Object> keyMap = graph.getDataRegistry().getFlagMap(ClusterFactory.objectKey);
    List<Object> result = new ArrayList<>();

    // Without a key map the result holds one null key, not an empty list.
    if (keyMap == null) {
      result.add(null);
      return result;
    }

    HashSet<Object> added = new HashSet<>();

    for (Node node : graph.nodes()) {
      Object key = keyMap.get2(node);
      // HashSet.add returns false for a repeat, so keys keep first-seen order without duplicates,
      // and a null key is kept once.
      if (added.add(key)) {
        result.add(key);
      }
      if (aborted) {
        break;
      }
    }
    return result;
  }

  protected final void addIncidentEdges(Node node, NodeEdgeGroups groups, Set<Edge> connectorEdges) {
    boolean aborted = Intersections.abortFlag;
    for (Edge edge : node.edges()) {
      // Self loops are skipped, and because connectorEdges is shared across calls, an edge between
      // two visited nodes is added to groups only once.
      if (!edge.isSelfLoop() && connectorEdges.add(edge)) {
        groups.addExternalEdge(edge);
      }
      if (aborted) {
        break;
      }
    }
  }

  /**
   * Returns {allZero, zeroAndNonZero}, and null weights give {true, false}. A missing weight
   * counts as 0. Example: weights 0, 2 and -1 reverse and record the -1 edge and return {false,
   * true}.
   */
  protected final boolean[] processWeights(Graph graph, ValueMap2<Edge, Double> weights, NodeList<Edge> invertedEdges) {
    boolean aborted = Intersections.abortFlag;
    boolean allZero = true;
    boolean zeroAndNonZero = false;
    if (weights != null) {
      boolean hasZeroWeight = false;

      for (Edge edge : graph.edges()) {
        Double weight2 = weights.get2(edge);
        double weight = weight2 != null ? weight2 : 0d;
        if (weight != 0) {
          allZero = false;
          if (weight < 0) {
            // edges with negative weight are reversed
            graph.reverseEdge(edge);
            invertedEdges.add(edge);
          }
        } else {
          hasZeroWeight = true;
        }

        if (aborted) {
          break;
        }
      }

      zeroAndNonZero = hasZeroWeight && !allZero;
    }
    return new boolean[]{allZero, zeroAndNonZero};
  }

  /**
   * Flipping the recorded edges a second time restores the directions processWeights changed.
   */
  protected final void reverseEdges(Graph graph, NodeList<Edge> inverted) {
    boolean aborted = Intersections.abortFlag;
    for (Edge edge : inverted) {
      graph.reverseEdge(edge);
      if (aborted) {
        break;
      }
    }
  }
}
