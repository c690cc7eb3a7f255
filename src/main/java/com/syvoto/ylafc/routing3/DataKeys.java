package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The keys under which the steps of the hierarchic layout find the support objects of a layout run
 * and the node marks on the layered graph, with a few helpers that read edge settings.
 */
public final class DataKeys {

  /** The constraint support (layer and sequence constraints) of the run, a graph-wide value. */
  public static final NamedKey<ChannelRouter> CHANNEL_ROUTER_KEY = LayoutDataKeys.constraintSupport;
  /** Same as {@link #CHANNEL_ROUTER_KEY}. */
  public static final NamedKey<ChannelRouter> ROUTER_KEY = CHANNEL_ROUTER_KEY;
  /** Same as {@link #CHANNEL_ROUTER_KEY}, read by the sequencer for its routing tests. */
  public static final NamedKey<ChannelRouter> COMPARATOR_PROVIDER = CHANNEL_ROUTER_KEY;

  /** The grouping support of the run, a graph-wide value. */
  public static final NamedKey<ConfigValue> CONFIG_KEY = LayoutDataKeys.hierarchicalGroupingSupport;
  /** Same as {@link #CONFIG_KEY}, read by the layerer of edge groups. */
  public static final NamedKey<ConfigValue> GROUP_CONFIG = CONFIG_KEY;
  /** Same as {@link #CONFIG_KEY}, read by the sequencer of the edges. */
  public static final NamedKey<ConfigValue> SEQUENCING_CONFIG = CONFIG_KEY;
  /** Same as {@link #CONFIG_KEY}, read by the sequencer of the subgraphs. */
  public static final NamedKey<ConfigValue> GROUP_CHECKER = CONFIG_KEY;

  /** The grid support of the run, a graph-wide value. */
  public static final NamedKey<GridAligner> GRID_ALIGNER = LayoutDataKeys.gridSupport;

  /** Whether the rows of the grid keep their final height while the ports are placed. */
  public static final NamedKey<Boolean> GRID_PLACEMENT =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.DataKeys.GridPlacement", false);

  /** Marks the nodes that an incremental run inserts anew. */
  public static final NamedKey<Boolean> SELECTED = LayoutDataKeys.incrementalNodes;
  /** Same as {@link #SELECTED}. */
  public static final NamedKey<Boolean> SELECTION_KEY = SELECTED;

  /** Marks the nodes whose edges may be grouped at their ends. */
  public static final NamedKey<Boolean> FILTER_KEY =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.DataKeys.EdgeGroupFilter", true);

  /** Marks the nodes that lie in the subgraph that is sequenced anew. */
  public static final NamedKey<Boolean> SUBGRAPH_NODES =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.DataKeys.SubgraphNodes", false);

  /** Marks the nodes of a layered subgraph that keep their place. */
  public static final NamedKey<Boolean> FLAG =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.DataKeys.FixedNodes", false);

  private DataKeys() {
  }

  /**
   * The partition grid of a run: after a nesting level is layered, its layers are sorted into the
   * grid's rows ({@link com.syvoto.ylafc.layout2.routing3.Keys#apply}). Null without a grid.
   */
  @Nullable
  PartitionGrid keys;

  /** The run context of the recursive layering, with the partition grid of the graph (or null). */
  DataKeys(@Nullable PartitionGrid keys) {
    this.keys = keys;
  }

  /** The grid and node label support of one nesting level, used while that level is layered. */
  @Nonnull
  LayerSequencer2 createSequencer(@Nullable GridAligner gridAligner, @Nullable LabelLayouter labelLayouter) {
    return new LayerSequencer2(gridAligner, labelLayouter);
  }

  /**
   * The grouping support of the run, read by the curved edge stage, which pads the insets of the
   * group nodes it lists.
   */
  public static final NamedKey<ConfigValue> PORT_NODES = CONFIG_KEY;

  /** Marks the edges that cross between cells of the partition grid; the curved edge stage then
   * measures the drawing with the edge routes and labels. */
  public static final NamedKey<Object> CROSS_EDGES =
      new NamedKey<Object>("com.syvoto.ylafc.routing3.DataKeys.CROSS_EDGES", null);

  /** The nodes and edges that a step takes out of the graph for a while, to put them back later. */
  static final class Collected {
    final ArrayList<Node> nodes = new ArrayList<Node>();
    final ArrayList<Edge> edges = new ArrayList<Edge>();
    final ArrayList<Edge> otherEdges = new ArrayList<Edge>();
  }

  /**
   * The room that the edge through a bend node needs on each side: half the minimum distance of
   * the edge's routing settings, or 0 for a node without an edge or settings.
   */
  static double distanceBetween(@Nonnull Node node, @Nullable NodeInfo info, @Nonnull GraphItemContext context) {
    Edge edge = node.getFirstInEdge();
    if (edge == null) {
      edge = node.getFirstOutEdge();
    }
    if (edge == null && info != null && info.getKind() != NodeType2.REGULAR) {
      edge = info.getAnchorEdge();
    }
    EdgeLayoutData data = edge != null ? context.getEdgeContext(edge) : null;
    OrthogonalRoutingSettings settings = data != null ? data.getPortAlignment() : null;
    return settings != null ? settings.getMinDistance() / 2.0 : 0.0;
  }

  /**
   * The minimum length of a slanted segment at a bend of the edge, from its routing settings; the
   * defaults of {@link OrthogonalRoutingSettings} without data.
   */
  static double getMinimumBendDistance(@Nullable EdgeLayoutData data) {
    OrthogonalRoutingSettings settings = data != null ? data.getPortAlignment() : null;
    return settings != null ? settings.getMinLength() : new OrthogonalRoutingSettings().getMinLength();
  }
}
