package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.OptionalProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Temporarily removes the nodes, edges, node labels and edge labels whose filter value is <code>false</code>,
 * runs the layout and restores the removed items afterwards.
 */
public class NodeEdgePruner extends AbstractLayouter {
  /**
   * Key for the node data; nodes mapped to <code>false</code> are removed, and so are edges whose source or
   * target is mapped to <code>false</code>.
   */
  @Nonnull
  public static final NamedKey<Boolean> nodeHideFilter = LayoutDataKeys.subgraphNodes;

  /**
   * Key for the edge data; edges mapped to <code>false</code> are removed.
   */
  @Nonnull
  public static final DefaultValueProperty<Boolean> nodeFilter = LayoutDataKeys.subgraphEdges;

  /**
   * Key for the node label data; node labels mapped to <code>false</code> are removed.
   */
  @Nonnull
  public static final OptionalProperty<Boolean> edgeFilter = LayoutDataKeys.subgraphNodeLabels;

  /**
   * Key for the edge label data; edge labels mapped to <code>false</code> are removed.
   */
  @Nonnull
  public static final NamedKey<Boolean> portFilter = LayoutDataKeys.subgraphEdgeLabels;

  /**
   * Despite its type, holds the edges taken out in removeFilteredItems; flushRemovals pops them in
   * reverse order.
   */
  private final NodeList<Edge> removedNodes = new NodeList<Edge>();
  /**
   * Holds the nodes taken out in removeFilteredItems; flushRemovals pops them in reverse order.
   */
  private final NodeList<Node> removedEdges = new NodeList<Node>();
  private final ArrayList<Label> pendingPorts = new ArrayList<Label>();
  /**
   * Owner of each edge label in pendingPorts, filled at the same time, so every pending label has
   * an entry here.
   */
  private final Map<Label, Edge> portOwners = new HashMap<Label, Edge>();
  private final ArrayList<NodeLabel> pendingBends = new ArrayList<NodeLabel>();
  private final Map<NodeLabel, Node> bendOwners = new HashMap<NodeLabel, Node>();

  /**
   * Creates a new instance without a configuration.
   */
  public NodeEdgePruner() {
    this((ForceConfig) null);
  }

  /**
   * Creates a new instance that uses the given configuration.
   * @param config the layout configuration
   */
  public NodeEdgePruner(@Nullable final ForceConfig config) {
    // The configuration goes to setListener, not to the superclass.
    super((ForceConfig) null);
    setListener(config);
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    // Without a listener nothing is removed and the graph is left unchanged.
    if (getListener() != null) {
      removeFilteredItems(graph);
      notifyListener(graph);
      // Runs after the listener, so removed items are absent during its layout and present again
      // afterwards.
      flushRemovals(graph);
    }
  }

  private void removeFilteredItems(Graph layoutGraph) {
    Cache nodeHideMap = layoutGraph.getDataProvider().getValueMap(nodeHideFilter);
    Cache nodeAmbushMap = layoutGraph.getDataProvider().getValueMap(nodeFilter);
    Cache edgeAmbushMap = layoutGraph.getDataProvider().getValueMap(edgeFilter);
    Cache portAmbushMap = layoutGraph.getDataProvider().getValueMap(portFilter);

    // Edges are visited only if a map affecting edges or edge labels exists; the node label map
    // alone skips this loop.
    if (nodeHideMap != null || nodeAmbushMap != null || portAmbushMap != null) {
      for (Edge edge : layoutGraph.getEdges()) {
        // An edge goes when either end is hidden: source true, target false gives !(true && false)
        // = true. A null map value throws NullPointerException on unboxing.
        boolean toRemove = nodeHideMap != null
            && !((Boolean) nodeHideMap.get2(edge.getSource()) && (Boolean) nodeHideMap.get2(edge.getTarget()));
        boolean filtered = nodeAmbushMap != null && !((Boolean) nodeAmbushMap.get2(edge));

        // Edges are handled before nodes, so every edge touching a hidden node is already removed
        // and recorded when that node is removed.
        if (toRemove || filtered) {
          removedNodes.push(edge);
          layoutGraph.removeEdge(edge);
          // labels of removed edges stay attached
          continue;
        }

        if (portAmbushMap != null) {
          for (Label label : edge.getLabels()) {
            boolean toSubremove = !((Boolean) portAmbushMap.get2(label));

            if (toSubremove) {
              edge.removeLabel(label);
              pendingPorts.add(label);
              portOwners.put(label, edge);
            }
          }
        }
      }
    }

    if (nodeHideMap != null || edgeAmbushMap != null) {
      for (Node node : layoutGraph.getNodes()) {
        boolean toRemove = nodeHideMap != null && !((Boolean) nodeHideMap.get2(node));

        if (toRemove) {
          removedEdges.push(node);
          layoutGraph.removeNode(node);
          // labels of removed nodes stay attached
          continue;
        }

        if (edgeAmbushMap != null) {
          for (NodeLabel label : node.getNodeLabels()) {
            boolean toSubremove = !((Boolean) edgeAmbushMap.get2(label));

            if (toSubremove) {
              node.removeLabel(label);
              pendingBends.add(label);
              bendOwners.put(label, node);
            }
          }
        }
      }
    }
  }

  private void flushRemovals(final Graph layoutGraph) {
    // Nodes come back before edges because a removed edge may need a removed endpoint in the
    // graph.
    while (removedEdges.count != 0) {
      layoutGraph.reinsertNode(removedEdges.pop());
    }

    for (NodeLabel label : pendingBends) {
      bendOwners.get(label).addLabel(label);
    }

    while (removedNodes.count != 0) {
      layoutGraph.reinsertEdge(removedNodes.pop());
    }

    for (Label label : pendingPorts) {
      portOwners.get(label).addLabel(label);
    }

    // The two stacks are already empty after the loops; only the label lists and owner maps need
    // clearing for the next run.
    pendingBends.clear();
    pendingPorts.clear();
    bendOwners.clear();
    portOwners.clear();
  }

  /**
   * Creates a graph filter for this instance and the given graph.
   * @param graph the graph for which the filter will be created
   * @return the created filter
   */
  public GraphFilter<Node, Edge, NodeLabel, Label> createMapping(Graph graph) {
    return LayoutUtils.createGraphFilter(this, graph);
  }
}
