package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing3.DataKeys;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Switches and data keys of the partial layout: the scope of nodes and edges that the layout
 * places, the fixed nodes, the edge weights and orientations, and the component ids.
 */
public final class Flags {

  /** Debug switch of the steps; off, so lookups scan every constant and results are kept. */
  static final boolean debug = false;

  /** Stops the enum lookups after the first constant; off. */
  static final boolean EARLY_EXIT = false;

  /** Marks the nodes that the partial layout places; the other nodes keep their sketch. */
  public static final NamedKey<Boolean> NODE_FILTER = LayoutDataKeys.partialNodeScope;

  /** Marks the edges that the partial layout routes. */
  public static final DefaultValueProperty<Boolean> EDGE_FILTER = LayoutDataKeys.partialEdgeScope;

  /** Marks the nodes that take part in the current placement step (the nodes in scope). */
  public static final NamedKey<Boolean> FLAGS_KEY = LayoutDataKeys.partialNodeScope;

  /** The orientation (directedness) of each edge: 1 along, -1 against, 0 undirected. */
  public static final DefaultValueProperty<Double> EDGE_WEIGHTS = LayoutDataKeys.partialEdgeOrientation;

  /** The component id of each node: nodes with the same id are placed as one component. */
  public static final NamedKey<Object> NODE_DATA = LayoutDataKeys.partialComponentId;

  /** Marks the nodes of the layered subgraph that stay where they are. */
  public static final NamedKey<Boolean> FIXED_KEY = DataKeys.FLAG;

  /** The weight of each edge of the layered subgraph: 0 hides the edge, a negative weight drops it. */
  public static final DefaultValueProperty<Double> WEIGHT_KEY =
      new DefaultValueProperty<Double>("com.syvoto.ylafc.routing2.Flags.EdgeWeight", 1.0);

  /** Same as {@link #WEIGHT_KEY}, as read by the label placement of the channels. */
  public static final DefaultValueProperty<Double> EDGE_WEIGHT = WEIGHT_KEY;

  /** The width of the line of each edge that is drawn vertically. */
  public static final DefaultValueProperty<Double> LINE_DRAWING_KEY =
      new DefaultValueProperty<Double>("com.syvoto.ylafc.routing2.Flags.LineWidth", null);

  private Flags() {
  }

  /** Whether the map gives a value for the edge; false without a map. */
  static boolean hasEdgeValue(@Nonnull Edge edge, @Nullable ValueMap2<Edge, ?> map) {
    return map != null && map.get2(edge) != null;
  }

  /** Whether the map gives a value for the node; false without a map. */
  static boolean hasNodeValue(@Nonnull Node node, @Nullable ValueMap2<Node, ?> map) {
    return map != null && map.get2(node) != null;
  }
}
