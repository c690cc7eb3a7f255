package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The item factory of a layered graph and its {@link GraphItemContext}: creates the helper nodes and
 * edges in the graph, gives each a node or edge context and adds the nodes to their layers.
 */
final class ItemFactory implements PortUpdater {

  private final Graph graph;
  private final GraphItemContext context;

  ItemFactory(@Nonnull Graph graph, @Nonnull GraphItemContext context) {
    this.graph = graph;
    this.context = context;
  }

  /** A replaced edge with its helper node and its neighbours at the source. */
  private final class Replacement implements Insertion {
    private final Node node;
    private final Edge edge;
    private final Edge before;
    private final Edge after;

    Replacement(Node node, Edge edge, Edge before, Edge after) {
      this.node = node;
      this.edge = edge;
      this.before = before;
      this.after = after;
    }

    @Override
    public Node getNode() {
      return node;
    }

    @Override
    public Edge getEdge() {
      return edge;
    }

    @Override
    public Edge getBefore() {
      return before;
    }

    @Override
    public Edge getAfter() {
      return after;
    }

    @Override
    public GraphItemContext getRegistry() {
      return context;
    }

    @Override
    public EdgeLayoutData getEdgeData() {
      return context.getEdgeContext(edge);
    }
  }

  @Override
  public void update(@Nonnull Edge edge, boolean atSource, @Nullable LabelSet portConstraint) {
    EdgeLayoutData data = context.requireEdgeContext(edge);
    if (atSource) {
      data.setSourceArrow(portConstraint);
    } else {
      data.setTargetArrow(portConstraint);
    }
  }

  /**
   * Creates the part of the original edge from source to target. The part takes the layout data of
   * the original; its source end keeps the data of the original source only if it starts there,
   * its target end that of the original target only if it ends there.
   */
  @Override
  public Edge update(@Nonnull Node source, @Nonnull Node target, @Nonnull Edge original,
      boolean atSource, boolean atTarget, boolean reversed, boolean inGroup) {
    Edge part = graph.createEdge(source, target);
    EdgeLayoutData originalData = context.getEdgeContext(original);
    EdgeLayoutData data = originalData != null
        ? new EdgeLayoutData(originalData, original, inGroup ? target : null)
        : new EdgeLayoutData(original, inGroup ? target : null);
    if (!atSource) {
      data.setSourceArrow(null);
      data.setSourceData(null);
    }
    if (!atTarget) {
      data.setTargetArrow(null);
      data.setTargetData(null);
    }
    data.setReversed(reversed);
    context.getEdgeContexts().put2(part, data);
    return part;
  }

  @Override
  public Edge createEdge(@Nonnull Node source, @Nonnull Node target, @Nonnull Edge original,
      boolean atSource, boolean atTarget, boolean reversed, boolean inGroup) {
    return update(source, target, original, atSource, atTarget, reversed, inGroup);
  }

  @Override
  public Edge routeEdge(@Nonnull Node source, @Nonnull Node target, @Nonnull Edge original,
      boolean atSource, boolean atTarget, boolean reversed, boolean inGroup) {
    return update(source, target, original, atSource, atTarget, reversed, inGroup);
  }

  /** Creates an edge between two port nodes; it stands for the reference edge if one is given. */
  @Override
  public Edge createChainEdge(@Nonnull Node source, @Nonnull Node target, @Nullable Object reference) {
    Edge edge = graph.createEdge(source, target);
    Edge original = reference instanceof Edge ? (Edge) reference : edge;
    EdgeLayoutData originalData = reference instanceof Edge ? context.getEdgeContext(original) : null;
    EdgeLayoutData data = originalData != null
        ? new EdgeLayoutData(originalData, original, null) : new EdgeLayoutData(original, null);
    context.getEdgeContexts().put2(edge, data);
    return edge;
  }

  /** Creates a port node of an edge group at the end of the layer; the key is kept as its user data. */
  @Override
  public Node createNode(@Nonnull Layer layer, @Nullable Object groupKey) {
    NodeType2 kind = layer.getType() == NodeType.SOURCE_GROUP_NODES
        ? NodeType2.SOURCE_GROUP_NODE : NodeType2.TARGET_GROUP_NODE;
    Node node = createNode(kind, null);
    context.requireNodeContext(node).setUserData(groupKey);
    layer.addNode(node);
    return node;
  }

  /** Creates a bend node of the edge at the end of the layer. */
  @Override
  public Node createNode(@Nonnull Edge edge, @Nonnull Layer layer, @Nullable PartitionGrid.Column column, boolean fixed) {
    Node node = createNode(NodeType2.BEND, column);
    NodeInfo info = context.requireNodeContext(node);
    info.setAnchorEdge(edge);
    if (fixed) {
      info.setConstraint(IncrementalMode.NONE);
    }
    layer.addNode(node);
    return node;
  }

  private Node createNode(NodeType2 kind, @Nullable PartitionGrid.Column column) {
    Node node = graph.createNode();
    NodeInfo info = new NodeInfo(null, column);
    info.setKind(kind);
    context.getNodeContexts().put2(node, info);
    return node;
  }

  @Override
  public void setLevel(@Nonnull Edge edge, double level) {
    context.requireEdgeContext(edge).setLevel(level);
  }

  @Override
  public boolean isGroupNode(@Nonnull Node node) {
    ConfigValue groups = graph.getProperties().getValue(DataKeys.GROUP_CHECKER);
    return groups != null && groups.isGroupNode(node);
  }

  @Override
  public boolean isInGroup(@Nonnull Node node, @Nonnull Node group) {
    ConfigValue groups = graph.getProperties().getValue(DataKeys.GROUP_CHECKER);
    return groups != null && groups.isInGroup(node, group);
  }

  @Override
  public void updatePort(@Nonnull Edge edge, @Nullable Object sourceData, @Nullable Object targetData) {
    EdgeLayoutData data = context.requireEdgeContext(edge);
    data.setSourceData(sourceData);
    data.setTargetData(targetData);
  }

  /**
   * Replaces each edge between the layer and the group layer (below it if below is set, else above
   * it) for which the filter holds by a helper node in the group layer: the edge leaves the graph
   * and two parts of it meet at the helper node.
   */
  @Override
  public Iterable<Insertion> findInsertions(@Nonnull Layer layer, boolean below, @Nonnull Layer groupLayer,
      @Nonnull ValueMap2<Edge, Boolean> filter) {
    List<Edge> chosen = new ArrayList<Edge>();
    for (Node node : layer.getNodes()) {
      for (Edge edge : below ? node.getOutEdges() : node.getInEdges()) {
        Node other = edge.getOpposite(node);
        NodeInfo otherInfo = context.getNodeContext(other);
        if (otherInfo == null || otherInfo.getSlot() == groupLayer) {
          continue;
        }
        Boolean selected = filter.get2(edge);
        if (selected != null && selected) {
          chosen.add(edge);
        }
      }
    }
    List<Insertion> result = new ArrayList<Insertion>(chosen.size());
    for (Edge edge : chosen) {
      Edge before = edge.prevOutEdge();
      Edge after = edge.nextOutEdge();
      Node helper = createNode(edge, groupLayer, null, false);
      update(edge.getSource(), helper, edge, true, false, false, false);
      update(helper, edge.getTarget(), edge, false, true, false, false);
      graph.removeEdge(edge);
      result.add(new Replacement(helper, edge, before, after));
    }
    return result;
  }
}
