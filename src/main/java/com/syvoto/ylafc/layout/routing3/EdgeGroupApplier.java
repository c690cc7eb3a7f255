/*
 * Wraps another layout applier so that, in each layer, zero-degree candidate nodes sharing a group
 * key are laid out only once. A first pass over the context's layers keeps the first node of each
 * key and removes the rest from both the layer and the graph; channel-routable candidates are only
 * recorded. The config is then re-applied and the delegate runs. A second pass moves each
 * candidate past successors it has no ordering conflict with and puts its group's hidden nodes
 * back right after it, then re-applies the config. The groups map and channelNodes set carry state
 * from the first pass to the second, and both passes must build the same key for a node.
 */
package com.syvoto.ylafc.layout.routing3;

import com.syvoto.ylafc.routing3.ChannelRouter;
import com.syvoto.ylafc.routing3.ConfigValue;
import com.syvoto.ylafc.routing3.ConstraintProvider;
import com.syvoto.ylafc.routing3.DataKeys;
import com.syvoto.ylafc.routing3.GraphItemContext;
import com.syvoto.ylafc.routing3.LayoutApplier;
import com.syvoto.ylafc.routing3.NodeInfo;
import com.syvoto.ylafc.routing3.NodeType2;
import com.syvoto.ylafc.routing3.Layer;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashSet;
import java.util.Objects;

/**
 * Layout applier that temporarily hides interchangeable degree-zero nodes of each item,
 * delegates to a wrapped {@link LayoutApplier} and afterwards re-inserts the hidden nodes
 * next to their representative.
 */
final class EdgeGroupApplier implements LayoutApplier {

  /**
   * Performs the actual layout between the hiding pass and the restoring pass.
   */
  private final LayoutApplier delegate;
  /**
   * When false the filter map is ignored, and nodes passing the other checks are candidates.
   */
  private final boolean filterEnabled;

  public EdgeGroupApplier(LayoutApplier delegate, boolean filterEnabled) {
    this.delegate = delegate;
    this.filterEnabled = filterEnabled;
  }

  @Override
  public final void apply(Graph graph, GraphItemContext context) {
    // Router, filter map and node-type map are checked for null where they are used; config is
    // dereferenced only when at least one candidate was found.
    ChannelRouter channelRouter = graph.getData().getValue(DataKeys.CHANNEL_ROUTER_KEY);
    ConfigValue config = graph.getData().getValue(DataKeys.CONFIG_KEY);
    ConstraintProvider constraints = ConstraintProvider.forGraph(graph);
    ValueMap2<Node, Boolean> filter = graph.getData().getMap(DataKeys.FILTER_KEY);
    ValueMap2<Node, Object> nodeKeys = graph.getData().getMap(LayoutDefaults.NODE_TYPE_KEY);
    GraphEditor editor = new GraphEditor(graph);
    // Maps each group key to its nodes in visiting order; the first node stored stays in the layer
    // as the representative.
    DefaultHashMap<GroupKey, NodeList<Node>> groups =
      new DefaultHashMap<GroupKey, NodeList<Node>>(NodeList.class, null);
    // Created lazily, so null means no channel-routable candidate was seen; these nodes are never
    // grouped or hidden.
    HashSet<Node> channelNodes = null;
    // Set by every candidate, grouped or not; when it stays false the delegate runs alone and
    // nothing is reordered.
    boolean reorderOccurred = false;
    Indexable<Layer> routedEdges = context.getItems();
    {
      int edgeIndex = 0;
      Layer firstStraightEdge = null;
      while (edgeIndex < routedEdges.size()) {
        Layer routedEdge = routedEdges.get3(edgeIndex);
        firstStraightEdge = routedEdge;
        for (Node2<Node> endpoint = firstStraightEdge.getNodes().getHead(); endpoint != null; endpoint =
            endpoint.getNextLink())
        {
          Node endpointNode = endpoint.getValue();
          NodeInfo nodeInfo = context.getNodeContext(endpointNode);
          // A candidate has degree zero, index zero and kind REGULAR and passes the constraint and
          // filter checks, tested in that order with short-circuiting.
          boolean candidate = isCandidate(endpointNode, nodeInfo, constraints, filter);
          if (candidate) {
            if (isChannelRoutable(graph, endpointNode, channelRouter)) {
              {
                if (channelNodes == null) {
                  channelNodes = new HashSet<Node>();
                }
                channelNodes.add(endpointNode);
              }
            } else {
              // The key holds the layer index, so equal nodes in different layers form separate
              // groups.
              GroupKey groupKey =
                createGroupKey(edgeIndex, endpointNode, nodeInfo, nodeKeys);
              if (groups.containsKey(groupKey)) {
                // hide nodes that are equivalent to an already collected representative
                NodeList<Node> platformParts = groups.get(groupKey);
                // Later members join the existing list and leave both the layer and the graph, so
                // the delegate sees only the representative.
                platformParts.add(endpointNode);
                routedEdge.removeNode(endpointNode);
                editor.removeNodeWithEdges(endpointNode);
              } else {
                NodeList<Node> item = new NodeList<Node>();
                item.add(endpointNode);
                groups.put(groupKey, item);
              }
            }
            reorderOccurred = true;
          }
        }
        edgeIndex = edgeIndex + 1;
      }
    }
    if (reorderOccurred) {
      // Re-applied after the hidden nodes were removed, before the delegate lays out the reduced
      // graph.
      config.apply(context);
      config.finish(context);
    }
    delegate.apply(graph, context);
    // With no candidates there is nothing to restore, so the second pass and the final config
    // calls are skipped.
    if (!reorderOccurred) {
      return;
    }
    {
      int edgeIndex = 0;
      Layer firstStraightEdge = null;
      while (edgeIndex < routedEdges.size()) {
        Layer routedEdge = routedEdges.get3(edgeIndex);
        firstStraightEdge = routedEdge;
        NodeList<Node> edgeNodes = firstStraightEdge.getNodes();
        // Reordering works on a copy, which replaces the layer's node list once the layer is done.
        NodeList<Node> sortedNodes = new NodeList<Node>(edgeNodes);
        {
          Node2<Node> node = sortedNodes.getHead();
          while (node != null) {
            Node nodeValue = node.getValue();
            NodeInfo nodeInfo = context.getNodeContext(nodeValue);
            // Hidden nodes were removed from this layer in the first pass and are not visited
            // here.
            boolean candidate = isCandidate(nodeValue, nodeInfo, constraints, filter);
            if (candidate) {
              {
                // move the node towards the front past all predecessors it does not conflict with
                Node2<Node> firstMismatch = node.getNextLink();
                Node firstMismatchedNode = null;
                Node2<Node> anchor = node;
                if (firstMismatch != null) {
                  firstMismatchedNode = firstMismatch.getValue();
                  // Scans the successors until the first one that conflicts with the current node,
                  // or until the list ends.
                  while (firstMismatch != null && firstMismatchedNode != null) {
                    if (isOrderingConflict(node, firstMismatch, graph, context, channelRouter)) {
                      break;
                    }
                    firstMismatch = firstMismatch.getNextLink();
                    if (firstMismatch != null) {
                      firstMismatchedNode = firstMismatch.getValue();
                    } else {
                      firstMismatchedNode = null;
                    }
                  }
                  // No successor conflicts, so the node moves to the head of the list and becomes
                  // the anchor for its group.
                  if (firstMismatch == null) {
                    Node2<Node> item = node;
                    node = node.getNextLink();
                    sortedNodes.unlink(item);
                    sortedNodes.prependNode(item);
                    anchor = item;
                  } else {
                    // The node is re-inserted right after the conflicting node; if the very next
                    // node conflicts, it stays where it is.
                    if (firstMismatch != node.getNextLink()) {
                      Node2<Node> order = node;
                      node = node.getNextLink();
                      sortedNodes.unlink(order);
                      sortedNodes.insertAfter(order, firstMismatch);
                      anchor = order;
                    }
                  }
                }
                // Channel-routable candidates never got a group, so only other candidates get
                // hidden members back.
                boolean isNotSingleOrHead =
                  (channelNodes == null) || (!channelNodes.contains(nodeValue));
                if (isNotSingleOrHead) {
                  // groups.remove hands over and drops the list, so each group is restored at most
                  // once; a null list makes reorderGroup return at once.
                  EdgeGroupApplier.reorderGroup(firstStraightEdge, sortedNodes, anchor,
                    groups.remove(createGroupKey(edgeIndex, nodeValue, nodeInfo, nodeKeys)), editor);
                }
              }
            }
            node = node.getNextLink();
          }
        }
        firstStraightEdge.setNodes(sortedNodes);
        edgeIndex = edgeIndex + 1;
      }
    }
    // Applied again after the hidden nodes are back in their layers.
    config.apply(context);
    config.finish(context);
  }

  private boolean isCandidate(Node node, NodeInfo info, ConstraintProvider constraints, ValueMap2<Node, Boolean> filter) {
    return node.getDegree() == 0 &&
      info.getIndex() == 0 &&
      info.getKind() == NodeType2.REGULAR &&
      passesConstraints(node, info, constraints) &&
      passesFilter(filter, node);
  }

  /**
   * Passes when no constraint provider exists or when the provider's allows check is false for the
   * node.
   */
  private static boolean passesConstraints(Node node, NodeInfo info, ConstraintProvider constraints) {
    return constraints == null ||
      !constraints.allows(node, info);
  }

  private boolean passesFilter(ValueMap2<Node, Boolean> filter, Node node) {
    // Passes when filtering is disabled, no filter map exists, or the map holds true for the node.
    return !filterEnabled ||
      filter == null ||
      filter.get2(node);
  }

  /**
   * Without a node-type map the value is null, so such nodes group by layer, group node and column
   * alone; e.g. two nodes in layer 2 with group node g and column c share the key (2, g, null, c).
   */
  private static GroupKey createGroupKey(int edgeIndex, Node node, NodeInfo info, ValueMap2<Node, Object> keys) {
    Object value = (keys != null) ? keys.get2(node) : null;
    return new GroupKey(edgeIndex, info.getNode(), value, info.getDescriptor());
  }

  /**
   * Inserts a group's nodes after tail in list order, skipping one equal to the node at the
   * current position; e.g. for group [A, B, C] with tail holding A, A is skipped, B goes after A
   * and C after B, giving A, B, C. Each inserted node is also added back to the layer and passed
   * to the editor.
   */
  private static void reorderGroup(
      Layer edge,
      NodeList<Node> sortedNodes,
      Node2<Node> tail,
      NodeList<Node> groupNodes,
      GraphEditor editor
  ) {
    if (groupNodes == null) {
      return;
    }
    Node2<Node> position = tail;
    for (Node groupNode : groupNodes) {
      Node currentPosition = position.getValue();
      if (!groupNode.equals(currentPosition)) {
        position = sortedNodes.insertAfter(groupNode, position);
        edge.addNode(groupNode);
        editor.removeNodeAndEdges(groupNode, true);
      }
    }
  }

  private static boolean isChannelRoutable(Graph graph, Node node, ChannelRouter channelRouter) {
    // Without a router no candidate is channel-routable, so every candidate can be grouped.
    return channelRouter != null &&
      channelRouter.isRoutable(graph, node);
  }

  /**
   * Reports a conflict when right's group is neither left's group nor nested in it, right opens
   * left's own group, left's column sorts after right's, or the router can route between the two;
   * for a GROUP_END, each node after it up to the matching GROUP_BEGIN is checked recursively
   * against left.
   */
  private static boolean isOrderingConflict(
      Node2<Node> left,
      Node2<Node> right,
      Graph graph,
      GraphItemContext context,
      ChannelRouter channelRouter
  ) {
    Node leftNode = left.getValue();
    Node rightNode = right.getValue();
    NodeInfo leftInfo = context.getNodeContext(leftNode);
    NodeInfo rightInfo = context.getNodeContext(rightNode);
    Node leftGroup = leftInfo.getNode();
    Node rightGroup = rightInfo.getNode();
    // A left node with no group encloses every group, since isAncestorGroup walks up to null and
    // then matches.
    if (leftGroup != rightGroup && !isAncestorGroup(leftGroup, rightGroup, context)) {
      return true;
    }
    if (rightInfo.getKind() == NodeType2.GROUP_BEGIN && leftGroup == rightGroup) {
      return true;
    }
    {
      PartitionGrid.Column leftDesc = leftInfo.getDescriptor();
      PartitionGrid.Column rightDesc = rightInfo.getDescriptor();
      boolean bothDescriptions = leftDesc != null && rightDesc != null;
      if (bothDescriptions && leftDesc.compareTo(rightDesc) > 0) {
        return true;
      }
    }
    if (channelRouter != null && channelRouter.isRoutableBetween(graph, rightNode, leftNode)) {
      return true;
    }
    if (rightInfo.getKind() == NodeType2.GROUP_END) {
      // check every node back to the begin of the same group
      Node2<Node> scan = right.getNextLink();
      NodeInfo scanInfo = rightInfo;
      // Stops at the GROUP_BEGIN whose group node matches the end's, or at the end of the list.
      while (scan != null && (scanInfo.getKind() != NodeType2.GROUP_BEGIN || scanInfo.getNode() != rightInfo.getNode())) {
        if (isOrderingConflict(left, scan, graph, context, channelRouter)) {
          return true;
        }
        scan = scan.getNextLink();
        if (scan != null) {
          scanInfo = context.getNodeContext(scan.getValue());
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Returns whether {@code candidateAncestor} is {@code group} itself or one of its enclosing groups.
   */
  private static boolean isAncestorGroup(Node candidateAncestor, Node group, GraphItemContext context) {
    Node current = group;
    // E.g. with G2 inside G1 at top level, isAncestorGroup(G1, G2) walks G2 to G1 and returns
    // true, while isAncestorGroup(G2, G1) walks G1 to null and returns false.
    while (candidateAncestor != current && current != null) {
      current = context.getNodeContext(current).getNode();
    }
    return current == candidateAncestor;
  }

  /**
   * Value key of layer index, group node, node-type value and column; equals compares all four
   * null-safely and hashCode hashes the same four, so equal keys find the same list in the groups
   * map.
   */
  private static class GroupKey {

    private final int index;
    private final PartitionGrid.Column column;
    private final Node node;
    private final Object data;

    public GroupKey(int index, Node node, Object data, PartitionGrid.Column column) {
      this.index = index;
      this.node = node;
      this.data = data;
      this.column = column;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }

      GroupKey groupKey = (GroupKey)o;

      return index == groupKey.index &&
             (column != null
              ? column.equals(groupKey.column)
              : groupKey.column == null) &&
             (node != null
              ? node.equals(groupKey.node)
              : groupKey.node == null) &&
             (data != null
              ? data.equals(groupKey.data)
              : groupKey.data == null);
    }

    @Override
    public int hashCode() {
      return Objects.hash(index, column, node, data);
    }

  }

}
