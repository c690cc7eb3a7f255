/*
 * Replaces each right-angle bend of orthogonal edge paths with a short diagonal cut, and sizes
 * every cut with a small integer constraint network. route turns each cached path into corner
 * objects (a ChannelSegment per bend, or a MergedSegment for two close bends) and splits them into
 * two sets by isReversed. For each set, buildNetwork creates grid nodes, one node per corner and
 * the separation constraints from ConstraintBuilder, and LayoutTimer.runTimed solves the network.
 * relaxSegments measures each solved corner node against the root node and the corner's shift to
 * get the cut size, which getPoints turns into the bend points written back to the selected edges.
 * The context field exists only while route runs, and the scratch point is shared by every
 * transform call.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.AffineTransform;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.MutablePoint2;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.PointUtils;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout.LayoutTimer;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.ArrayLists;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Cursor;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.EmptyIterator;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Keeps per-call state in context and scratch, so calls on one instance must not overlap.
 */
final class OrthogonalRouter {
  /**
   * Tolerance used for zero lengths and for the orientation tests; a segment shorter than this
   * makes a path fail allPositive.
   */
  private static final double EPSILON = 1e-6;
  private static final double SQRT2 = Math.sqrt(2d);
  private static final double MIN_GAP = 4;
  /**
   * About 2.83. A relaxed cut of a plain corner below this collapses to zero, which keeps the
   * sharp bend.
   */
  private static final double MIN_STEP = MIN_GAP / SQRT2;

  /**
   * Edge weights for the network. FIXED_COST goes on grid-chain edges and on the edge tying a
   * fixed or zero-span corner to its grid node. BEND_COST and SHORT_COST go on the separation
   * edges that ConstraintBuilder adds.
   */
  private static final int SIDE_WEIGHT = 1;
  private static final int BEND_COST = 10;
  private static final int SHORT_COST = 100;
  private static final int FIXED_COST = 100_000;

  /**
   * The network's minimum lengths and weights live in its data store under these two keys.
   * buildNetwork registers maps under them, and relaxSegments and sortAndChain fetch them back, so
   * all three must use the same keys.
   */
  private static final DefaultValueProperty<Integer> gridKeyA = LayoutDataKeys.polylinerMinEdgeLength;
  private static final DefaultValueProperty<Integer> gridKeyB = LayoutDataKeys.polylinerEdgeWeight;

  /**
   * Set at the start of route and reset to null at its end. getMinWidth, getMinHeight, separation
   * and ChannelSegment.create read it, so they work only while route runs.
   */
  private SearchBudget context;
  /**
   * Limit handed to LayoutTimer.runTimed for each of the two relaxations; it defaults to
   * Durations.MAX_DURATION.
   */
  Duration timeout;

  /**
   * Overwritten by every distanceAt call, so its value is only valid right after that call.
   */
  private final MutablePoint2 scratch;

  OrthogonalRouter() {
    timeout = Durations.MAX_DURATION;
    scratch = new MutablePoint2();
  }

  /**
   * Read through context from the edge's layout state. SegmentBuilder multiplies leg lengths by
   * this value rather than using it as an absolute width.
   */
  final double getMinWidth(final Edge edge) {
    return context.getLayoutData().getLayoutState(edge).getMinWidth();
  }

  /**
   * Half of this value times √2 becomes each free corner's minimum length, and a shared leg longer
   * than it blocks merging in canMerge.
   */
  final double getMinHeight(final Edge edge) {
    return context.getLayoutData().getLayoutState(edge).getMinHeight();
  }

  /**
   * Every graph edge with a cached path contributes corners, but only edges listed in edges are
   * movable and get new bend points. Corners of the other edges are built as fixed, so they act as
   * obstacles in the separation constraints. A path that still has a near-zero segment after
   * adjustAndValidate gives no corners and keeps its old bends.
   */
  final void route(final NodeList<Edge> edges, final SegmentCache segmentCache, final SearchBudget vb, final DefaultHashMap<Edge, RouteGraph> graphs) {
    context = vb;

    final Graph graph = vb.getGraph();

    final ValueMap2<Edge, SegmentBuilder> segmentMap = ValueMaps.withDefault(SegmentBuilder.class, null);
    final NodeList<BoundsProvider> firstStepSegments = new NodeList<>();
    final NodeList<BoundsProvider> secondStepSegments = new NodeList<>();

    // Turned into a set so the membership test for each graph edge does not scan the list.
    final HashSet<Edge> selectedEdges = CollectionUtils.toSet(edges);
    for (Edge edge : graph.getEdges()) {
      final ChainedList path = segmentCache.getSegment(edge);
      if (path == null) {
        continue;
      }
      // Label points must be attached before SegmentBuilder runs, because computeLimit reads
      // path.endpoints as obstacles.
      assignLabels(path, graphs);
      final boolean notSelected = !selectedEdges.contains(edge);

      // This call may rewrite the path's ports as a side effect.
      if (adjustAndValidate(path)) {
        // notSelected is passed as the fixed flag, so corners of unselected edges are never
        // relaxed.
        final SegmentBuilder builder = new SegmentBuilder(this, path, notSelected);
        segmentMap.put2(edge, builder);
        for (BoundsProvider segment : builder.getSegments()) {
          final Corner segm = (Corner) segment;
          final boolean reversed = segm.isReversed();

          // SIDE_1 and SIDE_2 corners go to the first set; SIDE_0 and SIDE_3 corners go to the
          // second.
          if (reversed) {
            firstStepSegments.add(segm);
            continue;
          }
          secondStepSegments.add(segm);
        }
      }
    }
    // Reversed segments and all other segments are relaxed separately, under opposite transforms
    final AffineTransform p = new AffineTransform();
    p.shear(1, 0);
    relaxSegments(firstStepSegments, p);

    final AffineTransform p1 = new AffineTransform();
    p1.shear(-1, 0);
    relaxSegments(secondStepSegments, p1);

    // Only the requested edges are written. An edge with no builder (no cached path, or a path
    // that failed validation) keeps its bends.
    for (final Edge edge : edges) {
      final SegmentBuilder builder = segmentMap.get2(edge);
      if (builder != null) {
        EdgePaths.setBendPoints(edge, builder.getPoints());
      }
    }

    // Cleared so that helpers called outside route cannot reach a stale budget.
    context = null;
  }

  /**
   * Returns true only when every segment is at least EPSILON long. On the first failure it resets
   * both ports from the edge, which changes the path in place, and checks again. A path with no
   * segments passes.
   */
  private static boolean adjustAndValidate(final ChainedList path) {
    if (allPositive(path)) return true;
    // Retry after resetting the path's ends from its edge
    final Edge edge = path.getEdge();
    path.setSourcePort(edge.getSourcePort());
    path.setTargetPort(edge.getTargetPort());
    return allPositive(path);
  }

  private static boolean allPositive(final ChainedList path) {
    final Segment[] segments = path.toSegmentArray();
    for (int i = 0; i < segments.length; i++) {
      final double length = segments[i].getLength();
      if (length < EPSILON) return false;
    }
    return true;
  }

  /**
   * For each route context whose source cost belongs to a PathWidthConstraints.WeightedItem,
   * computes the point for the first visible edge-port label set and stores the list in
   * path.endpoints. Returns early when there is no route graph or at most one route context.
   * Leaves endpoints unchanged when no point is found.
   */
  private void assignLabels(final ChainedList path, final DefaultHashMap<Edge, RouteGraph> graphs) {
    final RouteGraph routeGraph;
    routeGraph = graphs == null ? null : graphs.get(path.getEdge());
    if (routeGraph == null) {
      return;
    }
    final List<RouteContext> routeContexts = routeGraph.getRouteContexts();
    if (routeContexts == null || routeContexts.size() <= 1) {
      return;
    }
    ArrayList<Point> result = null;
    for (RouteContext c : routeContexts) {
      var port = c.getSourceCost();
      if (port.getOwner() instanceof PathWidthConstraints.WeightedItem) {
        var key = c.getLayoutState();
        final List<LabelSet> targetPortPositions = key.getVisibleEdgePorts(true);
        if (targetPortPositions != null && !targetPortPositions.isEmpty()) {
          final Point pp = key.computeBounds(targetPortPositions.get(0), true);
          result = result != null ? result : new ArrayList<>();
          result.add(pp);
        }
      }
    }

    if (result != null) {
      path.endpoints = result;
    }
  }

  /**
   * Returns at once for a null or empty list. Otherwise it builds a fresh network, solves it, and
   * turns each free corner's solved position into its cut size.
   */
  private void relaxSegments(final NodeList<BoundsProvider> segments, final AffineTransform p) {
    if (segments == null || segments.size == 0) {
      return;
    }

    final Graph network = Graph.create();
    final Node root = buildNetwork(network, segments, p);
    final ValueMap2<Node, Integer> coordinates = ValueMaps.forNodes(Integer.class, 0);

    // These are the maps buildNetwork registered, fetched back so the solver call gets the same
    // lengths and weights.
    final ValueMap2<Edge, Integer> minLengths = network.getDataStore().getMap(gridKeyA);
    final ValueMap2<Edge, Integer> weights = network.getDataStore().getMap(gridKeyB);
    // The solved node positions are read back from coordinates, within the timeout.
    LayoutTimer.runTimed(network, coordinates, weights, minLengths, timeout, (ValueMap2) null, (Node) null, false);

    // Solved values are relative, so each corner is measured from the root's value. Example: root
    // 5, corner node 17, shift 9.5 gives sw = 2.5. That is below MIN_STEP, so a ChannelSegment
    // gets 0 before clamping.
    final int zeroCoordinate = coordinates.get2(root);

    for (BoundsProvider z : segments) {
      final Corner segment = (Corner) z;
      if (!segment.isFixed()) {
        double sw = coordinates.get2(segment.node) - zeroCoordinate - segment.shift;
        if (sw < 0) {
          sw = -sw;
        }

        // Only plain corners snap to zero; a MergedSegment keeps any value before clamping.
        if (!(segment instanceof MergedSegment)) {
          sw = sw >= MIN_STEP ? sw : 0;
        }

        // Clamps the cut into the offset..width range; if offset exceeds width, width wins because
        // the minimum is taken last. Example: sw 7, offset 2, width 5 gives 5.
        segment.setWeight(Math.min(Math.max(sw, segment.getOffset()), segment.getWidth()));
      }
    }
  }

  /**
   * Builds three kinds of nodes. Grid nodes sit one per distinct rounded sheared position, shared
   * between corners, with the root at the origin's position. Each corner gets its own node, and
   * free corners with a nonzero span also get a split node. Returns the root, which relaxSegments
   * uses as its zero point.
   */
  private Node buildNetwork(final Graph network,
                            final NodeList<BoundsProvider> segments,
                            final AffineTransform p) {
    final ValueMap2<Edge, Integer> minLengths = ValueMaps.forEdges(Integer.class, 0);
    network.getDataStore().registerMap(Integer.class, gridKeyA, minLengths);

    final ValueMap2<Edge, Integer> weights = ValueMaps.forEdges(Integer.class, 0);
    network.getDataStore().registerMap(Integer.class, gridKeyB, weights);

    final NodeList<Node> nodes = new NodeList<>();
    // gridNodes maps a grid node to its index, and gridNodeMap maps back. The reverse map is what
    // makes corners whose midpoints round to the same index share one grid node.
    final ValueMap2<Node, Integer> gridNodes = ValueMaps.withDefault(Integer.class, 0);
    final DefaultHashMap<Integer, Node> gridNodeMap = new DefaultHashMap<>(Node.class, null);

    final Node root = network.createNode((Node) null, (Rectangle) null);
    nodes.add(root);
    // The root anchors coordinates at the sheared origin; relaxSegments subtracts its solved value
    // from every corner.
    final int idx0 = (int) Math.ceil(distanceAt(0, 0, p));
    gridNodes.put2(root, idx0);
    gridNodeMap.put(idx0, root);
    final ValueMap2<Node, Integer> nodeOrder = ValueMaps.forNodes(Integer.class, 0);
    for (BoundsProvider z : segments) {
      final Corner segment = (Corner) z;
      final double x0 = segment.getX();
      final double y0 = segment.getY();
      // The sheared position of the corner itself, the reference from which relaxSegments measures
      // the cut.
      segment.shift = distanceAt(x0, y0, p);

      double x1 = segment.getStartX();
      double y1 = segment.getStartY();

      // index0 comes from the midpoint between the corner and its start point. It rounds up unless
      // isVerticalSide holds, and index1 uses the opposite rounding.
      final int index0 = gridIndex((x0 + x1) / 2, (y0 + y1) / 2, p, !segment.isVerticalSide());
      Node sourceNode = null;
      // Fixed corners get no source grid node, because they are tied only to their target node.
      if (!segment.isFixed()) {
        sourceNode = gridNodeMap.get(index0);
        if (sourceNode == null) {
          sourceNode = network.createNode((Node) null, (Rectangle) null);
          gridNodeMap.put(index0, sourceNode);
          gridNodes.put2(sourceNode, index0);
          nodes.add(sourceNode);
        }
      }

      x1 = segment.getEndX();
      y1 = segment.getEndY();
      final int index1 = gridIndex((x0 + x1) / 2, (y0 + y1) / 2, p, segment.isVerticalSide());
      Node targetNode = gridNodeMap.get(index1);
      if (targetNode == null) {
        targetNode = network.createNode((Node) null, (Rectangle) null);
        gridNodeMap.put(index1, targetNode);
        gridNodes.put2(targetNode, index1);
        nodes.add(targetNode);
      }

      final Node segmentNode = network.createNode((Node) null, (Rectangle) null);
      // index1 is kept per corner node so ConstraintBuilder can order two corners of different
      // sides.
      nodeOrder.put2(segmentNode, index1);
      segment.node = segmentNode;

      // A fixed corner gets one FIXED_COST edge from its target grid node, with the default
      // minimum length 0.
      if (segment.isFixed()) {
        final Edge c = network.createEdge(targetNode, segmentNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        weights.put2(c, FIXED_COST);
      } else if (index0 - index1 == 0) {
        final Edge c = network.createEdge(sourceNode, segmentNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        weights.put2(c, FIXED_COST);
      } else {
        // With distinct indices, the edge directions depend on the sign of dist. Only the slack
        // edge and the length edge get SIDE_WEIGHT; the other two edges keep weight 0 and length
        // 0.
        final Node splitNode = network.createNode((Node) null, (Rectangle) null);
        final Edge slackEdge;
        final Edge lengthEdge;
        final int dist = index0 - index1;
        if (dist > 0) {
          network.createEdge(segmentNode, sourceNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          network.createEdge(targetNode, splitNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          slackEdge = network.createEdge(splitNode, segmentNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          lengthEdge = network.createEdge(splitNode, sourceNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        } else {
          network.createEdge(sourceNode, segmentNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          network.createEdge(splitNode, targetNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          slackEdge = network.createEdge(segmentNode, splitNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          lengthEdge = network.createEdge(sourceNode, splitNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        }

        weights.put2(slackEdge, SIDE_WEIGHT);

        // The length edge's minimum is the sheared x of the point (minLength - offset, 0), rounded
        // up and capped at the index span. Example: a rounded value of 15 with |dist| = 9 gives 9.
        final int distance = Math.min(gridIndex(segment.getMinLength() - segment.offset, 0, p, true), Math.abs(dist));
        minLengths.put2(lengthEdge, distance);
        weights.put2(lengthEdge, SIDE_WEIGHT);
      }
    }

    // Chaining needs every grid node to exist first. addConstraints needs segment.node set for
    // every corner, so it must come last.
    sortAndChain(network, nodes, gridNodes);
    addConstraints(segments, network, minLengths, weights, nodeOrder);
    return root;
  }

  /**
   * The sheared x coordinate, rounded up when ceil holds and down otherwise.
   */
  private int gridIndex(double x, double y, AffineTransform p, boolean ceil) {
    final double di = distanceAt(x, y, p);
    return ceil ? (int) Math.ceil(di) : (int) Math.floor(di);
  }

  /**
   * Writes into the shared scratch point and returns its x after p is applied.
   */
  private double distanceAt(double x, double y, AffineTransform p) {
    PointUtils.setPointXY(scratch, x, y);
    p.transform(scratch, scratch);
    return scratch.getX();
  }

  /**
   * Sorts the grid nodes by index and links each neighbouring pair with a FIXED_COST edge whose
   * minimum length is the index difference. Indices are distinct because gridNodeMap deduplicates
   * them, so every length is positive. Example: indices 3, 7, 12 give lengths 4 and 5.
   */
  private void sortAndChain(final Graph network, final NodeList<Node> nodes, final ValueMap2<Node, Integer> gridNodes) {
    nodes.sort((n1, n2) -> {
      final int i1 = gridNodes.get2(n1);
      final int i2 = gridNodes.get2(n2);
      if (i1 < i2) {
        return -1;
      } else if (i1 > i2) {
        return 1;
      } else {
        return 0;
      }
    });

    // Chain grid nodes
    final ValueMap2<Edge, Integer> lengths = network.getDataStore().getMap(gridKeyA);
    final ValueMap2<Edge, Integer> weights = network.getDataStore().getMap(gridKeyB);

    Node startNode = null;
    for (Node key : nodes) {
      if (startNode != null) {
        final Edge c = network.createEdge(startNode, key, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        weights.put2(c, FIXED_COST);
        lengths.put2(c, gridNodes.get2(key) - gridNodes.get2(startNode));
      }
      startNode = key;
    }
  }

  /**
   * Intersections.intersect passes each pair of corners it reports to ConstraintBuilder.accept,
   * which adds edges between their nodes.
   */
  private void addConstraints(final NodeList<BoundsProvider> segments,
                              final Graph network,
                              final ValueMap2<Edge, Integer> lengths,
                              final ValueMap2<Edge, Integer> weights,
                              final ValueMap2<Node, Integer> nodeOrder
  ) {
    Intersections.intersect(segments, new ConstraintBuilder(this, network, lengths, weights, nodeOrder));
  }

  /**
   * Takes the larger of the two edges' maximum gaps, read from context, so the wider requirement
   * wins.
   */
  private double separation(final Corner s1, final Corner s2) {
    final NodeGaps e1Gaps = context.getContext().getGaps(s1.getEdge());
    final NodeGaps e2Gaps = context.getContext().getGaps(s2.getEdge());
    return Math.max(e1Gaps.getMaxGap(), e2Gaps.getMaxGap());
  }

  /**
   * One bend at (x, y). side records where the legs run: isHorizontalSide (SIDE_0, SIDE_1) means
   * the vertical leg heads toward smaller y, and isVerticalSide (SIDE_1, SIDE_3) means the
   * horizontal leg heads toward smaller x. SIDE_2 has neither.
   */
  public static abstract class Corner implements BoundsProvider {
    public static final byte SIDE_0 = 0;
    public static final byte SIDE_1 = 1;
    public static final byte SIDE_2 = 2;
    public static final byte SIDE_3 = 3;
    /**
     * shift and node are set by buildNetwork. offset is the lower bound on weight and the distance
     * of the start point from the corner.
     */
    double shift;
    Node node;
    double offset;
    private final byte side;
    private final Edge edge;
    private final double x;
    private final double y;
    /**
     * width is the upper bound on the cut, and weight is the cut distance that getPoints uses.
     */
    private double width;
    private double weight;
    private double minLength;
    private boolean fixed;

    protected Corner(final Edge edge, final double x, final double y, final byte side) {
      this.edge = edge;
      this.x = x;
      this.y = y;
      this.side = side;
    }

    public final byte getSide() {
      return side;
    }

    public final boolean isVerticalSide() {
      return getSide() == SIDE_1 || getSide() == SIDE_3;
    }

    public final boolean isHorizontalSide() {
      return getSide() == SIDE_0 || getSide() == SIDE_1;
    }

    public final boolean isReversed() {
      return getSide() == SIDE_1 || getSide() == SIDE_2;
    }

    public final Edge getEdge() {
      return edge;
    }

    public final double getX() {
      return x;
    }

    public final double getY() {
      return y;
    }

    /**
     * The start point lies offset away from the corner, diagonally into the legs' quadrant; the
     * end point uses width instead. Example: a SIDE_0 corner at (10, 10) with offset 2 and width 6
     * has start (12, 8) and end (16, 4).
     */
    public final double getStartX() {
      if (isVerticalSide()) {
        return getX() - offset;
      } else {
        return getX() + offset;
      }
    }

    public final double getStartY() {
      if (isHorizontalSide()) {
        return getY() - offset;
      } else {
        return getY() + offset;
      }
    }

    public final double getEndX() {
      if (isVerticalSide()) {
        return getX() - getWidth();
      } else {
        return getX() + getWidth();
      }
    }

    public final double getEndY() {
      if (isHorizontalSide()) {
        return getY() - getWidth();
      } else {
        return getY() + getWidth();
      }
    }

    protected final double getOffset() {
      return offset;
    }

    protected final void setOffset(final double offset) {
      this.offset = offset;
    }

    protected final double getWidth() {
      return width;
    }

    protected final void setWidth(final double width) {
      this.width = width;
    }

    public final double getWeight() {
      return weight;
    }

    public final void setWeight(final double weight) {
      this.weight = weight;
    }

    public final double getMinLength() {
      return minLength;
    }

    public final void setMinLength(final double minLength) {
      this.minLength = minLength;
    }

    /**
     * The null default never satisfies ConstraintBuilder's equal-tag test.
     */
    public Object getTag() {
      return null;
    }

    public List<SegmentGroup> getCrossings() {
      return java.util.Collections.emptyList();
    }

    public final boolean isFixed() {
      return fixed;
    }

    protected final void setFixed(final boolean fixed) {
      this.fixed = fixed;
    }

    @Override
    @Nonnull
    public abstract Rectangle getBounds();

    public abstract NodeList<Point> getPoints();

    /**
     * createSegment passes the horizontal leg as e1 and the vertical leg as e2. The first flag is
     * set when the vertical leg reaches more than EPSILON toward smaller y than the horizontal
     * leg's y. The second flag is set when the horizontal leg reaches left of the vertical leg's
     * x. Example: corner (0, 0) with legs to (10, 0) and (0, -10) gives SIDE_0.
     */
    public static byte classify(final Segment e1, final Segment e2) {
      final boolean e1Vertical = Math.min(e2.getStart().y, e2.getEnd().y) + EPSILON < e1.getStart().y;
      final boolean e2Vertical = Math.min(e1.getStart().x, e1.getEnd().x) + EPSILON < e2.getStart().x;

      if (e1Vertical && !e2Vertical) {
        return SIDE_0;
      } else if (e1Vertical) {
        return SIDE_1;
      } else if (!e2Vertical) {
        return SIDE_2;
      } else {
        return SIDE_3;
      }
    }
  }

  /**
   * Turns one path into corner objects in path order. Each pair of neighbouring corners that
   * passes canMerge becomes a single MergedSegment.
   */
  static final class SegmentBuilder {
    private final OrthogonalRouter router;
    private final List<BoundsProvider> segments;

    SegmentBuilder(final OrthogonalRouter router, final ChainedList path, final boolean fixed) {
      this.router = router;
      final Segment[] convert = path.toSegmentArray();
      final List<BoundsProvider> result = new ArrayList<>();

      // The minimum length for free corners: half the edge's min height times √2.
      final double edgeOffset = (router.getMinHeight(path.getEdge()) / 2d) * SQRT2;
      ChannelSegment prevSegment = null;

      // Fixed paths take their corner widths from the path's stored lengths
      final Cursor<Double> widths;
      if (!fixed || path.lengths == null) {
        widths = AddAllHelper.fromIterable(java.util.Collections.<Double>emptyList());
      } else {
        widths = AddAllHelper.fromIterable(path.lengths);
      }

      for (int i = 0; i < convert.length - 1; i++) {
        final Segment e1 = convert[i];
        final Segment e2 = convert[i + 1];
        // A corner exists only where one leg is a horizontal span and the next is not; neighbours
        // with the same orientation produce no segment.
        if (SegmentUtil.isHorizontalSpan(e1, EPSILON) != SegmentUtil.isHorizontalSpan(e2, EPSILON)) {
          final ChannelSegment curSegment;
          if (fixed) {
            // Fixed corners take stored widths in corner order; once the stored widths run out, a
            // corner gets 0.
            curSegment = ChannelSegment.createFixed(e1, e2, path, i, widths.hasNext() ? widths.next().doubleValue() : 0);
          } else {
            curSegment = ChannelSegment.create(e1, e2, path, i, convert.length - 1, router.context);
            curSegment.setMinLength(edgeOffset);
          }
          if (canMerge(prevSegment, curSegment)) {
            if (!fixed) {
              // In a merge, each corner is capped only by its own leg, not by the shared one.
              updateWidth(prevSegment, true, false);
              updateWidth(curSegment, false, true);
            }
            result.add(new MergedSegment(prevSegment, curSegment, fixed));
            // Clearing prevSegment means a merged pair can never merge with the next corner.
            prevSegment = null;
          } else {
            if (prevSegment != null) {
              if (!fixed) {
                // A pending corner that did not merge is capped by both of its legs before it is
                // stored.
                updateWidth(prevSegment, true, true);
              }
              result.add(prevSegment);
              prevSegment = curSegment;
            } else {
              prevSegment = curSegment;
            }
          }
        }
      }
      widths.reset();
      if (prevSegment != null) {
        if (!fixed) {
          updateWidth(prevSegment, true, true);
        }
        result.add(prevSegment);
      }
      this.segments = result;
    }

    /**
     * Merges only when the shared leg is at most the min height and the two capped widths cover
     * it. Example: factor 0.5, shared leg 12, s1 width 10 with first leg 30 gives ah = 10; s2
     * second leg 8 gives bh = 4. Since 14 ≥ 12, no split.
     */
    private boolean canMerge(final ChannelSegment s1, final ChannelSegment s2) {
      // Only neighbours sharing the very same Segment object can merge. A null s1 means no
      // corner is pending.
      if (s1 == null || s1.second != s2.first) {
        return false;
      }
      final double splitLength = s1.second.getLength();
      final double factor = router.getMinWidth(s1.getEdge());
      final double ah = Math.min(s1.getWidth(), s1.first.getLength() * factor);
      final double bh = Math.min(s2.getWidth(), s2.second.getLength() * factor);

      final boolean shouldSplit = splitLength > router.getMinHeight(s1.getEdge()) || ah + bh < splitLength;
      if (shouldSplit) return false;

      // Only the side pairs SIDE_0/SIDE_3 and SIDE_1/SIDE_2 pass this test.
      return s1.isHorizontalSide() != s2.isHorizontalSide() && s1.isVerticalSide() != s2.isVerticalSide();
    }

    /**
     * Caps the width at the chosen leg lengths times getMinWidth. Example: legs 40 and 16, factor
     * 0.5 and width 30 give min(8, 30) = 8.
     */
    private void updateWidth(final ChannelSegment s1, boolean updateFirst, boolean updateSecond) {
      double minLength = Double.MAX_VALUE;
      if (updateFirst) {
        minLength = s1.first.getLength();
      }
      if (updateSecond) {
        minLength = Math.min(minLength, s1.second.getLength());
      }
      s1.setWidth(Math.min(router.getMinWidth(s1.getEdge()) * minLength, s1.getWidth()));
    }

    public final List<BoundsProvider> getSegments() {
      return segments;
    }

    /**
     * Concatenates each corner's points in path order; returns an empty list when there are no
     * corners.
     */
    public final NodeList<Point> getPoints() {
      final NodeList<Point> result = new NodeList<>();
      if (getSegments() == null || getSegments().isEmpty()) {
        return result;
      }
      for (BoundsProvider zSegment : getSegments()) {
        final Corner segm = (Corner) zSegment;
        result.addAll(segm.getPoints());
      }
      return result;
    }

  }

  /**
   * A single bend between the path segments at index and index + 1. crossings collects their
   * non-null groups, and tag is the second one's group.
   */
  public static class ChannelSegment extends Corner {
    private final ChainedList path;
    final Segment first;
    final Segment second;

    private final int index;
    private final List<SegmentGroup> crossings;
    private Rectangle bounds;
    private final Object tag;

    /**
     * The width comes from computeLimit, while offset and weight keep 0 until relaxSegments sets
     * the weight.
     */
    public static ChannelSegment create(final Segment e1, final Segment e2, final ChainedList path, final int index, final int totalSegments, final SearchBudget context) {
      final ChannelSegment segment = createSegment(e1, e2, path, index, false);
      segment.setWidth(segment.computeLimit(totalSegments, context));
      return segment;
    }

    /**
     * Weight, offset and width all equal the stored width, so the cut keeps that exact size.
     */
    public static ChannelSegment createFixed(final Segment e1, final Segment e2, final ChainedList path, final int index, double width) {
      final ChannelSegment segment = createSegment(e1, e2, path, index, true);
      segment.setWeight(width);
      segment.setOffset(width);
      segment.setWidth(width);
      return segment;
    }

    /**
     * The corner point takes its x from the vertical leg and its y from the horizontal leg.
     */
    private static ChannelSegment createSegment(final Segment e1, final Segment e2, final ChainedList path, final int index, final boolean fixed) {
      final Segment horizontalEdge = SegmentUtil.isHorizontalSpan(e1, EPSILON) ? e1 : e2;
      final Segment verticalEdge = SegmentUtil.isVerticalSpan(e1, EPSILON) ? e1 : e2;
      final double centerX = verticalEdge.getStart().x;
      final double centerY = horizontalEdge.getStart().y;
      final byte type = classify(horizontalEdge, verticalEdge);
      return new ChannelSegment(e1, e2, path, index, centerX, centerY, type, fixed);
    }

    ChannelSegment(final Segment e1, final Segment e2, final ChainedList path, final int index, double x, double y, byte side, boolean fixed) {
      super(path.getEdge(), x, y, side);
      this.path = path;
      this.first = e1;
      this.second = e2;
      this.index = index;
      setFixed(fixed);
      final SegmentGroup parent1 = path.getChainAt(index).getGroup();
      final SegmentGroup parent2 = path.getChainAt(index + 1).getGroup();
      this.tag = parent2;
      if (parent1 != null || parent2 != null) {
        this.crossings = new ArrayList<>();
      } else {
        this.crossings = java.util.Collections.emptyList();
      }
      if (parent1 != null) {
        this.crossings.add(parent1);
      }
      if (parent2 != null) {
        this.crossings.add(parent2);
      }
    }

    @Override
    public Object getTag() {
      return tag;
    }

    @Override
    public List<SegmentGroup> getCrossings() {
      return crossings;
    }

    /**
     * A square of side width placed in the quadrant the legs point into.
     */
    @Nonnull
    private Rectangle computeBounds() {
      final double w = getWidth();
      return new Rectangle(getX() - (isVerticalSide() ? w : 0), getY() - (isHorizontalSide() ? w : 0), w, w);
    }

    /**
     * Computed once on first call and then reused; width changes made after that call are not
     * reflected.
     */
    @Nonnull
    @Override
    public Rectangle getBounds() {
      if (bounds == null) {
        bounds = computeBounds();
      }
      return bounds;
    }

    /**
     * Finds the largest cut that fits. It starts from the two leg lengths, reduces them by gaps
     * and label insets at the path's ends, caps each at the nearest obstacle point lying on it,
     * and then caps the result by distances to the stored node bounds for this index.
     */
    private double computeLimit(final int totalSegments, final SearchBudget vb) {
      double length = this.first.getLength();
      // For the first corner, the first leg leaves the source node. The reduction is the larger of
      // the start gap and the default gap, plus the label inset on the side the leg leaves
      // through.
      if (index == 0) {
        final InsetsD insets = LabelInsetsCalculator.insetsFor(vb.getGraph(), getEdge().getSourceNode());
        double delta = Math.max(vb.getContext().getGaps(getEdge()).getStartGap(), vb.getContext().getDefaultGap());
        if (this.first.getDeltaX() > EPSILON) {
          delta += insets.right;
        } else if (this.first.getDeltaX() < -EPSILON) {
          delta += insets.left;
        } else if (this.first.getDeltaY() > EPSILON) {
          delta += insets.bottom;
        } else {
          delta += insets.top;
        }
        length = Math.max(0, length - delta);
      }

      double length2 = this.second.getLength();
      // For the last corner, the reduction uses the end gap and the target node's inset on the
      // side the second leg enters.
      if (index == totalSegments - 1) {
        final InsetsD insets = LabelInsetsCalculator.insetsFor(vb.getGraph(), getEdge().getTargetNode());
        double delta = Math.max(vb.getContext().getGaps(getEdge()).getEndGap(), vb.getContext().getDefaultGap());
        if (this.second.getDeltaX() > EPSILON) {
          delta += insets.left;
        } else if (this.second.getDeltaX() < -EPSILON) {
          delta += insets.right;
        } else if (this.second.getDeltaY() > EPSILON) {
          delta += insets.top;
        } else {
          delta += insets.bottom;
        }
        length2 = Math.max(0, length2 - delta);
      }

      final Iterable<? extends PointLike> obstacleSource = collectObstacles(path);

      if (obstacleSource != null) {
        for (PointLike p : obstacleSource) {
          // An obstacle point on a leg caps that leg at its distance from the leg's corner-side
          // end.
          if (this.first.intersectsBox(p.getX(), p.getY(), 1e-8)) {
            double separation = this.first.getEnd().distanceTo(p);
            length = Math.min(length, separation);
          }
          if (this.second.intersectsBox(p.getX(), p.getY(), 1e-8)) {
            double separation = this.second.getStart().distanceTo(p);
            length2 = Math.min(length2, separation);
          }
        }
      }

      double min = Math.min(length, length2);
      final NodeBounds a0 = path.startBounds[index];
      final NodeBounds a1 = path.endBounds[index];

      // Example: corner (100, 50) on SIDE_2 with a0 spanning x 60..90 and y 20..45 gives s2 = 5
      // and shortDist = 30, plus vDist = 10. So min becomes at most 5.
      if (a0 != null) {
        final double s1 = Math.abs(getY() - a0.getMinY());
        final double s2 = Math.abs(getY() - a0.getMaxY());
        final double shortDist;
        if (!isHorizontalSide()) {
          min = Math.min(min, s2);
          shortDist = s1;
        } else {
          min = Math.min(min, s1);
          shortDist = s2;
        }

        final double vDist;
        if (isVerticalSide()) {
          vDist = Math.abs(getX() - a0.getMinX());
        } else {
          vDist = Math.abs(getX() - a0.getMaxX());
        }

        min = Math.min(min, vDist + shortDist);
      }
      if (a1 != null) {
        final double s1 = Math.abs(getX() - a1.getMinX());
        final double s2 = Math.abs(getX() - a1.getMaxX());
        final double d2;
        if (isVerticalSide()) {
          min = Math.min(min, s1);
          d2 = s2;
        } else {
          min = Math.min(min, s2);
          d2 = s1;
        }
        final double e2;
        if (isHorizontalSide()) {
          e2 = Math.abs(getY() - a1.getMinY());
        } else {
          e2 = Math.abs(getY() - a1.getMaxY());
        }

        min = Math.min(min, e2 + d2);
      }

      return min;
    }

    /**
     * Returns the path points, the label points, a merged copy, or null. A copy is made only when
     * both sources exist, so the path's own point list is never extended.
     */
    private Iterable<? extends PointLike> collectObstacles(final ChainedList path) {
      final Iterable<? extends PointLike> real = path.getPoints();
      final ArrayList<Point> virtual = path.endpoints;

      ArrayList<PointLike> merged = null;
      if (real != null) {
        if (virtual == null) {
          return real;
        }
        merged = ArrayLists.copyOfIterable(real);
      }

      if (virtual != null) {
        if (merged == null) {
          return virtual;
        }
        ListUtils.addAllIfNotEmpty(merged, virtual);
        return merged;
      }

      return null;
    }

    /**
     * A cut below EPSILON keeps the sharp bend as one point. Otherwise two points at distance h
     * along each leg replace the corner, ordered to follow the path. Example: corner (100, 50) on
     * SIDE_2 with h = 10 and a first leg matching isVerticalSpan gives (100, 60), then (110,
     * 50).
     */
    @Override
    public NodeList<Point> getPoints() {
      final NodeList<Point> points = new NodeList<>();

      final double x = getX();
      final double y = getY();
      final double h = getWeight();

      if (h < EPSILON) {
        points.add(new Point(x, y));
        return points;
      }

      final double py = isHorizontalSide() ? y - h : y + h;
      final double px = isVerticalSide() ? x - h : x + h;

      if (SegmentUtil.isVerticalSpan(first, EPSILON)) {
        points.add(new Point(x, py));
        points.add(new Point(px, y));
        return points;
      }

      points.add(new Point(px, y));
      points.add(new Point(x, py));
      return points;
    }
  }

  /**
   * Two neighbouring bends whose shared leg is short enough get one diagonal cut across the leg.
   * The corner position and side come from the first bend.
   */
  public static class MergedSegment extends Corner {
    private final ChannelSegment first;
    private final ChannelSegment second;
    private final Rectangle bounds;

    public MergedSegment(final ChannelSegment first, final ChannelSegment second, final boolean fixed) {
      super(first.getEdge(), first.getX(), first.getY(), first.getSide());
      this.first = first;
      this.second = second;
      setFixed(fixed);
      // The line segment shared by both corners
      final Segment path1 = first.second;
      final double firstLength = path1.getLength();
      final double secondWidth = second.getWidth();
      // Example: shared leg 20, second width 8 and first width 12 give offset 12, offset2 0 and
      // min length max(12, min(12, 10)) = 12.
      final double offset = firstLength - secondWidth;
      setOffset(offset);
      final double width = first.getWidth();
      setWidth(width);
      final double offset2 = width - offset;
      setMinLength(Math.max(offset, Math.min(width, firstLength / 2)));
      // The bounds cover the whole shared leg, plus the cut's reach on the first corner's other
      // leg.
      if (SegmentUtil.isHorizontalSpan(path1, EPSILON)) {
        final double minX = Math.min(path1.getStart().x, path1.getEnd().x);
        if (isHorizontalSide()) {
          bounds = new Rectangle(minX, getY() - width, firstLength, firstLength + offset2);
        } else {
          bounds = new Rectangle(minX, getY() - firstLength + offset, firstLength, firstLength + offset2);
        }
      } else {
        final double minY = Math.min(path1.getStart().y, path1.getEnd().y);
        if (isVerticalSide()) {
          bounds = new Rectangle(getX() - width, minY, firstLength + offset2, firstLength);
        } else {
          bounds = new Rectangle(getX() - firstLength + offset, minY, firstLength + offset2, firstLength);
        }
      }
    }

    @Nonnull
    @Override
    public Rectangle getBounds() {
      return bounds;
    }

    @Override
    public Object getTag() {
      return first.getTag();
    }

    /**
     * Returns one side's list as is when the other is empty; otherwise it returns a new
     * concatenated list.
     */
    @Override
    public List<SegmentGroup> getCrossings() {
      final List<SegmentGroup> parents1 = first.getCrossings();
      final List<SegmentGroup> parents2 = second.getCrossings();
      if (parents1.isEmpty()) {
        return parents2;
      }
      if (parents2.isEmpty()) {
        return parents1;
      }
      final List<SegmentGroup> result = new ArrayList<>(parents1.size() + parents2.size());
      ListUtils.addAllIfNotEmpty(result, parents1);
      ListUtils.addAllIfNotEmpty(result, parents2);
      return result;
    }

    /**
     * The two points always differ by the shared length l1 in both coordinates, so the cut is a
     * 45-degree diagonal. Example: corner (0, 0) on SIDE_0, shared horizontal leg to (20, 0) and
     * hw 12 give (0, -12) and (20, 8).
     */
    @Override
    public NodeList<Point> getPoints() {
      final NodeList<Point> points = new NodeList<>();
      final double hw = getWeight();

      final double x = getX();
      final double y = getY();

      final Segment firstPath = first.second;
      final double l1 = firstPath.getLength();
      final double l2 = hw - l1;

      if (SegmentUtil.isHorizontalSpan(firstPath, EPSILON)) {
        points.add(new Point(x, y + (isHorizontalSide() ? -hw : hw)));
        points.add(new Point(second.getX(), y + (isHorizontalSide() ? -l2 : l2)));
        return points;
      }

      points.add(new Point(x + (isVerticalSide() ? -hw : hw), y));
      points.add(new Point(x + (isVerticalSide() ? -l2 : l2), second.getY()));
      return points;
    }
  }

  /**
   * Adds the constraint edges between two corners reported by Intersections, writing into the
   * network's length and weight maps.
   */
  private static final class ConstraintBuilder implements Intersections.IntersectionHandler {
    private final OrthogonalRouter router;
    private final Graph graph;
    private final ValueMap2<Edge, Integer> lengths;
    private final ValueMap2<Edge, Integer> weights;
    private final ValueMap2<Node, Integer> nodeOrder;

    public ConstraintBuilder(final OrthogonalRouter router, final Graph graph, final ValueMap2<Edge, Integer> lengths, final ValueMap2<Edge, Integer> weights, final ValueMap2<Node, Integer> nodeOrder) {
      this.router = router;
      this.graph = graph;
      this.lengths = lengths;
      this.weights = weights;
      this.nodeOrder = nodeOrder;
    }

    /**
     * Edges it creates without an explicit entry keep length 0 and weight 0.
     */
    @Override
    public final void accept(final Object o1, final Object o2) {
      final Corner s1 = (Corner) o1;
      final Corner s2 = (Corner) o2;

      // Two fixed corners never move, so they get no constraint.
      if (s1.isFixed() && s2.isFixed()) {
        return;
      }

      final Node v1 = s1.node;
      final Node v2 = s2.node;

      final int arrangeWeight = s1.isFixed() || s2.isFixed() ? 10 : 100;

      // Corners with the same non-null tag are both tied to one new node with zero-length edges,
      // each weighted arrangeWeight.
      if (s1.getTag() != null && s1.getTag() == s2.getTag()) {
        final Node r = graph.createNode((Node) null, (Rectangle) null);
        final Edge c1 = graph.createEdge(v1, r, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        final Edge c2 = graph.createEdge(v2, r, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        lengths.put2(c1, 0);
        weights.put2(c1, arrangeWeight);
        lengths.put2(c2, 0);
        weights.put2(c2, arrangeWeight);
        return;
      }

      // Two helper nodes, each reached from both corners; one edge per pair gets the minimum
      // distance.
      final Node r1 = graph.createNode((Node) null, (Rectangle) null);
      final Edge c1 = graph.createEdge(v1, r1, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      final Edge c2 = graph.createEdge(v2, r1, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);

      final Node r2 = graph.createNode((Node) null, (Rectangle) null);
      final Edge c3 = graph.createEdge(v1, r2, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      final Edge c4 = graph.createEdge(v2, r2, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);

      // Rounded up to an integer grid distance. Example: gaps 3.2 and 5.5 give 6.
      final int minDistance = (int) Math.ceil(router.separation(s1, s2));

      // For equal sides, the sign of d1 + d2 (reversed) or d1 - d2 (otherwise) decides which
      // corner's edge into r1 carries minDistance.
      if (s1.getSide() == s2.getSide()) {
        final double d1 = s2.getX() - s1.getX();
        final double d2 = s2.getY() - s1.getY();
        if (s1.isReversed() && d1 + d2 > 0 || !s1.isReversed() && d1 - d2 > 0) {
          lengths.put2(c1, minDistance);
          lengths.put2(c2, 0);
          weights.put2(c2, BEND_COST);
          weights.put2(c4, arrangeWeight);
        } else {
          lengths.put2(c2, minDistance);
          lengths.put2(c1, 0);
          weights.put2(c1, BEND_COST);
          weights.put2(c3, arrangeWeight);
        }
        return;
      }

      final List<SegmentGroup> tree1 = s1.getCrossings();
      final List<SegmentGroup> tree2 = s2.getCrossings();
      // Corners that share any group get no ordering constraint, although r1, r2 and their edges
      // have already been added.
      if (!tree1.isEmpty() && !tree2.isEmpty()) {
        // Segments that share a group get no ordering constraint
        for (SegmentGroup parent : tree1) {
          if (tree2.contains(parent)) {
            return;
          }
        }
      }
      // Order comes from the index1 values that buildNetwork stored in nodeOrder.
      final boolean firstBefore = nodeOrder.get2(v1) < nodeOrder.get2(v2);

      // For vertical-side and other corners alike, firstBefore puts minDistance on v1's edge into
      // r1; otherwise it goes on v2's edge.
      if (s1.isVerticalSide()) {
        if (firstBefore) {
          lengths.put2(c1, minDistance);
          lengths.put2(c2, 0);
          weights.put2(c2, BEND_COST);
          weights.put2(c4, SHORT_COST);
          return;
        }
        lengths.put2(c2, minDistance);
        lengths.put2(c1, 0);
        weights.put2(c1, BEND_COST);
        weights.put2(c3, SHORT_COST);
        return;
      }
      if (!firstBefore) {
        lengths.put2(c2, minDistance);
        lengths.put2(c1, 0);
        weights.put2(c1, BEND_COST);
        weights.put2(c3, SHORT_COST);
        return;
      }
      lengths.put2(c1, minDistance);
      lengths.put2(c2, 0);
      weights.put2(c2, BEND_COST);
      weights.put2(c4, SHORT_COST);
    }
  }
}
