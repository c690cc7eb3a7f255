package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * State for routing the edges at a node that share a common key.
 *
 * <p>Keeps source and target flags for the edges whose port keys matched the key
 * on construction, the currently pending node and selected edge, per-edge path data
 * and the current route.</p>
 */
final class EdgePortState {
  private final Node node;
  private final NodeList<Edge> edges;
  private final Object key;
  private Node pendingNode;
  private Edge selectedEdge;
  private final boolean forward;
  private final boolean reversed;

  // Flags for the edges whose source or target side is at our node and carries our key.
  private final ValueMap2<Edge, Boolean> sourceFlags;
  private final ValueMap2<Edge, Boolean> targetFlags;

  private ValueMap2<Edge, EdgePath> edgeData;

  private PathStep route;

  EdgePortState(Node node, NodeList<Edge> edges, boolean forward, boolean reversed,
                Object key, EdgeStyleProvider styleProvider) {
    this.node = node;
    this.key = key;
    this.edges = edges;
    this.forward = forward;
    this.reversed = reversed;
    // Both flag maps default to false, so an edge that never matched reads as unflagged rather
    // than null.
    this.sourceFlags = ValueMaps.withDefault(Boolean.class, false);
    this.targetFlags = ValueMaps.withDefault(Boolean.class, false);

    // Each end is tested on its own, so a self-loop at this node whose two port keys both match
    // gets both flags.
    for (Edge edge : edges) {
      // source side at our node with a matching key: flag it and clear the stored port data
      if (edge.getSource() == node &&
          ((reversed && this.key.equals(styleProvider.getReversedPortKey(edge, true))) ||
           (!reversed && this.key.equals(styleProvider.getPortKey(edge, true)))))
      {
        sourceFlags.put2(edge, true);
        // A reversed match clears the stored port data of that side; a forward match clears the
        // reversed port key instead.
        if (reversed) {
          styleProvider.setPortData(edge, null, true);
          if (AbstractPathSearchExtension.debugMode) {
            styleProvider.setReversedPortKey(edge, (Object) null, true);
          }
        } else {
          styleProvider.setReversedPortKey(edge, (Object) null, true);
        }
      }
      // the same for the target side
      if (edge.getTarget() == node &&
          ((reversed && this.key.equals(styleProvider.getReversedPortKey(edge, false))) ||
           (!reversed && this.key.equals(styleProvider.getPortKey(edge, false)))))
      {
        targetFlags.put2(edge, true);
        if (reversed) {
          styleProvider.setPortData(edge, null, false);
          if (AbstractPathSearchExtension.debugMode) {
            styleProvider.setReversedPortKey(edge, (Object) null, false);
          }
        } else {
          styleProvider.setReversedPortKey(edge, (Object) null, false);
        }
      }

      if (AbstractPathSearchExtension.debugMode) {
        break;
      }
    }
  }

  final Object getKey() {
    return key;
  }

  final boolean isReversed() {
    return reversed;
  }

  final Node getNode() {
    return node;
  }

  final NodeList<Edge> getEdges() {
    return edges;
  }

  // returns true if the source side of the given edge is flagged
  final boolean isSourceFlagged(Edge edge) {
    return this.sourceFlags.get2(edge);
  }

  // returns true if the target side of the given edge is flagged
  final boolean isTargetFlagged(Edge edge) {
    return this.targetFlags.get2(edge);
  }

  // swaps source and target flag of the given edge
  final void swapFlags(Edge edge) {
    boolean sourceFlag = this.sourceFlags.get2(edge);
    boolean targetFlag = this.targetFlags.get2(edge);
    this.targetFlags.put2(edge, sourceFlag);
    this.sourceFlags.put2(edge, targetFlag);
  }

  final Node getPendingNode() {
    return pendingNode;
  }

  final boolean hasPendingNode() {
    // A null pending node means none is pending.
    return pendingNode != null;
  }

  final void setPendingNode(Node pendingNode) {
    this.pendingNode = pendingNode;
  }

  final Edge getSelectedEdge() {
    return selectedEdge;
  }

  final void setSelectedEdge(Edge selectedEdge) {
    this.selectedEdge = selectedEdge;
  }

  final boolean isForward() {
    return forward;
  }

  /**
   * Whether the state was made for edges whose routing is given (the forward flag of the
   * constructor).
   */
  final boolean isRouted() {
    return isForward();
  }

  /**
   * Whether the edge leaves the node of this state with its source end (its source side is
   * flagged), and whether it enters it with its target end.
   */
  final boolean isForward(Edge edge) {
    return isSourceFlagged(edge);
  }

  final boolean isBackward(Edge edge) {
    return isTargetFlagged(edge);
  }

  /**
   * Adds the edge to the state; the ends at the node of the state are flagged.
   */
  final void addEdge(Edge edge) {
    edges.add(edge);
    if (edge.getSource() == node) {
      sourceFlags.put2(edge, true);
    }
    if (edge.getTarget() == node) {
      targetFlags.put2(edge, true);
    }
  }

  /**
   * Takes the edge out of the state, with its flags and path data.
   */
  final void detachEdge(Edge edge) {
    edges.remove(edge);
    sourceFlags.put2(edge, false);
    targetFlags.put2(edge, false);
    if (edgeData != null) {
      edgeData.put2(edge, null);
    }
  }

  final void putEdgeData(Edge edge, EdgePath data) {
    // The map is created on the first put, so getEdgeData returns null before any put and for
    // edges never stored.
    if (edgeData == null) {
      this.edgeData = ValueMaps.withDefault(EdgePath.class, null);
    }
    this.edgeData.put2(edge, data);
  }

  final EdgePath getEdgeData(Edge edge) {
    return edgeData != null ? edgeData.get2(edge) : null;
  }

  final void setRoute(PathStep route) {
    this.route = route;
  }

  final PathStep getRoute() {
    return route;
  }
}
