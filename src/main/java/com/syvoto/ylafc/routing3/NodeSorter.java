package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <code>LayoutApplier</code> that orders the nodes in their layers
 * according to a comparator.
 * @see LayoutApplier
 * @see #setComparator
 */
public class NodeSorter implements LayoutApplier {
  /**
   * Creates a new instance with no comparator.
   * @see #NodeSorter(Comparator)
   */
  public NodeSorter() {
    // Passes null, so an instance made this way starts with no comparator until setComparator is
    // called.
    this((Comparator<Node>) null);
  }

  /**
   * Creates a new instance with the given comparator.
   * @param comparator the comparator to compare nodes.
   * @see #setComparator
   */
  public NodeSorter(@Nonnull Comparator<Node> comparator) {
    super();
    setComparator(comparator);
  }

  /**
   * Gets the comparator for sorting nodes.
   * @return the comparator for sorting nodes.
   * @see #setComparator
   */
  @Nullable
  public final Comparator<Node> getComparator() {
    return comparator;
  }

  /**
   * Sets the comparator for sorting nodes.
   * @param comparator the comparator for sorting nodes.
   * @see #getComparator
   */
  public final void setComparator(@Nullable Comparator<Node> comparator) {
    this.comparator = comparator;
  }

  /**
   * Reorders the nodes in each layer of the given context according to the comparator.
   * @param graph the input graph (view).
   * @param context the context holding the layers.
   */
  @Override
  public void apply(Graph graph, GraphItemContext context) {
    final int dbg = GraphItemContext.debugFlags;
    // Each layer is sorted on its own. Nodes never move between layers.
    for (Layer layer : context.getItems()) {
      // Sorts a copy of the layer's nodes and hands it to reorderNodes. That method requires the
      // same node count and renumbers the positions.
      final NodeList<Node> accu = new NodeList<Node>(layer.getNodes().toList());
      accu.sort(getComparator());
      layer.reorderNodes(accu);
      if (dbg != 0) {
        break;
      }
    }
  }

  private Comparator<Node> comparator;
}
