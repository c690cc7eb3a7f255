/*
 * Bundles edges that share an end value at a node so they leave it along one common leg, and
 * separately arranges the items of a chain along one axis. The static methods pass shared
 * EdgeStyleProvider state along: findChains turns shared end values into EdgePortState groups, or
 * into end keys when the edges are short; groupByRegion buckets edges by those keys; placeGroups
 * gives each bucket one port or more groups; applyPlacements inserts a pending node per group
 * through placeSegment; relinkEdges reconnects the edges to the group's node and removes that
 * pending node. During path search the instance hooks track the group of the edge being routed and
 * offer segments of its already routed partners as candidates. ItemAligner first improves the
 * order of an ItemChain by trial moves, then positions the items, least free first.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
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
import com.syvoto.ylafc.util.BitFlags;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.ListUtils2;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Path-search extension whose per-edge hooks share the fields below. The group state and its
 * collected steps are kept from one routed edge to the next as long as consecutive edges belong to
 * the same group.
 */
class SegmentAligner extends AbstractPathSearchExtension {
  /**
   * Per-coordinate tolerance for samePoint: two points count as equal when both x and y differ by
   * less than 1e-6.
   */
  private static final double EPSILON = 0.000001;

  /**
   * Switches on the diagnostic branches; follows the extensions' debug mode.
   */
  private static final boolean DEBUG = AbstractPathSearchExtension.debugMode;

  /**
   * Copied from the edge style provider in setConfiguration; while false, every hook returns at
   * once and the collections below are never created.
   */
  private boolean active;

  /**
   * Group of the edge currently being routed, or null when that edge has no group or its group has
   * no pending node yet.
   */
  private EdgePortState current;

  /**
   * Guards pending against duplicates: a step reached through two edges of the group is added only
   * once, because HashSet.add returns false the second time.
   */
  private Set<PathStep> visited;

  /**
   * Segments harvested from routed group edges; collectCandidates offers them to the search, and
   * initialize or updateTargets fill them.
   */
  private List<PathStep> pending;

  /**
   * Set in initialize to true when the current edge is not locked; collectCandidates offers
   * candidates only while it is true.
   */
  private boolean mirrored;

  @Override
  protected void setConfiguration(SearchBudget budget) {
    final boolean debug = DEBUG;
    // The base configuration is applied first, so getConfiguration and getContext are available to
    // the later hooks.
    super.setConfiguration(budget);

    EdgeStyleProvider settings = budget.getEdgeStyles();
    this.active = settings.isEnabled();
    // The step collections exist only for an active provider; initialize and updateTargets rely on
    // them, and reset nulls them again.
    if (this.active) {
      visited = new HashSet<>();
      pending = new ArrayList<>();

      for (EdgePortState state : settings.getEdgeStates()) {
        // Only groups that already received a pending node, as placeSegment sets it, have their
        // end ports redistributed.
        if (state.hasPendingNode()) {
          distribute(budget, settings, state);
        }
        if (debug) {
          return;
        }
      }
    }
  }

  @Override
  protected void initialize() {
    // Collects the steps of the group's routed outgoing edges when the group of the edge changes;
    // when it stays the same, the steps gathered so far are kept.
    final boolean debug = DEBUG;
    if (!this.active) {
      return;
    }

    EdgeStyleProvider settings = getConfiguration().getEdgeStyles();
    EdgePortState state = settings.getStateOf(getContext().getEdge());
    if (state == null || !state.hasPendingNode()) {
      this.current = null;
      return;
    }
    // Set before the identity check so it follows every edge, even one whose group was already
    // current.
    this.mirrored = !getContext().getEdge().isLocked();
    // Same group as the previous edge: the collected steps stay valid, so they are neither cleared
    // nor gathered again.
    if (state == this.current) {
      return;
    }
    this.current = state;
    this.pending.clear();
    this.visited.clear();

    if (current == null) {
      return;
    }
    // Reversed groups collect no steps, so pending stays empty and collectCandidates offers
    // nothing for them.
    if (this.current.isReversed()) {
      return;
    }
    for (Edge edge : state.getEdges()) {
      // Only unfixed edges still owned by this group contribute; path data stored on the group
      // state takes precedence over the search's path cache entry.
      if (!settings.isFixed(edge) && settings.getStateOf(edge) == state) {
        EdgePath chainCopy = null;
        if (state.getEdgeData(edge) != null) {
          chainCopy = state.getEdgeData(edge);
        } else {
          ChainedList entry = getContext().getPathCache().findEntry(edge);
          if (entry != null) {
            chainCopy = entry.path;
          }
        }
        // Only edges that leave the group's node are harvested; incoming edges of the group add
        // nothing here.
        if (chainCopy != null && edge.getSource() == state.getNode()) {
          ArrayList segments = chainCopy.getSegments();
          for (int i = 0; i < segments.size(); i++) {
            PathStep step = (PathStep) segments.get(i);
            NodeBounds b = step.getNode();
            // Flag and cost are cleared so the step re-enters the search as a fresh candidate.
            step.setFlagged(false);
            step.setCost(0.0);
            // A step whose node bounds list the edge's own target among their records is skipped.
            boolean p = touches(b, edge.getTarget());
            // A step needs both ends to be usable, and visited.add keeps each step out of pending
            // after its first appearance.
            if (!p
                && step.getStart() != null
                && step.getEnd() != null
                && this.visited.add(step)) {
              this.pending.add(step);
            }
            if (debug) {
              break;
            }
          }
        }
      }
      if (debug) {
        return;
      }
    }
  }

  /**
   * Reports whether the node appears in the bounds' incoming or outgoing record list; a null list
   * counts as not containing it.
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

  private static void distribute(
      SearchBudget options, EdgeStyleProvider layout, EdgePortState state) {
    // Resets the selected edge's target end to one ANY port, clears the group-side end ports of
    // every member, and then gives the selected edge's source end the longest port list found
    // among members that have at least one constrained port.
    final boolean debug = DEBUG;
    Edge selected = state.getSelectedEdge();
    layout.setEndPorts(selected, defaultTargets(), false);

    List<List<LabelSet>> sets = new ArrayList<>();

    for (Edge edge : state.getEdges()) {
      EdgeLayoutState data = options.getLayoutState(edge);
      if (debug) {
        return;
      }
      // The group-side end is the source when the edge starts at the pending node or the group
      // node; that end's ports are read and then cleared.
      boolean forward = edge.getSource() == state.getPendingNode() || edge.getSource() == state.getNode();
      List<LabelSet> ports = data.getPorts(forward);
      // A port list enters the choice only if one of its ports is fixed or bound to a side; lists
      // of only ANY ports add no constraint.
      if (anyFree(ports)) {
        sets.add(ports);
      }
      layout.setEndPorts(edge, null, forward);
      if (debug) {
        break;
      }
    }
    if (!ListUtils.isEmpty(sets)) {
      // Longest list first; Collections.sort is stable, so lists of equal length keep the order of
      // the edges. For lists of sizes 1, 3 and 2 the list of size 3 goes to the selected edge.
      Collections.sort(sets, new LengthComparator());
      layout.setEndPorts(selected, sets.get(0), true);
    }
  }

  /**
   * Returns true at the first port that is fixed or bound to a side other than ANY; a null list,
   * an empty list or a list of only free ports gives false.
   */
  private static boolean anyFree(List<LabelSet> ports) {
    final boolean debug = DEBUG;
    if (ports == null) {
      return false;
    }
    for (LabelSet p : ports) {
      boolean p2 = isFree(p);
      if (debug) {
        return p2;
      }
      if (!p2) {
        return true;
      }
      if (debug) {
        break;
      }
    }
    return false;
  }

  /**
   * A port is free when it is not fixed and its side is ANY.
   */
  private static boolean isFree(LabelSet p) {
    return !p.isFixed() && PortSide.ANY.equals(p.getSide());
  }

  @Override
  protected void collectCandidates(List<PathStep> out) {
    // Offers the pending steps only while routing towards the group's pending node, and in strict
    // mode only for a routed group.
    final boolean debug = DEBUG;
    if (!this.active || this.current == null) {
      return;
    }
    if (this.mirrored) {
      EdgeLayoutData context = getContext();
      if (this.current.getPendingNode() != context.getRequest().getEndpoint().getNode()) {
        return;
      }
      // Strict requests also refuse groups that are not routed, so only routed groups feed
      // candidates then.
      boolean strict = context.getRequest().getOptions().isStrict();
      if (!this.current.isRouted() && strict) {
        return;
      }
      for (PathStep step : this.pending) {
        NodeBounds bounds = step.getNode();
        boolean contains = context.containsPath(bounds);
        boolean touched = context.containsSegment(bounds);
        // Without strict mode a step is offered only when its bounds are in neither the path nor a
        // segment; in strict mode it is offered unless both hold. For example, contains true and
        // touched false passes only in strict mode.
        if (!(contains || touched) || (strict && (!contains || !touched))) {
          // Flag and cost are cleared again, since an earlier search may have changed them.
          step.setFlagged(false);
          step.setCost(0.0);
          out.add(step);
        }
        if (debug) {
          break;
        }
      }
    }
  }

  @Override
  protected void reset() {
    // Pending and visited become null, so setConfiguration must run with an active provider before
    // initialize uses them again.
    super.reset();
    this.current = null;
    this.pending = null;
    this.visited = null;
  }

  private void buildGroups(EdgeLayoutData data, EdgePortState state) {
    // Pairs each group edge with its path, taken from the owner or else the cache fallback; edges
    // with neither are left out. Then repeatedly takes the first remaining route's first segment
    // as anchor and runs interval grouping over all routes that start like it.
    final boolean debug = DEBUG;
    SpacingPolicy rb = getConfiguration().getContext().getSpacingPolicy();
    List<EdgeRoute> routes = new ArrayList<>(data.getNodeMap().size());
    for (Edge edge : state.getEdges()) {
      EdgePath e = data.getOwner().findPath(edge);
      if (debug) {
        return;
      }
      if (e == null) {
        e = data.getPathCache().findFallback(edge);
      }
      if (e != null) {
        routes.add(new EdgeRoute(edge, e));
      }
      if (debug) {
        break;
      }
    }
    // The anchor's own route always matches, so each pass removes at least one route and the loop
    // ends.
    while (!ListUtils.isEmpty(routes)) {
      PathStep anchor = null;
      List<ChainedList> lists = new ArrayList<>(routes.size());
      List<EdgeRoute> recs = new ArrayList<>(routes.size());
      for (int i = 0; i < routes.size(); i++) {
        EdgeRoute r = routes.get(i);
        PathStep s = r.route.getSegment(0);
        if (debug) {
          break;
        }
        // The first route seeds the anchor; a later route joins when its first segment equals the
        // anchor or shares its node and direction and starts on the same side, or the anchor has
        // no start.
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
      // A single matching route has nothing to share a leg with, so grouping runs only for two or
      // more.
      if (lists.size() > 1) {
        NodeList buckets = new NodeList<>();
        buckets.add(new IntervalGrouper(lists, 0, rb));
        // Breadth-first work queue: each grouper may split into children that are appended and
        // processed in turn until none remain.
        do {
          if (buckets.count == 0) {
            break;
          }
          IntervalGrouper bucket = (IntervalGrouper) buckets.remove(0);
          NodeList newChildren = bucket.buildIntervalGroups();
          if (newChildren.size() > 0) {
            buckets.appendAll(newChildren);
          }
          if (debug) {
            break;
          }
        } while (true);
      }
      // When every route matched, clear avoids a removeAll pass; otherwise the matched records are
      // removed by reference and the rest form the next pass.
      if (routes.size() == recs.size()) {
        routes.clear();
      } else {
        ListUtils.removeAll(routes, recs);
      }
      if (debug) {
        break;
      }
    }
  }

  @Override
  protected void prepareGroups() {
    // Runs buildGroups once per distinct group found among the context's edges; reversed groups
    // and groups without a pending node are skipped.
    final boolean debug = DEBUG;
    if (!this.active) {
      return;
    }
    EdgeStyleProvider settings = getConfiguration().getEdgeStyles();
    HashSet<EdgePortState> done = new HashSet<>();
    for (Edge edge : getContext().getNodeMap()) {
      EdgePortState state = settings.getStateOf(edge);
      // done.add returns false for a group seen through an earlier edge, so each group is built
      // only once.
      if (state != null && state.hasPendingNode() && !state.isReversed() && done.add(state)) {
        buildGroups(getContext(), state);
      }
      if (debug) {
        break;
      }
    }
  }

  @Override
  protected void updateTargets() {
    // After an edge is routed: if it is the group's selected edge, every member gets end ports
    // derived from the direction of its last segment and the method returns; otherwise its
    // segments join the pending candidates.
    final boolean debug = DEBUG;
    if (!this.active || this.current == null) {
      return;
    }
    Edge e = getContext().getEdge();
    EdgePath route = getContext().getOwner().findPath(e);
    if (route == null) {
      return;
    }

    if (this.current.getSelectedEdge() == e) {
      // Reads the final segment, so the route is taken to have at least one segment.
      PathStep last = route.getSegment(route.getSegmentCount() - 1);
      Direction3 direction = last.getDirection();
      for (Edge edge : this.current.getEdges()) {
        if (debug) {
          return;
        }
        // Members leaving the pending node get the ports as labels on their route graph; members
        // entering it get them as port labels.
        boolean forward = edge.getSource() == this.current.getPendingNode();
        List<LabelSet> selected = createTargets(edge, direction);
        RouteGraph targets = getContext().getEdgeGraph(edge);
        if (forward) {
          targets.setLabels(selected);
          if (debug) {
            targets.setPortLabels(selected);
          }
        } else {
          targets.setPortLabels(selected);
        }
        if (debug) {
          break;
        }
      }
      if (!debug) {
        return;
      }
    }
    // Same offer rule as collectCandidates: loose mode needs a step that is in neither the path
    // nor a segment, strict mode rejects only steps that are in both.
    boolean strict = getContext().getState().isStrict();
    ArrayList segments = route.getSegments();
    for (int i = 0; i < segments.size(); i++) {
      PathStep step = (PathStep) segments.get(i);
      NodeBounds bounds = step.getNode();
      // Flag and cost are reset for every step, including those not added.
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
      if (debug) {
        break;
      }
    }
  }

  private List<LabelSet> createTargets(Edge edge, @Nullable Direction3 d) {
    final boolean debug = DEBUG;
    // Builds ports for an edge arriving in direction d: the side straight ahead gets 0.0, and the
    // two perpendicular sides get the edge layout's spacing height f. For RIGHT and f = 20 the
    // list is RIGHT 0, TOP 20, BOTTOM 20; a null direction gives an empty list.
    List<LabelSet> ports = new ArrayList<>();
    EdgeStyleProvider settings = getConfiguration().getEdgeStyles();
    NodeGaps layout = settings.getLayout(edge);
    // The edge's layout is dereferenced without a null check, so every group edge is expected to
    // have one.
    double f = layout.getSpacing().getHeight();
    if (d == Direction3.UP) {
      ports.add(LabelSet.create(PortSide.TOP, Point.ORIGIN, 0.0, 1, null));
      ports.add(LabelSet.create(PortSide.RIGHT, Point.ORIGIN, f, 1, null));
      ports.add(LabelSet.create(PortSide.LEFT, Point.ORIGIN, f, 1, null));
      if (!debug) {
        return ports;
      }
    }
    if (d == Direction3.RIGHT) {
      ports.add(LabelSet.create(PortSide.RIGHT, Point.ORIGIN, 0.0, 1, null));
      ports.add(LabelSet.create(PortSide.TOP, Point.ORIGIN, f, 1, null));
      ports.add(LabelSet.create(PortSide.BOTTOM, Point.ORIGIN, f, 1, null));
      if (!debug) {
        return ports;
      }
    }
    if (d == Direction3.DOWN) {
      ports.add(LabelSet.create(PortSide.BOTTOM, Point.ORIGIN, 0.0, 1, null));
      ports.add(LabelSet.create(PortSide.RIGHT, Point.ORIGIN, f, 1, null));
      ports.add(LabelSet.create(PortSide.LEFT, Point.ORIGIN, f, 1, null));
      if (!debug) {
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
    // One ANY-side port with value 0.0, leaving the side open.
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
    // A value becomes hot when a second edge end at the node carries it, or when a locked in-edge
    // carries it at both ends; only hot values are grouped. With three out-edges valued A and one
    // in-edge valued B, only A is grouped.
    final boolean debug = DEBUG;
    ArrayList<EdgePortState> states = new ArrayList<>();
    for (Node node : graph.getNodes()) {
      // keysOut keeps first-seen order, so groups are created in the order edges are visited,
      // out-edges first.
      List<Object> keysOut = new ArrayList<>();
      DefaultHashMap<Object, NodeList<Edge>> out = new DefaultHashMap<>(NodeList.class, null);
      Set<Object> hot = new HashSet<>();
      for (Edge edge : node.getOutEdges()) {
        Object target = settings.getEndValue(edge, true);
        if (target != null) {
          if (!out.containsKey(target)) {
            out.put(target, new NodeList<>());
            keysOut.add(target);
            if (debug) {
              hot.add(target);
            }
          } else {
            hot.add(target);
          }
          out.get(target).add(edge);
        }
        if (debug) {
          break;
        }
      }
      for (Edge edge : node.getInEdges()) {
        Object target = settings.getEndValue(edge, false);
        if (target != null) {
          // A locked in-edge with the same value at both ends is not added again and only marks
          // the value hot.
          if (!edge.isLocked() || !target.equals(settings.getEndValue(edge, true))) {
            if (!out.containsKey(target)) {
              out.put(target, new NodeList<>());
              keysOut.add(target);
              if (debug) {
                hot.add(target);
              }
            } else {
              hot.add(target);
            }
            out.get(target).add(edge);
            if (debug) {
              hot.add(target);
            }
          } else {
            hot.add(target);
          }
        }
        if (debug) {
          break;
        }
      }
      for (Object target : keysOut) {
        boolean active = hot.contains(target);
        if (!active) {
          continue;
        }
        NodeList<Edge> bucket = out.get(target);
        NodeList<Edge> pass1 = new NodeList<>();
        NodeList<Edge> pass2 = new NodeList<>();
        for (Edge edge : bucket) {
          // Edges whose routing info names this node go to pass2, which becomes a routed group;
          // all others form pass1.
          EdgeRouteInfo info = routing != null ? routing.get(edge) : null;
          if (info != null && info.getEdge() == node) {
            pass2.add(edge);
            if (debug) {
              pass1.add(edge);
            }
          } else {
            pass1.add(edge);
          }
          if (debug) {
            break;
          }
        }
        EdgePortState state;
        // A group needs at least two edges; a single edge on a value gets neither a state nor a
        // key change.
        if (pass1.size() > 1) {
          boolean fits = fitsWithin(pass1, graph, settings);
          // When every edge is short, the value is moved from end value to end key on each
          // matching end, so groupByRegion buckets these edges instead of a group being made now.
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
              if (debug) {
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
        if (debug) {
          break;
        }
      }
      if (debug) {
        break;
      }
    }

    // Only movable groups are returned. For any other group, when its anchor edge ends at the
    // group's node, shiftAll detaches all its edges.
    ArrayList<EdgePortState> accepted = new ArrayList<>();
    if (!ListUtils.isEmpty(states)) {
      for (EdgePortState state : states) {
        boolean movable = isMovable(state, settings, graph, routing);
        if (movable) {
          accepted.add(state);
          if (!debug) {
            continue;
          }
        }
        Edge seed = pickAnchor(state);
        Node node = state.getNode();
        if (endsAt(seed, node)) {
          shiftAll(state, settings);
        }
        if (debug) {
          break;
        }
      }
    }
    return accepted;
  }

  /**
   * First unlocked edge of the group, or the last edge when every edge is locked.
   */
  private static Edge pickAnchor(EdgePortState state) {
    final boolean debug = DEBUG;
    for (Edge edge : state.getEdges()) {
      if (debug) {
        return edge;
      }
      if (!edge.isLocked()) {
        return edge;
      }
    }
    return state.getEdges().getLast();
  }

  private static boolean fitsWithin(
      NodeList<Edge> edges, Graph graph, EdgeStyleProvider settings) {
    final boolean debug = DEBUG;
    double f = 150.0;
    for (Edge edge : edges) {
      double h =
          Point.distance(
              GeometryUtils.centerOf(graph, edge.getSource()),
              GeometryUtils.centerOf(graph, edge.getTarget()));
      NodeGaps layout = settings.getLayout(edge);
      if (layout != null) {
        h = h - layout.leftGap() - layout.rightGap();
      }
      if (h > f) {
        return false;
      }
      if (debug) {
        break;
      }
    }

    return true;
  }

  /**
   * Each edge gets a copy of its layout refreshed by transferState and written back, so the stored
   * layout object itself is not edited in place.
   */
  private static void shiftAll(EdgePortState group, EdgeStyleProvider settings) {
    final boolean debug = DEBUG;
    for (Edge edge : group.getEdges()) {
      NodeGaps layout = settings.getLayout(edge).copy();
      transferState(edge, group, layout, settings);

      settings.setLayout(edge, layout);
      if (debug) {
        break;
      }
    }
  }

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
    // Points are copied into a new list, so later edits to one layout's list do not touch the
    // other.
    layout.setPoints(stored.getPoints() != null ? CollectionUtils.toList(stored.getPoints()) : null);
  }

  private static boolean isMovable(
      EdgePortState group,
      EdgeStyleProvider settings,
      Graph graph,
      ValueMap2<Edge, EdgeRouteInfo> routing) {
    // Returns true at the first reason found; false only when every edge is fixed, has no routing
    // info, uses its own port at the node, points the same way as the anchor and is owned by this
    // group.
    final boolean debug = DEBUG;
    if (group.isRouted()) {
      return true;
    }
    Node node = group.getNode();

    // For a node that cannot be moved, a single edge whose every port fits inside the node bounds
    // is enough.
    if (!graph.isMovable(node)) {
      for (Edge edge : group.getEdges()) {
        if (canMove(edge, node, node.getLayout().getBounds(), settings)) {
          return true;
        }
        if (debug) {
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
      // Ports are compared through the set: a port already used by an earlier edge at this node
      // makes add return false.
      if (!sides.add(startsAt(edge, node) ? edge.getSourcePort() : edge.getTargetPort())) {
        return true;
      }
      // An edge pointing the other way than the anchor, or owned by a different group, also makes
      // the group movable.
      if (forward && !startsAt(edge, node)
          || !forward && !endsAt(edge, node)
          || settings.getStateOf(edge) != group) {
        return true;
      }
      if (debug) {
        break;
      }
    }
    return false;
  }

  private static boolean canMove(
      Edge edge, Node node, @Nonnull Rectangle b, EdgeStyleProvider settings) {
    // True only when the edge has a non-empty port list at the node's end and each port passes the
    // fit check against the bounds; a null or empty list gives false.
    final boolean debug = DEBUG;
    EdgeLayoutState data = settings.getEdgeData(edge);
    boolean forward = startsAt(edge, node);
    List<LabelSet> ports = data.getEdgePorts(forward);
    boolean moved = false;
    if (ports != null && !ports.isEmpty()) {
      for (LabelSet port : ports) {
        moved = PortCandidateChecker.fits(b, data, port, forward);
        if (debug) {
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

  @Nonnull
  private static PortSide directionBetween(PointLike p1, PointLike p2) {
    if (Math.abs(p1.getY() - p2.getY())
        < Math.abs(p1.getX() - p2.getX())) {
      return p1.getX() < p2.getX() ? PortSide.RIGHT : PortSide.LEFT;
    } else {
      return p1.getY() < p2.getY() ? PortSide.BOTTOM : PortSide.TOP;
    }
  }

  static DefaultHashMap<Node, ArrayList<EdgeBucket>> groupByRegion(
      Graph graph, EdgeStyleProvider settings) {
    // Same hot-value bucketing as findChains, but on end keys and keeping EdgeBucket objects;
    // nodes whose buckets all lack a hot key get no map entry.
    final boolean debug = DEBUG;
    DefaultHashMap<Node, ArrayList<EdgeBucket>> groups =
        new DefaultHashMap<>(ArrayList.class, null);
    for (Node node : graph.getNodes()) {
      ArrayList<EdgeBucket> keysOut = new ArrayList<>();
      DefaultHashMap<Object, EdgeBucket> out =
          new DefaultHashMap<>(EdgeBucket.class, null);

      Set<Object> hot = new HashSet<>();
      for (Edge edge : node.getOutEdges()) {
        Object target = settings.getEndKey(edge, true);
        if (debug) {
          break;
        }
        if (target == null) {
          continue;
        }
        if (!out.containsKey(target)) {
          EdgeBucket bucket = new EdgeBucket(target);
          out.put(target, bucket);
          keysOut.add(bucket);
          if (debug) {
            hot.add(target);
          }
        } else {
          hot.add(target);
        }
        out.get(target).edges.add(edge);
      }
      for (Edge edge : node.getInEdges()) {
        Object target = settings.getEndKey(edge, false);
        if (debug) {
          break;
        }
        if (target == null) {
          continue;
        }
        // A locked in-edge with the same key at both ends only marks the key hot and is not added
        // again.
        if (!edge.isLocked() || !target.equals(settings.getEndKey(edge, true))) {
          if (!out.containsKey(target)) {
            EdgeBucket bucket = new EdgeBucket(target);
            out.put(target, bucket);
            keysOut.add(bucket);
            if (debug) {
              hot.add(target);
            }
          } else {
            hot.add(target);
          }
          out.get(target).edges.add(edge);
          if (debug) {
            hot.add(target);
          }
        } else {
          hot.add(target);
        }
      }
      // Buckets whose key was seen only once are dropped here, after all ends of the node were
      // visited.
      ListUtils2.removeMatching(keysOut, (bucket) -> !hot.contains(bucket.key));
      if (!ListUtils.isEmpty(keysOut)) {
        groups.put(node, keysOut);
      }
      if (debug) {
        break;
      }
    }

    return groups;
  }

  static void placeGroups(
      Graph graph,
      LayoutConfigBuilder rb,
      EdgeStyleProvider settings,
      ValueMap2<Edge, EdgeRouteInfo> routing,
      DefaultHashMap<Node, ArrayList<EdgeBucket>> edgeGroups,
      ArrayList<EdgePortState> states) {
    // For each node in graph order and each of its buckets, the picker proposes one shared port;
    // when it finds one the fixed edges take it, otherwise the bucket is split into groups as in
    // findChains.
    final boolean debug = DEBUG;
    if (edgeGroups.isEmpty()) {
      return;
    }
    ValueMap2 labels = graph.getValueMaps().get(NodeLabelValue.LABEL);

    PortPicker picker = new PortPicker(rb, labels);
    for (Node node : graph.getNodesInOrder()) {
      ArrayList<EdgeBucket> buckets = edgeGroups.get(node);
      // Nodes without buckets have no map entry and are skipped.
      if (buckets == null && !debug) {
        continue;
      }
      for (EdgeBucket bucket : buckets) {
        Object target = bucket.key;
        NodeList<Edge> edges = bucket.edges;
        LabelSet port = picker.pick(edges, node, graph, settings, target);
        if (port != null) {
          Collection<LabelSet> marked;
          marked = new ArrayList<>();
          marked.add(port);
          for (Edge edge : edges) {
            if (settings.isFixed(edge)) {
              // The source end takes the port when the edge leaves this node with the bucket key
              // there; a self-loop with the key at both ends also gets it on the target end.
              boolean source = edge.getSource() == node && target.equals(settings.getEndKey(edge, true));
              settings.setEndPorts(edge, marked, source);
              if (source && edge.getTarget() == node && target.equals(settings.getEndKey(edge, false))) {
                settings.setEndPorts(edge, marked, false);
              }
            }
            if (debug) {
              break;
            }
          }
        } else {
          // No port found: edges whose routing info names this node form a routed group, the rest
          // a plain one, both marked with through set.
          NodeList<Edge> pass1, pass2;
          pass1 = new NodeList<>();
          pass2 = new NodeList<>();
          for (Edge edge : edges) {
            EdgeRouteInfo info = routing != null ? routing.get(edge) : null;
            if (info != null && info.getEdge() == node) {
              pass2.add(edge);
              if (debug) {
                pass1.add(edge);
              }
            } else {
              pass1.add(edge);
            }
            if (debug) {
              break;
            }
          }
          EdgePortState state;
          state = createSegment(settings, node, pass1, false, true, target);
          // Only groups of two or more edges are collected for placement.
          if (state != null && pass1.size() > 1) {
            states.add(state);
          }
          state = createSegment(settings, node, pass2, true, true, target);
          if (state != null && pass2.size() > 1) {
            states.add(state);
          }
        }
        if (debug) {
          break;
        }
      }
      if (debug) {
        return;
      }
    }
  }

  static void applyPlacements(
      Graph graph,
      ChainIndex index,
      LayoutConfigBuilder rb,
      EdgeStyleProvider settings,
      ValueMap2<Edge, EdgeRouteInfo> routing,
      ArrayList<EdgePortState> states) {
    // One LabelPlacer serves every group, so placements made for earlier groups are visible to
    // later ones; clearSkips runs once after all.
    final boolean debug = DEBUG;
    if (ListUtils.isEmpty(states)) {
      return;
    }
    LabelPlacer mapper = new LabelPlacer(graph, index, rb);
    for (EdgePortState state : states) {
      placeSegment(graph, rb, settings, state, mapper, routing);
      if (debug) {
        return;
      }
    }
    mapper.clearSkips(graph);
  }

  private static EdgePortState createSegment(
      EdgeStyleProvider settings,
      Node node,
      NodeList<Edge> edges,
      boolean routed,
      boolean through,
      Object key) {
    // Returns null for an empty list or when no edge is fixed; one fixed edge suffices to create
    // and register a group with the provider.
    final boolean debug = DEBUG;
    if (edges.count == 0) {
      return null;
    }
    boolean any = false;
    for (Edge edge : edges) {
      boolean fixed = settings.isFixed(edge);
      if (debug) {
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

  private static NodeList<Edge> unlockedChildren(EdgePortState state, EdgeStyleProvider settings) {
    // Collects the group's edges that are not fixed, in group order.
    final boolean debug = DEBUG;
    NodeList<Edge> locks = new NodeList<>();
    for (Edge edge : state.getEdges()) {
      if (!settings.isFixed(edge)) {
        locks.add(edge);
      }
      if (debug) {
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
      LayoutConfigBuilder rb,
      EdgeStyleProvider settings,
      EdgePortState route,
      LabelPlacer mapper,
      ValueMap2<Edge, EdgeRouteInfo> routing) {
    // Chooses a shared leg from the group node, creates a node at its end, moves the fixed edges'
    // group-side ends onto that node with reduced gaps, and joins group node and new node by an
    // inner edge.
    final boolean debug = DEBUG;
    NodeList<Edge> free = unlockedChildren(route, settings);
    // When every edge is unfixed there is nothing to move and the group gets no pending node.
    boolean locked = free.size() == route.getEdges().size();
    if (locked) {
      return;
    }
    PlacementCallback spec = rb.getSpacingPolicy().getPlacement();
    Node start = route.getNode();
    NodeList<Edge> heads = route.getEdges();
    // taken before the inner edge is added to the group's edges
    Edge lastHead = heads.getLast();
    // gap is the largest group-side gap among fixed edges: left gap for forward edges, right gap
    // for backward ones. A forward edge with left gap 12 and a backward edge with right gap 20
    // give 20.
    double gap = 0.0;
    for (Edge head : heads) {
      boolean fixed = settings.isFixed(head);
      if (!fixed && !debug) {
        continue;
      }
      NodeGaps layout = settings.getLayout(head);
      if (route.isForward(head)) {
        gap = Math.max(gap, layout.leftGap());
      }
      if (route.isBackward(head)) {
        gap = Math.max(gap, layout.rightGap());
      }
      if (debug) {
        break;
      }
    }

    List<PointLike> pts;
    PortSide side = PortSide.ANY;
    // With unfixed edges the leg follows their current drawn paths; without any, it is the common
    // prefix of every edge's stored points.
    if (free.count != 0) {
      pts = new ArrayList<>();
      List<PointLike> up = collectPoints(route, new UnfixedPointSource(settings));
      Rectangle avoid = boundingBox(route, graph, routing);

      // Falls back to a single short leg when the common prefix has at most two points, its first
      // leg is shorter than gap, or a bounding box from routing info exists.
      if (up.size() <= 2 || firstSegmentLength(up) < gap || avoid != null) {
        // take the shortest first leg among the free edges
        double g = Double.MAX_VALUE;
        for (Edge head : free) {
          // Each free edge's points are oriented from the group node, and the second point is
          // pulled into the bounding box before the first leg is measured.
          PointLike[] lps = spreadPoints(head, route, pointsOf(head));
          PointLike mp = clampToBounds(lps[1], avoid);
          double d2 = Point.distance(lps[0], mp);
          if (d2 < g) {
            g = d2;
            pts.clear();
            pts.add(lps[0]);
            // With more than two points and no box the clamped point ends the leg; otherwise the
            // new node sits halfway. From (0,0) to a clamped (40,0) this yields (0,0) and (20,0),
            // with side RIGHT.
            if (lps.length > 2 && avoid == null) {
              pts.add(mp);
              if (debug) {
                pts.add(midpoint(lps[0], mp));
              }
            } else {
              pts.add(midpoint(lps[0], mp));
            }
            side = directionBetween(lps[0], mp);
          }
          if (debug) {
            break;
          }
        }
      } else {
        // Takes at most min(4, n - 1) prefix points, so the last shared point stays with the
        // edges; once two are taken, a point outside the node bounds grown by 100 on each side
        // ends the leg.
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
          if (pts.size() >= 2 && !Geometry.containsPoint(r2, p) && !debug) {
            break;
          }
          pts.add(p);
          if (debug) {
            break;
          }
        }
      }
    } else {
      pts = collectPoints(route, new AllPointSource(settings));
    }

    Point target;
    // No leg points: the placer chooses the position. Otherwise fixed edges drop the prefix, and
    // its last point becomes the new node's position and leaves pts.
    if (pts.isEmpty()) {
      target = mapper.findLabelPosition(route, graph, settings, gap);
      if (debug) {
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
    // Measured after the last point left pts, so a leg reduced to one point yields 0.0.
    double firstLen = firstSegmentLength(pts);
    List<LabelSet> newPorts = new ArrayList<>();
    // side comes from the fallback leg's direction and stays ANY otherwise.
    newPorts.add(LabelSet.create(side, Point.ORIGIN, 0.0, 1, null));
    // over a copy, since transferState detaches edges from the group's list
    for (Edge edge : heads.snapshot()) {
      boolean f = settings.isFixed(edge);
      if (!f && !debug) {
        continue;
      }
      NodeGaps layout = settings.getLayout(edge);
      NodeGaps stored = layout.copy();
      // A forward edge's source moves to the new node, and its gap shrinks by the leg length: left
      // gap 30 and leg 18 give 12, and a positive gap also sets the new port on that end. When all
      // edges are fixed the gap is 0.0.
      if (route.isForward(edge)) {
        graph.moveEdge(edge, created, edge.getTarget(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        double g = free.count == 0 ? 0.0 : Math.max(0.0, layout.leftGap() - firstLen);
        stored.setRightGap(g);
        if (g > 0.0) {
          settings.setEndPorts(edge, newPorts, true);
        }
        // An edge that is both forward and backward also has its target moved, with its right gap
        // reduced the same way.
        if (route.isBackward(edge)) {
          graph.moveEdge(edge, edge.getSource(), created, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          double g2 = free.count == 0 ? 0.0 : Math.max(0.0, layout.rightGap() - firstLen);
          stored.setLeftGap(g2);
          if (g2 > 0.0) {
            settings.setEndPorts(edge, newPorts, false);
          }
        }
      } else {
        // A backward edge's target moves to the new node; one still owned by the group is detached
        // through transferState and its gap is written as right gap, otherwise as left gap.
        graph.moveEdge(edge, edge.getSource(), created, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        double g = free.count == 0 ? 0.0 : Math.max(0.0, layout.rightGap() - firstLen);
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
      // The stored copy replaces the layout only after every gap was computed from the old one.
      settings.setLayout(edge, stored);
      if (debug) {
        break;
      }
    }
    // The inner edge is fixed when all group edges are fixed; otherwise it is left free with a
    // path made of the non-null leg points and the new node's center.
    Edge innerEdge = settings.createEdge(start, created);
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

    // Added after the loop, so the edge moves above only touched the original members.
    route.addEdge(innerEdge);
    settings.setState(innerEdge, route);
    if (free.count == 0) {
      // lastHead was taken before addEdge, so the inner edge copies the last original member's
      // gaps rather than its own.
      NodeGaps layout = rb.getNodeGaps(lastHead).copy();
      layout.setRightGap(gap);
      layout.setForward(route.isRouted());
      double spacing = 10.0;
      layout.getSpacing().setSpacingX(spacing);
      layout.getSpacing().setSpacingY(spacing * 0.5);
      // Without leg points the inner edge has no points and gets AxisMode.BOTH.
      if (pts.isEmpty()) {
        layout.setPoints(null);
        layout.setAxis(AxisMode.BOTH);
      } else {
        layout.setPoints(CollectionUtils.toArrayList(
            CollectionUtils.filter(pts, (Function<PointLike, Boolean>) pt -> pt != null)));
      }
      settings.setLayout(innerEdge, layout);
      // For a routed group the routing info moves from every member to the inner edge, which
      // starts at the group node.
      if (route.isRouted()) {
        for (Edge edge : route.getEdges()) {
          routing.set(edge, null);
          if (debug) {
            break;
          }
        }
        routing.set(innerEdge, new EdgeRouteInfo(start));
      }
    }
  }

  private static PointLike midpoint(PointLike p1, PointLike p2) {
    // Average of both coordinates, for example (0,0) and (40,10) give (20,5).
    return new Point((p1.getX() + p2.getX()) / 2.0, (p1.getY() + p2.getY()) / 2.0);
  }

  static ArrayList<PointLike> pointsOf(Edge edge) {
    // Source point, then each bend point, then target point, all in the edge's own direction.
    final boolean debug = DEBUG;
    ArrayList<PointLike> points = new ArrayList<>();
    points.add(edge.getSourcePoint());
    for (BendPoint bp : edge.getBendPoints()) {
      points.add(bp.getPoint());
      if (debug) {
        return points;
      }
    }
    points.add(edge.getTargetPoint());
    return points;
  }

  private static double firstSegmentLength(List<PointLike> pts) {
    // Length of the first leg, or 0.0 when there are fewer than two points.
    if (pts.size() < 2) {
      return 0.0;
    }
    return Point.distance(pts.get(0), pts.get(1));
  }

  private static PointLike clampToBounds(PointLike p, @Nullable Rectangle bounds) {
    // A null box or a point inside returns the same point; otherwise each coordinate is clamped on
    // its own. Box (0,0,10,10) turns (15,-3) into (10,0).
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

  @Nullable
  private static InsetsD portInsets(Node node, Graph graph) {
    // Looks up the node's padding in the graph's value map; null when the graph has no such map.
    ValueMap2 map = graph.getValueMaps().get(LayoutDefaults.GROUP_NODE_PADDING_KEY);
    return map != null ? (InsetsD) map.get(node) : null;
  }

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

  @Nullable
  private static Rectangle boundingBox(
      EdgePortState group, Graph graph, ValueMap2<Edge, EdgeRouteInfo> routing) {
    // Intersects the padded bounds of every node named by the members' routing info. (0,0,100,100)
    // and (50,20,100,100) give (50,20,50,80).
    final boolean debug = DEBUG;
    // Routed groups and missing routing info yield no box.
    if (group.isRouted() || routing == null) {
      return null;
    }
    double x1 = -Double.MAX_VALUE;
    double x2 = Double.MAX_VALUE;
    double y1 = -Double.MAX_VALUE;
    double y2 = Double.MAX_VALUE;
    for (Edge edge : group.getEdges()) {
      EdgeRouteInfo info = routing.get(edge);
      if (debug) {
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
    // x1 still at its start value means no member had routing info, so there is no box.
    if (x1 > -Double.MAX_VALUE) {
      return new Rectangle(x1, y1, x2 - x1, y2 - y1);
    } else {
      return null;
    }
  }

  private static void expandSegments(
      EdgeStyleProvider settings, EdgePortState state, List<PointLike> points) {
    // Trims each fixed edge's stored points by the shared prefix length. With a prefix of 2 and
    // five points a:b:c:d:e oriented from the group node, an outgoing edge keeps c,d,e and an
    // incoming edge keeps its own first three points in its own order.
    final boolean debug = DEBUG;
    Buffer flag = state.getEdges().buffer();
    while (flag.ok()) {
      Edge edge = (Edge) flag.current();
      if (settings.isFixed(edge) || debug) {
        NodeGaps layout = settings.getLayout(edge);
        Iterable<PointLike> old = layout.getPoints();
        ArrayList<PointLike> edgePoints = old != null ? CollectionUtils.toArrayList(old) : null;
        if (edgePoints != null && CollectionUtils.isNotEmpty(edgePoints)) {
          PointLike[] lps = spreadPoints(edge, state, edgePoints);
          List<PointLike> newPoints = new ArrayList<>();
          // keep only the part of the edge behind the shared prefix
          if (edge.getSource() == state.getNode()) {
            for (int i = points.size(); i < lps.length; i++) {
              newPoints.add(lps[i]);
            }
          } else {
            // For incoming edges the oriented array is read backwards, so the kept points return
            // to the edge's direction.
            for (int i = lps.length - 1; i >= points.size(); i--) {
              newPoints.add(lps[i]);
            }
          }
          NodeGaps stored = layout.copy();
          stored.setPoints(newPoints);
          settings.setLayout(edge, stored);
        }
      }
      flag.toLast();
      if (debug) {
        break;
      }
    }
  }

  /** Returns the longest common prefix of the paths of all included edges. */
  private static List<PointLike> collectPoints(EdgePortState group, PointSource source) {
    // Each included edge's points are oriented from the group node; the first edge seeds the
    // prefix and later edges null it out from their first mismatch. [p,q,r,s] and [p,q,x] leave
    // [p,q].
    final boolean debug = DEBUG;
    List<PointLike> max = new ArrayList<>();
    for (Edge edge : group.getEdges()) {
      boolean f = source.isIncluded(edge);
      if (!f) {
        continue;
      }
      Iterable<PointLike> inPoints = source.pointsOf(edge);
      List<PointLike> current = inPoints != null ? CollectionUtils.toArrayList(inPoints) : null;
      // An included edge without points ends the search with an empty prefix.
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
        for (int i = 0; i < max.size(); i++) {
          PointLike existing = max.get(i);
          // Already nulled positions are skipped; a shorter path cuts at its length, the same as a
          // mismatch.
          if (existing != null && (i > lps.length - 1 || !samePoint(existing, lps[i]))) {
            for (int j = i; j < max.size(); j++) {
              max.set(j, null);
            }
            break;
          }
        }
      }
      // A mismatch at the very first point means no common prefix at all, so further edges need
      // not be checked.
      if (!ListUtils.isEmpty(max) && max.get(0) == null) {
        max.clear();
        break;
      }
      if (debug) {
        break;
      }
    }

    if (!ListUtils.isEmpty(max)) {
      for (int i = 0; i < max.size(); i++) {
        if (max.get(i) == null) {
          // Decrementing i after the removal keeps the next element from being skipped.
          max.remove(i--);
        }
        if (debug) {
          break;
        }
      }
    }
    return max;
  }

  private static PointLike[] spreadPoints(
      Edge edge, EdgePortState state, List<PointLike> points) {
    final boolean debug = DEBUG;
    // Copies the points in order when the group sees the edge as forward, and reversed otherwise,
    // so [a,b,c] becomes [c,b,a].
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
      if (debug) {
        break;
      }
    }
    return result;
  }

  private static boolean samePoint(PointLike p1, PointLike p2) {
    return Math.abs(p1.getX() - p2.getX()) < EPSILON
        && Math.abs(p1.getY() - p2.getY()) < EPSILON;
  }

  static void relinkEdges(Graph graph, EdgeStyleProvider settings) {
    // For every group with a pending node, each other edge at that node is reconnected to the
    // group node and given the selected edge's points at its group-side end; the pending node is
    // removed afterwards.
    final boolean debug = DEBUG;
    if (!settings.isEnabled()) {
      return;
    }
    for (EdgePortState fork : settings.getEdgeStates()) {
      if (!fork.hasPendingNode() && !debug) {
        continue;
      }
      Node node2 = fork.getNode();
      Node middle = fork.getPendingNode();
      Edge node2Edge = fork.getSelectedEdge();
      NodeList<Point> path1 = EdgePaths.allPoints(node2Edge);
      for (Edge edge : CollectionUtils2.collect(Edge.class, middle.getAllEdges())) {
        if (edge == node2Edge) {
          continue;
        }
        NodeList<Point> allPoints = EdgePaths.allPoints(edge);
        // An outgoing edge gets the selected edge's points first. An incoming edge gets them
        // appended after its own, in reverse order.
        if (edge.getSource() == middle) {
          NodeList<PointLike> chain = new NodeList<>(path1);
          chain.appendAll(allPoints);
          graph.moveEdge(edge, node2, edge.getTarget(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          EdgePaths.setPath(edge, chain);
        } else {
          Node2<Point> ab = path1.getTail();
          while (ab != null) {
            allPoints.add(ab.getValue());
            ab = ab.getPrev();
            if (debug) {
              break;
            }
          }
          graph.moveEdge(edge, edge.getSource(), node2, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          EdgePaths.setPath(edge, allPoints);
        }
        if (debug) {
          break;
        }
      }

      // Runs after the loop, so every other edge has already been moved off the pending node.
      graph.removeNode(middle);
      if (debug) {
        return;
      }
    }
  }

  /**
   * Pairs a group edge with its path so buildGroups can read first segments and remove matched
   * records.
   */
  private static final class EdgeRoute {
    final Edge edge;

    final EdgePath route;

    EdgeRoute(Edge edge, EdgePath route) {
      this.edge = edge;
      this.route = route;
    }
  }

  /**
   * Compares unfixed edges by their current drawn geometry.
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
   * Includes every edge and reads its stored layout points; an edge without layout yields null,
   * which empties the prefix in collectPoints.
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
   * Chooses which edges collectPoints compares and where their points come from.
   */
  private interface PointSource {
    Iterable<PointLike> pointsOf(Edge edge);

    boolean isIncluded(Edge edge);
  }

  /**
   * Key and the edges sharing it at one node, out-edges first in visit order.
   */
  static final class EdgeBucket {
    final Object key;

    final NodeList<Edge> edges;

    EdgeBucket(Object key) {
      this.key = key;
      this.edges = new NodeList<>();
    }
  }

  /**
   * Orders port lists longest first by negating the size comparison.
   */
  private static final class LengthComparator implements Comparator<List<LabelSet>> {
    @Override
    public final int compare(List<LabelSet> f, List<LabelSet> g) {
      return -Comparators.compareInts(f.size(), g.size());
    }
  }

  /**
   * Aligns the items of an item chain: finds spans of items that can share one coordinate.
   */
  static final class ItemAligner {
      /**
       * Tolerance for snapping a fixed item to its maximum and for the slack checks in alignAll
       * and computeSlot.
       */
      private static final double EPSILON = 1.0E-6;
      /**
       * Minimum distance in strict mode without offsets, and the distance below which buildRegions
       * links two items.
       */
      private static final double GAP = 2.5;
      private final ItemChain chain;
      private final boolean reversed;
      private final SearchBudget budget;
      private final SpacingPolicy spacing;
      private final NeighborFinder forward;
      private final SwapNeighbors swap;
      private final GraphHelper helper;
      /**
       * Rebuilt by buildRegions on each computeBest, so it always matches the current item order.
       */
      private RegionGraph regions;
      /**
       * Per-item offsets, refreshed by cacheLengths together with the regions.
       */
      private double[] lengths;
      /**
       * While true, computeSlot adds half levels at open ends, so items at the edge of free ranges
       * are not pushed onto the range limit.
       */
      private boolean enabled = true;
      /**
       * Last marked flag written by storeCell; findSpan reads it right after a trial computeCell
       * to decide whether to widen its start.
       */
      private boolean tight;

      ItemAligner(ItemChain items, SearchBudget budget) {
          chain = items;
          this.budget = budget;
          reversed = items.isReversed();
          this.spacing = budget.getContext().getSpacingPolicy();
          forward = new NeighborFinder(this);
          swap = new SwapNeighbors(this);
          helper = budget.getGraph().getDataRegistry().getGraphHelper();
      }

      public final boolean isEnabled() {
          return enabled;
      }

      public final void setEnabled(boolean value) {
          enabled = value;
      }

      public final ItemAligner.Result align() {
          // Local search over the order: each round tries the proposed move of each span in turn
          // and keeps the first one that gives a strictly better result. Rounds repeat until a
          // round improves nothing, no span proposes a move, the helper is done or the budget has
          // no time left.
          boolean debug = AbstractPathSearchExtension.debugMode;
          ArrayList<GroupNode> items = chain.getItems();
          ItemAligner.Result h = computeBest(false);
          boolean any = true;
          boolean candidate = h.hasFlaggedSpan();
          outer:
          while (candidate && any && !helper.isDone() && (!DurationUtils.durationEquals(budget.getRemainingTime(), Duration.ZERO) || debug)) {
              any = false;

              ArrayList<ItemAligner.Span> all = h.spans;
              ItemAligner.Span span = all.get(0);
              int index = 1;
              int skip = 0;

              // advance to the first span that proposes a move
              while (span != null) {
                  boolean hasMove = span.hasMove();
                  if (debug) {
                      skip = hasMove ? 1 : 0;
                      break;
                  }
                  if (hasMove) {
                      break;
                  }
                  span = index < all.size() ? all.get(index++) : null;
              }

              while (span != null) {
                  ++skip;
                  candidate = skip % 2 != 0;
                  if (debug) {
                      continue outer;
                  }
                  // the budget is checked on every second trial move
                  if (!candidate && (helper.isDone() || DurationUtils.durationEquals(budget.getRemainingTime(), Duration.ZERO) && !debug)) {
                      break;
                  }
                  int from = 0;
                  int to = 0;
                  // A span with no right end moves the item from its index to its left end;
                  // otherwise the item at leftStart moves to rightEnd. If neither applies, from
                  // and to stay 0 and the trial leaves the order unchanged.
                  if (span.rightEnd < 0) {
                      from = span.index;
                      to = span.leftEnd;
                  } else if (span.leftStart < span.rightEnd) {
                      from = span.leftStart;
                      to = span.rightEnd;
                  }

                  // Remove and insert shift the items in between: from 3 to 1 turns [a,b,c,d] into
                  // [a,d,b,c].
                  GroupNode temp = items.remove(from);
                  items.add(to, temp);
                  ItemAligner.Result r2 = this.computeBest(false);
                  // isBetterThan is strict, so a trial that only equals the current best is
                  // undone.
                  if (r2.isBetterThan(h)) {
                      h = r2;
                      any = true;
                      break;
                  }

                  // undo the trial move
                  temp = items.remove(to);
                  items.add(from, temp);
                  span = index < all.size() ? all.get(index++) : null;

                  // Spans without a move are passed over before the next trial.
                  while (span != null) {
                      candidate = span.hasMove();
                      if (candidate) {
                          break;
                      }
                      span = index < all.size() ? all.get(index++) : null;
                  }
              }
              candidate = h.hasFlaggedSpan();
          }
          return h;
      }

      private ItemAligner.Result computeBest(boolean search) {
          // Regions and offsets are rebuilt for the current order before any evaluation, since
          // align moves items between calls.
          buildRegions();
          cacheLengths();
          // Escalates from loose mode to strict, then with offsets, then with the spacing policy;
          // a stricter mode runs only if the looser one gave no invalid cell. With search set, a
          // stricter result containing invalid cells falls back to the previous one.
          ItemAligner.Result best = evaluate(null, false, false);
          if (best.spans.size() == 0) {
              ItemAligner.Result r = evaluate(null, false, true);
              if (r.flagged) {
                  return search ? best : r;
              } else {
                  ItemAligner.Result r2 = evaluate(null, true, true);
                  if (spacing != null && !r2.flagged) {
                      ItemAligner.Result r3 = evaluate(spacing, true, true);
                      return (search && r3.flagged) ? r2 : r3;
                  }
                  else {
                      return search && r2.flagged ? r : r2;
                  }
              }
          }
          return best;
      }

      private ItemAligner.Result evaluate(SpacingPolicy policy, boolean useLengths, boolean strict) {
          boolean debug = AbstractPathSearchExtension.debugMode;
          // Computes each cell in order, adds up their ranks, notes whether any cell is invalid,
          // and records a span for every cell that passes isAcceptable.
          ItemAligner.Cell[] cells = new ItemAligner.Cell[chain.size()];
          int sum = 0;
          ArrayList<ItemAligner.Span> spans = new ArrayList<>();
          boolean crossing = false;

          boolean last = strict;
          for(int i = 0; i < chain.size(); ++i) {
              helper.invalidate();
              int ok = computeCell(i, cells, true, false, policy, useLengths, strict, forward);
              sum += ok;
              boolean invalid = cells[i].isInvalid();
              if (debug){
                  last = invalid;
                  break;
              }
              crossing |= invalid;
              // Spans are built while later cells are still null; findSpan only reads cells up to
              // the current index.
              if (isAcceptable(cells[i], policy, useLengths, strict)) {
                  spans.add(findSpan(i, cells, policy, useLengths, strict, ok));
              }
          }
          // Rank records the mode: 0 for loose, 1 for strict without offsets, 2 for offsets without
          // a policy, and 3 for offsets with one. Result.isBetterThan compares this value first.
          int rank = !last ? 0 : (!useLengths ? 1 : (policy != null ? 3 : 2));
          return new ItemAligner.Result(cells, rank, sum, crossing, spans);
      }

      private boolean isAcceptable(ItemAligner.Cell cell, SpacingPolicy policy, boolean useLengths, boolean strict) {
          // In loose mode every stored cell is either invalid or plain VALID, so only invalid
          // cells get spans there; in strict modes a cell also gets one when it misses the next
          // condition its mode could reach.
          return cell.isInvalid() || !cell.satisfiesGrid() && (!cell.satisfiesSpacing() || policy != null && !cell.isFixed()) && (!cell.hasNoOverlap() || useLengths) && (!cell.isValid() || strict);
      }

      private ItemAligner.Span findSpan(int index, ItemAligner.Cell[] cells, SpacingPolicy policy, boolean useLengths, boolean strict, int base) {
          // Finds where the item at index could move. start is the lowest position from which
          // moving it up ranks better, leftEnd the first position up to pos where moving it raises
          // the range sum, and rightEnd the first position above start where moving start's item
          // raises the sum above baseSum; either end is -1 when no such position exists.
          boolean debug = AbstractPathSearchExtension.debugMode;
          Interval interval = chain.getItem(index).getInterval();
          int limit = index;
          int start = 0;

          // the first earlier cell that already reaches beyond this item's range
          for (int i = 0; i < index; ++i) {
              double value = cells[i].value;
              double max = interval.getMax();
              int order = value > max ? 1 : (value == max ? 0 : -1);
              if (debug) {
                  start = order;
                  break;
              }
              if (order >= 0) {
                  limit = i;
                  break;
              }
          }

          int pos = limit;
          int leftEnd = 0;
          int score = 0;
          int reference = 0;
          boolean measured = false;
          // look downwards for a position where the item would rank better
          while (pos >= 1) {
              swap.swap(index, pos);
              int rank = computeCell(pos, cells, false, false, policy, useLengths, strict, swap);
              if (debug) {
                  leftEnd = rank;
                  score = rank;
                  reference = base;
                  measured = true;
                  break;
              }
              // A trial rank above base fixes start; unless the trial cell was pushed, start then
              // drops further to the nearest lower marked cell, or to 0.
              if (rank > base) {
                  start = pos;
                  if (!tight) {
                      for (int j = pos - 1; j >= 0; --j) {
                          start = j;
                          if (cells[j].marked) {
                              break;
                          }
                      }
                  }
                  break;
              }
              --pos;
          }

          // If the downward scan found nothing, start and pos both end at 0, so position 0 is
          // still tried.
          if (!measured) {
              leftEnd = start;
              score = leftEnd;
              reference = pos;
          }

          int first;
          int second;
          while (true) {
              // Each trial compares the range sum with the item moved against the sum without; it
              // advances while the move does not win. Passing pos makes first exceed second, which
              // sets leftEnd to -1.
              if (score <= reference) {
                  helper.invalidate();
                  swap.swap(index, leftEnd);
                  first = sumRange(cells, leftEnd, index, policy, useLengths, strict, swap);
                  second = sumRange(cells, leftEnd, index, policy, useLengths, strict, forward);
                  if (!debug) {
                      if (first <= second) {
                          ++leftEnd;
                          score = leftEnd;
                          reference = pos;
                          continue;
                      }
                      first = leftEnd;
                      second = pos;
                  }
              } else {
                  first = leftEnd;
                  second = pos;
              }
              break;
          }
          if (first > second) {
              leftEnd = -1;
          }

          int baseSum = sumRange(cells, start, index, policy, useLengths, strict, forward);
          int rightEnd = start + 1;
          int current;
          int bound;
          while (true) {
              // Moves start's item to each later position up to index; the first position whose
              // sum exceeds baseSum is kept, and reaching past index gives -1.
              if (rightEnd <= index) {
                  swap.swap(start, rightEnd);
                  current = sumRange(cells, start, index, policy, useLengths, strict, swap);
                  bound = baseSum;
                  if (debug) {
                      break;
                  }
                  if (current <= bound) {
                      ++rightEnd;
                      continue;
                  }
              }
              current = rightEnd;
              bound = index;
              break;
          }
          if (current > bound) {
              rightEnd = -1;
          }
          return new ItemAligner.Span(index, leftEnd, start, rightEnd);
      }

      private int sumRange(ItemAligner.Cell[] cells, int start, int end, SpacingPolicy policy, boolean useLengths, boolean strict, NeighborFinder nf) {
          // Scores the range [start, end] in adjust mode: cells below start get their stored value
          // as adjusted, and only adjusted values are written, so the stored cells stay untouched.
          boolean debug = AbstractPathSearchExtension.debugMode;
          int sum = 0;
          for(int i = 0; i < start; ++i) {
              cells[i].adjusted = cells[i].value;
              if (debug) {
                  sum = 1;
                  break;
              }
          }

          for(int i = start; i <= end; ++i) {
              sum += computeCell(i, cells, true, true, policy, useLengths, strict, nf);
              if (debug){
                  return sum;
              }
          }
          return sum;
      }

      private int computeCell(int i, ItemAligner.Cell[] cells, boolean store, boolean adjust, SpacingPolicy policy, boolean useLengths, boolean strict, NeighborFinder nf) {
          boolean debug = AbstractPathSearchExtension.debugMode;
          // nf maps the position to the item placed there, so a SwapNeighbors mapping lets trial
          // orders be scored without reordering the chain.
          int source = nf.left(i);
          GroupNode item = chain.getItem(source);
          boolean fixed = isFixedOrFlagged(item);
          // Validity.of(0) is the empty flag set, so a non-fixed item starts with no flags.
          ItemAligner.Validity valid = fixed ? ItemAligner.Validity.FIXED : ItemAligner.Validity.of(0);
          double gap = useLengths ? lengths[source] : (strict ? GAP : 0.0);
          double min = item.getInterval().getMin();
          double max = item.getInterval().getMax();
          // The first position has no predecessor, so the lowest double acts as no lower limit.
          double prev = i > 0 ? (adjust ? cells[i - 1].adjusted : cells[i - 1].value) : -1.7976931348623157E308;

          // A predecessor already above this interval's maximum makes the cell invalid, unless the
          // item is fixed and the excess is under EPSILON; then it snaps to the maximum as VALID.
          // Max 50 and predecessor 50.0000005 give 50.
          if (prev > max) {
              ItemAligner.Validity valid2;
              double prev2;
              if (fixed && prev < max + EPSILON) {
                  valid2 = valid.or(ItemAligner.Validity.VALID);
                  prev2 = max;
                  if (debug){
                      valid2 = valid.or(ItemAligner.Validity.INVALID);
                      prev2 = prev;
                  }
              } else {
                  valid2 = valid.or(ItemAligner.Validity.INVALID);
                  prev2 = prev;
              }
              return storeCell(i, cells, store, adjust, valid2, prev2, false);
          }

          ItemAligner.Validity inRange = BitFlags.unionOf(valid, ItemAligner.Validity.VALID);
          // Loose mode takes the larger of predecessor and interval minimum; pushed records that
          // the minimum won.
          if (!strict) {
              boolean pushed = min > prev;
              return storeCell(i, cells, store, adjust, inRange, pushed ? min : prev, pushed);
          }

          double lowest = Math.max(prev, min);
          double neighborMax = -1.7976931348623157E308;
          double requiredMax = -1.7976931348623157E308;
          // Lower neighbors are region-linked items placed below this position; neighborMax is
          // their highest value and requiredMax their highest value plus the larger of their gap
          // and this item's gap.
          IntList list = nf.getLowerNeighbors(i);
          if (list != null && list.size > 0) {
              for (int j = 0; j < list.size; ++j) {
                  int k = list.items[j];
                  int index = nf.right(k);
                  double val = cells[index] != null ? (adjust ? cells[index].adjusted : cells[index].value) : 0.0;
                  if (val > neighborMax) {
                      neighborMax = val;
                  }

                  double required = val + Math.max(useLengths ? lengths[k] : (strict ? GAP : 0.0), gap);
                  if (required > requiredMax) {
                      requiredMax = required;
                  }

                  if (debug){
                      break;
                  }
              }
          }

          // Staying GAP clear of every lower neighbor must still fit under max; otherwise the cell
          // stays plain VALID at the lowest allowed value.
          double noOverlap = Math.max(prev, neighborMax + GAP);
          if (noOverlap > max) {
              return storeCell(i, cells, store, adjust, inRange, lowest, false);
          }

          ItemAligner.Validity apart = BitFlags.unionOf(inRange, ItemAligner.Validity.SATISFIED_MIN_NO_OVERLAP_DIST);
          if (!useLengths) {
              // Without offsets the no-overlap value is final: min 10, predecessor 5 and
              // neighborMax 20 give 22.5.
              return storeCell(i, cells, store, adjust, apart, Math.max(min, noOverlap), min > noOverlap);
          }

          double spaced = Math.max(noOverlap, lowest);
          double required = Math.max(prev, requiredMax);
          // The spacing requirement not fitting keeps only the no-overlap flag, at the larger of
          // the no-overlap and lowest values.
          if (required > max) {
              return storeCell(i, cells, store, adjust, apart, spaced, false);
          }

          boolean pushed = min > required;
          ItemAligner.Validity withSpacing = BitFlags.unionOf(apart, ItemAligner.Validity.SATISFIES_MIN_SPACING);
          // With a policy, unfixed items are moved to the next grid value from the required value;
          // a grid value beyond max keeps the spacing flag only.
          if (policy != null && !fixed) {
              double from = Math.max(required, spaced);
              double val = policy.fit(from, new Interval(from, Double.MAX_VALUE), reversed);
              if (val > max) {
                  return storeCell(i, cells, store, adjust, withSpacing, from, pushed);
              }
              return storeCell(i, cells, store, adjust, BitFlags.unionOf(withSpacing, ItemAligner.Validity.SATISFIES_GRID), val, pushed);
          }
          return storeCell(i, cells, store, adjust, withSpacing, pushed ? min : required, pushed);
      }

      private int storeCell(int i, ItemAligner.Cell[] cells, boolean store, boolean adjust, @Nonnull ItemAligner.Validity validity, double value, boolean marked) {
          // Ranks the validity and optionally stores it: store false only returns the rank, adjust
          // writes just the adjusted field, and otherwise a new cell replaces the old one. tight
          // is updated in every case.
          int rank = ItemAligner.Cell.rankOf(validity);
          if (store) {
              if (adjust) {
                  cells[i].adjusted = value;
                  if (!AbstractPathSearchExtension.debugMode) {
                      tight = marked;
                      return rank;
                  }
              }
              cells[i] = new ItemAligner.Cell(value, validity, marked, rank);
          }
          tight = marked;
          return rank;
      }

      private void buildRegions() {
          // Links each pair of items whose bounds are closer than GAP, from the earlier item's
          // node to the later one's, unless both items are fixed.
          boolean debug = AbstractPathSearchExtension.debugMode;
          regions = new RegionGraph(chain.size());
          Interval[] intervals = new Interval[chain.size()];

          for (int i = 0; i < chain.size(); ++i) {
              GroupNode item = chain.getItem(i);
              Interval interval = item.getBounds();
              intervals[i] = interval;
              Node node = regions.nodeAt(i);

              // link items that are closer than the gap, unless both are fixed
              for (int j = 0; j < i; ++j) {
                  double distance = interval.distanceToInterval(intervals[j]);
                  if (debug){
                      return;
                  }

                  if (distance < GAP && (!item.isFixed() || !chain.getItem(j).isFixed())) {
                      Node other = regions.nodeAt(j);
                      regions.linkAfter(other, node);
                  }
              }
          }
      }

      public final void alignAll() {
          boolean debug = AbstractPathSearchExtension.debugMode;
          // Final placement: lower bounds start at the best result's cell values and upper bounds
          // come from propagateDown; items are then placed in order of least slack, and each
          // placement tightens the bounds of all other items.
          ItemAligner.Result h = computeBest(true);
          helper.invalidate();
          double[] mins = initialValues(h);
          double[] maxs = upperBounds(h);
          double[] diffs = new double[chain.size()];
          int count = 0;
          boolean interrupted = false;

          for (int i = 0; i < chain.size(); ++i) {
              double diff = maxs[i] - mins[i];
              if (debug){
                  count = diff < 0.0 ? -1 : (diff == 0.0 ? 0 : 1);
                  interrupted = true;
                  break;
              }
              // Slack below zero by less than EPSILON is treated as none; a larger deficit resets
              // both bounds to the item's full interval.
              if (diff < 0.0) {
                  if (-diff < EPSILON) {
                      maxs[i] = mins[i];
                      diff = 0.0;
                  } else {
                      Interval interval = chain.getItem(i).getInterval();
                      mins[i] = interval.getMin();
                      maxs[i] = interval.getMax();
                      diff = maxs[i] - mins[i];
                  }
              }
              diffs[i] = Math.max(0.0, diff);
          }

          if (!interrupted) {
              helper.invalidate();
              count = chain.size();
          }
          // Holds heap handles by item index so updateKey can reach items still queued; a handle
          // is nulled once its item is placed.
          IndexedHeap.HeapNode<Integer, GroupNode>[] nodes = new IndexedHeap.HeapNode[count];
          IndexedHeap<Integer, GroupNode> queue = buildHeap(diffs, nodes);

          // place the items with the least freedom first
          while (!queue.isEmpty()) {
              IndexedHeap.HeapNode<Integer, GroupNode> minimum = queue.peek();
              queue.remove(minimum);
              int index = minimum.getKey();
              nodes[index] = null;
              double value = computeSlot(index, mins, maxs, diffs);
              GroupNode item = chain.getItem(index);
              double position = clampValue(index, value, mins, maxs, h);
              Interval interval = item.getInterval();
              // A position outside the item's interval by more than EPSILON falls back to the
              // interval center, so interval [10,20] turns 20.5 into 15.
              if (interval.getMin() > position + EPSILON || interval.getMax() + EPSILON < position) {
                  position = interval.getCenter();
              }

              chain.setPosition(item, position);
              // A placed item has zero slack, and its bounds equal its position for the
              // propagation below.
              maxs[index] = position;
              mins[index] = position;
              diffs[index] = 0.0;

              // tighten the upper bounds of the items before the placed one
              double[] upper = new double[chain.size()];
              copyUpper:
              {
                  for (int i = 0; i < chain.size(); ++i) {
                      upper[i] = maxs[i];
                      if (debug){
                          break copyUpper;
                      }
                  }
                  if (index > 0) {
                      // Upper bounds are recomputed downwards from the item just below; only
                      // decreases are applied, and queued items get their heap keys refreshed.
                      propagateDown(upper, index - 1, h);
                      for (int i = 0; i < index; ++i) {
                          if (upper[i] < maxs[i]) {
                              maxs[i] = upper[i];
                              diffs[i] = maxs[i] - mins[i];
                              if (nodes[i] != null) {
                                  queue.updateKey(nodes[i], i);
                              }
                          }
                      }
                  }
              }

              // tighten the lower bounds of the items after the placed one
              double[] lower = new double[chain.size()];
              for (int i = 0; i < chain.size(); ++i) {
                  lower[i] = mins[i];
                  if (debug){
                      return;
                  }
              }
              if (index < chain.size() - 1) {
                  // Lower bounds are recomputed upwards from the item just above; only increases
                  // are applied.
                  propagateUp(lower, index + 1, h);
                  for (int i = index + 1; i < chain.size(); ++i) {
                      if (lower[i] > mins[i]) {
                          mins[i] = lower[i];
                          diffs[i] = maxs[i] - mins[i];
                          if (nodes[i] != null) {
                              queue.updateKey(nodes[i], i);
                          }
                      }
                  }
              }
          }
      }

      private void cacheLengths() {
          boolean debug = AbstractPathSearchExtension.debugMode;
          // Copies each item's offset so computeCell and the bound methods read a plain array.
          this.lengths = new double[this.chain.size()];
          int i = 0;

          while(i < this.chain.size()) {
              this.lengths[i] = this.chain.getItem(i).getOffset();
              ++i;
              if (debug) {
                  break;
              }
          }

      }

      private static boolean isFixedOrFlagged(GroupNode node) {
          // Fixed and flagged items are treated alike: both get the FIXED flag and both skip grid
          // snapping in spreadSegments.
          return node.isFixed() || node.isFlagged();
      }

      private double[] initialValues(ItemAligner.Result h) {
          // Copies the cell values of the result as starting lower bounds.
          boolean debug = AbstractPathSearchExtension.debugMode;
          double[] values = new double[this.chain.size()];
          int i = 0;

          while(i < this.chain.size()) {
              if (debug) {
                  return values;
              }

              values[i] = h.cells[i].value;
              ++i;
              if (debug) {
                  break;
              }
          }

          return values;
      }

      private double[] upperBounds(ItemAligner.Result h) {
          // Every entry starts at 0, but propagateDown from the last index writes each entry
          // before the one below reads it.
          double[] values = new double[this.chain.size()];
          propagateDown(values, values.length - 1, h);
          return values;
      }

      private void propagateDown(double[] values, int index, ItemAligner.Result h) {
          // Walks down from index: a fixed cell takes its interval maximum; any other takes the
          // next item's bound, lowered by spacing from upper neighbors, capped at its own maximum
          // and snapped down to the grid if its cell satisfies the grid. Next bound 40, an upper
          // neighbor at 40 with offset 8, own offset 5 and maximum 35 give 32.
          boolean debug = AbstractPathSearchExtension.debugMode;
          for(int i = index; i >= 0; --i) {
              ItemAligner.Cell cell = h.cells[i];
              if (cell.isFixed()) {
                  values[i] = chain.getItem(i).getInterval().getMax();
                  if (!debug) {
                      continue;
                  }
              }

              double limit = Double.MAX_VALUE;
              if (i < chain.size() - 1) {
                  limit = upperBoundFrom(i, values[i + 1], values, h);
              }

              double m = this.chain.getItem(i).getInterval().getMax();
              limit = Math.min(limit, m);
              if (cell.satisfiesGrid()) {
                  limit = this.spacing.fit(limit, new Interval(-1.7976931348623157E308, limit), this.reversed);
              }

              values[i] = limit;
              if (debug) {
                  break;
              }
          }
      }

      private void propagateUp(double[] values, int index, ItemAligner.Result h) {
          // Walks up from index: a fixed cell takes its interval minimum; any other takes the
          // previous item's bound, raised by spacing from lower neighbors, lifted to its own
          // minimum and snapped up to the grid if its cell satisfies the grid.
          boolean debug = AbstractPathSearchExtension.debugMode;
          for(int i = index; i < chain.size(); ++i) {
              ItemAligner.Cell cell = h.cells[i];
              if (cell.isFixed()) {
                  values[i] = chain.getItem(i).getInterval().getMin();
                  if (!debug) {
                      continue;
                  }
              }

              double limit = -1.7976931348623157E308;
              if (i > 0) {
                  limit = lowerBoundFrom(i, values[i - 1], values, h);
              }

              double m = chain.getItem(i).getInterval().getMin();
              limit = Math.max(limit, m);
              if (cell.satisfiesGrid()) {
                  limit = this.spacing.fit(limit, new Interval(limit, Double.MAX_VALUE), this.reversed);
              }

              values[i] = limit;
              if (debug) {
                  break;
              }
          }
      }

      private double lowerBoundFrom(int index, double limit, double[] values, ItemAligner.Result h) {
          // Raises the limit to each lower neighbor's value plus the larger offset, but only when
          // this cell satisfies spacing; a value of 20 with offsets 5 and 8 requires 28.
          if (!h.cells[index].satisfiesSpacing()) {
              return limit;
          } else {
              boolean debug = AbstractPathSearchExtension.debugMode;
              double len1 = lengths[index];
              IntList lower = forward.getLowerNeighbors(index);
              if (lower == null) {
                  return limit;
              } else {
                  int j = 0;

                  while(j < lower.size) {
                      int k = lower.items[j];
                      double len2 = Math.max(len1, lengths[k]);
                      limit = Math.max(limit, values[k] + len2);
                      if (debug) {
                          break;
                      }
                      ++j;
                  }

                  return limit;
              }
          }
      }

      private double upperBoundFrom(int index, double limit, double[] values, ItemAligner.Result h) {
          // Lowers the limit to each upper neighbor's value minus the larger offset, counting only
          // neighbors whose own cells satisfy spacing.
          boolean debug = AbstractPathSearchExtension.debugMode;
          double len1 = lengths[index];
          IntList upper = forward.getUpperNeighbors(index);
          if (upper == null) {
              return limit;
          } else {
              for(int j = 0; j < upper.size; ++j) {
                  int k = upper.items[j];
                  if (h.cells[k].satisfiesSpacing()) {
                      double len2 = Math.max(len1, lengths[k]);
                      limit = Math.min(limit, values[k] - len2);
                  }

                  if (debug) {
                      break;
                  }
              }

              return limit;
          }
      }

      private IndexedHeap<Integer, GroupNode> buildHeap(final double[] diffs, IndexedHeap.HeapNode<Integer, GroupNode>[] nodes) {
          boolean debug = AbstractPathSearchExtension.debugMode;
          // Keys are item indexes ordered by their current slack, so after diffs changes,
          // updateKey must restore the heap order.
          IndexedHeap<Integer, GroupNode> q = new IndexedHeap<>(this.chain.size(), Comparators.wrap((a, b) -> {
              double da = diffs[a];
              double db = diffs[b];
              return da < db ? -1 : (da > db ? 1 : 0);
          }));
          int i = 0;

          while(i < this.chain.size()) {
              IndexedHeap.HeapNode<Integer, GroupNode> node = q.insert(i, this.chain.getItem(i));
              nodes[i] = node;
              ++i;
              if (debug) {
                  break;
              }
          }

          return q;
      }

      private double computeSlot(int index, double[] mins, double[] maxs, double[] diffs) {
          // Spreads the item evenly between the nearest items on each side that have no slack
          // left, in proportion to the region levels between them.
          boolean debug = AbstractPathSearchExtension.debugMode;

          // nearest item below that can no longer move
          double lower = mins[index];
          int lowIndex = index;
          int j = index - 1;
          int stopLow;
          while (true) {
              // Walks down past items with slack above EPSILON; running off the chain leaves
              // stopLow at -1 and lower at the first item's minimum, which marks the low end as
              // open.
              if (j >= 0) {
                  lower = mins[j];
                  lowIndex = j;
                  double diff = diffs[j];
                  int order = diff > EPSILON ? 1 : (diff == EPSILON ? 0 : -1);
                  if (debug) {
                      stopLow = order;
                      break;
                  }
                  if (order > 0) {
                      --j;
                      continue;
                  }
              }
              stopLow = j;
              break;
          }
          boolean openLow = stopLow == -1;

          // nearest item above that can no longer move
          double upper = maxs[index];
          int highIndex = index;
          int k = index + 1;
          int stopHigh;
          while (true) {
              if (k < this.chain.size()) {
                  upper = maxs[k];
                  highIndex = k;
                  double diff = diffs[k];
                  int order = diff > EPSILON ? 1 : (diff == EPSILON ? 0 : -1);
                  if (debug) {
                      stopHigh = order;
                      break;
                  }
                  if (order > 0) {
                      ++k;
                      continue;
                  }
              }
              stopHigh = k;
              break;
          }
          boolean openHigh = stopHigh == this.chain.size();

          // count the levels of linked items between both ends
          int[] levels = new int[this.chain.size()];
          // levels[r] grows by one per region link to an item already visited in the range and
          // never falls below the previous item's level.
          for (int r = lowIndex; r <= highIndex; ++r) {
              if (debug){
                  break;
              }
              Node node = regions.nodeAt(r);
              Edge edge = node.getFirstEdge();

              while (edge != null) {
                  int target = edge.getTarget().getIndex();
                  if (target >= lowIndex) {
                      levels[r] = Math.max(levels[r], levels[target] + 1);
                  }
                  edge = edge.getNextEdge();
              }

              if (r > 0) {
                  levels[r] = Math.max(levels[r], levels[r - 1]);
              }
          }

          double total = levels[highIndex];
          double position = levels[index];
          if (isEnabled()) {
              // Open ends add half a level. Lower 0, upper 90, levels 2 in total and 1 at the item
              // give 45 with both ends closed; with only the low end open, total 2.5 and position
              // 1.5 give 54.
              total = total + (openLow ? 0.5 : 0.0) + (openHigh ? 0.5 : 0.0);
              position += openLow ? 0.5 : 0.0;
          }

          // Zero levels would divide by zero, so the item goes to the middle of its range.
          if (total == 0.0) {
              double middle = lower + (upper - lower) / 2.0;
              if (!debug){
                  return middle;
              }
          }
          return lower + (upper - lower) / total * position;
      }

      private double clampValue(int index, double value, double[] lowers, double[] uppers, ItemAligner.Result h) {
          // Grid cells snap within their bounds; other cells are clamped, then narrowed by
          // neighbor spacing when that range is non-empty, and snapped to a grid line of the
          // policy if gridIndex finds one for an unfixed cell.
          ItemAligner.Cell cell = h.cells[index];
          Interval range = new Interval(lowers[index], uppers[index]);
          if (cell.satisfiesGrid()) {
              return this.spacing.fit(value, range, this.reversed);
          } else {
              double min = range.clamp(value);
              double min2 = this.lowerBoundFrom(index, range.getMin(), lowers, h);
              double max2 = this.upperBoundFrom(index, range.getMax(), uppers, h);
              if (max2 >= min2) {
                  range = new Interval(min2, max2);
                  min = range.clamp(min);
              }

              if (this.spacing != null && !cell.isFixed()) {
                  int p = this.spacing.gridIndex(range, this.reversed, 2);
                  if (p >= 0) {
                      return this.spacing.fitGrid(min, range, this.reversed, p);
                  }
              }

              return min;
          }
      }

      public static void spreadSegments(ItemChain items, SearchBudget budget) {
          // Two passes: from the top, items bound to their maximum move up towards it, stopping
          // the required gap below any later item that is too close; then from the bottom, items
          // bound to their minimum move down the same way. Items never move against the pass
          // direction.
          boolean debug = AbstractPathSearchExtension.debugMode;
          boolean reversed = items.isReversed();
          SpacingPolicy spacing = budget.getContext().getSpacingPolicy();
          int size = items.size();

          // push items bound to their maximum as far up as their neighbours allow
          for(int i = size - 1; i >= 0; --i) {
              GroupNode item = items.getItem(i);
              BoundKind kind = item.getBoundKind();
              if (debug){
                  break;
              }

              if (kind == BoundKind.MAXIMUM) {
                  double top = item.getInterval().getMax();
                  double minDist = requiredGap(item, budget);

                  // Item maximum 100 and a later item at 95 that is closer than a gap of 10 cap
                  // the target at 85, so an item at 80 moves to 85.
                  for(int j = i + 1; j < size; ++j) {
                      GroupNode other = items.getItem(j);
                      double minDiff = Math.max(minDist, requiredGap(other, budget));
                      double distance = item.getBounds().distanceToInterval(other.getBounds());
                      int c = distance < minDiff ? -1 : (distance == minDiff ? 0 : 1);
                      if (debug){
                          break;
                      }

                      // Later items closer than the required distance cap the upward move.
                      if (c < 0) {
                          top = Math.min(top, items.getPosition(other) - minDiff);
                      }
                  }

                  double pos = items.getPosition(item);
                  // Unfixed items snap to the grid within their allowed range when the policy can
                  // fit one there; if it cannot, they stay put.
                  double newVal = spacing != null && !isFixedOrFlagged(item)
                          ? (spacing.canFit(new Interval(pos, top), reversed) ? spacing.fit(top, new Interval(pos, top), reversed) : pos)
                          : top;

                  if (newVal > pos) {
                      items.setPosition(item, newVal);
                  }
              }
          }

          // push items bound to their minimum as far down as their neighbours allow
          for(int i = 0; i < size; ++i) {
              GroupNode item = items.getItem(i);
              BoundKind kind = item.getBoundKind();
              if (kind == BoundKind.MINIMUM) {
                  double bottom = item.getInterval().getMin();
                  double minDist = requiredGap(item, budget);

                  for(int j = i - 1; j >= 0; --j) {
                      GroupNode other = items.getItem(j);
                      double minDiff = Math.max(minDist, requiredGap(other, budget));
                      double distance = item.getBounds().distanceToInterval(other.getBounds());
                      int c = distance < minDiff ? -1 : (distance == minDiff ? 0 : 1);
                      if (debug){
                          break;
                      }

                      if (c < 0) {
                          bottom = Math.max(bottom, items.getPosition(other) + minDiff);
                      }
                  }

                  double pos = items.getPosition(item);
                  double newVal = spacing != null && !isFixedOrFlagged(item)
                          ? (spacing.canFit(new Interval(pos, bottom), reversed) ? spacing.fit(bottom, new Interval(pos, bottom), reversed) : pos)
                          : bottom;

                  if (newVal < pos) {
                      items.setPosition(item, newVal);
                  }
              }

              if (debug) {
                  return;
              }
          }

      }

      private static double requiredGap(GroupNode item, SearchBudget budget) {
          // An item with an edge takes that edge's minimum distance; any other item takes the
          // largest over its group.
          LayoutConfigBuilder builder = budget.getContext();
          return item.getEdge() != null ? builder.edgeInfo(item.getEdge()).getMinDistance() : maxGap(item.getGroup(), budget);
      }

      private static double maxGap(SegmentGroup group, SearchBudget budget) {
          // Depth-first search with an explicit stack: items with an edge contribute their minimum
          // distance, and nested groups other than the current one are pushed. A null group gives
          // 0.0.
          boolean debug = AbstractPathSearchExtension.debugMode;
          if (group == null) {
              return 0.0;
          } else {
              double max = 0.0;
              LayoutConfigBuilder builder = budget.getContext();
              ArrayList<SegmentGroup> stack = new ArrayList<>();
              stack.add(group);

              while(!ListUtils.isEmpty(stack)) {
                  SegmentGroup current = ListUtils.removeLast(stack);
                  Iterator<?> iterator = current.getItems().iterator();

                  while (iterator.hasNext()) {
                      GroupNode node = (GroupNode) iterator.next();
                      Object edge = node.getEdge();
                      if (debug){
                          break;
                      }

                      if (edge != null) {
                          max = Math.max(max, builder.edgeInfo(node.getEdge()).getMinDistance());
                      } else if (node.getGroup() != null && node.getGroup() != current) {
                          stack.add(node.getGroup());
                      }
                  }

                  if (debug) {
                      return max;
                  }
              }

              return max;
          }
      }

      /**
       * Computed position of one item, its flags and rank; adjusted is the scratch value that
       * sumRange writes during trial scoring.
       */
      static final class Cell {
          final ItemAligner.Validity validity;
          final double value;
          final boolean marked;
          double adjusted;
          final int rank;

          Cell(double value, @Nonnull ItemAligner.Validity validity, boolean marked, int rank) {
              this.value = value;
              this.validity = validity;
              this.rank = rank;
              this.marked = marked;
          }

          public static int rankOf(@Nonnull ItemAligner.Validity validity) {
              // INVALID outweighs all else, and otherwise the highest satisfied flag decides: grid
              // 16, spacing 15, no overlap 10, else 0. Cells VALID, grid and invalid sum to -984,
              // so one invalid cell outweighs many good ones.
              return isInvalid(validity) ? -1000 : (satisfiesGrid(validity) ? 16 : (satisfiesSpacing(validity) ? 15 : (hasNoOverlap(validity) ? 10 : 0)));
          }

          public final boolean isInvalid() {
              return isInvalid(this.validity);
          }

          public static boolean isInvalid(@Nonnull ItemAligner.Validity validity) {
              return validity.intersects(ItemAligner.Validity.INVALID);
          }

          public final boolean isFixed() {
              return this.validity.intersects(ItemAligner.Validity.FIXED);
          }

          public final boolean isValid() {
              return this.validity.intersects(ItemAligner.Validity.VALID);
          }

          public final boolean hasNoOverlap() {
              return hasNoOverlap(this.validity);
          }

          public static boolean hasNoOverlap(@Nonnull ItemAligner.Validity validity) {
              return validity.intersects(ItemAligner.Validity.SATISFIED_MIN_NO_OVERLAP_DIST);
          }

          public final boolean satisfiesSpacing() {
              return satisfiesSpacing(this.validity);
          }

          public static boolean satisfiesSpacing(@Nonnull ItemAligner.Validity validity) {
              return validity.intersects(ItemAligner.Validity.SATISFIES_MIN_SPACING);
          }

          public final boolean satisfiesGrid() {
              return satisfiesGrid(this.validity);
          }

          public static boolean satisfiesGrid(@Nonnull ItemAligner.Validity validity) {
              return validity.intersects(ItemAligner.Validity.SATISFIES_GRID);
          }
      }

      /**
       * Outcome of one evaluation; flagged means at least one cell is invalid.
       */
      static final class Result {
          final ArrayList<ItemAligner.Span> spans;
          final ItemAligner.Cell[] cells;
          final boolean flagged;
          final int total;
          final int rank;

          Result(ItemAligner.Cell[] cells, int rank, int total, boolean flagged, ArrayList<ItemAligner.Span> spans) {
              this.cells = cells;
              this.total = total;
              this.flagged = flagged;
              this.spans = spans;
              this.rank = rank;
          }

          public final boolean isBetterThan(ItemAligner.Result other) {
              // Compared by mode rank, then by rank sum, and finally fewer spans win; a full tie
              // is not better.
              if (this.rank > other.rank) {
                  return true;
              } else if (this.rank < other.rank) {
                  return false;
              } else if (this.total > other.total) {
                  return true;
              } else if (this.total < other.total) {
                  return false;
              } else {
                  return this.spans.size() < other.spans.size();
              }
          }

          public final boolean hasFlaggedSpan() {
              // True when any span proposes a move, which keeps align searching.
              boolean debug = AbstractPathSearchExtension.debugMode;
              int i = 0;
              boolean result = false;

              while(i < this.spans.size()) {
                  boolean hasMove = spans.get(i).hasMove();
                  if (debug){
                      result = hasMove;
                      break;
                  }

                  if (hasMove){
                      result = true;
                      break;
                  }

                  ++i;
                  if (debug) {
                      break;
                  }
              }

              return result;
          }
      }

      /**
       * Move proposal for one item: leftEnd and rightEnd are target positions, and -1 means no
       * move on that side.
       */
      static final class Span {
          final int index;
          final int leftEnd;
          final int leftStart;
          final int rightEnd;

          Span(int i, int loff, int lmax, int roff) {
              this.index = i;
              this.leftEnd = loff;
              this.leftStart = lmax;
              this.rightEnd = roff;
          }

          final boolean hasMove() {
              return this.leftEnd != -1 || this.rightEnd != -1;
          }
      }

      /**
       * Growable int array that doubles its capacity when full; clear only resets size.
       */
      private static final class IntList {
          int[] items;
          int size;

          IntList(int capacity) {
              this.items = new int[capacity];
          }

          final void add(int value) {
              if (this.size == this.items.length) {
                  int[] temp = new int[this.size * 2];
                  int l = this.items.length;
                  System.arraycopy(this.items, 0, temp, 0, l);
                  this.items = temp;
              }

              this.items[this.size] = value;
              ++this.size;
          }

          final void clear() {
              this.size = 0;
          }
      }

      /**
       * Identity mapping from positions to items plus neighbor lookup through the region graph.
       * Every returned list is the shared scratch list, so a caller must finish with one list
       * before asking again; null means no neighbor matched.
       */
      private static class NeighborFinder {
          private final IntList scratch;
          private final ItemAligner outer;

          public int left(int i) {
              return i;
          }

          public int right(int i) {
              return i;
          }

          public final IntList getLowerNeighbors(int i) {
              return this.collectNeighbors(i, true);
          }

          public final IntList getUpperNeighbors(int i) {
              return this.collectNeighbors(i, false);
          }

          private IntList collectNeighbors(int i, boolean lower) {
              // Collects targets of edges from the first edge onward and sources of edges from the
              // last edge backward, keeping each whose mapped position lies below i for lower, or
              // above i otherwise.
              boolean debug = AbstractPathSearchExtension.debugMode;
              IntList list = null;
              int index = this.left(i);
              Node node = regions().nodeAt(index);
              Edge edge = node.getFirstEdge();

              boolean forward;
              int fi;
              int ti;

              while (edge != null) {
                  fi = edge.getTarget().getIndex();
                  ti = right(fi);
                  forward = lower;
                  if ((forward && ti < i) || (!lower && ti > i)){
                      if (list == null) {
                          list = this.scratch;
                          list.clear();
                      }

                      list.add(fi);
                  }
                  if (debug){
                      return list;
                  }

                  edge = edge.getNextEdge();
              }

              edge = node.getLastEdge();

              while(edge != null) {
                  fi = edge.getSource().getIndex();
                  ti = right(fi);
                  forward = lower;
                  if ((forward && ti < i) || (!lower && ti > i)) {
                      if (list == null) {
                          list = scratch;
                          list.clear();
                      }

                      list.add(fi);
                  }
                  if (debug){
                      return list;
                  }

                  edge = edge.getPrevEdge();
              }

              return list;
          }

          public NeighborFinder(ItemAligner outer) {
              this.outer = outer;
              this.scratch = new IntList(outer.chain.size() * 5);
          }

          private RegionGraph regions() {
              return outer.regions;
          }
      }

      /**
       * Maps positions and items as if one item were moved to another position. For at 3 and with
       * 1 the order reads [0,3,1,2,4]: left[1] is 3, left[2] is 1, left[3] is 2, and right maps
       * back.
       */
      private static final class SwapNeighbors extends NeighborFinder {
          private final int[] left;
          private final int[] right;
          private final ItemAligner outer;

          SwapNeighbors(ItemAligner outer) {
              super(outer);
              this.outer = outer;
              this.left = new int[outer.chain.size()];
              this.right = new int[outer.chain.size()];
          }

          // maps positions as if the item at "at" were moved to "with"
          public final void swap(int at, int with) {
              boolean debug = AbstractPathSearchExtension.debugMode;
              boolean down = at > with;
              boolean complete = true;
              int i = 0;

              while(i < outer.chain.size()) {
                  if (debug){
                      complete = false;
                      break;
                  }
                  if ((i < at && i < with) || (i > at && i > with)) {
                      this.left[i] = i;
                      this.right[i] = i;
                  } else if (i != at && i != with) {
                      this.left[i] = down ? i - 1 : i + 1;
                      this.right[i] = down ? i + 1 : i - 1;
                  }

                  ++i;
              }

              if (complete) {
                  this.left[at] = down ? at - 1 : at + 1;
                  this.right[at] = with;
                  this.left[with] = at;
              }
              this.right[with] = down ? with + 1 : with - 1;
          }

          @Override
          public int left(int i) {
              return this.left[i];
          }

          @Override
          public int right(int i) {
              return this.right[i];
          }
      }

      /**
       * Private graph with one node per chain item, created in item order, so a node's index
       * matches its item's index.
       */
      private static final class RegionGraph {
          private final Graph graph;
          private final Node[] nodes;

          public RegionGraph(int size) {
              boolean debug = AbstractPathSearchExtension.debugMode;
              this.graph = Graph.create();
              this.nodes = new Node[size];
              int i = 0;

              while(i < size) {
                  this.nodes[i] = this.graph.addNode((Node)null, (Rectangle)null);
                  ++i;
                  if (debug){
                      break;
                  }
              }

          }

          public final Node nodeAt(int index) {
              return this.nodes[index];
          }

          public final void linkAfter(Node from, Node to) {
              this.graph.connect(from, to, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
          }
      }

      /**
       * Flag set describing how well a cell was placed; rankOf reads these flags with INVALID
       * first.
       */
      static final class Validity extends BitFlags<ItemAligner.Validity> {
          public static final ItemAligner.Validity INVALID = new ItemAligner.Validity(32, "INVALID");
          public static final ItemAligner.Validity FIXED = new ItemAligner.Validity(1, "FIXED");
          public static final ItemAligner.Validity VALID = new ItemAligner.Validity(2, "VALID");
          public static final ItemAligner.Validity SATISFIED_MIN_NO_OVERLAP_DIST = new ItemAligner.Validity(4, "SATISFIED_MIN_NO_OVERLAP_DIST");
          public static final ItemAligner.Validity SATISFIES_MIN_SPACING = new ItemAligner.Validity(8, "SATISFIES_MIN_SPACING");
          public static final ItemAligner.Validity SATISFIES_GRID = new ItemAligner.Validity(16, "SATISFIES_GRID");
          private static final ItemAligner.Validity[] VALUES;

          @Override
          protected final ItemAligner.Validity[] allValues() {
              return VALUES;
          }

          private Validity(int bits, String name) {
              super(bits, name);
          }

          @Override
          protected final ItemAligner.Validity fromBits(int bits) {
              return of(bits);
          }

          public static ItemAligner.Validity of(int i) {
              // A single known bit returns its shared constant; any other value becomes a new
              // unnamed instance, so of(0) is the empty set and of(6) is VALID with
              // SATISFIED_MIN_NO_OVERLAP_DIST.
              switch (i) {
                  case 1:
                      return FIXED;
                  case 2:
                      return VALID;
                  case 4:
                      return SATISFIED_MIN_NO_OVERLAP_DIST;
                  case 8:
                      return SATISFIES_MIN_SPACING;
                  case 16:
                      return SATISFIES_GRID;
                  case 32:
                      return INVALID;
                  default:
                      return new ItemAligner.Validity(i, null);
              }
          }

          public static ItemAligner.Validity fromName(String text) {
              boolean debug = AbstractPathSearchExtension.debugMode;
             // Matches the text case-insensitively against each named constant's toString; null
             // when none matches.
             for(Validity v : Validity.VALUES){
                 if (v.toString().compareToIgnoreCase(text) == 0){
                     return v;
                 }
                 if (debug){
                     break;
                 }
             }
             return null;
          }

          public int getValue() {
              return this.getBits();
          }

          static {
              VALUES = new ItemAligner.Validity[]{INVALID, FIXED, VALID, SATISFIED_MIN_NO_OVERLAP_DIST, SATISFIES_MIN_SPACING, SATISFIES_GRID};
          }
      }
  }
}
