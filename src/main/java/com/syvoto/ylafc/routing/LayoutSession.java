package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * One compaction run over an orthogonal representation. prepare builds the routing graph: a copy
 * of the graph with one straight edge per segment of every dart (the bends become bend nodes), each
 * with its direction and its length in grid cells: at least the dart's minimum position (1 in fast
 * mode), plus, in mode 0, the cells that half of each end node covers along the segment. bind
 * writes the result back: each node is centered at its grid point times the spacing, and each edge
 * gets the grid points of its bend nodes as bends. The sketch keeper (if any) hears that a dart was
 * replaced by its segments.
 */
final class LayoutSession {
  private final Graph host;
  private final short mode;
  /** The grid spacing. */
  private final int spacing;
  @Nullable
  private final Bend2 listener;
  private boolean fastMode;
  private boolean debug;
  @Nullable
  private Graph routingGraph;
  private final Map<Node, Node> copies = new HashMap<Node, Node>();
  /** Each dart of the host and the bend nodes of its chain in the routing graph. */
  private final Map<Edge, List<Node>> chains = new LinkedHashMap<Edge, List<Node>>();
  private final NodeList<Node> bendNodes = new NodeList<Node>();

  LayoutSession(@Nonnull Graph host, short mode, int spacing, @Nullable Bend2 listener) {
    this.host = host;
    this.mode = mode;
    this.spacing = Math.max(1, spacing);
    this.listener = listener;
  }

  public final void setFastMode(boolean fastMode) {
    this.fastMode = fastMode;
  }

  /** In debug mode prepare checks that no two segments leave a node in the same direction. */
  public final void setDebug(boolean debug) {
    this.debug = debug;
  }

  private int cells(double extent) {
    return (int) Math.ceil(extent / spacing);
  }

  /** The cells that half the node covers along the direction (0 for a node that is no vertex). */
  private int halfCells(Node node, Direction direction) {
    if (mode != 0 || !host.getContext().isVertex(node)) {
      return 0;
    }
    double extent = direction.isHorizontal() ? node.getLayout().getWidth() : node.getLayout().getHeight();
    return cells(extent / 2);
  }

  public final void prepare() {
    com.syvoto.ylafc.graph.Graph copy = com.syvoto.ylafc.graph.Graph.create();
    LayoutContext context = new LayoutContext(copy);
    Graph result = new Graph(context);
    LayoutContext hostContext = host.getContext();
    for (Node node : host.getGraph().getNodes()) {
      copies.put(node, copy.createNode());
    }
    for (Edge dart : host.getGraph().getEdges()) {
      if (hostContext.isReversed(dart)) {
        continue;
      }
      String text = host.getText(dart);
      if (text.length() == 0) {
        Direction direction = host.getDirection(dart);
        if (direction == null) {
          continue;
        }
        text = direction.toString();
      }
      int minimum = fastMode ? 1 : Math.max(1, host.getMinPosition(dart));
      List<Node> bends = new ArrayList<Node>();
      Edge[] segments = new Edge[text.length()];
      Node from = copies.get(dart.source());
      for (int i = 0; i < text.length(); i++) {
        Node to;
        if (i == text.length() - 1) {
          to = copies.get(dart.target());
        } else {
          to = copy.createNode();
          context.markDummy(to);
          bends.add(to);
          bendNodes.add(to);
        }
        Direction direction = Direction.fromChar(text.charAt(i));
        Edge segment = copy.createEdge(from, to);
        int length = minimum;
        if (i == 0) {
          length += halfCells(dart.source(), direction);
        }
        if (i == text.length() - 1) {
          length += halfCells(dart.target(), direction);
        }
        result.setDirection(segment, direction);
        result.setLength(segment, length);
        result.setWeight(segment, host.getWeight(dart));
        segments[i] = segment;
        from = to;
      }
      chains.put(dart, bends);
      if (listener != null) {
        listener.replace(dart, segments);
      }
    }
    if (debug) {
      for (Node node : copy.getNodes()) {
        boolean[] used = new boolean[4];
        for (Edge edge : node.getEdges()) {
          Direction direction = result.getDirection(edge);
          if (direction == null) {
            continue;
          }
          int side = edge.source() == node ? direction.index() : direction.opposite().index();
          if (used[side]) {
            throw new IllegalStateException("Two segments leave a node on side " + direction);
          }
          used[side] = true;
        }
      }
    }
    routingGraph = result;
  }

  @Nonnull
  public final Graph getRoutingGraph() {
    if (routingGraph == null) {
      prepare();
    }
    return routingGraph;
  }

  /** The bend nodes of the routing graph. */
  @Nonnull
  public final NodeList<Node> getNodes() {
    return bendNodes;
  }

  private Point place(ValueMap2 nodeValues, Node copy) {
    Object value = nodeValues.get2(copy);
    Point grid = value instanceof Point ? (Point) value : new Point(0, 0);
    return new Point(grid.getX() * spacing, grid.getY() * spacing);
  }

  /** Writes the grid points (times the spacing) to the nodes and bends of the graph. */
  public final void bind(@Nonnull ValueMap2 nodeValues, @Nonnull com.syvoto.ylafc.graph.Graph graph) {
    for (Map.Entry<Node, Node> entry : copies.entrySet()) {
      if (entry.getKey().getGraph() == graph) {
        entry.getKey().getLayout().setCenter(place(nodeValues, entry.getValue()));
      }
    }
    for (Map.Entry<Edge, List<Node>> entry : chains.entrySet()) {
      Edge dart = entry.getKey();
      if (dart.getGraph() != graph) {
        continue;
      }
      Point[] path = new Point[entry.getValue().size() + 2];
      path[0] = dart.source().getLayout().getCenter();
      int i = 1;
      for (Node bend : entry.getValue()) {
        path[i++] = place(nodeValues, bend);
      }
      path[i] = dart.target().getLayout().getCenter();
      dart.setPath(path);
    }
  }
}
