package com.syvoto.ylafc.layout3;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

/**
 * The subset of nodes that the organic layout works on, stored with the graph under
 * {@link #SELECTION_KEY}. A node takes part in the substructures only where it is visible and
 * editable; a selected node keeps its place. A null set stands for all nodes.
 */
public class SubsetHelper {

  static final NamedKey<SubsetHelper> SELECTION_KEY = LayoutDataKeys.subsetHelper;

  private final Set<Node> visible;
  private final Set<Node> editable;
  private final Set<Node> selected;

  public SubsetHelper(@Nullable Iterable<Node> visible, @Nullable Iterable<Node> editable,
      @Nullable Iterable<Node> selected) {
    this.visible = toSet(visible);
    this.editable = toSet(editable);
    this.selected = toSet(selected);
  }

  private static Set<Node> toSet(@Nullable Iterable<Node> nodes) {
    if (nodes == null) {
      return null;
    }
    HashSet<Node> set = new HashSet<>();
    for (Node node : nodes) {
      set.add(node);
    }
    return set;
  }

  /** Whether the node belongs to the visible part of the graph. */
  public boolean isVisible(Node node) {
    return visible == null || visible.contains(node);
  }

  /** Whether the layout may change the node. */
  public boolean isEditable(Node node) {
    return editable == null || editable.contains(node);
  }

  /** Whether the node is selected; null where no selection is given. */
  @Nullable
  public Boolean isSelected(Node node) {
    return selected == null ? null : selected.contains(node);
  }
}
