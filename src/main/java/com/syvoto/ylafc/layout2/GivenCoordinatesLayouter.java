package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.SizeUtils;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.CollectionUtils;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies node locations, node sizes and edge paths given in the layout data to the graph.
 */
public class GivenCoordinatesLayouter extends AbstractLayouter {

  /**
   * Indicates location data of nodes.
   */
  @Nonnull
  public static final NamedKey<PointLike> NODE_LOCATION = LayoutDataKeys.givenCoordinatesNodeLocation;
  /**
   * Indicates size data of nodes.
   */
  @Nonnull
  public static final NamedKey<PointView> NODE_SIZE = LayoutDataKeys.givenCoordinatesNodeSize;
  /**
   * Indicates path data of edges.
   */
  @Nonnull
  public static final DefaultValueProperty<Iterable<Point>> EDGE_PATH = LayoutDataKeys.givenCoordinatesEdgePath;

  /**
   * Initializes a new instance of the {@code GivenCoordinatesLayouter} class.
   */
  public GivenCoordinatesLayouter() {
    // A null context is accepted and passed on to the base constructor.
    this((LayoutContext) null);
  }

  /**
   * Initializes a new instance of the {@code GivenCoordinatesLayouter} class with a specified {@code LayoutContext}.
   *
   * @param context A pre-configured {@code LayoutContext}.
   */
  public GivenCoordinatesLayouter(@Nullable LayoutContext context) {
    super(context);
  }

  /**
   * Reapplies node boxes and edge paths.
   * @param graph The graph to perform layout on.
   */
  @Override
  protected void doLayout(@Nonnull Graph graph) {
    // Either map may be absent from the data map; each is looked up once here rather than per
    // node.
    com.syvoto.ylafc.util.ValueMap2<Node, PointLike> vmNODE_LOCATION = graph.getDataMap().<Node, PointLike>lookup(GivenCoordinatesLayouter.NODE_LOCATION);
    com.syvoto.ylafc.util.ValueMap2<Node, PointView> vmNODE_SIZE = graph.getDataMap().<Node, PointView>lookup(GivenCoordinatesLayouter.NODE_SIZE);

    // With neither map present, the node loop is skipped and no node is touched.
    if (vmNODE_LOCATION != null || vmNODE_SIZE != null) {
      for (Node node : graph.getNodes()) {
        // A node with no size entry keeps its current size; the same holds for location below.
        PointView s = vmNODE_SIZE != null ? vmNODE_SIZE.get(node) : null;
        if (s != null) {
          // Size is applied before position, so the given location is set on a node that already
          // has its new size.
          SizeD size = SizeUtils.toSize(s);
          node.getConfig().setSize(size.width, size.height);
        }

        PointLike l = vmNODE_LOCATION != null ? vmNODE_LOCATION.get(node) : null;
        if (l != null) {
          node.getConfig().setPosition(l.getX(), l.getY());
        }
      }
    }

    // Edge paths are read independently of the node maps, so paths are applied even when no node
    // data exists.
    com.syvoto.ylafc.util.ValueMap2<Edge, Iterable<Point>> vmLINE_PATH = graph.getDataMap().<Edge, Iterable<Point>>lookup(GivenCoordinatesLayouter.EDGE_PATH);
    if (vmLINE_PATH != null) {
      for (Edge edge : graph.getEdges()) {
        Iterable<Point> linePoints = vmLINE_PATH.get(edge);
        // A null entry leaves that edge's current path unchanged.
        if (linePoints != null) {
          if (CollectionUtils.isEmpty(linePoints)) {
            edge.clearPath();
            continue;
          }
          EdgePaths.setPath(edge, linePoints);
        }
      }
    }
    // Listeners are notified once, after all nodes and edges have been updated.
    notifyListener(graph);
  }

  /**
   * Creates an item context for the specified {@code Graph}.
   */
  public GeometryMapping<Node, Edge, NodeLabel, Label> createContext(Graph graph) {
    return LayoutUtils.createContext(this, graph);
  }
}
