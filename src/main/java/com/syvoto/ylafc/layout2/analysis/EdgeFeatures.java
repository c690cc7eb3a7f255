package com.syvoto.ylafc.layout2.analysis;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Finds star substructures: a root node and the leaves (nodes of degree one) hanging at it. Only
 * unmapped nodes take part (see {@link #isUnmapped(Node)}); the leaves of one star share their
 * feature (see {@link #getFeature(Node)}).
 */
public class EdgeFeatures {

  public EdgeFeatures() {
  }

  /**
   * Whether the node may be part of a star. Every node may, unless a subclass says otherwise.
   */
  protected boolean isUnmapped(Node node) {
    return true;
  }

  /**
   * The feature of a node; leaves of one star share it. By default it is the direction of the
   * node's edges: 1 if it only has outgoing edges, -1 if it only has incoming edges, 0 otherwise. So
   * the leaves of a star all point to the root or all away from it.
   */
  public Object getFeature(Node node) {
    if (node.inDegree() == 0 && node.outDegree() > 0) {
      return 1;
    }
    if (node.outDegree() == 0 && node.inDegree() > 0) {
      return -1;
    }
    return 0;
  }

  /**
   * Returns one list per star, the root first and then its leaves, for every root with at least
   * minLeaves (and at least two) unmapped leaves of one feature. A root heads one star only: that of
   * its first such group of leaves.
   *
   * @param graph the graph
   * @param minLeaves the smallest number of leaves of a star
   * @param edgeValues values per edge, or null
   * @param separate whether leaves whose edges have different values form separate stars
   */
  public ArrayList<NodeList<Node>> findComponents(Graph graph, int minLeaves, ValueMap2<Edge, Double> edgeValues,
      boolean separate) {
    ArrayList<NodeList<Node>> result = new ArrayList<>();
    for (Node root : graph.getNodes()) {
      if (root.degree() < 2 || !isUnmapped(root)) {
        continue;
      }
      LinkedHashMap<List<Object>, NodeList<Node>> groups = new LinkedHashMap<>();
      for (Edge e : root.getEdges()) {
        Node leaf = e.getOpposite(root);
        if (leaf == root || leaf.degree() != 1 || !isUnmapped(leaf)) {
          continue;
        }
        Object value = separate && edgeValues != null ? edgeValues.get(e) : null;
        List<Object> key = Arrays.asList(getFeature(leaf), value);
        groups.computeIfAbsent(key, k -> new NodeList<>()).add(leaf);
      }
      for (NodeList<Node> leaves : groups.values()) {
        if (leaves.size() >= Math.max(2, minLeaves)) {
          NodeList<Node> star = new NodeList<>();
          star.add(root);
          star.addAll(leaves);
          result.add(star);
          break;
        }
      }
    }
    return result;
  }
}
