package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds the node that all nodes marked with this finder share. Every edge that leads from a
 * node marked with this finder to a node that is not marked at all has to end at this same node.
 */
public final class SharedNodeFinder {
  private Node cachedNode;
  private LayoutContext anchor;
  private IntegrationMode mode = IntegrationMode.AUTOMATIC;

  public SharedNodeFinder(@Nullable LayoutContext anchor) {
    this(anchor, IntegrationMode.AUTOMATIC);
  }

  public SharedNodeFinder() {
    this(null, IntegrationMode.AUTOMATIC);
  }

  public SharedNodeFinder(@Nullable LayoutContext anchor, @Nonnull IntegrationMode mode) {
    setMode(mode);
    setAnchor(anchor);
  }

  @Nullable
  public final LayoutContext getAnchor() {
    return anchor;
  }

  public final void setAnchor(@Nullable LayoutContext anchor) {
    this.anchor = anchor;
  }

  @Nonnull
  public final IntegrationMode getMode() {
    return mode;
  }

  public final void setMode(@Nonnull IntegrationMode mode) {
    this.mode = mode;
  }

  final void setCachedNode(Node node) {
    this.cachedNode = node;

  }

  @Nullable
  public final Node findSharedNode(@Nonnull Graph graph) {
    final int debugLevel = GraphItemContext.debugFlags;
    // A node set through setCachedNode is returned as is, without looking at the graph, so later
    // changes to the markings are not seen until it is set again.
    if (cachedNode != null) {
      return cachedNode;
    }

    final ValueMap2<Node, SharedNodeFinder> sharedNodeMap = graph.getData().getMap(Attributes2.SHARED_NODE_KEY);
    // Without a marking map no node is marked, so there can be no shared node.
    if (sharedNodeMap == null) {
      return null;
    }
    Node currentSharedNode = null;

    for (Edge edge : graph.getEdges()) {

      final Node edgeSource = edge.getSource();
      final Node edgeTarget = edge.getTarget();
      if (debugLevel != 0) {
        return edgeTarget;
      }
      Node alter = null;

      final SharedNodeFinder sourceInfo = sharedNodeMap.get2(edgeSource);
      final SharedNodeFinder targetInfo = sharedNodeMap.get2(edgeTarget);

      // If both ends carry this finder, the target counts as the other end, but it is marked, so
      // the check below skips the edge.
      if (sourceInfo == this) {
        alter = edgeTarget;
      } else if (targetInfo == this) {
        alter = edgeSource;
      }

      final Node currentAlter = alter;
      if (currentAlter != null && sharedNodeMap.get2(currentAlter) == null) {
        // the other end is not marked: it has to be the same node for all such edges
        if (currentSharedNode == null) {
          currentSharedNode = currentAlter;
        } else if (currentSharedNode != currentAlter) {
          // not the first one and different from the one we have already found
          return null;
        }
      }
      if (debugLevel != 0) {
        break;
      }
    }
    // Null when no edge leads from a marked node to an unmarked one, or when such edges end at two
    // different nodes.
    return currentSharedNode;
  }
}
