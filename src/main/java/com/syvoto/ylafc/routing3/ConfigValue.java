package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for group nodes: which nodes are groups, which nodes lie in
 * them, and the order of the nodes of a layer, in which the members of a group stay next to each
 * other. The instance of a layout run is registered on the graph under
 * {@link LayoutDataKeys#hierarchicalGroupingSupport}.
 */
public final class ConfigValue {

  private final Graph graph;
  /** The group hierarchy of the graph; rebuilt by {@link #end}. */
  private ChainIndex hierarchy;
  /** For each node the groups it lies in, outermost first; filled lazily from {@link #hierarchy}. */
  private final Map<Node, List<Node>> ancestors = new HashMap<Node, List<Node>>();
  /** The layer that the sequencer works on, set by {@link #enterLayer(int)}; -1 before. */
  private int currentLayer = -1;

  public ConfigValue(@Nonnull Graph graph) {
    this.graph = graph;
    this.hierarchy = ChainIndex.of(graph);
  }

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static ConfigValue fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, ConfigValue> registered = graph.getDataProvider().get(LayoutDataKeys.hierarchicalGroupingSupport);
    return registered != null ? registered.get2(graph) : null;
  }

  // ---------------------------------------------------------------- state

  /**
   * Whether the graph has a group node with members, so that grouping matters. Between
   * {@link #begin} and {@link #end} the groups are read from the graph itself.
   */
  public boolean isActive() {
    ChainIndex groups = hierarchy != null ? hierarchy : ChainIndex.of(graph);
    for (Node node : graph.getNodes()) {
      if (groups.hasChildren(node)) {
        return true;
      }
    }
    return false;
  }

  /** Same as {@link #isActive()}. */
  public boolean isEnabled() {
    return isActive();
  }

  /** Same as {@link #isActive()}. */
  public boolean isSet() {
    return isActive();
  }

  /** Drops what the instance knows about the groups, before a step changes the graph. */
  public void begin(@Nullable GraphItemContext context) {
    hierarchy = null;
    ancestors.clear();
  }

  /** Reads the groups of the graph anew, after a step has changed it. */
  public void end(@Nullable GraphItemContext context) {
    hierarchy = ChainIndex.of(graph);
    ancestors.clear();
  }

  /** Same as {@link #end(GraphItemContext)}: reads the groups anew after nodes were hidden or added. */
  public void apply(@Nullable GraphItemContext context) {
    end(context);
  }

  /** Same as {@link #end(GraphItemContext)}: reads the groups anew after nodes were moved to other layers. */
  public void updateNodes(@Nullable GraphItemContext context) {
    end(context);
  }

  /** Same as {@link #end(GraphItemContext)}: reads the groups anew after edges were reversed or rerouted. */
  public void updateEdges(@Nullable GraphItemContext context) {
    end(context);
  }

  /** Same as {@link #end(GraphItemContext)}: reads the groups anew after nodes were put beside others in a layer. */
  public void updateSides(@Nullable GraphItemContext context) {
    end(context);
  }

  /** Same as {@link #begin(GraphItemContext)}. */
  public void reset() {
    begin(null);
  }

  /** Same as {@link #end(GraphItemContext)}. */
  public void release() {
    end(null);
  }

  /** Forgets the layer of the sequencer and the cached groups; the hierarchy stays. */
  public void finish(@Nullable GraphItemContext context) {
    currentLayer = -1;
    ancestors.clear();
  }

  // ---------------------------------------------------------------- groups

  /** The group nodes of the graph, in the graph's order. */
  @Nonnull
  public NodeList<Node> getNodes() {
    NodeList<Node> groups = new NodeList<Node>();
    for (Node node : graph.getNodes()) {
      if (isGroupNode(node)) {
        groups.add(node);
      }
    }
    return groups;
  }

  /** Whether the node is a group node with members. */
  public boolean isGroupNode(@Nullable Node node) {
    return node != null && hierarchy != null && hierarchy.hasChildren(node);
  }

  /** Whether the node lies in the group, directly or in a group inside it. */
  public boolean isInGroup(@Nullable Node node, @Nullable Node group) {
    if (node == null || group == null || node == group) {
      return false;
    }
    return groupsOf(node).contains(group);
  }

  /** The groups the node lies in, outermost first. */
  @Nonnull
  private List<Node> groupsOf(@Nonnull Node node) {
    List<Node> result = ancestors.get(node);
    if (result == null) {
      result = new ArrayList<Node>();
      if (hierarchy != null) {
        Node parent = hierarchy.getParent(node);
        while (parent != null && parent != node && !result.contains(parent)) {
          result.add(0, parent);
          parent = hierarchy.getParent(parent);
        }
      }
      ancestors.put(node, result);
    }
    return result;
  }

  // ---------------------------------------------------------------- layers of groups

  /** The layers each group node covers; built by {@link #prepare(GraphItemContext)}. */
  private final Map<Node, NodeSideInfo> sideInfos = new HashMap<Node, NodeSideInfo>();

  /**
   * Records for each group node the layers its members (at any depth) lie in, read from the
   * layers of the context; a group node in a layer covers its own layer too. Match with
   * {@link #clear()}.
   */
  public void prepare(@Nonnull GraphItemContext context) {
    sideInfos.clear();
    for (int i = 0; i < context.getItems().size(); i++) {
      Layer layer = context.getItems().get3(i);
      for (Node node : layer.getNodes()) {
        if (isGroupNode(node)) {
          sideInfo(node).include(i);
        }
        for (Node group : groupsOf(node)) {
          sideInfo(group).include(i);
        }
      }
    }
  }

  private NodeSideInfo sideInfo(Node group) {
    NodeSideInfo info = sideInfos.get(group);
    if (info == null) {
      info = new NodeSideInfo(group);
      sideInfos.put(group, info);
    }
    return info;
  }

  /** Drops what {@link #prepare(GraphItemContext)} recorded. */
  public void clear() {
    sideInfos.clear();
  }

  /** Whether the node is a group node whose layers were recorded, so that its edges get sides. */
  public boolean hasPorts(@Nullable Node node) {
    return node != null && sideInfos.containsKey(node);
  }

  /** Whether the node lies in the group, so that an edge between them leads back into the group. */
  public boolean connects(@Nullable Node node, @Nullable Node group) {
    return isInGroup(node, group);
  }

  /** The layers the group node covers, or null for a node without recorded layers. */
  @Nullable
  NodeSideInfo getSideInfo(@Nullable Node node) {
    return node != null ? sideInfos.get(node) : null;
  }

  /**
   * The group that the node stands for, as a view that takes further members, or null if the node
   * is no group node.
   */
  @Nullable
  public Group lookup(@Nullable Node node) {
    return isGroupNode(node) ? new Group(node) : null;
  }

  /** A group node of the graph, seen as the set of its members. */
  public final class Group {
    /** The group node. */
    @Nonnull
    public final Node node;

    Group(@Nonnull Node node) {
      this.node = node;
    }

    /**
     * Makes the node a member of the group in the graph; the instance sees it after the groups
     * are read anew ({@link ConfigValue#end(GraphItemContext)}).
     */
    public void addNode(@Nonnull Node member) {
      graph.setParent(member, node);
    }
  }

  // ---------------------------------------------------------------- end node pairs

  /**
   * The node that an end node pair registered on the graph (under {@link Endpoints#ENDPOINTS})
   * joins with the given one: the target for its source, the source for its target; null if the
   * node is in no pair.
   */
  @Nullable
  public Node getPartner(@Nullable Node node) {
    EdgeRecord record = getRecord(node);
    if (record == null) {
      return null;
    }
    return record.source == node ? record.target : record.source;
  }

  /** The first end node pair registered on the graph that the node is part of, or null. */
  @Nullable
  public EdgeRecord getRecord(@Nullable Node node) {
    Endpoints.Endpoint[] endpoints = graph.getAttributes().getValue(Endpoints.ENDPOINTS);
    if (node == null || endpoints == null) {
      return null;
    }
    for (Endpoints.Endpoint endpoint : endpoints) {
      if (endpoint != null && (endpoint.source == node || endpoint.target == node)) {
        return endpoint;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- sequencing

  /** Tells the instance which layer the sequencer orders next. */
  public void enterLayer(int layer) {
    currentLayer = layer;
  }

  /** The layer given to {@link #enterLayer(int)}, or -1. */
  int getCurrentLayer() {
    return currentLayer;
  }

  /**
   * Reorders every layer so that the members of each group stand next to each other. Groups keep
   * the place of the mean position of their members, nodes inside a group their relative order.
   * The positions (indexed by node index) are renumbered.
   */
  public void applyGroups(@Nonnull NodeList<Node>[] layers, @Nonnull int[] positions, boolean renumber) {
    if (hierarchy == null || !isActive()) {
      return;
    }
    for (NodeList<Node> layer : layers) {
      if (layer == null || layer.size() < 2) {
        continue;
      }
      Map<Node, Double> keys = new HashMap<Node, Double>();
      for (Node node : layer) {
        keys.put(node, (double) positions[node.getIndex()]);
      }
      arrange(layer, keys, positions, renumber);
    }
  }

  /**
   * Orders the layer by the given values (indexed by node index) so that the members of each group
   * stand next to each other, and renumbers the positions of its nodes.
   */
  public void placeGroup(@Nonnull NodeList<Node> layer, int layerIndex, @Nonnull float[] values,
      @Nonnull int[] positions, boolean renumber, @Nullable Map<Node, ?> columns) {
    enterLayer(layerIndex);
    Map<Node, Double> keys = new HashMap<Node, Double>();
    for (Node node : layer) {
      keys.put(node, (double) values[node.getIndex()]);
    }
    arrange(layer, keys, positions, true);
  }

  /**
   * Sorts the nodes of the layer level by level of the hierarchy: at each level the groups and the
   * nodes are ordered by the mean key of their members in the layer.
   */
  private void arrange(NodeList<Node> layer, Map<Node, Double> keys, int[] positions, boolean renumber) {
    List<Node> nodes = new ArrayList<Node>(layer.size());
    for (Node node : layer) {
      nodes.add(node);
    }
    List<Node> ordered = new ArrayList<Node>(nodes.size());
    arrangeLevel(nodes, 0, keys, ordered);
    layer.clear();
    int position = 0;
    for (Node node : ordered) {
      layer.add(node);
      if (renumber) {
        positions[node.getIndex()] = position;
      }
      position++;
    }
  }

  private void arrangeLevel(List<Node> nodes, int depth, Map<Node, Double> keys, List<Node> out) {
    // Members below this level are bundled by their group at this depth; nodes at this level stand
    // alone.
    Map<Object, List<Node>> bundles = new HashMap<Object, List<Node>>();
    List<Object> order = new ArrayList<Object>();
    for (Node node : nodes) {
      List<Node> groups = groupsOf(node);
      Object owner = groups.size() > depth ? groups.get(depth) : node;
      List<Node> bundle = bundles.get(owner);
      if (bundle == null) {
        bundle = new ArrayList<Node>();
        bundles.put(owner, bundle);
        order.add(owner);
      }
      bundle.add(node);
    }
    Map<Object, Double> means = new HashMap<Object, Double>();
    for (Object owner : order) {
      double sum = 0.0;
      List<Node> bundle = bundles.get(owner);
      for (Node node : bundle) {
        Double key = keys.get(node);
        sum += key != null ? key : 0.0;
      }
      means.put(owner, sum / bundle.size());
    }
    order.sort(Comparator.comparingDouble(means::get));
    for (Object owner : order) {
      List<Node> bundle = bundles.get(owner);
      if (bundle.size() == 1 && bundle.get(0) == owner) {
        out.add((Node) owner);
      } else {
        arrangeLevel(bundle, depth + 1, keys, out);
      }
    }
  }

  /**
   * Prepares the column indices of the sequencer (indexed by node index, -1 for none) for the
   * groups: a member of a group without a column takes the column of the first member of the same
   * group in its layer that has one, so that the column order keeps the group together. The
   * highest column of each layer is raised to the columns given out.
   */
  public void prepareGroups(@Nonnull NodeList<Node>[] layers, @Nonnull int[] columns, @Nonnull int[] maxColumns) {
    if (hierarchy == null || !isActive()) {
      return;
    }
    for (int i = 0; i < layers.length; i++) {
      NodeList<Node> layer = layers[i];
      if (layer == null) {
        continue;
      }
      Map<Node, Integer> groupColumn = new HashMap<Node, Integer>();
      for (Node node : layer) {
        Node parent = hierarchy.getParent(node);
        int column = columns[node.getIndex()];
        if (parent != null && column >= 0 && !groupColumn.containsKey(parent)) {
          groupColumn.put(parent, column);
        }
      }
      for (Node node : layer) {
        Node parent = hierarchy.getParent(node);
        if (parent != null && columns[node.getIndex()] < 0 && groupColumn.containsKey(parent)) {
          columns[node.getIndex()] = groupColumn.get(parent);
          if (i < maxColumns.length) {
            maxColumns[i] = Math.max(maxColumns[i], columns[node.getIndex()]);
          }
        }
      }
    }
  }
}
