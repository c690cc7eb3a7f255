package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.layout2.Side;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The per-edge state of one routing run: the settings (NodeGaps) of each edge, its port groups and
 * port candidates at both ends, its grouping and port states, and which edges are fixed, locked or
 * excluded. Edges without own settings use the default settings.
 */
public final class EdgeStyleProvider {
  private final Graph graph;
  private final NodeGaps defaultGaps;
  private final boolean enabled;
  private final boolean routingLabels;
  private final Map<Edge, NodeGaps> gaps = new HashMap<>();
  private final Map<Edge, EdgeLayoutState> edgeData = new HashMap<>();
  private final Map<Edge, RouteGraph> layers = new HashMap<>();
  private final Map<Edge, Iterable<LabelSet>> sourcePorts = new HashMap<>();
  private final Map<Edge, Iterable<LabelSet>> targetPorts = new HashMap<>();
  private final Map<Edge, Object> sourceKeys = new HashMap<>();
  private final Map<Edge, Object> targetKeys = new HashMap<>();
  private final Map<Edge, Object> sourceValues = new HashMap<>();
  private final Map<Edge, Object> targetValues = new HashMap<>();
  private final Map<Edge, Object> groups = new HashMap<>();
  private final Map<Edge, Edge> origins = new HashMap<>();
  private final Map<Object, EdgePortState> portStates = new HashMap<>();
  private final List<EdgePortState> states = new ArrayList<>();
  private final Map<Object, Object> labelData = new HashMap<>();
  private final Set<Edge> fixed = new HashSet<>();
  private final Set<Edge> locked = new HashSet<>();
  private final Set<Object> excluded = new HashSet<>();
  private final Map<Node, EdgePortIndex> portIndices = new HashMap<>();

  /**
   * @param graph the graph that is routed; nodes and edges created here are added to it
   * @param defaultGaps the settings of edges that have none of their own
   * @param enabled whether edges may be grouped at their ports
   * @param routingLabels whether edge labels are routed with the edges
   */
  public EdgeStyleProvider(Graph graph, NodeGaps defaultGaps, boolean enabled, boolean routingLabels) {
    this.graph = graph;
    this.defaultGaps = defaultGaps;
    this.enabled = enabled;
    this.routingLabels = routingLabels;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isRoutingLabels() {
    return routingLabels;
  }

  // settings

  /**
   * The settings of the edge, or the default settings.
   */
  @Nonnull
  public NodeGaps getGaps(Edge edge) {
    NodeGaps g = gaps.get(edge);
    return g != null ? g : defaultGaps;
  }

  public void setGaps(Edge edge, NodeGaps value) {
    if (value == null) {
      gaps.remove(edge);
    } else {
      gaps.put(edge, value);
    }
  }

  public NodeGaps getLayout(Edge edge) {
    return getGaps(edge);
  }

  public void setLayout(Edge edge, NodeGaps value) {
    setGaps(edge, value);
  }

  public NodeGaps styleOf(Edge edge) {
    return getGaps(edge);
  }

  public NodeGaps getEdgeInfo(Edge edge) {
    return getGaps(edge);
  }

  public void setEdgeData(Edge edge, NodeGaps value) {
    setGaps(edge, value);
  }

  /**
   * True if the edge has settings of its own.
   */
  public boolean hasOverride(Edge edge) {
    return gaps.containsKey(edge);
  }

  /**
   * True if the settings of the edge name points that the route must pass.
   */
  public boolean isLayered(Edge edge) {
    Iterable<PointLike> points = getGaps(edge).getPoints();
    return points != null && points.iterator().hasNext();
  }

  public EdgeLayoutState getEdgeData(Edge edge) {
    return edgeData.get(edge);
  }

  public void setEdgeData(Edge edge, EdgeLayoutState value) {
    edgeData.put(edge, value);
  }

  public EdgeLayoutState layoutOf(Edge edge) {
    return getEdgeData(edge);
  }

  /**
   * The route of the edge through the points it must pass, or null.
   */
  RouteGraph getLayer(Edge edge, OrthogonalGraph graph) {
    return layers.get(edge);
  }

  void setLayer(Edge edge, @Nullable RouteGraph route) {
    if (route == null) {
      layers.remove(edge);
    } else {
      layers.put(edge, route);
    }
  }

  // ports at the ends

  /**
   * The port candidates of the source (source true) or target end of the edge; empty if none are
   * set.
   */
  @Nonnull
  public Iterable<LabelSet> getEndPorts(Edge edge, boolean source) {
    Iterable<LabelSet> ports = (source ? sourcePorts : targetPorts).get(edge);
    return ports != null ? ports : new ArrayList<LabelSet>();
  }

  public void setEndPorts(Edge edge, @Nullable Collection<LabelSet> ports, boolean source) {
    setBends(edge, ports, source);
  }

  public void setBends(Edge edge, @Nullable Iterable<LabelSet> ports, boolean source) {
    Map<Edge, Iterable<LabelSet>> map = source ? sourcePorts : targetPorts;
    if (ports == null) {
      map.remove(edge);
    } else {
      map.put(edge, ports);
    }
  }

  public Iterable<LabelSet> getBends(Edge edge, boolean source) {
    return getEndPorts(edge, source);
  }

  public Iterable<LabelSet> getPorts(Edge edge, boolean source) {
    return getEndPorts(edge, source);
  }

  public Iterable<LabelSet> getEndLabels(Edge edge, boolean source) {
    return getEndPorts(edge, source);
  }

  public Iterable<LabelSet> getPortCandidates(Edge edge, boolean source) {
    return getEndPorts(edge, source);
  }

  /**
   * The port group key of the given end of the edge, or null.
   */
  public Object getEndKey(Edge edge, boolean source) {
    return (source ? sourceKeys : targetKeys).get(edge);
  }

  public void setEndKey(Edge edge, @Nullable Object value, boolean source) {
    put(source ? sourceKeys : targetKeys, edge, value);
  }

  public Object getPortKey(Edge edge, boolean source) {
    return getEndKey(edge, source);
  }

  public void setPortData(Edge edge, @Nullable Object value, boolean source) {
    setEndKey(edge, value, source);
  }

  /**
   * The port group value of the given end of the edge, which is not yet bound to a port key, or
   * null.
   */
  public Object getEndValue(Edge edge, boolean source) {
    return (source ? sourceValues : targetValues).get(edge);
  }

  public void setEndValue(Edge edge, @Nullable Object value, boolean source) {
    put(source ? sourceValues : targetValues, edge, value);
  }

  public Object getReversedPortKey(Edge edge, boolean source) {
    return getEndValue(edge, source);
  }

  public void setReversedPortKey(Edge edge, @Nullable Object value, boolean source) {
    setEndValue(edge, value, source);
  }

  private static void put(Map<Edge, Object> map, Edge edge, Object value) {
    if (value == null) {
      map.remove(edge);
    } else {
      map.put(edge, value);
    }
  }

  // grouping and origins

  public Object getGroup(Edge edge) {
    return groups.get(edge);
  }

  public void setGroup(Edge edge, @Nullable Object group) {
    put(groups, edge, group);
  }

  public Object getGroupKey(Edge edge) {
    return getGroup(edge);
  }

  /**
   * Records that the edge stands for part of the original edge.
   */
  public void setOrigin(Edge edge, Edge original) {
    Edge origin = origins.get(original);
    origins.put(edge, origin != null ? origin : original);
  }

  /**
   * The original edge that the edge stands for, or the item itself.
   */
  public Object getEmulator(Object item) {
    Edge origin = origins.get(item);
    return origin != null ? origin : item;
  }

  // port states

  public void addState(EdgePortState state) {
    states.add(state);
    for (Edge edge : state.getEdges()) {
      portStates.put(edge, state);
    }
    portStates.put(state.getNode(), state);
  }

  public List<EdgePortState> getEdgeStates() {
    return states;
  }

  /**
   * The port state that holds the edge (or node), or null.
   */
  public EdgePortState getPortState(Object item) {
    return portStates.get(item);
  }

  public EdgePortState getStateOf(Edge edge) {
    return getPortState(edge);
  }

  public void setState(Edge edge, @Nullable EdgePortState state) {
    if (state == null) {
      portStates.remove(edge);
    } else {
      portStates.put(edge, state);
    }
  }

  /**
   * The port state of the other end of the edge: the one held by the node of that end, if it is
   * not the edge's own state.
   */
  public EdgePortState getOtherState(Edge edge) {
    EdgePortState own = getStateOf(edge);
    EdgePortState atSource = portStates.get(edge.getSource());
    EdgePortState atTarget = portStates.get(edge.getTarget());
    if (atSource != null && atSource != own) {
      return atSource;
    }
    return atTarget != own ? atTarget : null;
  }

  /**
   * Drops the port state and the port data of the edge; its settings stay.
   */
  public void clearEdge(Edge edge) {
    portStates.remove(edge);
    sourcePorts.remove(edge);
    targetPorts.remove(edge);
    sourceKeys.remove(edge);
    targetKeys.remove(edge);
    sourceValues.remove(edge);
    targetValues.remove(edge);
  }

  // node ports

  /**
   * The index of the ports taken on the node's port candidates, made when first asked for; null if
   * the graph gives the node no port candidates (NodeLabelValue.NODE_PORT_CANDIDATES).
   */
  public EdgePortIndex getPortIndex(Node node) {
    EdgePortIndex index = portIndices.get(node);
    if (index == null && !portIndices.containsKey(node)) {
      Cache<Node, NodeLabelValue> map = graph.getDataProviders().get(NodeLabelValue.NODE_PORT_CANDIDATES);
      NodeLabelValue candidates = map != null ? map.get2(node) : null;
      index = candidates != null ? new EdgePortIndex(candidates) : null;
      portIndices.put(node, index);
    }
    return index;
  }

  // flags

  public boolean isFixed(Edge edge) {
    return fixed.contains(edge);
  }

  public void setFixed(Edge edge, boolean value) {
    if (value) {
      fixed.add(edge);
    } else {
      fixed.remove(edge);
    }
  }

  public boolean isFlagged(Edge edge) {
    return isFixed(edge);
  }

  public boolean isLocked(Edge edge) {
    return locked.contains(edge);
  }

  public void setLocked(Edge edge, boolean value) {
    if (value) {
      locked.add(edge);
    } else {
      locked.remove(edge);
    }
  }

  /**
   * Leaves the edge or node out of routing.
   */
  public void exclude(Object item) {
    excluded.add(item);
  }

  /**
   * The edges and nodes left out of routing (see exclude).
   */
  public Set<Object> getExcludedElements() {
    return Collections.unmodifiableSet(excluded);
  }

  public boolean isEdgeExcluded(Edge edge) {
    return excluded.contains(edge);
  }

  public boolean isIgnored(Edge edge) {
    return isEdgeExcluded(edge);
  }

  public boolean isExcluded(Node node) {
    return excluded.contains(node);
  }

  public boolean isNodeExcluded(Node node) {
    return isExcluded(node);
  }

  /**
   * True if the edge takes part in the routing: it is not left out (see exclude).
   */
  public boolean isRouted(Edge edge) {
    return !isEdgeExcluded(edge);
  }

  /**
   * True if the edge stands for an original edge (see setOrigin) that runs the other way: the
   * original edge starts where this one ends or ends where this one starts.
   */
  public boolean isFlipped(Edge edge) {
    Edge origin = origins.get(edge);
    return origin != null && (origin.getSource() == edge.getTarget() || origin.getTarget() == edge.getSource());
  }

  // labels

  public Object getLabelData(Object label) {
    return labelData.get(label);
  }

  public void setLabelData(Object label, @Nullable Object value) {
    if (value == null) {
      labelData.remove(label);
    } else {
      labelData.put(label, value);
    }
  }

  // graph changes

  /**
   * Creates a node of no size at the given point.
   */
  public Node createNode(@Nonnull Point p) {
    return graph.createNode(null, new Rectangle(p.x, p.y, 0, 0));
  }

  public Node nodeAt(@Nonnull Point p) {
    return createNode(p);
  }

  public Edge createEdge(Node source, Node target) {
    return graph.createEdge(source, target, null, Side.AFTER, null, Side.AFTER);
  }

  /**
   * Forgets all state of this run.
   */
  public void release() {
    gaps.clear();
    edgeData.clear();
    layers.clear();
    sourcePorts.clear();
    targetPorts.clear();
    sourceKeys.clear();
    targetKeys.clear();
    sourceValues.clear();
    targetValues.clear();
    groups.clear();
    origins.clear();
    portStates.clear();
    states.clear();
    labelData.clear();
    fixed.clear();
    locked.clear();
    excluded.clear();
    portIndices.clear();
  }

  public void clear() {
    release();
  }

  /**
   * The route of the edge; if it has none yet, a route of one context from the source item to the
   * target item of the grid, with the edge's settings and the port candidates at its ends.
   */
  public RouteGraph getOrCreateItem(Edge edge, OrthogonalGraph graph) {
    RouteGraph route = getLayer(edge, graph);
    if (route == null) {
      NodeGaps settings = getGaps(edge);
      ArrayList<LabelSet> sourceSides = new ArrayList<>();
      for (LabelSet side : getPorts(edge, true)) {
        sourceSides.add(side);
      }
      ArrayList<LabelSet> targetSides = new ArrayList<>();
      for (LabelSet side : getPorts(edge, false)) {
        targetSides.add(side);
      }
      RouteContext context = new RouteContext(edge, graph.getItem(edge.getSource()), graph.getItem(edge.getTarget()),
          this, settings, sourceSides, targetSides);
      route = new RouteGraph(edge, context, settings);
      setLayer(edge, route);
    }
    return route;
  }

  /**
   * The route of the edge, created if it has none yet (see getOrCreateItem).
   */
  RouteGraph getGraph(Edge edge, OrthogonalGraph graph) {
    return getOrCreateItem(edge, graph);
  }

  /**
   * Whether edges are grouped: some edge has a group.
   */
  public boolean isGroupingEnabled() {
    return !groups.isEmpty();
  }
}
