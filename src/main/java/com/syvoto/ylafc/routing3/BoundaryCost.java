package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for edges routed recursively along the borders of group nodes:
 * an edge whose ends lie in different groups leaves its group at the group's border, so the steps
 * treat it as a boundary edge. The instance of a layout run is registered on the graph under
 * {@link LayoutDataKeys#recursiveEdgeSupportInstance}.
 */
public final class BoundaryCost {

  private final ChainIndex hierarchy;
  /** Keeps the members of each group together in a layer; the border of a group is where its edges leave it. */
  private final ConfigValue groups;
  /** Whether the recursive routing is switched on for the run. */
  private boolean enabled = true;

  public BoundaryCost(@Nonnull Graph graph) {
    this.hierarchy = ChainIndex.of(graph);
    this.groups = new ConfigValue(graph);
  }

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static BoundaryCost fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, BoundaryCost> registered = graph.getDataProvider().get(LayoutDataKeys.recursiveEdgeSupportInstance);
    return registered != null ? registered.get2(graph) : null;
  }

  /** Same as {@link #fromGraph(Graph)}. */
  @Nullable
  public static BoundaryCost forGraph(@Nonnull Graph graph) {
    return fromGraph(graph);
  }

  /** Same as {@link #fromGraph(Graph)}; null if the graph has no instance. */
  @Nullable
  public static BoundaryCost create(@Nonnull Graph graph) {
    return fromGraph(graph);
  }

  /** Whether the recursive routing is switched on. */
  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Whether the edge crosses the border of a group: its ends have different parents in the group
   * hierarchy. Always false while the support is switched off.
   */
  public boolean isBoundaryEdge(@Nullable Edge edge) {
    if (!enabled || edge == null) {
      return false;
    }
    Node source = edge.getSource();
    Node target = edge.getTarget();
    return hierarchy.getParent(source) != hierarchy.getParent(target);
  }

  /** Same as {@link #isBoundaryEdge(Edge)}. */
  public boolean isBoundary(@Nullable Edge edge) {
    return isBoundaryEdge(edge);
  }

  /** Same as {@link #isBoundaryEdge(Edge)}: the recursive detours apply to boundary edges only. */
  public boolean appliesTo(@Nullable Edge edge) {
    return isBoundaryEdge(edge);
  }

  // ---------------------------------------------------------------- sequencing

  /**
   * Reorders the layers so that the members of each group stand next to each other, since a
   * boundary edge can only leave its group at the group's border. With subgraph marks, only the
   * layers that hold a marked node are reordered. The positions are renumbered.
   */
  public void apply(@Nullable GraphItemContext context, @Nonnull int[] positions,
      @Nonnull NodeList<Node>[] layers, @Nullable ValueMap2 subgraphs) {
    if (!enabled) {
      return;
    }
    for (NodeList<Node> layer : layers) {
      if (layer == null) {
        continue;
      }
      if (subgraphs != null && !holdsMarked(layer, subgraphs)) {
        continue;
      }
      applyToLayer(layer, positions, context);
    }
  }

  @SuppressWarnings("unchecked")
  private static boolean holdsMarked(NodeList<Node> layer, ValueMap2 subgraphs) {
    for (Node node : layer) {
      Object mark = subgraphs.get2(node);
      if (Boolean.TRUE.equals(mark)) {
        return true;
      }
    }
    return false;
  }

  /** Reorders one layer so that the members of each group stand next to each other. */
  public void applyToLayer(@Nonnull NodeList<Node> layer, @Nonnull int[] positions, @Nullable GraphItemContext context) {
    if (!enabled || layer.size() < 2) {
      return;
    }
    @SuppressWarnings("unchecked")
    NodeList<Node>[] single = new NodeList[] {layer};
    groups.applyGroups(single, positions, true);
  }

  /**
   * The cost of the order for the boundary edges: for each layer, the number of times a group is
   * entered again after its members were left, since each such split makes the boundary edges of
   * the group cross the nodes in between.
   */
  public double compute(@Nonnull NodeList<Node>[] layers, @Nonnull int[] positions, @Nullable GraphItemContext context) {
    if (!enabled) {
      return 0.0;
    }
    double cost = 0.0;
    for (NodeList<Node> layer : layers) {
      if (layer == null) {
        continue;
      }
      Set<Node> closed = new HashSet<Node>();
      Node current = null;
      for (Node node : layer) {
        Node parent = hierarchy.getParent(node);
        if (parent != current) {
          if (current != null) {
            closed.add(current);
          }
          if (parent != null && closed.contains(parent)) {
            cost += 1.0;
          }
          current = parent;
        }
      }
    }
    return cost;
  }
}
