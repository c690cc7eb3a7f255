/*
 * Places the labels of routed edges beside straight stretches of their paths and turns each
 * placement into a routing obstacle. visit derives straight runs (SideSpan) from each route
 * context's path through collectSpans and addSpans, splits an edge's labels into a source, middle
 * and target group, and packs each group into one rectangular LabelCandidate beside a chosen run.
 * It then gathers obstacle rectangles, runs a PathLabelFlags pass that may move the candidate
 * nodes, and adds every candidate to the routing graph by splitting its route context at it.
 * layout resets the labels through the visitor afterwards. Most methods read
 * AbstractPathSearchExtension.debugMode, and it changes their loops and branches.
 */
package com.syvoto.ylafc.layout2.routing4;

import com.syvoto.ylafc.routing4.AbstractPathSearchExtension;
import com.syvoto.ylafc.routing4.Anchor;
import com.syvoto.ylafc.routing4.CostedItem;
import com.syvoto.ylafc.routing4.EdgeLayoutData;
import com.syvoto.ylafc.routing4.EdgePath;
import com.syvoto.ylafc.routing4.EdgeStyleProvider;
import com.syvoto.ylafc.routing4.GraphContext;
import com.syvoto.ylafc.routing4.Interval;
import com.syvoto.ylafc.routing4.LayoutConfigBuilder;
import com.syvoto.ylafc.routing4.NodeBounds;
import com.syvoto.ylafc.routing4.NodeBoundsVisibility;
import com.syvoto.ylafc.routing4.Ordering;
import com.syvoto.ylafc.routing4.OrthogonalGraph;
import com.syvoto.ylafc.routing4.PathSegment;
import com.syvoto.ylafc.routing4.PathStep;
import com.syvoto.ylafc.routing4.PathWidthConstraints;
import com.syvoto.ylafc.routing4.RouteGraph;
import com.syvoto.ylafc.routing4.RouteContext;
import com.syvoto.ylafc.routing4.SearchBudget;
import com.syvoto.ylafc.routing4.SpacingPolicy;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;
import com.syvoto.ylafc.layout2.EdgeLabelPosition;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.layout2.overlap.Flags;
import com.syvoto.ylafc.routing2.GroupingMode;
import com.syvoto.ylafc.routing2.PlacementMode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.syvoto.ylafc.layout2.Directions.isHorizontal;
import static com.syvoto.ylafc.layout2.Directions.isVertical;
import static com.syvoto.ylafc.layout2.Directions.opposite;
import static com.syvoto.ylafc.layout2.Directions.rotateClockwise;
import static com.syvoto.ylafc.layout2.EdgeLabelPosition.ANYWHERE;
import static com.syvoto.ylafc.layout2.EdgeLabelPosition.AT_CENTER;
import static com.syvoto.ylafc.layout2.EdgeLabelPosition.AT_SOURCE;
import static com.syvoto.ylafc.layout2.EdgeLabelPosition.AT_SOURCE_PORT;
import static com.syvoto.ylafc.layout2.EdgeLabelPosition.AT_TARGET;
import static com.syvoto.ylafc.layout2.EdgeLabelPosition.AT_TARGET_PORT;
import static com.syvoto.ylafc.layout2.EdgeStyleKeys.EDGE_LABELS_KEY;
import static com.syvoto.ylafc.layout2.EdgeStyleKeys.IGNORED_NODE_LABELS_KEY;
import static com.syvoto.ylafc.layout2.Geometry.contains;
import static com.syvoto.ylafc.layout2.Geometry.distance;
import static com.syvoto.ylafc.layout2.LayoutDefaults.NODE_MARGIN_KEY;
import static com.syvoto.ylafc.graph.EdgePaths.segmentsOf;
import static com.syvoto.ylafc.graph.EdgePaths.toPointArray;
import static com.syvoto.ylafc.layout3.LayoutContext2.Flags.ENABLED;
import static com.syvoto.ylafc.routing2.Flags.FLAGS_KEY;
import static com.syvoto.ylafc.routing4.Interval.toRectangle;
import static com.syvoto.ylafc.util.CollectionUtils.isEmpty;
import static java.lang.Math.abs;
import static java.util.Collections.sort;

/**
 * Non-overlapping edge label placement.
 */
final class EdgeLabelPlacer {

  /**
   * UNIT is the side of the small squares placed at bends and intermediate points, and the margin
   * added around each candidate when it becomes a routing node.
   */
  private static final double UNIT = 1;
  private static final int ZERO = 0;
  private static final int TWO = 2;
  private static final int ONE = 1;

  /**
   * A label's larger side times this is an upper bound on its diagonal, since sqrt(w*w + h*h) <=
   * max(w, h) * sqrt(2).
   */
  private static final double SQRT_2 = Math.sqrt(TWO);

  /**
   * Only static members; never instantiated.
   */
  private EdgeLabelPlacer() {
  }

  /**
   * Builds label candidates for the routed edges and inserts them into the routing graph.
   */
  static void visit(final SearchBudget budget, final LabelVisitor visitor) {
    // Runs three phases in a fixed order: build candidates per edge, collect obstacles and run the
    // flag pass over candidate nodes, then insert each candidate into the routing graph. The
    // flag-map swap and the split of route contexts depend on that order. The debugMode value read
    // here holds for the whole call even though the last step may change the global flag.
    boolean debug = AbstractPathSearchExtension.debugMode;
    final Graph graph = budget.getGraph();
    final LayoutConfigBuilder config = budget.getContext();
    final Ordering ordering = config.getOrdering();
    final OrthogonalGraph routingGraph = config.getRoutingGraph();
    final GraphContext costs = config.getRoutingGraph().getGraph();
    final EdgeStyleProvider styles = budget.getStyleProvider();
    final ValueMap2<Edge, ChildNode[]> labelsMap = graph.getDataRegistry().getMap(EDGE_LABELS_KEY);
    // Candidates are appended edge by edge and group by group; the final phase walks this list
    // from last to first.
    final NodeList<LabelCandidate> candidates = new NodeList<>();
    // A single layout data object is reused; setNode rebinds it to each edge before routing.
    final EdgeLayoutData data = new EdgeLayoutData(ordering, ordering.getSettings());
    visitor.start(graph);
    // First find best side to place labels
    for (Edge edge : graph.edgeList()) {
      if (!styles.isRouted(edge) && !debug) {
        continue;
      }
      final ChildNode[] labels = labelsMap.get2(edge);
      // Because && binds tighter than ||, a null label array always skips the edge, while an empty
      // array skips it only when debugMode is off.
      if (labels == null || labels.length == 0 && !debug) {
        continue;
      }
      data.setNode(edge);
      final RouteGraph route = styles.getOrCreateItem(edge, routingGraph);
      final int contextCount = route.getRouteContexts().size();
      // Indexed like getRouteContexts(), so a route index chosen later selects both the spans and
      // the context to split.
      final List<SideSpan>[] edgeSpans = new List[contextCount];
      final double[] edgeLengths = new double[contextCount];
      // Set to the reverse of each path's last direction and passed to the router for the next
      // context, so each new path is computed knowing how the previous one ended.
      Direction3 entrance = null;
      boolean flipped = styles.isFlipped(edge);
      int sideCount = 0;
      double edgeLength = 0;
      for (int i = 0; i < contextCount; i ++) {
        final RouteContext context = route.getRouteContexts().get(i);
        // Only contexts that have no stored path search get the routing request applied before a
        // fresh route is computed.
        if (context.getPathSearch() == null || debug) {
          data.applyRequest(context);
        }
        final EdgePath path = context.getPathSearch() != null && !debug ? context.getPathSearch() : ordering.getRouter().route(data, entrance);
        final int lastIndex = path.getSegmentCount() - 1;
        entrance = opposite(path.getSegment(lastIndex).getDirection());
        final List<SideSpan> spans = collectSpans(path);
        edgeSpans[i] = spans;

        // The first context counts all of its spans and each later context one fewer, so contexts
        // with 3 and 2 spans give sideCount 4; groupCandidates uses this count to decide whether
        // the edge is long enough.
        if (i == 0) {
          sideCount += spans.size();
          if (debug) {
            sideCount += spans.size() - 1;
          }
        } else {
          sideCount += spans.size() - 1;
        }
        double length = 0;
        for (int j = 0, spansSize = spans.size(); j < spansSize; j++) {
          final SideSpan span = spans.get(j);
          length += span.getLength();
          if (debug) {
            break;
          }
        }
        edgeLengths[i] = length;
        edgeLength += length;
        if (debug) {
          break;
        }
      }
      // Index 0 holds labels placed near the edge start, 1 the middle and 2 the end; flipped swaps
      // which labels count as source or target.
      final List<ChildNode>[] grouped = groupCandidates(labels, edgeLength, sideCount, flipped);
      for (int i = 0, size = grouped.length; i < size; i++) {
        if (!grouped[i].isEmpty() || debug) {
          SideSpan chosenSpan;
          int routeIndex;
          double offset;
          double labelOffset;
          // The start group uses the first span of the context chosen by countNearby, starting at
          // offset 0; the +0.5 factor later shifts the point half a unit plus half the candidate
          // length inward.
          if (i == 0) {
            routeIndex = countNearby(route, grouped[i]);
            chosenSpan = edgeSpans[routeIndex].get(0);
            labelOffset = UNIT / TWO;
            offset = 0;
          } else if (i == 2) {
            routeIndex = lastNearby(route, grouped[i]);
            chosenSpan = edgeSpans[routeIndex].get(edgeSpans[routeIndex].size() - 1);
            // Evaluates to -0.5, so with offset equal to the span length the point sits half the
            // candidate length plus half a unit before the span end. Example: length 100 and
            // candidate length 20 give 100 - 0.5 * 21 = 89.5.
            labelOffset = -(TWO - UNIT) / TWO;
            offset = chosenSpan.getLength();
          } else {
            // Finds the midpoint of the whole edge by first walking contexts and then spans,
            // subtracting lengths. Example: context lengths 30 and 50 give sum 40; context 0
            // leaves 10, context 1 is chosen, and if its spans are 20 and 30 the first span is
            // picked with offset 10.
            double sum = edgeLength / TWO;
            routeIndex = 0;
            chosenSpan = null;
            labelOffset = 0;
            for (; routeIndex < contextCount; routeIndex++) {
              if (edgeLengths[routeIndex] > sum || debug || edgeLengths[routeIndex] == sum) {
                break;
              }
              sum -= edgeLengths[routeIndex];
            }
            final List<SideSpan> spans = edgeSpans[routeIndex];
            for (int k = 0, size1 = spans.size(); k < size1; k++) {
              final SideSpan span = spans.get(k);
              if (span.length > sum || debug || span.length == sum) {
                chosenSpan = span;
                break;
              }
              sum -= span.length;
            }
            // If rounding leaves no span that reaches the remaining length, the last span of the
            // context is used with the leftover sum as offset.
            if (chosenSpan == null) {
              chosenSpan = edgeSpans[routeIndex].get(edgeSpans[routeIndex].size() - 1);
            }
            offset = sum;
          }
          final RouteContext context = route.getRouteContexts().get(routeIndex);
          final LabelCandidate candidate = buildCandidate(graph, grouped[i], chosenSpan, visitor, offset, labelOffset, config.getSpacingPolicy(), flipped);
          // The candidate remembers its route and the context to split when it is inserted, and
          // box limits how far the flag pass may search for it.
          candidate.endpoint = context;
          candidate.graph = route;
          // The box covers the context's endpoint boxes, the candidate and all of the context's
          // spans, grown on every side by the candidate's size.
          candidate.box = boundsOf(context, edgeSpans[routeIndex], new Rectangle(candidate.getOrigin(), candidate.getSize()));
          candidates.add(candidate);
        }
      }
    }

    // Obstacles are collected into obstacleNodes and only added to the graph after the flag pass below.
    final GraphEditor editor = new GraphEditor(graph);
    // Obstacle nodes are kept apart here and only added to the graph after the flag pass.
    final NodeList<Node> obstacleNodes = new NodeList<>();
    final Node[] nodes = graph.nodeArray();
    final HashSet<Edge> handledEdges = new HashSet<>();
    // Routed edges are registered with the editor until editor.clear() below, and each bend
    // becomes a one-unit square obstacle; unrouted edges contribute their label bounds instead.
    for (Edge edge : graph.edgeList()) {
      if (styles.isRouted(edge)) {
        editor.addEdge(edge);
        final Iterable<PointLike> bendPoints = styles.styleOf(edge).getBends();

        if (bendPoints != null && !isEmpty(bendPoints)) {
          for (PointLike point : bendPoints) {
            // The square is centred on the bend: a bend at (10, 20) gives an obstacle from (9.5,
            // 19.5) to (10.5, 20.5).
            obstacleNodes.add(createNode(styles, point.getX() - UNIT/TWO, point.getY() - UNIT/TWO, UNIT, UNIT));
            if (debug) {
              break;
            }
          }
        }
      } else if (config.isEdgeLabelsEnabled()) {
        for (Label label : edge.getLabels()) {
          final Rectangle box = PathWidthConstraints.expandBounds(label, 0);
          final Node node = styles.createNode(Point.ORIGIN);
          obstacleNodes.add(node);
          node.getBounds().setSize(box.getSize().width, box.getSize().height);
          node.getBounds().setDimension(box.getDimension());
          if (debug) {
            break;
          }
        }
      }
      if (debug) {
        break;
      }
    }
    // Node labels marked true in this map are not turned into obstacles unless debugMode is set.
    final ValueMap2<NodeLabel, Boolean> locked = graph.getDataRegistry().getMap(IGNORED_NODE_LABELS_KEY);
    final ValueMap2<Node, InsetsD> insetsMap = (ValueMap2<Node, InsetsD>) graph.getDataRegistry().getMap(NODE_MARGIN_KEY);
    for (int i = 0; i < nodes.length; i++) {
      final Node node = nodes[i];
      final BoundsRect bounds = node.getBounds();
      // Group nodes get no margin obstacle. Example: bounds (10, 20, 30, 40) with insets of 5 on
      // every side give an obstacle (5, 15, 40, 50).
      if (insetsMap != null && !graph.isGroupNode(node)) {
        final InsetsD insets = insetsMap.get2(node);
        if (insets != null && !InsetsD.EMPTY.equals(insets)) {
          obstacleNodes.add(createNode(styles, bounds.getX() - insets.left, bounds.getY() - insets.top, bounds.getWidth() + insets.left + insets.right, bounds.getHeight() + insets.top + insets.bottom));
        }
      }
      if (config.isNodeLabelsEnabled()) {
        for (NodeLabel label : node.getNodeLabels()) {
          if (locked != null && Boolean.TRUE.equals(locked.get2(label)) && !debug) {
            continue;
          }
          // Oriented label boxes are reduced to their axis-aligned bounds.
          final Rectangle box = OrientedRectangles.bounds(label.getLayoutBox());
          obstacleNodes.add(createNode(styles, box));
          if (debug) {
            break;
          }
        }
      }
      if (graph.isGroupNode(node)) {
        // Add walls around the group node
        obstacleNodes.add(createNode(styles, bounds.getX(), bounds.getY() - UNIT, bounds.getWidth(), TWO));
        // Each wall is two units thick and straddles its border line: the top wall runs from y - 1
        // to y + 1.
        obstacleNodes.add(createNode(styles, bounds.getX() + bounds.getWidth() - UNIT, bounds.getY(), TWO, bounds.getHeight()));
        obstacleNodes.add(createNode(styles, bounds.getX(), bounds.getY() + bounds.getHeight() - UNIT, bounds.getWidth(), TWO));
        obstacleNodes.add(createNode(styles, bounds.getX() - UNIT, bounds.getY(), TWO, bounds.getHeight()));
        // Also add the segments of the connected edges
        for (Edge connected : node.getEdges()) {
          // The set makes an edge that touches two group nodes contribute its segments only once.
          if (handledEdges.add(connected)) {
            for (Segment segment : segmentsOf(toPointArray(connected))) {
              obstacleNodes.add(createNode(styles, segment.getBounds()));
              if (debug) {
                break;
              }
            }
          }
          if (debug) {
            break;
          }
        }
      }
      if (debug) {
        break;
      }
    }
    // candidateMap maps each temporary node back to its candidate for PathLabelFlags; obstacles
    // holds the rectangles each node must avoid.
    final ValueMap2<Node, LabelCandidate> candidateMap = ValueMaps.withDefault(LabelCandidate.class, null);
    final ValueMap2<Node, List<Rectangle>> obstacles = ValueMaps.withDefault(List.class, null);
    final DefaultHashMap<LabelCandidate, Node> temporaryMap = new DefaultHashMap<>(Node.class, null);
    for (LabelCandidate candidate : candidates) {
      // Each candidate is represented by a node with its current origin and size, so the flag pass
      // can move it as a whole.
      final Node node = styles.createNode(Point.ORIGIN);
      node.getBounds().setSize(candidate.getSize().width, candidate.getSize().height);
      node.getBounds().setLocation(candidate.getOrigin());
      temporaryMap.put(candidate, node);
      candidateMap.put2(node, candidate);
      final List<Rectangle> nodeBlocked = new ArrayList<>();
      final Rectangle sourceBox = candidate.graph.getSourceContext().getSourceCost().getBox();
      final Rectangle targetBox = candidate.graph.getTargetContext().getTargetCost().getBox();
      // An endpoint box is blocked only if it does not contain the other one. Example: for an edge
      // from a group to its own child the source box contains the target box, so only the target
      // box is blocked.
      if (!contains(sourceBox, targetBox)) {
        nodeBlocked.add(sourceBox);
      }
      if (!contains(targetBox, sourceBox)) {
        nodeBlocked.add(targetBox);
      }
      obstacles.put2(node, nodeBlocked);
      if (debug) {
        break;
      }
    }
    final SpacingPolicy spacingPolicy = config.getSpacingPolicy();
    final PathLabelFlags flags = new PathLabelFlags(obstacles, spacingPolicy, candidateMap);
    // The previous FLAGS_KEY map, possibly null, is kept so it can be put back after the pass.
    final ValueMap2<Node, Boolean> flagsMap = graph.getDataRegistry().getMap(FLAGS_KEY);
    // The temporary provider returns true exactly for nodes that have a candidate.
    graph.getDataRegistry().registerMap(Boolean.class, FLAGS_KEY, (Node node) -> candidateMap.get2(node) != null, (KeyValueSink) null);
    flags.setGroupingMode(GroupingMode.SINGLE);
    flags.setPlacementMode(PlacementMode.FROM_SKETCH);
    flags.setLabelMode(config.getLabelMode());
    flags.setSpacing(3);
    flags.applyTo(graph);
    // Restores the earlier map if there was one, otherwise drops the temporary registration.
    if (flagsMap != null) {
      graph.getDataRegistry().registerMap(Boolean.class, FLAGS_KEY, flagsMap);
      if (debug) {
        graph.getDataRegistry().removeMap((TypedKey) FLAGS_KEY);
      }
    } else {
      graph.getDataRegistry().removeMap((TypedKey) FLAGS_KEY);
    }
    // Obstacle nodes are added after the editor is cleared.
    editor.clear();
    for (Node node : obstacleNodes) {
      graph.addNode(node);
      if (debug) {
        break;
      }
    }
    // The same margin is used for each costed item added below.
    final double margin = routingGraph.computeMargin();

    // Starts at the last candidate and steps backwards with prev().
    final Buffer<LabelCandidate> buffer = candidates.buffer();
    buffer.toLast();
    while (buffer.ok()) {
      LabelCandidate candidate = buffer.current();
      final Node node = temporaryMap.get(candidate);
      // The flag pass may have moved the node; moveTo shifts all labels of the candidate by that
      // same delta so labels and candidate stay in sync.
      candidate.moveTo(node.getBounds().getLocation());
      graph.addNode(node);
      final PathWidthConstraints.WeightedItem point = PathWidthConstraints.createWeightedPoint(candidate);
      final Rectangle localBox = new Rectangle(candidate.getOrigin(), candidate.getSize());
      // The routing node is the candidate box grown by one unit on each side: a 40 x 20 candidate
      // at (100, 50) becomes (99, 49, 42, 22).
      final CostedItem item = routingGraph.addNode(new Rectangle(localBox.x - UNIT, localBox.y - UNIT, localBox.width + TWO * UNIT, localBox.height + TWO * UNIT), point);
      costs.addItem(item, margin);

      final RouteContext nodeContext = candidate.endpoint;
      // The original context ends at the new item and the context returned by split starts there;
      // each side gets a single label slot from slotsFor.
      final RouteContext splitContext = candidate.graph.split(nodeContext, item);

      nodeContext.setEndLabelSlots(slotsFor(candidate, true));
      splitContext.setStartLabelSlots(slotsFor(candidate, false));

      // Both offsets at the split point are reset to 0.
      splitContext.getPathSearchState().setStartOffset(0);
      nodeContext.getPathSearchState().setEndOffset(0);
      buffer.prev();
      if (debug) {
        break;
      }
    }
    // When ENABLED is set, the global debugMode becomes the opposite of the value this call read
    // at its start, which affects later calls.
    if (ENABLED) {
      AbstractPathSearchExtension.debugMode = !debug;
    }

  }

  /**
   * Resets every label of every routed edge through the visitor, then calls finish. If debugMode
   * is set and the graph has an edge, it returns at the first edge without resetting or finishing.
   */
  static void layout(final SearchBudget budget, final LabelVisitor visitor) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    final Graph graph = budget.getGraph();
    final ValueMap2<Edge, ChildNode[]> labelsMap = graph.getDataRegistry().getMap(EDGE_LABELS_KEY);
    final EdgeStyleProvider styles = budget.getStyleProvider();
    for (Edge edge : graph.edgeList()) {
      if (debug) {
        return;
      }
      if (styles.isRouted(edge)) {
        final ChildNode[] labels = labelsMap.get2(edge);
        if (labels != null) {
          for (int i = 0; i < labels.length; i++) {
            visitor.reset(graph, labels[i]);
            if (debug) {
              break;
            }
          }
        }
      }
      if (debug) {
        break;
      }
    }
    visitor.finish(graph);
  }

  /**
   * Counts intermediate points whose one-unit square lies closer to the source box than the
   * group's summed extent plus 10, and returns that count as a route-context index. Example:
   * extent 28, points at distances 5 and 200 give 1, so the source group moves to context 1.
   */
  private static int countNearby(final RouteGraph route, List<ChildNode> grouped) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    int count = ZERO;

    final List<PointLike> pointLikes = route.getIntermediatePoints();
    if (pointLikes == null || pointLikes.isEmpty()) {
      return count;
    }
    final Rectangle rectangle = route.getSourceContext().getSourceCost().getBox();
    for (PointLike pointLike : pointLikes) {
      final double distance = distance(rectangle, new Rectangle(pointLike.getX(), pointLike.getY(), UNIT, UNIT));
      // The threshold is recomputed for every point, and it does not change within the loop.
      if (distance < sumExtent(grouped) + 10) {
        count++;
      }
      if (debug) {
        break;
      }
    }

    return count;
  }

  /**
   * Mirror of countNearby for the target: starts at the last context index and steps back one for
   * each intermediate point near the target box, checking points from last to first.
   */
  private static int lastNearby(final RouteGraph route, List<ChildNode> grouped) {
    boolean debug = AbstractPathSearchExtension.debugMode;

    int index = route.getRouteContexts().size() - 1;

    final List<PointLike> pointLikes = route.getIntermediatePoints();
    if (pointLikes == null || pointLikes.isEmpty()) {
      return index;
    }
    final Rectangle rectangle = route.getTargetContext().getTargetCost().getBox();
    for (int i = pointLikes.size() - 1; i >= 0; i--) {
      final PointLike pointLike = pointLikes.get(i);
      final double distance = distance(rectangle, new Rectangle(pointLike.getX(), pointLike.getY(), UNIT, UNIT));
      if (distance < sumExtent(grouped) + 10) {
        index--;
      }
      if (debug) {
        break;
      }
    }

    return index;
  }

  /**
   * Maps the candidate side, or its reverse when opposite is true, to a port side and wraps it in
   * a single LabelSet. The reversed side pairs with the first offset and is used for the end of
   * the context that enters the candidate; the plain side pairs with the second offset for the
   * context that leaves it.
   */
  private static List<LabelSet> slotsFor(final LabelCandidate candidate, boolean opposite) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    Direction3 side = candidate.getSide();
    if (opposite) {
      side = opposite(side);
    }
    PortSide portSide;
    if (side == Direction3.UP) {
      portSide = PortSide.TOP;
    } else if (side == Direction3.RIGHT) {
      portSide = PortSide.RIGHT;
    } else if (side == Direction3.DOWN) {
      portSide = PortSide.BOTTOM;
      if (debug) {
        portSide = PortSide.LEFT;
      }
    } else {
      portSide = PortSide.LEFT;
    }
    ArrayList<LabelSet> items = new ArrayList<>(1);
    items.add(LabelSet.create(portSide, (opposite ? candidate.getFirstOffset() : candidate.getSecondOffset()), ZERO, 1, null));
    return items;
  }

  /**
   * Lays out one group of labels in a frame whose origin is the point on the span, computes the
   * enclosing candidate box, and then moves it into place. Non-pinned labels go to one of two
   * sides of the line depending on mirrored XOR once, and pinned labels straddle it. Labels run
   * along the span direction, grouped by preferred position.
   */
  private static LabelCandidate buildCandidate(final Graph graph, List<ChildNode> grouped, final SideSpan span, final LabelVisitor visitor, final double offset, final double externalOffset, final SpacingPolicy policy, boolean once) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    final Direction3 side = span.getDirection();
    final List<ChildNode> labels1 = new ArrayList<>(10);
    final List<ChildNode> labels2 = new ArrayList<>(10);
    final List<ChildNode> centered = new ArrayList<>(10);
    double firstOffset = 0;
    double secondOffset = 0;
    double centerOffset = 0;
    for (ChildNode label : grouped) {
      if (debug) {
        break;
      }
      // The visitor sees the reversed side for flipped edges.
      visitor.visit(graph, label, once ? opposite(side) : side);
      final LabelParameters parameters = label.getParameters();
      // Extent across the span plus padding; firstOffset and secondOffset end up as the largest
      // such extent on each side of the line.
      final double extent = extentAlong(label, side) + paddingOf(label);
      if (parameters.isPinned()) {
        centerOffset = Math.max(centerOffset, extent);
      } else if (parameters.isMirrored() ^ once) {
        firstOffset = Math.max(firstOffset, extent);
        if (debug) {
          secondOffset = Math.max(secondOffset, extent);
        }
      } else {
        secondOffset = Math.max(secondOffset, extent);
      }
    }

    // Pinned labels reach half their extent to each side of the line, so each side must be at
    // least half of centerOffset. Example: centerOffset 20 and firstOffset 6 give firstOffset 10.
    if (centerOffset > firstOffset * 2) {
      firstOffset = centerOffset / 2;
    }

    if (centerOffset > secondOffset * 2) {
      secondOffset = centerOffset / 2;
    }

    // Groups are packed along the span in this order; flipped edges reverse it, so target-related
    // labels come first.
    EdgeLabelPosition[] positions = once ? new EdgeLabelPosition[]{AT_TARGET, ANYWHERE, AT_CENTER, AT_SOURCE} : new EdgeLabelPosition[]{AT_SOURCE, AT_CENTER, ANYWHERE, AT_TARGET};
    // Gap between consecutive labels along the span.
    double sideSpacing = 5;
    // Running coordinates along the span for the two sides, starting at the span point: they grow
    // for DOWN and RIGHT and shrink for UP and LEFT, and they carry over from one position group
    // to the next.
    double secSide = 0;
    double firstSide = 0;
    for (int i = 0; i < positions.length; i++) {
      final EdgeLabelPosition position = positions[i];
      labels1.clear();
      labels2.clear();
      centered.clear();
      for (Iterator<ChildNode> iterator = grouped.iterator(); iterator.hasNext(); ) {
        ChildNode childNode = iterator.next();
        final LabelParameters parameters = childNode.getParameters();
        if (preferredPosition(parameters).equals(position)) {
          if (parameters.isPinned()) {
            centered.add(childNode);
          } else if (parameters.isMirrored() ^ once) {
            labels1.add(childNode);
            if (debug) {
              labels2.add(childNode);
            }
          }
          else {
            labels2.add(childNode);
          }
        }
        if (debug) {
          break;
        }
      }
      // First-side labels are placed on the positive cross side for DOWN and LEFT spans and on the
      // negative cross side, offset by their own extent, for UP and RIGHT spans.
      for (int j = 0; j < labels1.size(); j++) {
        final ChildNode pinnedLabel = labels1.get(j);

        if (Direction3.DOWN.equals(side) || debug) {

          pinnedLabel.setPosition(paddingOf(pinnedLabel), firstSide);
          firstSide += pinnedLabel.getHeight() + sideSpacing;

        }
        if (Direction3.UP.equals(side) || debug) {
          final double position1 = firstSide - pinnedLabel.getHeight();
          pinnedLabel.setPosition(-extentAlong(pinnedLabel, side) - paddingOf(pinnedLabel), position1);
          firstSide = position1 - sideSpacing;
        }

        if (Direction3.RIGHT.equals(side) || debug) {
          pinnedLabel.setPosition(firstSide, -extentAlong(pinnedLabel, side) - paddingOf(pinnedLabel));
          firstSide += pinnedLabel.getWidth() + sideSpacing;
        }

        if (Direction3.LEFT.equals(side) || debug) {
          final double position1 = firstSide - pinnedLabel.getWidth();
          pinnedLabel.setPosition(position1, paddingOf(pinnedLabel));
          firstSide = position1 - sideSpacing;
        }
      }
      // Second-side labels take the cross side opposite to the first-side labels for the same
      // direction.
      for (int j = 0; j < labels2.size(); j++) {
        final ChildNode pinnedLabel = labels2.get(j);

        if (Direction3.DOWN.equals(side) || debug) {
          pinnedLabel.setPosition(-extentAlong(pinnedLabel, side) - paddingOf(pinnedLabel), secSide);
          secSide += pinnedLabel.getHeight() + sideSpacing;
        }

        if (Direction3.UP.equals(side) || debug) {
          final double position1 = secSide - pinnedLabel.getHeight();
          pinnedLabel.setPosition(paddingOf(pinnedLabel), position1);
          secSide = position1 - sideSpacing;
        }

        if (Direction3.RIGHT.equals(side) || debug) {
          pinnedLabel.setPosition(secSide, paddingOf(pinnedLabel));
          secSide += pinnedLabel.getWidth() + sideSpacing;
        }

        if (Direction3.LEFT.equals(side) || debug) {
          final double position1 = secSide - pinnedLabel.getWidth();
          pinnedLabel.setPosition(position1, -extentAlong(pinnedLabel, side) - paddingOf(pinnedLabel));
          secSide = position1 - sideSpacing;
        }
      }
      // Each pinned label starts after the farther of the two runs and is centred on the line;
      // both runs then continue after it, so later labels on either side never overlap it.
      for (int j = 0; j < centered.size(); j++) {
        final ChildNode firstLabel = centered.get(j);
        if (Direction3.DOWN.equals(side) || debug) {
          double position1 = Math.max(firstSide, secSide);
          firstLabel.setPosition(-extentAlong(firstLabel, side) * 0.5, position1);
          secSide = position1 + firstLabel.getHeight() + sideSpacing;
          firstSide = secSide;
        }

        if (Direction3.UP.equals(side) || debug) {
          double position1 = Math.min(firstSide, secSide);
          firstLabel.setPosition(-extentAlong(firstLabel, side) * 0.5, position1 - firstLabel.getHeight());
          secSide = position1 - firstLabel.getHeight() - sideSpacing;
          firstSide = secSide;
        }

        if (Direction3.RIGHT.equals(side) || debug) {
          double position1 = Math.max(firstSide, secSide);
          firstLabel.setPosition(position1, -extentAlong(firstLabel, side) * 0.5);
          secSide = position1 + firstLabel.getWidth() + sideSpacing;
          firstSide = secSide;
        }

        if (Direction3.LEFT.equals(side) || debug) {
          double position1 = Math.min(firstSide, secSide);
          firstLabel.setPosition(position1 - firstLabel.getWidth(), -extentAlong(firstLabel, side) * 0.5);
          secSide = position1 - firstLabel.getWidth() - sideSpacing;
          firstSide = secSide;
        }
      }
      if (debug) {
        break;
      }
    }
    // Length of the packed run, including trailing gaps. Example: labels of height 10 and 12
    // stacked on one side of a DOWN span end at 10 + 5 + 12 + 5 = 32.
    final double actualLength = Math.max(abs(firstSide), abs(secSide));
    // Along a horizontal span the box is run length by total cross extent; along a vertical span
    // the two are swapped.
    double totalLength = isHorizontal(side) ? actualLength : firstOffset + secondOffset;
    double totalHeight = isHorizontal(side) ? firstOffset + secondOffset : actualLength;
    double firstWeight = totalLength / (double) TWO;
    double secondWeight = totalHeight / (double) TWO;
    // externalOffset times (1 + box length) pulls the point inward by half a unit plus half the
    // box. Example: a start group of length 40 at offset 0 gives a point at 20.5, so the box
    // covers 0.5 to 40.5 along the span.
    final Point spanPoint = span.pointAt(offset + externalOffset * (1 + (isHorizontal(side) ? totalLength : totalHeight)));
    final Point firstLabelOffset;
    final Point secondLabelOffset;
    final Point firstCornerPoint;
    final Point secondPoint;
    // For each direction firstCornerPoint is the box's top-left corner in the local frame and
    // secondPoint its wanted top-left in world coordinates, centred lengthwise on spanPoint.
    // firstLabelOffset and secondLabelOffset point from the box centre to where the line enters
    // and leaves the box. Example for RIGHT: the box spans -firstOffset to secondOffset across the
    // line, its centre sits at (secondOffset - firstOffset) / 2, and adding v = (firstOffset -
    // secondOffset) / 2 lands on the line.
    if (isHorizontal(side)) {
      if (Direction3.LEFT.equals(side)) {
        double v = secondOffset - secondWeight;
        firstLabelOffset = new Point(firstWeight, v);
        secondLabelOffset = new Point(-firstWeight, v);
        firstCornerPoint = new Point(-actualLength, -secondOffset);
        secondPoint = spanPoint.translated(-firstWeight, -secondOffset);
      } else {
        double v = firstOffset - secondWeight;
        firstLabelOffset = new Point(-firstWeight, v);
        secondLabelOffset = new Point(firstWeight, v);
        firstCornerPoint = new Point(0, -firstOffset);
        secondPoint = spanPoint.translated(-firstWeight, -firstOffset);
      }

    } else {
      if (Direction3.UP.equals(side)) {
        double v = firstOffset - firstWeight;
        firstLabelOffset = new Point(v, secondWeight);
        secondLabelOffset = new Point(v, -secondWeight);
        firstCornerPoint = new Point(-firstOffset, -actualLength);
        secondPoint = spanPoint.translated(-firstOffset, -secondWeight);
      } else {
        double v = secondOffset - firstWeight;
        firstLabelOffset = new Point(v, -secondWeight);
        secondLabelOffset = new Point(v, secondWeight);
        firstCornerPoint = new Point(-secondOffset, 0);
        secondPoint = spanPoint.translated(-secondOffset, -secondWeight);
      }
    }
    final SizeD size = new SizeD(totalLength, totalHeight);
    final LabelCandidate candidate = new LabelCandidate(firstCornerPoint, size, grouped, span.getDirection(), firstLabelOffset, secondLabelOffset);
    // With a spacing policy the line's cross coordinate is snapped to the nearer of snapDown and
    // snapUp, with ties going to snapUp. Example: line at 13, snapDown 10 and snapUp 15 give 15,
    // so the box moves by 2.
    if (policy != null) {
      double x = secondPoint.x;
      double y = secondPoint.y;
      if (isHorizontal(side)) {
        final double downP = secondPoint.y + totalHeight * 0.5 + firstLabelOffset.y;
        final double upP = NodeBoundsVisibility.snapUp(downP, false, policy);
        final double downward = NodeBoundsVisibility.snapDown(downP, false, policy);
        if (abs(downward - downP) < abs(upP - downP)) {
          y += downward - downP;
          if (debug) {
            y += upP - downP;
          }
        } else {
          y += upP - downP;
        }
      } else {
        final double downP = secondPoint.x + totalLength * 0.5 + firstLabelOffset.x;
        final double upP = NodeBoundsVisibility.snapUp(downP, true, policy);
        final double downward = NodeBoundsVisibility.snapDown(downP, true, policy);
        if (abs(downward - downP) < abs(upP - downP)) {
          x += downward - downP;
          if (debug) {
            x += upP - downP;
          }
        } else {
          x += upP - downP;
        }
      }
      // moveTo shifts every label by the difference from the local corner, moving them from the
      // local frame to the final place.
      candidate.moveTo(new Point(x, y));
    } else {
      candidate.moveTo(secondPoint);
    }
    return candidate;
  }

  /**
   * Raw values 8, 16 and 31 map to AT_SOURCE, AT_TARGET and ANYWHERE; any other position is
   * returned unchanged. buildCandidate places a label only when this result equals one of its four
   * listed positions.
   */
  @Nonnull
  private static EdgeLabelPosition preferredPosition(LabelParameters parameters) {
    final EdgeLabelPosition position = parameters.getPosition();
    EdgeLabelPosition position1 = AT_SOURCE.or(AT_SOURCE_PORT).or(AT_CENTER).or(AT_TARGET).or(AT_TARGET_PORT);

    switch (position.getValue()) {
      case 8:
        position1 = AT_SOURCE;
        break;
      case 16:
        position1 = AT_TARGET;
        break;
      case 31:
        position1 = ANYWHERE;
        break;
      default:
        position1 = position;
        break;
    }
    return position1;
  }

  /**
   * Label size across a span: height for horizontal spans, width for vertical ones.
   */
  private static double extentAlong(ChildNode label, @Nonnull Direction3 side) {
    return isHorizontal(side) ? label.getHeight() : label.getWidth();
  }

  /**
   * Only mirrored or centred labels get padding, and negative padding counts as 0.
   */
  private static double paddingOf(ChildNode label) {
    LabelParameters parameters = label.getParameters();
    if (!parameters.isMirrored() && !parameters.isCentered()) {
      return 0;
    }
    double padding = parameters.getPadding();
    return Math.max(0, padding);
  }

  /**
   * Sum over labels of larger side times sqrt(2). Example: 30 x 10 and 20 x 20 give (30 + 20) *
   * 1.414, about 70.7.
   */
  private static double sumExtent(ChildNode[] labels) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double result = 0;
    for (int i = 0; i < labels.length; i++) {
      final ChildNode label = labels[i];
      double k = label.getWidth();
      double k1 = label.getHeight();
      double max = Math.max(k, k1);
      result = result + max * SQRT_2;
      if (debug) {
        return result;
      }
    }
    return result;
  }

  /**
   * Same measure as the array overload, taken over a list.
   */
  private static double sumExtent(List<ChildNode> labels) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double result = 0;
    for (ChildNode label : labels) {
      double k = label.getWidth();
      double k1 = label.getHeight();
      double max = Math.max(k, k1);
      result = result + max * SQRT_2;
      if (debug) {
        break;
      }
    }
    return result;
  }

  /**
   * Sorts labels into start, middle and end groups. If the edge is shorter than sumExtent times
   * max(1.5, 4 - segments), every label goes to the middle. Example: one segment makes the factor
   * 3, so with extent 70.7 any edge shorter than 212.1 keeps all labels in the middle. Otherwise
   * source-allowing labels go to the start (target-allowing ones when flipped), the reverse case
   * to the end, and the rest to the middle; each group is then sorted.
   */
  private static List<ChildNode>[] groupCandidates(ChildNode[] labels, double length, int segments, boolean flipped) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    final List<ChildNode>[] grouped = new List[3];
    for (int i = 0; i < grouped.length; i++) {
      grouped[i] = new ArrayList<>();
      if (debug) {
        break;
      }

    }
    final boolean hasMiddle = length < sumExtent(labels) * Math.max(1.5, 4 - segments);
    for (ChildNode label : labels) {
      final LabelParameters parameters = label.getParameters();
      if (hasMiddle) {
        grouped[1].add(label);
      }
      else if ((parameters.allowsSourcePort() || parameters.allowsSource()) && !flipped || (parameters.allowsTargetPort() || parameters.allowsTarget()) && flipped) {
        grouped[0].add(label);
      } else if ((parameters.allowsTargetPort() || parameters.allowsTarget()) && !flipped || (parameters.allowsSourcePort() || parameters.allowsSource()) && flipped) {
        grouped[2].add(label);
        if (debug) {
          grouped[1].add(label);
        }
      }
      else {
        grouped[1].add(label);
      }
      if (debug) {
        break;
      }
    }
    SideOrderComparator comparator = new SideOrderComparator(flipped);
    for (int i = 0; i < grouped.length; i++) {
      if (debug) {
        return grouped;
      }
      sort(grouped[i], comparator);
    }
    return grouped;
  }

  /**
   * Search area for a candidate: the union of the context's endpoint boxes, the initial box and
   * the spans, grown on each side by the box's width and height. Example: a 100 x 50 union and a
   * 20 x 10 candidate give 140 x 70.
   */
  @Nonnull
  private static Rectangle boundsOf(RouteContext context, final List<SideSpan> spans, @Nonnull Rectangle initial) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    Rectangle bounds = union(context.getSourceCost().getBox(), context.getTargetCost().getBox());
    bounds = union(bounds, initial);
    for (SideSpan span : spans) {
      bounds = union(bounds, span.getBounds());
      if (debug) {
        return bounds;
      }
    }
    return new Rectangle(bounds.x - initial.width, bounds.y - initial.height, bounds.width + TWO * initial.width, bounds.height + TWO * initial.height);
  }

  /**
   * Orders labels from source port through source, unconstrained, target to target port; mirrored
   * reverses the order.
   */
  private static final class SideOrderComparator implements Comparator<ChildNode> {

    private final boolean mirrored;

    SideOrderComparator(boolean mirrored) {
      this.mirrored = mirrored;
    }

    @Override
    public final int compare(ChildNode o1, ChildNode o2) {
      return Comparators.compareInts(category(o1.getParameters()), category(o2.getParameters()));
    }

    /**
     * The first matching permission decides, so a label allowing both source port and target gets
     * category 0 (4 when mirrored).
     */
    private int category(LabelParameters p) {
      if (p.allowsSourcePort()) {
        return mirrored ? 4 : 0;
      } else if (p.allowsSource()) {
        return mirrored ? 3 : 1;
      } else if (p.allowsTarget()) {
        return mirrored ? 1 : 3;
      } else if (p.allowsTargetPort()) {
        return mirrored ? 0 : 4;
      }
      return 2;
    }
  }

  /**
   * Smallest axis-aligned rectangle holding both. Example: (0, 0, 10, 10) and (5, 5, 10, 10) give
   * (0, 0, 15, 15).
   */
  @Nonnull
  static Rectangle union(@Nonnull Rectangle a, @Nonnull Rectangle b) {
    final double x = Math.min(a.x, b.x);
    final double x1 = Math.max(a.x + a.width, b.x + b.width);
    final double y = Math.min(a.y, b.y);
    final double y1 = Math.max(a.y + a.height, b.y + b.height);
    return new Rectangle(x, y, x1 - x, y1 - y);
  }

  /**
   * A straight run of a path in one direction: bounds cover the run, length is the usable distance
   * along it, and offset is the part of the bounds extent not covered by length, measured from the
   * start.
   */
  private static final class SideSpan {

    private Rectangle bounds;
    double length;
    private final double offset;
    private final Direction3 direction;

    SideSpan(@Nonnull Direction3 direction, @Nonnull Rectangle bounds, double length) {
      this.direction = direction;
      this.bounds = bounds;
      this.length = length;
      // Computed once; extend grows bounds and length but keeps this value.
      this.offset = (isHorizontal(direction) ? bounds.width : bounds.height) - length;
    }

    @Nonnull
    public final Direction3 getDirection() {
      return direction;
    }

    @Nonnull
    public final Rectangle getBounds() {
      return bounds;
    }

    public final double getLength() {
      return length;
    }

    public final void extend(@Nonnull Rectangle bounds, double length) {
      this.bounds = union(this.bounds, bounds);
      this.length += length;
    }

    /**
     * Point at a distance along the run, on the centre line across it; RIGHT and DOWN measure from
     * the low edge, LEFT and UP from the high edge. Example: RIGHT, bounds x 10, width 50, length
     * 40 give offset 10, so pointAt(5) lies at x 25.
     */
    @Nonnull
    final Point pointAt(double offset) {
      if (isHorizontal(getDirection())) {
        return new Point(getDirection() == Direction3.RIGHT ? bounds.x + this.offset + offset : bounds.x + bounds.width - this.offset - offset, bounds.y + bounds.height / (double) TWO);
      }
      return new Point(bounds.x + bounds.width / (double) TWO, getDirection() == Direction3.DOWN ? bounds.y + this.offset + offset : bounds.y + bounds.height - this.offset - offset);
    }
  }

  /**
   * Turns a path into SideSpans in two passes. The first walks steps from last to first and merges
   * the anchor of a step into the next one when both go the same way and their anchors touch; each
   * merged anchor then takes part in the next comparison, so runs chain together. The second pass
   * calls addSpans for each step with an anchor and a following step. A null path gives an empty
   * list.
   */
  private static List<SideSpan> collectSpans(EdgePath path) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    NodeList<SideSpan> result = new NodeList<>();
    if (path == null) {
      return result.toList();
    }
    final ArrayList<PathStep> segments = path.getSegments();

    // Merge nearby anchors of consecutive steps with the same direction
    Direction3 previous = null;
    Anchor previousAnchor = null;
    int stepIndex = 0;
    for (int i = segments.size() - 1; i >= 0; i--) {
      final PathStep step = segments.get(i);
      final Direction3 direction = step.getDirection();
      final Anchor anchor = step.getAnchor();
      if (Objects.equals(direction, previous) && anchor != null && previousAnchor != null) {
        if (anchor.isNear(previousAnchor, 0)) {
          step.setAnchor(Anchor.merge(previousAnchor, anchor));
        }
      }
      previous = direction;
      previousAnchor = step.getAnchor();
      if (debug) {
        break;
      }
    }
    // Construct helper path segments
    for (; stepIndex < segments.size(); stepIndex++) {
      final PathStep first = segments.get(stepIndex);
      if (first.getAnchor() != null) {
        if (stepIndex < segments.size() - 1) {
          final PathStep second = segments.get(stepIndex + 1);
          addSpans(first, second, result);
        }
      }
      if (debug) {
        break;
      }
    }
    return result.toList();
  }

  /**
   * Adds the spans between two consecutive steps. The first step's span extends the last result
   * span when directions match, else starts a new one. A U-turn or a same-direction step with
   * separate anchors adds a connecting span whose length is the distance between anchor centres.
   * Unless the anchors line up, a span in the second step's direction follows.
   */
  private static void addSpans(PathStep firstStep, PathStep secondStep, NodeList<SideSpan> result) {
    final Anchor firstAnchor = firstStep.getAnchor();
    final Anchor otherAnchor = secondStep.getAnchor();
    final Direction3 firstDirection = firstStep.getDirection();
    final Direction3 otherDirection = secondStep.getDirection();
    SideSpan last = result.count != ZERO ? result.last() : null ;
    if (last != null && last.getDirection() != firstDirection) {
      last = null;
    }
    // Crossing means the anchors have different indexes; then the first span reaches across the
    // other anchor and stops half its thickness short.
    final boolean crossing = otherAnchor.getIndex() != firstAnchor.getIndex();
    final boolean u_turn = opposite(firstDirection) == otherDirection;
    final boolean aligned = firstDirection == otherDirection && firstAnchor.isNear(otherAnchor, 0);
    final boolean discrete = firstDirection == otherDirection && !firstAnchor.isNear(otherAnchor, 0);
    // Interval of the node-bounds side found by rotating the direction clockwise; used as the
    // along-extent when the anchors do not cross.
    final Interval firstSegment = firstStep.getNodeBounds().getSideSegment(NodeBounds.toSide(rotateClockwise(firstDirection))).getInterval();
    Interval firstAnchorInterval = firstAnchor.getInterval();
    final Interval tempInterval = crossing ? Interval.union(otherAnchor.getInterval(), firstAnchor.getSpan()) : firstSegment;
    // Crossing: union length minus half the other anchor's thickness; aligned anchors: the full
    // side interval; otherwise half of it.
    final double length1 = crossing ? tempInterval.getLength() - otherAnchor.getThickness() / (double) TWO : aligned ? tempInterval.getLength() : tempInterval.getLength() / (double) TWO;
    // The anchor interval gives the cross extent and tempInterval the extent along the direction;
    // the argument order swaps for vertical runs.
    final Rectangle bounds1 = isVertical(firstDirection) ? toRectangle(firstAnchorInterval, tempInterval) : toRectangle(tempInterval, firstAnchorInterval);
    if (last != null) {
      last.extend(bounds1, length1);
    } else {
      result.add(new SideSpan(firstDirection, bounds1, length1));
    }

    if (u_turn || discrete) {
      // From here on the side interval stands in for the first anchor's interval, so the
      // connecting span and the last span are based on it.
      firstAnchorInterval = firstSegment;
      final Interval union = Interval.union(firstAnchor.getInterval(), otherAnchor.getInterval());
      final double length2 = abs(firstAnchor.getInterval().getCenter() - otherAnchor.getInterval().getCenter());
      final Direction3 direction = PathSegment.anchorDirection(firstAnchor, otherAnchor, firstDirection);
      final Rectangle bounds2 = isVertical(direction) ? toRectangle(firstAnchorInterval, union) : toRectangle(union, firstAnchorInterval);
      result.add(new SideSpan(direction, bounds2, length2));
    }
    if (!aligned) {
      final Interval tempInterval1 = Interval.union(firstAnchorInterval, otherAnchor.getSpan());
      final double length2 = tempInterval1.getLength() - firstAnchorInterval.getLength() / (double) TWO;
      final Interval secondAnchorInterval = otherAnchor.getInterval();
      final Rectangle bounds2 = isVertical(otherDirection) ? toRectangle(secondAnchorInterval, tempInterval1) : toRectangle(tempInterval1, secondAnchorInterval);
      result.add(new SideSpan(otherDirection, bounds2, length2));
    }
  }

  /**
   * Creates an obstacle node covering the rectangle.
   */
  private static Node createNode(final EdgeStyleProvider styles, @Nonnull Rectangle box) {
    return createNode(styles, box.x, box.y, box.width, box.height);
  }

  /**
   * The node is created at the origin, then sized and placed.
   */
  private static Node createNode(final EdgeStyleProvider styles, double x, double y, double width, double height) {
    final Node node = styles.createNode(Point.ORIGIN);
    node.getBounds().setSize(width, height);
    node.getBounds().setLocation(x, y);
    return node;
  }

  /**
   * One group of labels packed into a box beside a path run. endpoint and graph are set by visit
   * and used when the box is split into the route; box is the search area read by PathLabelFlags.
   */
  static final class LabelCandidate {

    Rectangle box = new Rectangle();
    RouteContext endpoint;
    RouteGraph graph;
    private final List<ChildNode> labels;
    private final SizeD size;
    private Point origin;
    private final Direction3 side;
    private final Point firstOffset;
    private final Point secondOffset;

    LabelCandidate(@Nonnull Point origin, @Nonnull SizeD size, List<ChildNode> labels, @Nonnull Direction3 side, @Nonnull Point firstOffset, @Nonnull Point secondOffset) {
      this.size = size;
      this.origin = origin;
      this.labels = labels;
      this.side = side;
      this.firstOffset = firstOffset;
      this.secondOffset = secondOffset;
    }

    @Nonnull
    public final SizeD getSize() {
      return size;
    }

    @Nonnull
    public final Point getOrigin() {
      return origin;
    }

    @Nonnull
    public final Direction3 getSide() {
      return side;
    }

    @Nonnull
    public final Point getFirstOffset() {
      return firstOffset;
    }

    @Nonnull
    public final Point getSecondOffset() {
      return secondOffset;
    }

    /**
     * Shifts each label by the change of origin, then stores the new origin; the delta has to be
     * taken before origin is replaced.
     */
    final void moveTo(@Nonnull Point point) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      final double deltaX = point.x - this.origin.x;
      final double deltaY = point.y - this.origin.y;
      for (ChildNode label : labels) {
        final Point location = label.getNode().getRectangle().getLocation();
        label.setPosition(location.x + deltaX, location.y + deltaY);
        if (debug) {
          return;
        }
        if (debug) {
          break;
        }
      }
      this.origin = point;
    }
  }

  /**
   * Feeds per-candidate data to the Flags base: the search box, the blocked endpoint boxes, the
   * policy spacing and whether the run is horizontal, each looked up from the first node of the
   * given list.
   */
  private static final class PathLabelFlags extends Flags {

    private final ValueMap2<Node, List<Rectangle>> boundsByNode;
    private final SpacingPolicy spacing;
    private final ValueMap2<Node, LabelCandidate> candidatesByNode;

    public PathLabelFlags(ValueMap2<Node, List<Rectangle>> boundsByNode, SpacingPolicy spacing, ValueMap2<Node, LabelCandidate> candidatesByNode) {
      super((LayoutContext) null);
      this.boundsByNode = boundsByNode;
      this.spacing = spacing;
      this.candidatesByNode = candidatesByNode;
    }

    @Deprecated
    @Override
    @Nullable
    @ApiMarker
    protected Rectangle getLabelBounds(NodeList<Node> nodes) {
      // Returns null for nodes that have no candidate.
      final LabelCandidate candidate = candidateOf(nodes.first());
      return candidate == null ? null : candidate.box;
    }

    @Deprecated
    @Override
    @ApiMarker
    protected List<Rectangle> getObstacles(NodeList<Node> nodes) {
      return boundsByNode.get2(nodes.first());
    }

    @Deprecated
    @Override
    @ApiMarker
    protected double getSpacing(NodeList<Node> nodes) {
      // Without a spacing policy the spacing is 0.
      return spacing == null ? 0 : spacing.getSpacing();
    }

    @Deprecated
    @Override
    @ApiMarker
    protected boolean isHorizontalLabel(NodeList<Node> nodes) {
      final LabelCandidate candidate = candidateOf(nodes.first());
      // False for nodes without a candidate.
      return candidate != null && Directions.isHorizontal(candidate.getSide());
    }

    final LabelCandidate candidateOf(Node node) {
      return candidatesByNode.get2(node);
    }
  }
}
