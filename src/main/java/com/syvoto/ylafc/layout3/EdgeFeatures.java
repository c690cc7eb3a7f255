package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Finds star substructures: a hub node and the leaves (nodes of degree one) hanging at it. The
 * subclass says which nodes may take part, which hub-leaf pairs belong together and which key a
 * leaf has; leaves are grouped by that key.
 */
abstract class EdgeFeatures {

  /** Whether the node may be part of a star. */
  protected abstract boolean isNodeAllowed(Node v);

  /** Whether the leaf v may join the star of the hub u. */
  abstract boolean isEdgeAllowed(Node u, Node v);

  /** The key of the node; leaves of one star share it. */
  public abstract Object computeNodeValue(Node v);

  /**
   * Returns one list per star, the hub first and then its leaves, for every hub with at least
   * minLeaves allowed leaves of one key. With a value map (separate stars) the leaves are also split
   * by the value of their edge.
   *
   * @param g the graph
   * @param minLeaves the smallest number of leaves of a star
   * @param edgeValues values per edge, or null
   * @param separate whether leaves with different edge values form separate stars
   */
  ArrayList<NodeList<Node>> buildLayers(Graph g, int minLeaves, ValueMap2 edgeValues,
      boolean separate) {
    ArrayList<NodeList<Node>> result = new ArrayList<>();
    for (Node hub : g.getNodes()) {
      if (hub.degree() < 2 || !isNodeAllowed(hub)) {
        continue;
      }
      LinkedHashMap<List<Object>, NodeList<Node>> groups = new LinkedHashMap<>();
      for (Edge e : hub.getEdges()) {
        Node leaf = e.getOpposite(hub);
        if (leaf == hub || leaf.degree() != 1 || !isNodeAllowed(leaf) || !isEdgeAllowed(hub, leaf)) {
          continue;
        }
        Object value = separate && edgeValues != null ? edgeValues.get2(e) : null;
        List<Object> key = Arrays.asList(computeNodeValue(leaf), value);
        groups.computeIfAbsent(key, k -> new NodeList<>()).add(leaf);
      }
      for (NodeList<Node> leaves : groups.values()) {
        if (leaves.size() >= Math.max(1, minLeaves)) {
          NodeList<Node> star = new NodeList<>();
          star.add(hub);
          star.addAll(leaves);
          result.add(star);
          // a hub heads one star only; its other leaves stay free
          break;
        }
      }
    }
    return result;
  }
}
