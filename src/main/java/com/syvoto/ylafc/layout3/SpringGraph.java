/*
 * Spring model over a layout graph, with one NodeInfo per node stored by node index and a pool of
 * SpringEdge objects between them. The constructor reads fixed flags and minimum distances from
 * the data provider and keeps non-fixed nodes in a separate free list. Springs are added with
 * addEdge and evaluated by updateEdges. reset drops them but keeps the edge objects, so later
 * addEdge calls reuse them. applyToGraph writes back only free node centers, so fixed nodes are
 * never moved in the graph.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.ValueEnum;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

final class SpringGraph {
  private final ArrayList<SpringEdge> edges_;
  private int edgeCount_;
  private final NodeInfo nodes_[];
  private final Graph graph_;

  SpringGraph(final Graph graph, final double defaultMinDistance, final ValueMap2<Node, Boolean> circularMap) {
    graph_ = graph;
    edgeCount_ = 0;
    // Initial capacity of four springs per node.
    edges_ = new ArrayList<>(graph.nodes().size() * 4);
    nodes_ = new NodeInfo[graph.nodes().size()];
    // freeNodes and allNodes are assigned before the loop, which fills them through their getters.
    freeNodes = new ArrayList<>(graph.nodes().size());
    allNodes = new NodeList<>();
    final ValueMap2<Node, Boolean> fixedMap = graph.getDataProvider().getNodeMap(ValueEnum.FIXED_KEY);
    final ValueMap2<Node, Double> minDistances = graph.getDataProvider().getNodeMap(ValueEnum.MIN_DISTANCE_KEY);
    for (Iterator<Node> it = graph.nodes().iterator(); it.hasNext();) {
      final Node nd = it.next();
      // A node counts as fixed or circular only when the matching map exists; the minimum distance
      // falls back to the default when the map or its entry is missing.
      final boolean fixed = (fixedMap != null) && fixedMap.get2(nd).booleanValue();
      final boolean circular = circularMap != null && circularMap.get2(nd).booleanValue();
      final Double minDistance = (minDistances != null) ? minDistances.get2(nd) : null;
      final NodeInfo info = new NodeInfo(nd, fixed, nd.getRect().getBounds(),
          minDistance != null ? minDistance.doubleValue() : defaultMinDistance, circular);
      if (!fixed) {
        getFreeNodes().add(info);
      }
      nodes_[nd.getIndex()] = info;
      getAllNodes().add(info);
    }

  }

  public final Graph getGraph() {
    return graph_;
  }

  @Nonnull
  public final Point getNodeBounds(final Node n) {
    // Returns the center held by the node's NodeInfo.
    return getNode(n).getCenter();
  }

  public final NodeInfo getNode(final Node n) {
    return getNode(n.getIndex());
  }

  public final NodeInfo getNode(final int i) {
    return nodes_[i];
  }

  /**
   * The array is copied, but the NodeInfo objects are shared with this graph.
   */
  public final NodeInfo[] getNodes() {
    final NodeInfo springnode[] = new NodeInfo[nodes_.length];
    System.arraycopy(nodes_, 0, springnode, 0, nodes_.length);
    return springnode;
  }

  /**
   * Advances every node first, then applies each live spring. Springs joining two fixed nodes are
   * skipped. The returned value is the sum of the applyForce results.
   */
  public final double updateEdges() {
    for (int i = 0; i < nodes_.length; i++) {
      nodes_[i].advance();
    }
    double d = 0.0;
    // Only the first edgeCount_ springs are live; later list entries are pooled leftovers from
    // before a reset.
    for (int i = 0; i < edgeCount_; i++) {
      final SpringEdge spring = edges_.get(i);
      final NodeInfo nodeA = spring.getNodeA();
      final NodeInfo nodeB = spring.getNodeB();
      if (nodeA.isFixed() && nodeB.isFixed()) {
        continue;
      }
      final double d2 = spring.applyForce();
      // Each spring's result is credited to both of its endpoints.
      nodeA.accumulate(d2);
      nodeB.accumulate(d2);
      d += d2;
    }

    return d;
  }

  public final SpringEdge getEdge(final int i) {
    return edges_.get(i);
  }

  public final int getNodeCount() {
    return nodes_.length;
  }

  public final int getEdgeCount() {
    return edgeCount_;
  }

  public final ArrayList<NodeInfo> getFreeNodes() {
    return freeNodes;
  }

  public final NodeList<NodeInfo> getAllNodes() {
    return allNodes;
  }

  public final SpringEdge addEdge(final NodeInfo from, final NodeInfo to) {
    SpringEdge spring;
    // if there are already edges available in the array list
    if (edgeCount_ < edges_.size()) {
      // A pooled spring has its endpoints rebound instead of a new one being allocated.
      spring = edges_.get(edgeCount_);
      spring.updateNodeA(from);
      spring.updateNodeB(to);
    } else {
      spring = new SpringEdge(from, to);
      edges_.add(spring);
    }

    edgeCount_++;

    // Both endpoints record the spring as a neighbor, and reset clears these records.
    from.addNeighbor(spring);
    to.addNeighbor(spring);
    return spring;
  }

  /**
   * Writes the centers of all free spring nodes back to their nodes in the layout graph.
   */
  public final void applyToGraph() {
    for (int i = 0; i < getFreeNodes().size(); i++) {
      NodeInfo info = getFreeNodes().get(i);
      info.getNode().getRect().setCenterLocation(info.getCenterX(), info.getCenterY());
    }
  }

  /**
   * Resets the edge count and clears the neighbors of all nodes; allocated edges are kept for reuse.
   */
  public final void reset() {
    // Springs beyond the count stay in edges_, and getEdge can still return them.
    edgeCount_ = 0;
    for (int i = 0; i < nodes_.length; i++) {
      nodes_[i].clearNeighbors();
    }
  }

  private final ArrayList<NodeInfo> freeNodes;
  private final NodeList<NodeInfo> allNodes;

}
