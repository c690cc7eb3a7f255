package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for edge labels placed as nodes of the layered graph.
 * The instance of a layout run is registered on the graph under {@link LayoutDataKeys#edgeLabelingSupportInstance}.
 * <p>
 * Each label node stands beside its counterpart, the node at whose end of the edge the label is
 * placed; the label nodes of one group keep their registration order next to each other in a layer.
 */
public final class ConstraintProvider {

  /** A label node of the layered graph. */
  static final class Entry {
    /** The label node. */
    final Node node;
    /** The node the label belongs to. */
    final Node counterpart;
    /** The node that stands for the group of labels this one belongs to. */
    final Node group;
    /** The label (its placement) that the node stands for. */
    final Object constraint;

    Entry(Node node, Node counterpart, Node group, Object constraint) {
      this.node = node;
      this.counterpart = counterpart;
      this.group = group;
      this.constraint = constraint;
    }
  }

  private final Map<Node, Entry> entries = new LinkedHashMap<Node, Entry>();
  /** The label nodes in registration order. */
  Entry[] nodeInfos = new Entry[0];

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static ConstraintProvider fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, ConstraintProvider> registered = graph.getDataProvider().get(LayoutDataKeys.edgeLabelingSupportInstance);
    return registered != null ? registered.get2(graph) : null;
  }

  /** Same as {@link #fromGraph(Graph)}. */
  @Nullable
  public static ConstraintProvider forGraph(@Nonnull Graph graph) {
    return fromGraph(graph);
  }

  /**
   * Registers a label node: the node it belongs to, the node standing for its label group (the
   * counterpart if null) and the label it stands for.
   */
  public void register(@Nonnull Node labelNode, @Nonnull Node counterpart, @Nullable Node group, @Nullable Object label) {
    entries.put(labelNode, new Entry(labelNode, counterpart, group != null ? group : counterpart, label));
    nodeInfos = entries.values().toArray(new Entry[0]);
  }

  // ---------------------------------------------------------------- lookups

  /** Whether the node is a label node of this support. */
  public boolean isConstrained(@Nullable Node node) {
    return node != null && entries.containsKey(node);
  }

  /** Whether the node is a label node of this support; the node info is not needed. */
  public boolean allows(@Nullable Node node, @Nullable NodeInfo info) {
    return isConstrained(node);
  }

  /** Whether the labels of the node may be moved by the router: the node is a label node. */
  public boolean isRoutable(@Nullable Node node, @Nullable NodeInfo info) {
    return isConstrained(node);
  }

  /** The node the label node belongs to, or null for a node that is no label node. */
  @Nullable
  public Node getCounterpart(@Nullable Node node) {
    Entry entry = node != null ? entries.get(node) : null;
    return entry != null ? entry.counterpart : null;
  }

  /** The node standing for the label group of the label node, or null. */
  @Nullable
  public Node getGroup(@Nullable Node node) {
    Entry entry = node != null ? entries.get(node) : null;
    return entry != null ? entry.group : null;
  }

  /** The label that the label node stands for, or null. */
  @Nullable
  public Object getConstraint(@Nullable Node node) {
    Entry entry = node != null ? entries.get(node) : null;
    return entry != null ? entry.constraint : null;
  }

  // ---------------------------------------------------------------- sequencing

  /**
   * Whether the sequencer may swap the two neighbours: not when both are label nodes of the same
   * group, whose order is the order of their labels, nor when one is a label node of the other.
   */
  public boolean allows(@Nonnull Node first, @Nonnull Node second) {
    Entry a = entries.get(first);
    Entry b = entries.get(second);
    if (a != null && b != null && a.group == b.group) {
      return false;
    }
    if (a != null && a.counterpart == second || b != null && b.counterpart == first) {
      return false;
    }
    return true;
  }

  /** Applies {@link #applyAt} to every layer. */
  public void apply(@Nonnull NodeList<Node>[] layers, @Nonnull int[] positions) {
    for (int i = 0; i < layers.length; i++) {
      if (layers[i] != null) {
        applyAt(layers[i], positions, i);
      }
    }
  }

  /**
   * Puts the label nodes of each group of the layer next to each other, in their registration
   * order, where the first of them stands, and renumbers the positions of the layer.
   */
  public void applyAt(@Nonnull NodeList<Node> layer, @Nonnull int[] positions, int layerIndex) {
    if (entries.isEmpty() || layer.size() < 2) {
      return;
    }
    Map<Node, List<Node>> groups = new HashMap<Node, List<Node>>();
    for (Node node : layer) {
      Entry entry = entries.get(node);
      if (entry != null) {
        groups.computeIfAbsent(entry.group, k -> new ArrayList<Node>()).add(node);
      }
    }
    if (groups.isEmpty()) {
      return;
    }
    for (List<Node> members : groups.values()) {
      members.sort((n1, n2) -> Integer.compare(order(n1), order(n2)));
    }
    List<Node> ordered = new ArrayList<Node>(layer.size());
    for (Node node : layer) {
      Entry entry = entries.get(node);
      if (entry == null) {
        ordered.add(node);
      } else {
        List<Node> members = groups.remove(entry.group);
        if (members != null) {
          ordered.addAll(members);
        }
      }
    }
    layer.clear();
    int position = 0;
    for (Node node : ordered) {
      layer.add(node);
      positions[node.getIndex()] = position++;
    }
  }

  private int order(Node node) {
    for (int i = 0; i < nodeInfos.length; i++) {
      if (nodeInfos[i].node == node) {
        return i;
      }
    }
    return nodeInfos.length;
  }

  /** Forgets the label nodes that the layout run has removed from the layered graph. */
  public void finish(@Nullable GraphItemContext context) {
    entries.values().removeIf(entry -> entry.node.getGraph() == null);
    nodeInfos = entries.values().toArray(new Entry[0]);
  }
}
