package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.GeometryUtils;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.PointUtils;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.EdgePortFlag;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.ListUtils2;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class SegmentAligner extends AbstractPathSearchExtension {
  /**
   * Per-axis tolerance used by samePoint when matching path prefixes.
   */
  private static final double EPSILON = 0.000001;

  private boolean active;

  private EdgePortState current;

  private Set<PathStep> visited;

  private List<PathStep> pending;

  private boolean mirrored;

  @Override
  protected void setConfiguration(SearchBudget budget) {
    final boolean d = DEBUG;
    super.setConfiguration(budget);

    EdgeStyleProvider settings = budget.getEdgeStyles();
    this.active = settings.isEnabled();
    // pending and visited exist only when active; every other hook returns early otherwise.
    if (this.active) {
      visited = new HashSet<>();
      pending = new ArrayList<>();

      for (EdgePortState state : settings.getEdgeStates()) {
        if (state.hasPendingNode()) {
          distribute(budget, settings, state);
        }
        if (d) {
          return;
        }
      }
    }
  }

  @Override
  protected void initialize() {
    final boolean d = DEBUG;
    if (!this.active) {
      return;
    }

    EdgeStyleProvider settings = getConfiguration().getEdgeStyles();
    EdgePortState state = settings.getStateOf(getContext().getEdge());
    if (state == null || !state.hasPendingNode()) {
      this.current = null;
      return;
    }
    // mirrored follows the edge's lock state and gates collectCandidates.
    this.mirrored = !getContext().getEdge().isLocked();
    // When the state is the same as for the previous edge, its pending steps and visited set are
    // kept.
    if (state == this.current) {
      return;
    }
    this.current = state;
    this.pending.clear();
    this.visited.clear();

    if (current == null) {
      return;
    }
    // Reversed states get no seeded steps.
    if (this.current.isReversed()) {
      return;
    }
    // Seeds pending with the segments of the group's non-fixed edges that leave the group node.
    // Steps whose node touches the edge's target, and steps lacking a start or an end, are
    // skipped. visited keeps any step from being queued twice.
    for (Edge edge : state.getEdges()) {
      if (!settings.isFixed(edge) && settings.getStateOf(edge) == state) {
        EdgePath chainCopy = null;
        // Data stored in the state takes precedence over the path cache.
        if (state.getEdgeData(edge) != null) {
          chainCopy = state.getEdgeData(edge);
        } else {
          ChainedList entry = getContext().getPathCache().findEntry(edge);
          if (entry != null) {
            chainCopy = entry.path;
          }
        }
        if (chainCopy != null && edge.getSource() == state.getNode()) {
          ArrayList segments = chainCopy.getSegments();
          for (int i = 0; i < segments.size(); i++) {
            PathStep step = (PathStep) segments.get(i);
            NodeBounds b = step.getNode();
            // Flag and cost are reset on every segment, including those that are not queued.
            step.setFlagged(false);
            step.setCost(0.0);
            boolean p = touches(b, edge.getTarget());
            if (!p
                && step.getStart() != null
                && step.getEnd() != null
                && this.visited.add(step)) {
              this.pending.add(step);
            }
            if (d) {
              break;
            }
          }
        }
      }
      if (d) {
        return;
      }
    }
  }

  /**
   * True when node is in the incoming or outgoing records of b. A null list counts as not
   * containing it.
   */
  private boolean touches(NodeBounds b, Node node) {
    List<?> incoming = b.getIncomingRecords();
    if (incoming != null && incoming.contains(node)) {
      return true;
    }
    List<?> outgoing = b.getOutgoingRecords();
    if (outgoing != null && outgoing.contains(node)) {
      return true;
    }
    return false;
  }

  /**
   * Gives the selected edge a single ANY port at its target end, then clears the end ports of
   * every edge on the side at the shared node. Of the cleared lists that hold a constrained port,
   * the longest becomes the selected edge's source ports.
   */
  private static void distribute(
      SearchBudget options, EdgeStyleProvider layout, EdgePortState state) {
    final boolean d = DEBUG;
    Edge selected = state.getSelectedEdge();
    layout.setEndPorts(selected, defaultTargets(), false);

    List<List<LabelSet>> sets = new ArrayList<>();

    for (Edge edge : state.getEdges()) {
      EdgeLayoutState data = options.getLayoutState(edge);
      if (d) {
        return;
      }
      // An edge counts as forward when it leaves either the pending node or the group node.
      boolean forward = edge.getSource() == state.getPendingNode() || edge.getSource() == state.getNode();
      List<LabelSet> ports = data.getPorts(forward);
      if (anyFree(ports)) {
        sets.add(ports);
      }
      layout.setEndPorts(edge, null, forward);
      if (d) {
        break;
      }
    }
    if (!ListUtils.isEmpty(sets)) {
      Collections.sort(sets, new LengthComparator());
      layout.setEndPorts(selected, sets.get(0), true);
    }
  }

  /**
   * True as soon as one port is not free, meaning it is fixed or tied to a side. Null or all-free
   * lists give false.
   */
  private static boolean anyFree(List<LabelSet> ports) {
    final boolean d = DEBUG;
    if (ports == null) {
      return false;
    }
    for (LabelSet p : ports) {
      boolean p2 = isFree(p);
      if (d) {
        return p2;
      }
      if (!p2) {
        return true;
      }
      if (d) {
        break;
      }
    }
    return false;
  }

  private static boolean isFree(LabelSet p) {
    return !p.isFixed() && PortSide.ANY.equals(p.getSide());
  }

  @Override
  protected void collectCandidates(List<PathStep> out) {
    final boolean d = DEBUG;
    if (!this.active || this.current == null) {
      return;
    }
    if (this.mirrored) {
      EdgeLayoutData context = getContext();
      // Only the request ending at the pending node receives candidates.
      if (this.current.getPendingNode() != context.getRequest().getEndpoint().getNode()) {
        return;
      }
      boolean strict = context.getRequest().getOptions().isStrict();
      // In strict mode an unrouted state offers no candidates.
      if (!this.current.isRouted() && strict) {
        return;
      }
      for (PathStep step : this.pending) {
        NodeBounds bounds = step.getNode();
        boolean contains = context.containsPath(bounds);
        boolean touched = context.containsSegment(bounds);
        // Without strict mode a step qualifies when its node is neither in the path nor touched by
        // a segment. In strict mode it qualifies unless both hold.
        if (!(contains || touched) || (strict && (!contains || !touched))) {
          step.setFlagged(false);
          step.setCost(0.0);
          out.add(step);
        }
        if (d) {
          break;
        }
      }
    }
  }

  /**
   * pending and visited become null, so setConfiguration must run again before initialize while
   * active.
   */
  @Override
  protected void reset() {
    super.reset();
    this.current = null;
    this.pending = null;
    this.visited = null;
  }

  /**
   * Splits the group's routes into sets that start with the same segment, or start on the same
   * node in the same direction from the same side. Each set of two or more is refined with
   * IntervalGrouper.
   */
  private void buildGroups(EdgeLayoutData data, EdgePortState state) {
    final boolean d = DEBUG;
    SpacingPolicy rb = getConfiguration().getSettings().getSpacingPolicy();
    List<EdgeRoute> routes = new ArrayList<>(data.getNodeMap().size());
    for (Edge edge : state.getEdges()) {
      EdgePath e = data.getOwner().findPath(edge);
      if (d) {
        return;
      }
      // Edges with neither a path nor a fallback are left out.
      if (e == null) {
        e = data.getPathCache().findFallback(edge);
      }
      if (e != null) {
        routes.add(new EdgeRoute(edge, e));
      }
      if (d) {
        break;
      }
    }
    while (!ListUtils.isEmpty(routes)) {
      PathStep anchor = null;
      List<ChainedList> lists = new ArrayList<>(routes.size());
      List<EdgeRoute> recs = new ArrayList<>(routes.size());
      for (int i = 0; i < routes.size(); i++) {
        EdgeRoute r = routes.get(i);
        PathStep s = r.route.getSegment(0);
        if (d) {
          break;
        }
        // The first remaining route is always the anchor and is always removed, so every round
        // shrinks routes and the loop ends.
        if (anchor == null) {
          anchor = s;
          recs.add(r);
          lists.add(data.getPathCache().findEntry(r.edge));
        } else if (anchor.equals(s)
            || (anchor.getNode().equals(s.getNode())
                && anchor.getDirection() == s.getDirection()
                && (anchor.getStart() == null || anchor.getStart().isSameSide(s.getStart())))) {
          lists.add(data.getPathCache().findEntry(r.edge));
          recs.add(r);
        }
      }
      if (lists.size() > 1) {
        NodeList buckets = new NodeList<>();
        buckets.add(new IntervalGrouper(lists, 0, rb));
        // Buckets are processed in queue order until no grouper returns further children.
        do {
          if (buckets.count == 0) {
            break;
          }
          IntervalGrouper bucket = (IntervalGrouper) buckets.remove(0);
          NodeList newChildren = bucket.buildIntervalGroups();
          if (newChildren.size() > 0) {
            buckets.appendAll(newChildren);
          }
          if (d) {
            break;
          }
        } while (true);
      }
      if (routes.size() == recs.size()) {
        routes.clear();
      } else {
        ListUtils.removeAll(routes, recs);
      }
      if (d) {
        break;
      }
    }
  }

  @Override
  protected void prepareGroups() {
    final boolean d = DEBUG;
    if (!this.active) {
      return;
    }
    EdgeStyleProvider settings = getConfiguration().getEdgeStyles();
    HashSet<EdgePortState> done = new HashSet<>();
    for (Edge edge : getContext().getNodeMap()) {
      EdgePortState state = settings.getStateOf(edge);
      // done makes sure each state is grouped once, however many of its edges are in the node map.
      if (state != null && state.hasPendingNode() && !state.isReversed() && done.add(state)) {
        buildGroups(getContext(), state);
      }
      if (d) {
        break;
      }
    }
  }

  @Override
  protected void updateTargets() {
    final boolean d = DEBUG;
    if (!this.active || this.current == null) {
      return;
    }
    Edge e = getContext().getEdge();
    EdgePath route = getContext().getOwner().findPath(e);
    if (route == null) {
      return;
    }

    // When the current edge is the selected edge, each group edge gets target ports facing the
    // direction of the route's last segment. Forward edges get them as labels, the others as port
    // labels, and nothing is queued.
    if (this.current.getSelectedEdge() == e) {
      PathStep last = route.getSegment(route.getSegmentCount() - 1);
      Direction3 direction = last.getDirection();
      for (Edge edge : this.current.getEdges()) {
        if (d) {
          return;
        }
        boolean forward = edge.getSource() == this.current.getPendingNode();
        List<LabelSet> selected = createTargets(edge, direction);
        EdgeTargets targets = getContext().getEdgeGraph(edge);
        if (forward) {
          targets.setLabels(selected);
          if (d) {
            targets.setPortLabels(selected);
          }
        } else {
          targets.setPortLabels(selected);
        }
        if (d) {
          break;
        }
      }
      if (!d) {
        return;
      }
    }
    // For other edges the route's segments are queued with the same test as in collectCandidates,
    // with strict read from the context state.
    boolean strict = getContext().getState().isStrict();
    ArrayList segments = route.getSegments();
    for (int i = 0; i < segments.size(); i++) {
      PathStep step = (PathStep) segments.get(i);
      NodeBounds bounds = step.getNode();
      step.setFlagged(false);
      step.setCost(0.0);
      boolean contains = getContext().containsPath(bounds);
      boolean touched = getContext().containsSegment(bounds);
      if ((!contains && !touched || strict && (!contains || !touched))
          && step.getStart() != null
          && step.getEnd() != null
          && this.visited.add(step)) {
        this.pending.add(step);
      }
      if (d) {
        break;
      }
    }
  }

  /**
   * The side the direction points to is created with 0.0, and the two perpendicular sides with the
   * spacing height. A null direction gives an empty list.
   */
  private List<LabelSet> createTargets(Edge edge, @Nullable Direction3 d) {
    final boolean dbg = DEBUG;
    List<LabelSet> ports = new ArrayList<>();
    EdgeStyleProvider settings = getConfiguration().getEdgeStyles();
    NodeGaps layout = settings.getLayout(edge);
    double f = layout.getSpacing().getHeight();
    if (d == Direction3.UP) {
      ports.add(LabelSet.create(PortSide.TOP, Point.ORIGIN, 0.0, 1, null));
      ports.add(LabelSet.create(PortSide.RIGHT, Point.ORIGIN, f, 1, null));
      ports.add(LabelSet.create(PortSide.LEFT, Point.ORIGIN, f, 1, null));
      if (!dbg) {
        return ports;
      }
    }
    if (d == Direction3.RIGHT) {
      ports.add(LabelSet.create(PortSide.RIGHT, Point.ORIGIN, 0.0, 1, null));
      ports.add(LabelSet.create(PortSide.TOP, Point.ORIGIN, f, 1, null));
      ports.add(LabelSet.create(PortSide.BOTTOM, Point.ORIGIN, f, 1, null));
      if (!dbg) {
        return ports;
      }
    }
    if (d == Direction3.DOWN) {
      ports.add(LabelSet.create(PortSide.BOTTOM, Point.ORIGIN, 0.0, 1, null));
      ports.add(LabelSet.create(PortSide.RIGHT, Point.ORIGIN, f, 1, null));
      ports.add(LabelSet.create(PortSide.LEFT, Point.ORIGIN, f, 1, null));
      if (!dbg) {
        return ports;
      }
    }
    if (d == Direction3.LEFT) {
      ports.add(LabelSet.create(PortSide.LEFT, Point.ORIGIN, 0.0, 1, null));
      ports.add(LabelSet.create(PortSide.TOP, Point.ORIGIN, f, 1, null));
      ports.add(LabelSet.create(PortSide.BOTTOM, Point.ORIGIN, f, 1, null));
    }
    return ports;
  }

  private static List<LabelSet> defaultTargets() {
    List<LabelSet> ports = new ArrayList<>();
    ports.add(LabelSet.create(PortSide.ANY, Point.ORIGIN, 0.0, 1, null));
    return ports;
  }

  /**
   * Groups the edges at each node by their end value and creates a state for every value that
   * several edges share.
   */
  static ArrayList<EdgePortState> findChains(
      Graph graph, EdgeStyleProvider settings, ValueMap2<Edge, EdgeRouteInfo> routing) {
    final boolean d = DEBUG;
    ArrayList<EdgePortState> states = new ArrayList<>();
    for (Node node : graph.getNodes()) {
      List<Object> keysOut = new ArrayList<>();
      DefaultHashMap<Object, NodeList<Edge>> out = new DefaultHashMap<>(NodeList.class, null);
      Set<Object> hot = new HashSet<>();
      for (Edge edge : node.getOutEdges()) {
        Object target = settings.getEndValue(edge, true);
        if (target != null) {
          if (!out.containsKey(target)) {
            out.put(target, new NodeList<>());
            keysOut.add(target);
            if (d) {
              hot.add(target);
            }
          } else {
            hot.add(target);
          }
          out.get(target).add(edge);
        }
        if (d) {
          break;
        }
      }
      for (Edge edge : node.getInEdges()) {
        Object target = settings.getEndValue(edge, false);
        if (target != null) {
          // A locked in-edge with the same value at both ends is not added to the bucket, but it
          // still marks the value as shared.
          if (!edge.isLocked() || !target.equals(settings.getEndValue(edge, true))) {
            if (!out.containsKey(target)) {
              out.put(target, new NodeList<>());
              keysOut.add(target);
              if (d) {
                hot.add(target);
              }
            } else {
              hot.add(target);
            }
            out.get(target).add(edge);
            if (d) {
              hot.add(target);
            }
          } else {
            hot.add(target);
          }
        }
        if (d) {
          break;
        }
      }
      // Only values seen on at least two ends at this node become groups. keysOut keeps first-seen
      // order, so groups come out in edge order.
      for (Object target : keysOut) {
        boolean active = hot.contains(target);
        if (!active) {
          continue;
        }
        NodeList<Edge> bucket = out.get(target);
        NodeList<Edge> pass1 = new NodeList<>();
        NodeList<Edge> pass2 = new NodeList<>();
        // Edges whose routing info names this node form a separate group, which is created as
        // routed.
        for (Edge edge : bucket) {
          EdgeRouteInfo info = routing != null ? routing.get(edge) : null;
          if (info != null && info.getEdge() == node) {
            pass2.add(edge);
            if (d) {
              pass1.add(edge);
            }
          } else {
            pass1.add(edge);
          }
          if (d) {
            break;
          }
        }
        EdgePortState state;
        // A group needs two or more edges. When every edge in it is short, no state is made;
        // instead each matching end has its value moved over to the end key.
        if (pass1.size() > 1) {
          boolean fits = fitsWithin(pass1, graph, settings);
          if (fits) {
            for (Edge edge : pass1) {
              Object value = settings.getEndValue(edge, true);
              if (target.equals(value)) {
                settings.setEndValue(edge, null, true);
                settings.setEndKey(edge, value, true);
              }
              value = settings.getEndValue(edge, false);
              if (target.equals(value)) {
                settings.setEndValue(edge, null, false);
                settings.setEndKey(edge, value, false);
              }
              if (d) {
                break;
              }
            }
          } else {
            state =
                createSegment(
                    settings,
                    node,
                    pass1,
                    false,
                    false,
                    target);
            if (state != null) {
              states.add(state);
            }
          }
        }
        if (pass2.size() > 1) {
          state =
              createSegment(
                  settings, node, pass2, true, false, target);
          if (state != null) {
            states.add(state);
          }
        }
        if (d) {
          break;
        }
      }
      if (d) {
        break;
      }
    }

    ArrayList<EdgePortState> accepted = new ArrayList<>();
    if (!ListUtils.isEmpty(states)) {
      // Movable states are kept. A state that is not movable, and whose anchor edge ends at the
      // node, has all its edges detached again. createSegment has already registered every state
      // with settings.
      for (EdgePortState state : states) {
        boolean movable = isMovable(state, settings, graph, routing);
        if (movable) {
          accepted.add(state);
          if (!d) {
            continue;
          }
        }
        Edge seed = pickAnchor(state);
        Node node = state.getNode();
        if (endsAt(seed, node)) {
          shiftAll(state, settings);
        }
        if (d) {
          break;
        }
      }
    }
    return accepted;
  }

  /**
   * Returns the first unlocked edge of the state, or its last edge if all are locked.
   */
  private static Edge pickAnchor(EdgePortState state) {
    final boolean d = DEBUG;
    for (Edge edge : state.getEdges()) {
      if (d) {
        return edge;
      }
      if (!edge.isLocked()) {
        return edge;
      }
    }
    return (Edge) state.getEdges().getLast();
  }

  /**
   * An edge fits when the distance between the two node centers, minus its left and right gaps, is
   * at most 150. Example: centers 200 apart with gaps 30 and 30 give 140, which fits.
   */
  private static boolean fitsWithin(
      NodeList<Edge> edges, Graph graph, EdgeStyleProvider settings) {
    final boolean d = DEBUG;
    double f = 150.0;
    for (Edge edge : edges) {
      double h =
          Geometry.distance(
              GeometryUtils.centerOf(graph, edge.getSource()),
              GeometryUtils.centerOf(graph, edge.getTarget()));
      NodeGaps layout = settings.getLayout(edge);
      if (layout != null) {
        h = h - layout.leftGap() - layout.rightGap();
      }
      if (h > f) {
        return false;
      }
      if (d) {
        break;
      }
    }

    return true;
  }

  private static void shiftAll(EdgePortState group, EdgeStyleProvider settings) {
    final boolean d = DEBUG;
    for (Edge edge : group.getEdges()) {
      NodeGaps layout = settings.getLayout(edge).copy();
      transferState(edge, group, layout, settings);

      settings.setLayout(edge, layout);
      if (d) {
        break;
      }
    }
  }

  /**
   * Removes the edge from the provider, from the group and from its other state. Gaps and points
   * are read into layout only after that.
   */
  private static void transferState(
      Edge edge, EdgePortState group, NodeGaps layout, EdgeStyleProvider settings) {
    settings.clearEdge(edge);
    group.detachEdge(edge);
    EdgePortState partner = settings.getOtherState(edge);
    if (partner != null) {
      partner.detachEdge(edge);
    }
    NodeGaps stored = settings.getLayout(edge);
    layout.setLeftGap(stored.leftGap());
    layout.setRightGap(stored.rightGap());
    layout.setPoints(stored.getPoints() != null ? CollectionUtils.toList(stored.getPoints()) : null);
  }

  /**
   * A routed group is always movable. Otherwise it is movable when the node is pinned and one
   * edge's ports all fit the node bounds, or when any edge has routing info, is not fixed, repeats
   * another edge's port at the node, points the other way from the anchor, or belongs to another
   * state.
   */
  private static boolean isMovable(
      EdgePortState group,
      EdgeStyleProvider settings,
      Graph graph,
      ValueMap2<Edge, EdgeRouteInfo> routing) {
    final boolean d = DEBUG;
    if (group.isRouted()) {
      return true;
    }
    Node node = group.getNode();

    if (graph.isPinned(node)) {
      for (Edge edge : group.getEdges()) {
        if (canMove(edge, node, node.getLayout().getBounds(), settings)) {
          return true;
        }
        if (d) {
          break;
        }
      }
    }
    Edge anchor = pickAnchor(group);
    boolean forward = startsAt(anchor, node);
    Set<Object> sides = new HashSet<>();
    for (Edge edge : group.getEdges()) {
      if (routing != null && routing.get(edge) != null) {
        return true;
      }
      if (!settings.isFixed(edge)) {
        return true;
      }
      if (!sides.add(edge.getPort(node))) {
        return true;
      }
      if (forward && !startsAt(edge, node)
          || !forward && !endsAt(edge, node)
          || settings.getStateOf(edge) != group) {
        return true;
      }
      if (d) {
        break;
      }
    }
    return false;
  }

  /**
   * True only when the edge has at least one port at this end and every port fits the bounds. A
   * missing or empty list gives false.
   */
  private static boolean canMove(
      Edge edge, Node node, @Nonnull Rectangle b, EdgeStyleProvider settings) {
    final boolean d = DEBUG;
    EdgeLayoutState data = settings.getEdgeData(edge);
    boolean forward = startsAt(edge, node);
    List<LabelSet> ports = data.getEdgePorts(forward);
    boolean moved = false;
    if (ports != null && !ports.isEmpty()) {
      for (LabelSet port : ports) {
        moved = PortCandidateChecker.fits(b, data, port, forward);
        if (d) {
          return moved;
        }
        if (!moved) {
          return false;
        }
      }
      moved = true;
    }
    return moved;
  }

  private static boolean startsAt(Edge edge, Node node) {
    return edge.getSource() == node;
  }

  private static boolean endsAt(Edge edge, Node node) {
    return edge.getTarget() == node;
  }

  /**
   * Picks the axis with the larger difference, with ties going vertical; a larger y in p2 gives
   * BOTTOM. Example: (0, 0) to (3, -1) gives RIGHT, and (0, 0) to (2, 2) gives BOTTOM.
   */
  @Nonnull
  private static PortSide directionBetween(PointLike p1, PointLike p2) {
    if (Math.abs(p1.getY() - p2.getY())
        < Math.abs(p1.getX() - p2.getX())) {
      return p1.getX() < p2.getX() ? PortSide.RIGHT : PortSide.LEFT;
    } else {
      return p1.getY() < p2.getY() ? PortSide.BOTTOM : PortSide.TOP;
    }
  }

  /**
   * Works like findChains but is keyed by end key. Per node it builds buckets of edges whose key
   * is shared by at least two ends. Nodes with no shared key get no entry.
   */
  static DefaultHashMap<Node, ArrayList<EdgeBucket>> groupByRegion(
      Graph graph, EdgeStyleProvider settings) {
    final boolean d = DEBUG;
    DefaultHashMap<Node, ArrayList<EdgeBucket>> groups =
        new DefaultHashMap<>(ArrayList.class, null);
    for (Node node : graph.getNodes()) {
      ArrayList<EdgeBucket> keysOut = new ArrayList<>();
      DefaultHashMap<Object, EdgeBucket> out =
          new DefaultHashMap<>(EdgeBucket.class, null);

      Set<Object> hot = new HashSet<>();
      for (Edge edge : node.getOutEdges()) {
        Object target = settings.getEndKey(edge, true);
        if (d) {
          break;
        }
        if (target == null) {
          continue;
        }
        if (!out.containsKey(target)) {
          EdgeBucket bucket = new EdgeBucket(target);
          out.put(target, bucket);
          keysOut.add(bucket);
          if (d) {
            hot.add(target);
          }
        } else {
          hot.add(target);
        }
        out.get(target).edges.add(edge);
      }
      for (Edge edge : node.getInEdges()) {
        Object target = settings.getEndKey(edge, false);
        if (d) {
          break;
        }
        if (target == null) {
          continue;
        }
        if (!edge.isLocked() || !target.equals(settings.getEndKey(edge, true))) {
          if (!out.containsKey(target)) {
            EdgeBucket bucket = new EdgeBucket(target);
            out.put(target, bucket);
            keysOut.add(bucket);
            if (d) {
              hot.add(target);
            }
          } else {
            hot.add(target);
          }
          out.get(target).edges.add(edge);
          if (d) {
            hot.add(target);
          }
        } else {
          hot.add(target);
        }
      }
      // Drops keys seen on only one end.
      ListUtils2.removeMatching(keysOut, (bucket) -> !hot.contains(bucket.key));
      if (!ListUtils.isEmpty(keysOut)) {
        groups.put(node, keysOut);
      }
      if (d) {
        break;
      }
    }

    return groups;
  }

  static void placeGroups(
      Graph graph,
      RoutingStyleAssigner rb,
      EdgeStyleProvider settings,
      ValueMap2<Edge, EdgeRouteInfo> routing,
      DefaultHashMap<Node, ArrayList<EdgeBucket>> edgeGroups,
      ArrayList<EdgePortState> states) {
    final boolean d = DEBUG;
    if (edgeGroups.isEmpty()) {
      return;
    }
    ValueMap2 labels = graph.getValueMaps().get(NodeLabelValue.LABEL);

    PortPicker picker = new PortPicker(rb, labels);
    for (Node node : graph.getNodesInOrder()) {
      ArrayList<EdgeBucket> buckets = edgeGroups.get(node);
      if (buckets == null && !d) {
        continue;
      }
      for (EdgeBucket bucket : buckets) {
        Object target = bucket.key;
        NodeList<Edge> edges = bucket.edges;
        // When the picker finds a port, every fixed edge gets it at its end on this node.
        LabelSet port = picker.pick(edges, node, graph, settings, target);
        if (port != null) {
          Collection<LabelSet> marked;
          marked = new NodeList<>();
          marked.add(port);
          for (Edge edge : edges) {
            if (settings.isFixed(edge)) {
              // source is true only for an edge leaving this node with the bucket key at its
              // source; otherwise the target end is set. A self-loop with the key on both ends
              // gets both.
              boolean source = edge.getSource() == node && target.equals(settings.getEndKey(edge, true));
              settings.setEndPorts(edge, marked, source);
              if (source && edge.getTarget() == node && target.equals(settings.getEndKey(edge, false))) {
                settings.setEndPorts(edge, marked, false);
              }
            }
            if (d) {
              break;
            }
          }
        } else {
          NodeList<Edge> pass1, pass2;
          pass1 = new NodeList<>();
          pass2 = new NodeList<>();
          for (Edge edge : edges) {
            EdgeRouteInfo info = routing != null ? routing.get(edge) : null;
            if (info != null && info.getEdge() == node) {
              pass2.add(edge);
              if (d) {
                pass1.add(edge);
              }
            } else {
              pass1.add(edge);
            }
            if (d) {
              break;
            }
          }
          EdgePortState state;
          // Without a port, the edges are split as in findChains and states are built with through
          // set. A one-edge state is still registered by createSegment but is not added to states.
          state = createSegment(settings, node, pass1, false, true, target);
          if (state != null && pass1.size() > 1) {
            states.add(state);
          }
          state = createSegment(settings, node, pass2, true, true, target);
          if (state != null && pass2.size() > 1) {
            states.add(state);
          }
        }
        if (d) {
          break;
        }
      }
      if (d) {
        return;
      }
    }
  }

  static void applyPlacements(
      Graph graph,
      ChainIndex index,
      RoutingStyleAssigner rb,
      EdgeStyleProvider settings,
      ValueMap2<Edge, EdgeRouteInfo> routing,
      ArrayList<EdgePortState> states) {
    final boolean d = DEBUG;
    if (ListUtils.isEmpty(states)) {
      return;
    }
    // clearSkips runs once, after all states are placed.
    LabelPlacer mapper = new LabelPlacer(graph, index, rb);
    for (EdgePortState state : states) {
      placeSegment(graph, rb, settings, state, mapper, routing);
      if (d) {
        return;
      }
    }
    mapper.clearSkips(graph);
  }

  /**
   * Returns null for an empty list or when no edge is fixed. Otherwise the new state is registered
   * with settings.
   */
  private static EdgePortState createSegment(
      EdgeStyleProvider settings,
      Node node,
      NodeList<Edge> edges,
      boolean routed,
      boolean through,
      Object key) {
    final boolean d = DEBUG;
    if (edges.count == 0) {
      return null;
    }
    boolean any = false;
    for (Edge edge : edges) {
      boolean fixed = settings.isFixed(edge);
      if (d) {
        break;
      }
      if (fixed) {
        any = true;
        break;
      }
    }

    EdgePortState state = null;
    if (any) {
      state = new EdgePortState(node, edges, routed, through, key, settings);
      settings.addState(state);
    }
    return state;
  }

  /**
   * Collects the non-fixed edges of the state.
   */
  private static NodeList<Edge> unlockedChildren(EdgePortState state, EdgeStyleProvider settings) {
    final boolean d = DEBUG;
    NodeList<Edge> locks = new NodeList<>();
    for (Edge edge : state.getEdges()) {
      if (!settings.isFixed(edge)) {
        locks.add(edge);
      }
      if (d) {
        break;
      }
    }
    return locks;
  }

  /**
   * Moves the fixed edges of the group onto a newly created node and connects that node to the
   * group's node by a new edge.
   */
  private static void placeSegment(
      Graph graph,
      RoutingStyleAssigner rb,
      EdgeStyleProvider settings,
      EdgePortState route,
      LabelPlacer mapper,
      ValueMap2<Edge, EdgeRouteInfo> routing) {
    final boolean d = DEBUG;
    NodeList<Edge> free = unlockedChildren(route, settings);
    // Nothing is moved when no edge of the group is fixed.
    boolean locked = free.size() == route.getEdges().size();
    if (locked) {
      return;
    }
    PlacementSpec spec = rb.getSpacingPolicy().getPlacement();
    Node start = route.getNode();
    NodeList<Edge> heads = route.getEdges();
    double gap = 0.0;
    // gap is the largest left gap over forward fixed edges and the largest right gap over backward
    // ones. It sets how short a shared first leg may be.
    for (Edge head : heads) {
      boolean fixed = settings.isFixed(head);
      if (!fixed && !d) {
        continue;
      }
      NodeGaps layout = settings.getLayout(head);
      if (route.isForward(head)) {
        gap = Math.max(gap, layout.leftGap());
      }
      if (route.isBackward(head)) {
        gap = Math.max(gap, layout.rightGap());
      }
      if (d) {
        break;
      }
    }

    List<PointLike> pts;
    PortSide side = PortSide.ANY;
    if (free.count != 0) {
      pts = new ArrayList<>();
      List<PointLike> up = collectPoints(route, new UnfixedPointSource(settings));
      Rectangle avoid = boundingBox(route, graph, routing);

      // The common prefix of the free edges' real paths is used only when it has more than two
      // points, its first leg is at least gap long, and no routing box constrains the end point.
      if (up.size() <= 2 || firstSegmentLength(up) < gap || avoid != null) {
        // take the shortest first leg among the free edges
        double g = Double.MAX_VALUE;
        for (Edge head : free) {
          PointLike[] lps = spreadPoints(head, route, pointsOf(head));
          // With a routing box the candidate point is pulled onto the box. Without one,
          // clampToBounds returns the point unchanged.
          PointLike mp = clampToBounds(lps[1], avoid);
          double d2 = Point.distance(lps[0], mp);
          if (d2 < g) {
            g = d2;
            pts.clear();
            pts.add(lps[0]);
            // The second path point is kept only when there is no box and the path has more than
            // two points. Otherwise the leg's midpoint is used.
            if (lps.length > 2 && avoid == null) {
              pts.add(mp);
              if (d) {
                pts.add(midpoint(lps[0], mp));
              }
            } else {
              pts.add(midpoint(lps[0], mp));
            }
            // side is set only in this branch. Everywhere else the new port keeps PortSide.ANY.
            side = directionBetween(lps[0], mp);
          }
          if (d) {
            break;
          }
        }
      } else {
        // Keeps at most four prefix points and never the last one. After two points are kept, it
        // stops at the first point outside the node bounds grown by 100 on each side. Example:
        // bounds (0, 0, 50, 30) give r2 (-100, -100, 250, 230).
        int limit = Math.min(4, up.size() - 1);
        double dx = 100.0;
        Rectangle bounds = start.getLayout().getBounds();
        Rectangle r2 =
            new Rectangle(
                bounds.x - dx,
                bounds.y - dx,
                bounds.width + 2.0 * dx,
                bounds.height + 2.0 * dx);
        for (PointLike p : up) {
          if (pts.size() >= limit) {
            break;
          }
          if (pts.size() >= 2 && !Geometry.containsPoint(r2, p) && !d) {
            break;
          }
          pts.add(p);
          if (d) {
            break;
          }
        }
      }
    } else {
      // With no free edge the prefix comes from the stored layout points of all edges.
      pts = collectPoints(route, new AllPointSource(settings));
    }

    Point target;
    // With no shared points the mapper picks the position. Otherwise the fixed edges are trimmed
    // by the full prefix, and then the last prefix point becomes the new node's location.
    if (pts.isEmpty()) {
      target = mapper.findPosition(route, graph, settings, gap);
      if (d) {
        expandSegments(settings, route, pts);
        target = (Point) ListUtils2.removeLast(pts);
      }
    } else {
      expandSegments(settings, route, pts);
      target = (Point) ListUtils2.removeLast(pts);
    }
    Node created = settings.nodeAt(target);
    mapper.applyPlacement(created, spec);
    route.setPendingNode(created);
    // Measured after the last point was removed, so this is the leg from the group node to the
    // next remaining point, or 0 when fewer than two points remain.
    double firstLen = firstSegmentLength(pts);
    List<LabelSet> newPorts = new NodeList<>();
    newPorts.add(LabelSet.create(side, Point.ORIGIN, 0.0, 1, null));
    for (Edge edge : heads) {
      boolean f = settings.isFixed(edge);
      if (!f && !d) {
        continue;
      }
      NodeGaps layout = settings.getLayout(edge);
      NodeGaps stored = layout.copy();
      if (route.isForward(edge)) {
        graph.moveEdge(edge, created, edge.getTarget(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        // The edge's gap shrinks by the distance the inner edge already covers. Example: leftGap
        // 30 and firstLen 12 give 18. A result of 0 leaves the end ports untouched. With no free
        // edge the gap is always 0.
        double g = free.count == 0 ? 0.0 : Math.max(0.0, layout.leftGap() - firstLen);
        stored.setRightGap(g);
        if (g > 0.0) {
          settings.setEndPorts(edge, newPorts, true);
        }
        // An edge that is both forward and backward has both ends moved to the new node.
        if (route.isBackward(edge)) {
          graph.moveEdge(edge, edge.getSource(), created, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          double g2 = free.count == 0 ? 0.0 : Math.max(0.0, layout.rightGap() - firstLen);
          stored.setLeftGap(g2);
          if (g2 > 0.0) {
            settings.setEndPorts(edge, newPorts, false);
          }
        }
      } else {
        graph.moveEdge(edge, edge.getSource(), created, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        double g = free.count == 0 ? 0.0 : Math.max(0.0, layout.rightGap() - firstLen);
        // A backward edge still owned by this group is detached from it and gets the gap on its
        // right side. An edge owned by another state keeps that state and gets the gap on its left
        // side.
        EdgePortState s2 = settings.getStateOf(edge);
        if (s2 == route) {
          transferState(edge, route, stored, settings);
          stored.setRightGap(g);
          if (g > 0.0) {
            settings.setEndPorts(edge, newPorts, true);
          }
        } else {
          stored.setLeftGap(g);
          if (g > 0.0) {
            settings.setEndPorts(edge, newPorts, false);
          }
        }
      }
      settings.setLayout(edge, stored);
      if (d) {
        break;
      }
    }
    Edge innerEdge = settings.createEdge(start, created);
    // The inner edge is fixed only when the group had no free edge. Otherwise its path is the
    // non-null prefix points followed by the new node's center.
    if (free.count == 0) {
      settings.setFixed(innerEdge, true);
    } else {
      settings.setFixed(innerEdge, false);
      ArrayList path =
          CollectionUtils.toArrayList(
              CollectionUtils.map(
                  CollectionUtils.filter(pts, (Function<PointLike, Boolean>) pt -> pt != null),
                  pt -> PointUtils.toPoint(pt)));
      path.add(created.getLayout().getCenter());
      EdgePaths.setPath(innerEdge, path);
    }

    route.addEdge(innerEdge);
    settings.setState(innerEdge, route);
    if (free.count == 0) {
      // With no free edge, the inner edge's layout starts from the last head edge's gaps, with gap
      // as its right gap and spacing 10 by 5.
      NodeGaps layout = rb.getNodeGaps((Edge) heads.getLast()).copy();
      layout.setRightGap(gap);
      layout.setForward(route.isRouted());
      double spacing = 10.0;
      layout.getSpacing().setSpacingX(spacing);
      layout.getSpacing().setSpacingY(spacing * 0.5);
      if (pts.isEmpty()) {
        layout.setPoints(null);
        layout.setAxis(AxisMode.BOTH);
      } else {
        layout.setPoints(CollectionUtils.toArrayList(
            CollectionUtils.filter(pts, (Function<PointLike, Boolean>) pt -> pt != null)));
      }
      settings.setLayout(innerEdge, layout);
      if (route.isRouted()) {
        routing.set(innerEdge, new EdgeRouteInfo(start));
        for (Edge edge : route.getEdges()) {
          routing.set(edge, null);
          if (d) {
            break;
          }
        }
      }
    }
  }

  private static PointLike midpoint(PointLike p1, PointLike p2) {
    return new Point((p1.getX() + p2.getX()) / 2.0, (p1.getY() + p2.getY()) / 2.0);
  }

  /**
   * Source point, bend points, then target point, so the list always holds at least two points.
   */
  static ArrayList<PointLike> pointsOf(Edge edge) {
    final boolean d = DEBUG;
    ArrayList<PointLike> points = new ArrayList<>();
    points.add(edge.getSourcePoint());
    for (BendPoint bp : edge.getBendPoints()) {
      points.add(bp.getPoint());
      if (d) {
        return points;
      }
    }
    points.add(edge.getTargetPoint());
    return points;
  }

  private static double firstSegmentLength(List<PointLike> pts) {
    if (pts.size() < 2) {
      return 0.0;
    }
    return Point.distance(pts.get(0), pts.get(1));
  }

  /**
   * Moves a point outside bounds to the nearest point on them, axis by axis. Example: bounds (0,
   * 0, 10, 10) and the point (15, -3) give (10, 0).
   */
  private static PointLike clampToBounds(PointLike p, @Nullable Rectangle bounds) {
    if (bounds == null) {
      return p;
    }
    if (Geometry.containsCoords(bounds, p.getX(), p.getY())) {
      return p;
    }
    Rectangle b = bounds;
    double x = p.getX();
    if (x < b.x) {
      x = b.x;
    } else if (x > b.x + b.width) {
      x = b.x + b.width;
    }
    double y = p.getY();
    if (y < b.y) {
      y = b.y;
    } else if (y > b.y + b.height) {
      y = b.y + b.height;
    }
    return new Point(x, y);
  }

  /**
   * Null when the graph has no such value map.
   */
  @Nullable
  private static InsetsD portInsets(Node node, Graph graph) {
    ValueMap2 map = graph.getValueMaps().get(LayoutDefaults.EDGE_STYLE_PROVIDER);
    return map != null ? (InsetsD) map.get(node) : null;
  }

  /**
   * Example: bounds (10, 10, 100, 60) with insets left 5, right 5, top 10, bottom 0 give (15, 20,
   * 90, 50).
   */
  @Nonnull
  private static Rectangle insetBounds(Node node, Graph graph) {
    Rectangle b = node.getLayout().getBounds();
    InsetsD insets = portInsets(node, graph);
    return insets == null
        ? b
        : new Rectangle(
            b.x + insets.left,
            b.y + insets.top,
            b.width - insets.left - insets.right,
            b.height - insets.top - insets.bottom);
  }

  /**
   * Intersects the inset bounds of the nodes named by the edges' routing info. Returns null for
   * routed groups, when there is no routing, or when no edge has info. Bounds that do not overlap
   * give a negative width or height.
   */
  @Nullable
  private static Rectangle boundingBox(
      EdgePortState group, Graph graph, ValueMap2<Edge, EdgeRouteInfo> routing) {
    final boolean d = DEBUG;
    if (group.isRouted() || routing == null) {
      return null;
    }
    // Starts from unbounded values so the first rectangle sets every side.
    double x1 = -Double.MAX_VALUE;
    double x2 = Double.MAX_VALUE;
    double y1 = -Double.MAX_VALUE;
    double y2 = Double.MAX_VALUE;
    for (Edge edge : group.getEdges()) {
      EdgeRouteInfo info = routing.get(edge);
      if (d) {
        return null;
      }
      if (info == null) {
        continue;
      }
      Rectangle b = insetBounds(info.getEdge(), graph);
      x1 = Math.max(x1, b.x);
      y1 = Math.max(y1, b.y);
      x2 = Math.min(x2, b.x + b.width);
      y2 = Math.min(y2, b.y + b.height);
    }
    if (x1 > -Double.MAX_VALUE) {
      return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    } else {
      return null;
    }
  }

  /**
   * Cuts the shared prefix off the stored points of each fixed edge, so what remains continues
   * from where the prefix ends. The caller passes points while it still holds the prefix point
   * that becomes the new node, so that point is cut too.
   */
  private static void expandSegments(
      EdgeStyleProvider settings, EdgePortState state, List<PointLike> points) {
    final boolean d = DEBUG;
    EdgePortFlag flag = state.getEdges().buffer();
    while (flag.hasNext()) {
      Edge edge = (Edge) flag.head();
      if (settings.isFixed(edge) || d) {
        NodeGaps layout = settings.getLayout(edge);
        Iterable<PointLike> old = layout.getPoints();
        ArrayList<PointLike> edgePoints = old != null ? CollectionUtils.toArrayList(old) : null;
        if (edgePoints != null && CollectionUtils.isNotEmpty(edgePoints)) {
          PointLike[] lps = spreadPoints(edge, state, edgePoints);
          List<PointLike> newPoints = new ArrayList<>();
          // keep only the part of the edge behind the shared prefix
          if (edge.getSource() == state.getNode()) {
            // Example: a 3-point prefix and a 5-point edge keep lps[3] and lps[4]. An edge no
            // longer than the prefix keeps nothing.
            for (int i = points.size(); i < lps.length; i++) {
              newPoints.add(lps[i]);
            }
          } else {
            // Edges not leaving the group node take the same tail in reverse index order, from the
            // far end back to the cut.
            for (int i = lps.length - 1; i >= points.size(); i--) {
              newPoints.add(lps[i]);
            }
          }
          NodeGaps stored = layout.copy();
          stored.setPoints(newPoints);
          settings.setLayout(edge, stored);
        }
      }
      flag.advance();
      if (d) {
        break;
      }
    }
  }

  /** Returns the longest common prefix of the paths of all included edges. */
  private static List<PointLike> collectPoints(EdgePortState group, PointSource source) {
    final boolean d = DEBUG;
    List<PointLike> max = new ArrayList<>();
    for (Edge edge : group.getEdges()) {
      boolean f = source.isIncluded(edge);
      if (!f) {
        continue;
      }
      Iterable<PointLike> inPoints = source.pointsOf(edge);
      List<PointLike> current = inPoints != null ? CollectionUtils.toArrayList(inPoints) : null;
      // One included edge without points empties the result, since no prefix can be shared with
      // it.
      if (current == null || current.size() <= 0) {
        max.clear();
        break;
      }
      PointLike[] lps = spreadPoints(edge, group, current);
      if (ListUtils.isEmpty(max)) {
        for (int i = 0; i < lps.length; i++) {
          max.add(lps[i]);
        }
      } else {
        // Compares the prefix against the next path and nulls out everything from the first
        // mismatch on. A path shorter than the prefix cuts it at its own length. Example: prefix
        // [p, q, r, s] against [p, q, x] becomes [p, q, null, null].
        for (int i = 0; i < max.size(); i++) {
          PointLike existing = max.get(i);
          if (existing != null && (i > lps.length - 1 || !samePoint(existing, lps[i]))) {
            for (int j = i; j < max.size(); j++) {
              max.set(j, null);
            }
            break;
          }
        }
      }
      // A null at index 0 means the paths do not even share their first point, so no prefix exists
      // and the search stops.
      if (!ListUtils.isEmpty(max) && max.get(0) == null) {
        max.clear();
        break;
      }
      if (d) {
        break;
      }
    }

    if (!ListUtils.isEmpty(max)) {
      // Drops the nulls left by truncation. i is stepped back after each removal so the element
      // that shifted into place is checked too.
      for (int i = 0; i < max.size(); i++) {
        if (max.get(i) == null) {
          max.remove(i--);
        }
        if (d) {
          break;
        }
      }
    }
    return max;
  }

  /**
   * Orders the points so index 0 lies at the group's node. Edges the state counts as forward keep
   * their order; all others are reversed. Example: a backward edge with [a, b, c] gives [c, b, a].
   */
  private static PointLike[] spreadPoints(
      Edge edge, EdgePortState state, List<PointLike> points) {
    final boolean d = DEBUG;
    PointLike[] result = new PointLike[points.size()];
    boolean forward = state.isForward(edge);
    int i = forward ? 0 : points.size() - 1;
    for (PointLike p : points) {
      result[i] = p;
      if (forward) {
        i++;
      } else {
        i--;
      }
      if (d) {
        break;
      }
    }
    return result;
  }

  /**
   * Equal within EPSILON on each axis, so points 1e-7 apart count as the same.
   */
  private static boolean samePoint(PointLike p1, PointLike p2) {
    return Math.abs(p1.getX() - p2.getX()) < EPSILON
        && Math.abs(p1.getY() - p2.getY()) < EPSILON;
  }

  /**
   * Removes each pending node again. Every edge at it other than the selected edge is moved back
   * to the group node with the selected edge's points joined to its own, and only then is the
   * pending node removed.
   */
  static void relinkEdges(Graph graph, EdgeStyleProvider settings) {
    final boolean d = DEBUG;
    if (!settings.isEnabled()) {
      return;
    }
    for (EdgePortState fork : settings.getEdgeStates()) {
      if (!fork.hasPendingNode() && !d) {
        continue;
      }
      Node node2 = fork.getNode();
      Node middle = fork.getPendingNode();
      Edge node2Edge = fork.getSelectedEdge();
      NodeList<PointLike> path1 = EdgePaths.allPoints(node2Edge);
      for (Edge edge : CollectionUtils2.collect(Edge.class, middle.getAllEdges())) {
        if (edge == node2Edge) {
          continue;
        }
        NodeList<PointLike> allPoints = EdgePaths.allPoints(edge);
        // An outgoing edge gets the selected edge's points first. An incoming edge gets them
        // appended after its own, in the same order.
        if (edge.getSource() == middle) {
          NodeList<PointLike> chain = new NodeList<>(path1);
          chain.appendAll(allPoints);
          graph.moveEdge(edge, node2, edge.getTarget(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          EdgePaths.setPath(edge, chain);
        } else {
          Node2<PointLike> ab = path1.getHead();
          while (ab != null) {
            allPoints.add(ab.getValue());
            ab = ab.getNextLink();
            if (d) {
              break;
            }
          }
          graph.moveEdge(edge, edge.getSource(), node2, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          EdgePaths.setPath(edge, allPoints);
        }
        if (d) {
          break;
        }
      }

      graph.removeNode(middle);
      if (d) {
        return;
      }
    }
  }

  private static final class EdgeRoute {
    final Edge edge;

    final EdgePath route;

    EdgeRoute(Edge edge, EdgePath route) {
      this.edge = edge;
      this.route = route;
    }
  }

  /**
   * Uses the actual geometry of the non-fixed edges.
   */
  private static final class UnfixedPointSource implements PointSource {
    private final EdgeStyleProvider layout;

    UnfixedPointSource(EdgeStyleProvider layout) {
      this.layout = layout;
    }

    @Override
    public final Iterable<PointLike> pointsOf(Edge edge) {
      return SegmentAligner.pointsOf(edge);
    }

    @Override
    public final boolean isIncluded(Edge edge) {
      return !layout.isFixed(edge);
    }
  }

  /**
   * Uses the stored layout points of every edge, or null when the edge has no layout.
   */
  private static final class AllPointSource implements PointSource {
    private final EdgeStyleProvider layout;

    AllPointSource(EdgeStyleProvider layout) {
      this.layout = layout;
    }

    @Override
    public final Iterable<PointLike> pointsOf(Edge edge) {
      NodeGaps l = layout.getLayout(edge);
      return l != null ? l.getPoints() : null;
    }

    @Override
    public final boolean isIncluded(Edge edge) {
      return true;
    }
  }

  /**
   * Decides which edges collectPoints uses and where their points come from.
   */
  private interface PointSource {
    Iterable<PointLike> pointsOf(Edge edge);

    boolean isIncluded(Edge edge);
  }

  static final class EdgeBucket {
    final Object key;

    final NodeList<Edge> edges;

    EdgeBucket(Object key) {
      this.key = key;
      this.edges = new NodeList<>();
    }
  }

  /**
   * Negates the size comparison, so lists sort longest first.
   */
  private static final class LengthComparator implements Comparator<List<LabelSet>> {
    @Override
    public final int compare(List<LabelSet> f, List<LabelSet> g) {
      return -Comparators.compareInts(f.size(), g.size());
    }
  }
}
