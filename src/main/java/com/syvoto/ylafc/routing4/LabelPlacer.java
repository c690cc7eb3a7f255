/*
 * Chooses a point for an edge label next to a node by scoring a grid of small cells over a search
 * area around the node. findLabelPosition routes each edge of the port state to get its path
 * boxes, builds the search area and a preferred anchor from the edge ends, and gathers the node,
 * segment and label boxes that touch that area. An intersection pass then counts, for each cell,
 * how many boxes of each kind overlap it. The cell with the highest cost wins, and the result is
 * clamped into that cell and may be snapped to the layout grid. Nodes passed to applyPlacement are
 * marked in a node map so hierarchy lookups treat them as having no parent or children and as not
 * being groups; clearSkips disposes that map, so it belongs after the last placement.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.GeometryUtils;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.EmptyList;
import com.syvoto.ylafc.util.ListUtil;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared state is the hierarchy index, the layout context (router, cost model, grid size) and the
 * skipped-node map, which is created on the graph given to the constructor.
 */
final class LabelPlacer {
  private final ChainIndex hierarchy;
  private final LayoutConfigBuilder context;
  /**
   * Marks nodes already handled by applyPlacement; defaults to false and is read by parentOf,
   * isMovable, childrenOf and canUseSimplePlacement.
   */
  private final ValueMap2<Node, Boolean> skipped;

  LabelPlacer(Graph graph, ChainIndex index, LayoutConfigBuilder ctx) {
    context = ctx;
    hierarchy = index;
    skipped = graph.createNodeMap(Boolean.class, Boolean.valueOf(false));
  }

  final void clearSkips(Graph index) {
    // Disposes the map on the given graph, so the methods that read skipped must not run after
    // this.
    index.disposeNodeMap(skipped);
  }

  /**
   * Each edge is routed first so that its path boxes can raise the cost of cells they overlap. The
   * search area from createCandidate then limits which obstacle boxes buildCandidates gathers, and
   * chooseBestPosition combines both lists.
   */
  @Nonnull
  final Point findLabelPosition(EdgePortState portState, Graph graph, EdgeStyleProvider styleProvider, double labelSize) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    // One path-box list per edge, in edge order; the raw array holds List<NodeBounds>.
    List[] costLists = new List[portState.getEdges().size()];
    int n = 0;
    for (Edge edge : portState.getEdges()) {
      costLists[n++] = this.collectCandidates(edge);
      if (debug) break;
    }
    final PlacementCandidate candidate = this.createCandidate(portState, graph, styleProvider, labelSize);
    List<ScoredCandidate> list = this.buildCandidates(portState, graph, styleProvider, labelSize, candidate.getBounds());
    return this.chooseBestPosition(portState.getNode(), costLists, list, candidate);
  }

  final void applyPlacement(Node node, PlacementCallback callback) {
    Rectangle rectangle = node.getLayout().getBounds();
    // The costed item spans the node's full bounds and is handed to the callback with cost 0; a
    // null callback skips only the notification, and the node is still marked.
    CostedItem costedItem = this.context.costs().createItem(rectangle, node);
    if (callback != null) {
      callback.apply(costedItem, 0.0);
    }
    // From here on the node drops out of hierarchy queries, see parentOf, isMovable and
    // childrenOf.
    this.skipped.put2(node, Boolean.valueOf(true));
  }

  /**
   * Routes the single edge with a fresh EdgeLayoutData built from the current ordering, then
   * reduces the found path to the node bounds of its steps.
   */
  private List<NodeBounds> collectCandidates(Edge edge) {
    Ordering ordering = this.context.ordering();
    EdgeLayoutData edgeLayoutData = new EdgeLayoutData(ordering, ordering.settings);
    edgeLayoutData.setNode(edge);
    Router router = ordering.getRouter();
    boolean wasLogging = router.isLogging();
    // Logging is on only while the configured timeout exceeds 100 ms, and the router's previous
    // flag is restored after a normal return.
    router.setLogging(ordering.settings.getOptions().getTimeout().toMillis() > 100L);
    EdgePath edgePath = router.route(edgeLayoutData);
    router.setLogging(wasLogging);
    return LabelPlacer.toCandidateList(edgePath);
  }

  private static ArrayList<NodeBounds> toCandidateList(EdgePath pathForEdge) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    // A null path yields an empty list, so that edge adds no route boxes.
    if (pathForEdge == null) {
      return new ArrayList<NodeBounds>(0);
    }
    ArrayList pathSteps = pathForEdge.getSegments();
    ArrayList<NodeBounds> nodeBoundsList = new ArrayList<NodeBounds>(pathSteps.size());
    int n = 0;
    while (n < pathSteps.size()) {
      PathStep pathStep = (PathStep)pathSteps.get(n);
      if (debug) return nodeBoundsList;
      nodeBoundsList.add(pathStep.getNodeBounds());
      ++n;
      if (debug) break;
    }
    return nodeBoundsList;
  }

  /**
   * All items go into one list for a single intersection pass: the obstacle boxes, each route box
   * that overlaps the search area, and one distance-kind cell per grid cell carrying its
   * scoreCandidate value. Only the cells are ranked; the boxes just feed their counters.
   */
  @Nonnull
  private Point chooseBestPosition(Node node, List<NodeBounds>[] costLists, List<ScoredCandidate> baseCandidates, PlacementCandidate candidate) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    NodeList<ScoredCandidate> nodeList = new NodeList<ScoredCandidate>();
    nodeList.appendAll(baseCandidates);
    HashSet<NodeBounds> seenBoxes = new HashSet<NodeBounds>();
    block0: for (int i = 0; i < costLists.length; ++i) {
      List<NodeBounds> list = costLists[i];
      if (debug) break;
      for (NodeBounds costedBox : list) {
        boolean overlapsBounds = Geometry.overlaps(costedBox.getBounds(), candidate.getBounds());
        if (debug) continue block0;
        // seenBoxes relies on NodeBounds equality, so a box shared by two edge paths enters the
        // list once and is not counted twice for a cell.
        if (overlapsBounds && seenBoxes.add(costedBox)) {
          nodeList.add(new ScoredCandidate(costedBox));
        }
        if (debug) break;
      }
      if (debug) break;
    }
    List<Rectangle> cells = candidate.gridCandidates();
    ScoredCandidate[] scoredCells = new ScoredCandidate[cells.size()];
    int n = 0;
    for (Rectangle cellBounds : cells) {
      double score = candidate.scoreCandidate(cellBounds);
      // The cell's score is stored as its distance and is later subtracted from the free base in
      // candidateCost, so a lower score ranks higher.
      scoredCells[n] = new ScoredCandidate(cellBounds, score);
      nodeList.add(scoredCells[n]);
      ++n;
      if (debug) break;
    }
    // PairScoreUpdater raises the counters of each cell that the pass pairs with a box.
    Intersections.intersect(nodeList, new PairScoreUpdater());
    ScoredCandidate best = null;
    // Starts at the lowest double so that any cell can win; only a strictly higher cost replaces
    // the current best, so among equal costs the earliest cell, column by column, is kept.
    double bestCost = -1.7976931348623157E308;
    int n2 = 0;
    while (n2 < scoredCells.length) {
      ScoredCandidate cell = scoredCells[n2];
      double cost = LabelPlacer.candidateCost(cell);
      if (cost > bestCost) {
        best = cell;
        bestCost = cost;
      }
      ++n2;
      if (debug) break;
    }
    Point center = node.getLayout().getCenter();
    // No cells exist when the search area has no positive width or height; the whole area is then
    // used for clamping.
    if (best == null) {
      return this.clampPoint(candidate.getBounds(), candidate.getAnchor(), center);
    }
    return this.clampPoint(best.getBounds(), candidate.getAnchor(), center);
  }

  // Higher is better; cells overlapping node boxes or obstacles rank below free cells.
  private static double candidateCost(ScoredCandidate candidate) {
    double obstacleLimit = 10.0;
    double freeBase = 1000.0;
    double routeBoxBonus = 40.0;
    // Three bands: cells touching node or label boxes score negative (-2 for two boxes), cells
    // touching only obstacles score 0 to 9 (three obstacles give 7, ten or more give 0), and free
    // cells score at least 11, so any free cell beats any blocked one.
    if (candidate.nodeBoxCount > 0) {
      return -candidate.nodeBoxCount;
    }
    if (candidate.obstacleCount > 0) {
      return Math.max(0.0, obstacleLimit - (double)candidate.obstacleCount);
    }
    // Example: score 2 with one overlapping route box gives max(11, 1000 - 2 + 40) = 1038; with no
    // route box it gives 998, so cells on an edge's own route gain 40 per box.
    double score = Math.max(obstacleLimit + 1.0, freeBase - candidate.distance + (double)candidate.pairCount * routeBoxBonus);
    if (candidate.pairCount == 0) {
      score = Math.min(freeBase, score);
    }
    return score;
  }

  /**
   * Per axis, the point's coordinate is kept when it lies within the rectangle's span; otherwise
   * the corner's coordinate is clamped into the span. Example: rectangle (0,0,100,50), corner
   * (150,20), point (200,80): y 80 is outside 0..50 and corner y 20 is inside, so y = 20; x 200 is
   * outside 0..100 and corner x 150 lies right of it, so x = 100, giving (100,20).
   */
  @Nonnull
  final Point clampPoint(@Nonnull Rectangle rectangle, @Nonnull Point corner, @Nonnull Point point) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double y;
    block0: {
      if (rectangle.y <= point.y && rectangle.y + rectangle.height >= point.y) {
        y = point.y;
        if (!debug) break block0;
      }
      if (corner.y < rectangle.y) {
        y = rectangle.y;
        if (!debug) break block0;
      }
      if (corner.y > rectangle.y + rectangle.height) {
        y = rectangle.y + rectangle.height;
        if (debug) {
          y = corner.y;
        }
      } else {
        y = corner.y;
      }
    }
    double x;
    block1: {
      if (rectangle.x <= point.x && rectangle.x + rectangle.width >= point.x) {
        x = point.x;
        if (!debug) break block1;
      }
      if (corner.x < rectangle.x) {
        x = rectangle.x;
        if (!debug) break block1;
      }
      if (corner.x > rectangle.x + rectangle.width) {
        x = rectangle.x + rectangle.width;
        if (debug) {
          x = corner.x;
        }
      } else {
        x = corner.x;
      }
    }
    Point clamped = new Point(x, y);
    // With a positive grid, the point moves to a grid line inside the rectangle when one exists;
    // otherwise the unsnapped point is returned.
    if (this.context.gridSize() > 0.0) {
      Point snapped = this.snapToGrid(clamped, rectangle);
      return snapped == null ? clamped : snapped;
    }
    return clamped;
  }

  /**
   * Needs at least one edge. When simplePlacement is false, the node's own anchor for the first edge is
   * averaged with the anchors at the opposite ends. When simplePlacement is true, only opposite ends are used,
   * and then one point on this node's border is added as an extra sample. For opposite anchors
   * (0,0) and (40,0) and border point (20,30), the result is (20,10).
   */
  @Nonnull
  private Point averageAnchor(EdgePortState state, EdgeStyleProvider provider, boolean simplePlacement) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    Node node = state.getNode();
    NodeList<Edge> nodeList = state.getEdges();
    double sumX = 0.0;
    double sumY = 0.0;
    int n = 0;
    // Only the full placement samples this node's own port anchor, taken for the first edge.
    if (!simplePlacement) {
      PointLike pointLike = LabelPlacer.anchorOf(node, nodeList.first(), provider, true);
      sumX += pointLike.getX();
      sumY += pointLike.getY();
      ++n;
    }
    for (Edge edge : nodeList) {
      PointLike pointLike = LabelPlacer.anchorOf(edge.opposite(node), edge, provider, false);
      sumX += pointLike.getX();
      sumY += pointLike.getY();
      ++n;
      if (debug) break;
    }
    Point average = new Point(sumX / (double)n, sumY / (double)n);
    if (!simplePlacement) return average;
    // The border sample comes from the cheapest port candidate of the first edge, projected from
    // the average; when that gives no side, a point is computed below.
    Point borderPoint = LabelPlacer.edgeAnchor(node, nodeList.first(), provider, average);
    if (borderPoint == null) {
      Rectangle rectangle = node.getLayout().getBounds();
      if (Geometry.contains(rectangle, average)) {
        // move the point to the nearest border of the node
        Point topOrBottom = average.y - rectangle.y < rectangle.height * 0.5 ? new Point(average.x, rectangle.y) : new Point(average.x, rectangle.y + rectangle.height);
        Point leftOrRight = average.x - rectangle.x < rectangle.width * 0.5 ? new Point(rectangle.x, average.y) : new Point(rectangle.x + rectangle.width, average.y);
        // Only a strictly shorter distance picks top or bottom, so ties go to left or right.
        // Example: node (0,0,100,40) and average (30,10): top point (30,0) is 10 away and left
        // point (0,10) is 30 away, so (30,0) is used.
        if (Point.distance(average, topOrBottom) < Point.distance(average, leftOrRight)) {
          borderPoint = topOrBottom;
          if (debug) {
            borderPoint = leftOrRight;
          }
        } else {
          borderPoint = leftOrRight;
        }
        if (debug) {
          borderPoint = this.clampPoint(rectangle, average, node.getLayout().getCenter());
        }
      } else {
        // Here the point argument is the node's center, which lies within the bounds on both axes,
        // so clampPoint keeps the center's coordinates and the sample is the center, grid-snapped
        // when a grid is set.
        borderPoint = this.clampPoint(rectangle, average, node.getLayout().getCenter());
      }
    }
    double totalX = sumX + borderPoint.x;
    double totalY = sumY + borderPoint.y;
    ++n;
    return new Point(totalX / (double)n, totalY / (double)n);
  }

  /**
   * Returns the side of the first edge, in edge order, whose port candidates at this node all
   * agree on one side, or ANY when no edge has such a side; later edges are not compared with it.
   */
  @Nonnull
  private static PortSide commonSide(EdgePortState state, EdgeStyleProvider provider) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    PortSide portSide = PortSide.ANY;
    for (Edge edge : state.getEdges()) {
      // The end at this node is the source end exactly when the node is the edge's source.
      PortSide edgeSide = LabelPlacer.sideOfEdge(edge, edge.getSource() == state.getNode(), provider);
      if (!edgeSide.equals(portSide)) {
        return edgeSide;
      }
      if (debug) break;
    }
    return portSide;
  }

  /**
   * Example: candidate sides TOP, TOP give TOP; TOP, LEFT give ANY; a null or empty candidate set
   * gives ANY. A candidate with side ANY while nothing is set yet leaves the result open for the
   * next one.
   */
  @Nonnull
  private static PortSide sideOfEdge(Edge edge, boolean source, EdgeStyleProvider provider) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    Iterable candidates = provider.getPortCandidates(edge, source);
    if (candidates == null) {
      return PortSide.ANY;
    }
    PortSide portSide = PortSide.ANY;
    for (LabelSet labelSet : (Iterable<LabelSet>)candidates) {
      PortSide candidateSide = labelSet.getSide();
      PortSide anySide = PortSide.ANY;
      if (debug) {
        return anySide;
      }
      block1: {
        if (anySide.equals(portSide)) {
          portSide = candidateSide;
          if (!debug) break block1;
        }
        if (!portSide.equals(candidateSide)) {
          return PortSide.ANY;
        }
      }
      if (debug) break;
    }
    return portSide;
  }

  /**
   * Shrinks the node bounds by the group padding registered for the node when the registry has
   * that map and an entry; example: bounds (0,0,100,80) with insets of 10 on every side give
   * (10,10,80,60).
   */
  @Nonnull
  private static Rectangle labelBounds(Graph graph, Node node) {
    Rectangle rectangle = node.getLayout().getBounds();
    ValueMap2 nodeInsets = graph.getRegistry().getNodeMap(LayoutDefaults.GROUP_NODE_PADDING_KEY);
    InsetsD insetsD = nodeInsets != null ? (InsetsD)nodeInsets.get2(node) : null;
    if (insetsD == null) {
      return rectangle;
    }
    return new Rectangle(rectangle.x + insetsD.left, rectangle.y + insetsD.top, rectangle.width - insetsD.left - insetsD.right, rectangle.height - insetsD.top - insetsD.bottom);
  }

  /**
   * Simple placement searches inside the node's padded interior. Otherwise, the area is a box
   * around the node's extended bounds, cut to one side and to the parent's interior, and the
   * anchor is pushed out from the center.
   */
  private PlacementCandidate createCandidate(EdgePortState state, Graph graph, EdgeStyleProvider provider, double labelSize) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    Node node = state.getNode();
    Rectangle rectangle = node.getLayout().getBounds();
    if (this.canUseSimplePlacement(state, provider, graph)) {
      Point average = this.averageAnchor(state, provider, true);
      return new PlacementCandidate(this, LabelPlacer.labelBounds(graph, node), average, rectangle);
    }
    Point average = this.averageAnchor(state, provider, false);
    Rectangle extended = GeometryUtils.extendedBounds(graph, node);
    // The margin is the larger of the label size and the clearance to neighbours or bends, and
    // buildCandidates computes the same value for its ring.
    double margin = Math.max(labelSize, this.clearance(state, provider));
    // Example: extended (0,0,100,50) and margin 20 give x from -50 to 150 and y from -50 to 100,
    // which is 30 beyond the ring that buildCandidates marks as an obstacle.
    double minX = extended.x - margin - 30.0;
    double maxX = extended.x + extended.width + margin + 30.0;
    double minY = extended.y - margin - 30.0;
    double maxY = extended.y + extended.height + margin + 30.0;
    // For non-reversed states, the area grows to contain the averaged far-end anchor.
    if (!state.isReversed()) {
      minX = Math.min(minX, average.x);
      maxX = Math.max(maxX, average.x);
      minY = Math.min(minY, average.y);
      maxY = Math.max(maxY, average.y);
    }
    PortSide portSide = LabelPlacer.commonSide(state, provider);
    // restrict the search area to the side all ports agree on
    block0: {
      // Only the first matching side applies; for TOP, the example area keeps only the part above
      // the extended bounds, y from -50 to 0.
      if (PortSide.TOP.equals(portSide)) {
        maxY = extended.y;
        if (!debug) break block0;
      }
      if (PortSide.BOTTOM.equals(portSide)) {
        minY = extended.y + extended.height;
        if (!debug) break block0;
      }
      if (PortSide.LEFT.equals(portSide)) {
        maxX = extended.x;
        if (!debug) break block0;
      }
      if (PortSide.RIGHT.equals(portSide)) {
        minX = extended.x + extended.width;
      }
    }
    Node parent = this.parentOf(node);
    if (parent != null) {
      Rectangle parentBounds = LabelPlacer.labelBounds(graph, parent);
      // Clipping to the parent's padded interior applies only when the parent's interior and the
      // node overlap.
      if (Geometry.overlaps(parentBounds, rectangle)) {
        minX = Math.max(minX, parentBounds.x);
        minY = Math.max(minY, parentBounds.y);
        maxX = Math.min(maxX, parentBounds.x + parentBounds.width);
        maxY = Math.min(maxY, parentBounds.y + parentBounds.height);
      }
    }
    Point center = node.getLayout().getCenter();
    // Distance from the center to the top-left corner, which is half the node's diagonal.
    double halfDiagonal = Point.distance(center, rectangle.getLocation());
    Vector2D offset = new Vector2D(average, center);
    offset.normalize();
    offset.scale(halfDiagonal + margin);
    // The anchor lies halfDiagonal + margin from the center on the line through the averaged
    // anchor and the center; example: a 60 by 80 node has a half diagonal of 50, so with margin 20
    // the anchor is 70 from the center.
    Point anchor = Vector2D.offsetPoint(center, offset);
    return new PlacementCandidate(this, minX, minY, maxX - minX, maxY - minY, anchor, rectangle);
  }

  private Node parentOf(Node node) {
    // Placed nodes report no parent, which also ends the walk in ancestorsOf.
    if (this.skipped.get2(node).booleanValue()) {
      return null;
    }
    return this.hierarchy.getParent(node);
  }

  private boolean isMovable(Node node) {
    // True only for group nodes that have not been placed yet.
    if (this.skipped.get2(node).booleanValue()) {
      return false;
    }
    return this.hierarchy.isGroupNode(node);
  }

  private Iterable<Node> childrenOf(Node node) {
    // Placed nodes report no children, so canUseSimplePlacement sees none for them.
    if (this.skipped.get2(node).booleanValue()) {
      return EmptyList.empty();
    }
    return this.hierarchy.getChildren(node);
  }

  /**
   * Per axis, this takes the ceiling grid line when it is strictly nearer and within the
   * rectangle's span, otherwise the floor line if it is within the span, otherwise the ceiling
   * line if it is within the span. It returns null when neither line is within the span or the
   * grid size is 0. Example with grid 10 and span 20..30: x 23 snaps to 20 and x 27 to 30; with
   * span 24..29, x 27 gives null.
   */
  @Nullable
  final Point snapToGrid(@Nonnull Point point, @Nonnull Rectangle rectangle) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double grid = this.context.gridSize();
    if (grid == 0.0) {
      return null;
    }
    double ceilX = Math.ceil(point.x / grid) * grid;
    double floorX = Math.floor(point.x / grid) * grid;
    double x;
    block0: {
      if (Math.abs(ceilX - point.x) < Math.abs(floorX - point.x) && ceilX >= rectangle.x && ceilX <= rectangle.x + rectangle.width) {
        x = ceilX;
        if (!debug) break block0;
      }
      if (floorX >= rectangle.x && floorX <= rectangle.x + rectangle.width) {
        x = floorX;
        if (!debug) break block0;
      }
      if (!(ceilX >= rectangle.x) || !(ceilX <= rectangle.x + rectangle.width)) {
        return null;
      }
      x = ceilX;
      if (debug) return null;
    }
    double ceilY = Math.ceil(point.y / grid) * grid;
    double floorY = Math.floor(point.y / grid) * grid;
    double y;
    block1: {
      if (Math.abs(ceilY - point.y) < Math.abs(floorY - point.y) && ceilY >= rectangle.y && ceilY <= rectangle.y + rectangle.height) {
        y = ceilY;
        if (!debug) break block1;
      }
      if (floorY >= rectangle.y && floorY <= rectangle.y + rectangle.height) {
        y = floorY;
        if (!debug) break block1;
      }
      if (!(ceilY >= rectangle.y) || !(ceilY <= rectangle.y + rectangle.height)) {
        return null;
      }
      y = ceilY;
      if (debug) return null;
    }
    return new Point(x, y);
  }

  /**
   * The node's own end (ownEnd true) ignores bends. Otherwise the bend adjacent to the node is used:
   * the first bend when the node is the source, else the last.
   */
  private static PointLike anchorOf(Node node, Edge edge, EdgeStyleProvider provider, boolean ownEnd) {
    Point center = node.getLayout().getCenter();
    if (!ownEnd) {
      Iterable bends = provider.getGaps(edge).getBends();
      if (bends != null && CollectionUtils.isNotEmpty(bends)) {
        if (edge.getSource() == node) {
          return (PointLike)CollectionUtils.getFirst(bends);
        }
        return (PointLike)CollectionUtils.getLast(bends);
      }
    }
    // Without bends, or for the own end, the border point of the cheapest port candidate relative
    // to the center is used, falling back to the center itself.
    Point portAnchor = LabelPlacer.edgeAnchor(node, edge, provider, center);
    return portAnchor == null ? center : portAnchor;
  }

  /**
   * Returns a border point for the cheapest port candidate of the edge's end at this node, or null
   * when there is no candidate or the cheapest has side ANY. For a fixed candidate, it writes the
   * candidate's offset into the edge's source or target port offset and returns that port
   * location, so the edge changes as a side effect.
   */
  @Nullable
  private static Point edgeAnchor(Node node, Edge edge, EdgeStyleProvider provider, @Nonnull Point point) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    boolean source = edge.getSource() == node;
    Iterable candidates = provider.getPortCandidates(edge, source);
    ArrayList candidateList = candidates != null ? CollectionUtils.toArrayList(candidates) : null;
    if (candidateList == null || candidateList.size() == 0) {
      return null;
    }
    // pick the cheapest port candidate
    LabelSet cheapest = (LabelSet)ListUtil.first(candidateList);
    Iterator iterator = candidateList.iterator();
    int n;
    while (true) {
      if (iterator.hasNext()) {
        LabelSet next = (LabelSet)iterator.next();
        double cheapestCost = cheapest.getCost();
        double nextCost = next.getCost();
        // Only a strictly cheaper candidate replaces the current one, so the first of several
        // equal-cost candidates wins.
        n = cheapestCost > nextCost ? 1 : (cheapestCost == nextCost ? 0 : -1);
        if (debug) break;
        if (n > 0) {
          cheapest = next;
        }
        continue;
      }
      n = PortSide.ANY.equals(cheapest.getSide()) ? 1 : 0;
      break;
    }
    if (n != 0) {
      return null;
    }
    if (cheapest.isFixed()) {
      if (source) {
        edge.setSourcePortOffset(cheapest.getPortOffset());
        return edge.getSourcePortLocation();
      }
      edge.setTargetPortOffset(cheapest.getPortOffset());
      return edge.getTargetPortLocation();
    }
    // A free candidate keeps the given point's x on TOP or BOTTOM and its y on LEFT; every other
    // side is treated as the right border.
    Rectangle rectangle = node.getLayout().getBounds();
    if (cheapest.hasSide(PortSide.TOP)) {
      return new Point(point.x, rectangle.y);
    }
    if (cheapest.hasSide(PortSide.BOTTOM)) {
      return new Point(point.x, rectangle.y + rectangle.height);
    }
    if (cheapest.hasSide(PortSide.LEFT)) {
      return new Point(rectangle.x, point.y);
    }
    return new Point(rectangle.x + rectangle.width, point.y);
  }

  /**
   * Group nodes get a fixed clearance of 30, or 5 for reversed states. Other nodes start from 50
   * (5 when reversed) and take the smallest gap to a bend of any edge (the last bend when the node
   * is the source, otherwise the first) or, for an edge without bends, to the opposite node's
   * bounds.
   */
  private double clearance(EdgePortState edgeEdges, EdgeStyleProvider provider) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    Node node = edgeEdges.getNode();
    if (this.isMovable(node)) {
      return edgeEdges.isReversed() ? 5.0 : 30.0;
    }
    double gap = edgeEdges.isReversed() ? 5.0 : 50.0;
    Rectangle rectangle = node.getLayout().getBounds();
    for (Edge edge : edgeEdges.getEdges()) {
      Iterable bends = provider.getGaps(edge).getBends();
      if (bends != null && CollectionUtils.isNotEmpty(bends)) {
        gap = Math.min(gap, LabelPlacer.distanceToPoint(rectangle, edge.getSource() == node ? (PointLike)CollectionUtils.getLast(bends) : (PointLike)CollectionUtils.getFirst(bends)));
        if (debug) {
          gap = Math.min(gap, LabelPlacer.distanceBetween(rectangle, edge.opposite(node).getLayout().getBounds()));
        }
      } else {
        gap = Math.min(gap, LabelPlacer.distanceBetween(rectangle, edge.opposite(node).getLayout().getBounds()));
      }
      if (debug) break;
    }
    return gap;
  }

  /**
   * The gap is the larger of the horizontal and vertical gaps, and 0 when the rectangles overlap
   * or touch; example: (0,0,10,10) and (30,5,10,10) are 20 apart horizontally and 0 vertically,
   * giving 20.
   */
  private static double distanceBetween(@Nonnull Rectangle rectangle, @Nonnull Rectangle other) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double left = rectangle.x;
    double top = rectangle.y;
    double right = rectangle.x + rectangle.width;
    double bottom = rectangle.y + rectangle.height;
    double otherLeft = other.x;
    double otherTop = other.y;
    double otherRight = other.x + other.width;
    double otherBottom = other.y + other.height;
    double gapX = 0.0;
    block0: {
      if (right < otherLeft) {
        gapX += Math.abs(otherLeft - right);
        if (!debug) break block0;
      }
      if (left > otherRight) {
        gapX += Math.abs(otherRight - left);
      }
    }
    double gapY = 0.0;
    if (bottom < otherTop) {
      gapY += Math.abs(otherTop - bottom);
      if (!debug) {
        return Math.max(gapX, gapY);
      }
    }
    if (top > otherBottom) {
      gapY += Math.abs(otherBottom - top);
    }
    return Math.max(gapX, gapY);
  }

  /**
   * Same measure for a point: 0 inside or on the rectangle, otherwise the larger of the per-axis
   * gaps.
   */
  private static double distanceToPoint(@Nonnull Rectangle rectangle, PointLike pointLike) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double gapX = 0.0;
    block0: {
      if (rectangle.x > pointLike.getX()) {
        gapX = rectangle.x - pointLike.getX();
        if (!debug) break block0;
      }
      if (rectangle.x + rectangle.width < pointLike.getX()) {
        gapX = pointLike.getX() - rectangle.x - rectangle.width;
      }
    }
    double gapY = 0.0;
    if (rectangle.y > pointLike.getY()) {
      gapY = rectangle.y - pointLike.getY();
      if (!debug) {
        return Math.max(gapX, gapY);
      }
    }
    if (rectangle.y + rectangle.height < pointLike.getY()) {
      gapY = pointLike.getY() - rectangle.y - rectangle.height;
    }
    return Math.max(gapX, gapY);
  }

  private static boolean intersects(@Nonnull Rectangle rectangle, @Nonnull Rectangle other) {
    // Borders are inclusive, so rectangles that only touch count as intersecting.
    return !(rectangle.y > other.y + other.height) && !(rectangle.y + rectangle.height < other.y) && !(rectangle.x > other.x + other.width) && !(rectangle.x + rectangle.width < other.x);
  }

  @Nonnull
  private static Rectangle inflate(@Nonnull Rectangle rectangle, double margin) {
    Point location = rectangle.getLocation();
    // Every side moves out by margin, so width and height each grow by twice the margin.
    return new Rectangle(location.x - margin, location.y - margin, rectangle.width + 2.0 * margin, rectangle.height + 2.0 * margin);
  }

  // Collects the node, segment and label boxes the grid cells are scored against.
  private List<ScoredCandidate> buildCandidates(EdgePortState portState, Graph graph, EdgeStyleProvider provider, double labelSize, @Nonnull Rectangle searchBounds) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    double padding = 1.0;
    Node node = portState.getNode();
    ArrayList<ScoredCandidate> boxes = new ArrayList<ScoredCandidate>();
    // Only the full placement blocks the node itself: its bounds padded by 1 as a node box, plus
    // its extended bounds and the ring at the search margin as obstacles. Free cells can then lie
    // only beyond the ring, in the band of up to 30 that createCandidate adds.
    if (!this.canUseSimplePlacement(portState, provider, graph)) {
      Rectangle extended = GeometryUtils.extendedBounds(graph, node);
      double margin = Math.max(labelSize, this.clearance(portState, provider));
      Rectangle ring = new Rectangle(extended.x - margin, extended.y - margin, extended.width + 2.0 * margin, extended.height + 2.0 * margin);
      boxes.add(new ScoredCandidate(LabelPlacer.inflate(node.getLayout().getBounds(), padding), true));
      boxes.add(new ScoredCandidate(extended, false));
      boxes.add(new ScoredCandidate(ring, false));
    }
    double ringMargin = 10.0;
    Set<Node> ancestors = this.ancestorsOf(node);
    Iterator iterator = graph.getNodes().iterator();
    while (iterator.hasNext()) {
      Node other = (Node)iterator.next();
      if (debug) break;
      // Ancestors are skipped, so group nodes enclosing this node add no boxes.
      if (other != node && !ancestors.contains(other)) {
        Rectangle otherExtended = GeometryUtils.extendedBounds(graph, other);
        // Other nodes count only when their extended bounds touch the search area; each adds its
        // bounds padded by 1 as a node box, and its extended bounds and those bounds grown by 10
        // as obstacles.
        if (LabelPlacer.intersects(otherExtended, searchBounds)) {
          boxes.add(new ScoredCandidate(LabelPlacer.inflate(other.getLayout().getBounds(), padding), true));
          boxes.add(new ScoredCandidate(otherExtended, false));
          boxes.add(new ScoredCandidate(LabelPlacer.inflate(otherExtended, ringMargin), false));
        }
      }
    }
    Iterator iterator2 = graph.getEdges().iterator();
    while (iterator2.hasNext()) {
      Edge edge = (Edge)iterator2.next();
      if (!provider.isIgnored(edge)) {
        Iterator iterator3 = EdgePaths.segments(EdgePaths.pathOf(edge)).iterator();
        boolean bl3;
        while (true) {
          if (iterator3.hasNext()) {
            Segment segment = (Segment)iterator3.next();
            // Only axis-parallel segments, within 1e-6, become obstacle boxes padded by 1; other
            // segments add nothing.
            bl3 = SegmentUtil.isOrthogonal(segment, 1.0E-6);
            if (debug) break;
            if (bl3) {
              Point start = segment.getStart();
              Point end = segment.getEnd();
              double minX = Math.min(start.x, end.x);
              double maxX = Math.max(start.x, end.x);
              double minY = Math.min(start.y, end.y);
              double maxY = Math.max(start.y, end.y);
              boxes.add(new ScoredCandidate(new Rectangle(minX - padding, minY - padding, maxX - minX + 2.0 * padding, maxY - minY + 2.0 * padding), false));
            }
            continue;
          }
          // Once the segments are done, the same flag is reused to decide whether the edge's
          // labels are added as node boxes.
          bl3 = this.context.hasCandidateBoxes();
          break;
        }
        if (bl3) {
          Iterator iterator4 = edge.getLabels().iterator();
          while (iterator4.hasNext()) {
            Rectangle labelBox = PathWidthConstraints.expandBounds((Label)iterator4.next(), padding);
            boxes.add(new ScoredCandidate(labelBox, true));
            if (debug) break;
          }
        }
      }
      if (debug) break;
    }
    return boxes;
  }

  /**
   * True when the hierarchy is enabled, the node is an unplaced group, and every edge leads to a
   * node inside it with simple gaps; a node without edges qualifies. An already placed opposite
   * counts as inside when its bounds lie within the node's bounds; any other opposite must be
   * among childrenOf.
   */
  private boolean canUseSimplePlacement(EdgePortState state, EdgeStyleProvider provider, Graph graph) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    if (!EdgePaths.isHierarchyEnabled(graph)) {
      return false;
    }
    Node node = state.getNode();
    if (!this.isMovable(node)) {
      return false;
    }
    HashSet children = CollectionUtils.toHashSet(this.childrenOf(node));
    for (Edge edge : state.getEdges()) {
      Node opposite = edge.opposite(node);
      boolean oppositeSkipped = this.skipped.get2(opposite).booleanValue();
      if (debug) {
        return oppositeSkipped;
      }
      boolean outside;
      if (oppositeSkipped) {
        outside = !Geometry.encloses(node.getLayout().getBounds(), opposite.getLayout().getBounds());
        if (debug) {
          outside = !children.contains(opposite);
        }
      } else {
        outside = !children.contains(opposite);
      }
      if (outside || !provider.getGaps(edge).isSimple()) {
        return false;
      }
      if (debug) break;
    }
    return true;
  }

  /**
   * Walks parentOf upward; a placed ancestor is included but nothing above it, and a placed node
   * itself gets an empty set.
   */
  private Set<Node> ancestorsOf(Node node) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    HashSet<Node> ancestors = new HashSet<Node>();
    Node parent = this.parentOf(node);
    while (parent != null) {
      if (debug) break;
      ancestors.add(parent);
      parent = this.parentOf(parent);
    }
    return ancestors;
  }

  /**
   * Holds the search area, the preferred anchor and the node's box and center; scoreCandidate
   * ranks one grid cell against them, with lower being better, and gridCandidates splits the area
   * into cells.
   */
  private static final class PlacementCandidate
  implements BoundsProvider {
    private static final double DISTANCE_LIMIT = 1000.0;
    private static final double BASE_COST = 5.0;
    private static final double NEAR_MARGIN = 10.0;
    private static final double OUTSIDE_PENALTY = 500.0;
    private static final double OVERLAP_PENALTY = 100.0;
    private static final double EDGE_PENALTY = 25.0;
    /**
     * The cell size of the grid, and also the layout grid size above which cells without a grid
     * point are penalised.
     */
    static final double GRID_STEP = 15.0;
    private final Rectangle bounds;
    private final Point anchor;
    private final Rectangle nodeBox;
    private final Point nodeCenter;
    private final LabelPlacer placer;

    @Override
    @Nonnull
    public final Rectangle getBounds() {
      return this.bounds;
    }

    PlacementCandidate(LabelPlacer labelPlacer, @Nonnull Rectangle targetBounds, @Nonnull Point preferredPoint, @Nonnull Rectangle obstacle) {
      this.bounds = targetBounds;
      this.placer = labelPlacer;
      this.anchor = preferredPoint;
      this.nodeBox = obstacle;
      this.nodeCenter = new Point(obstacle.x + obstacle.width * 0.5, obstacle.y + obstacle.height * 0.5);
    }

    PlacementCandidate(LabelPlacer labelPlacer, double x, double y, double width, double height, @Nonnull Point preferredPoint, @Nonnull Rectangle obstacle) {
      this.bounds = new Rectangle(x, y, width, height);
      this.placer = labelPlacer;
      this.anchor = preferredPoint;
      this.nodeBox = obstacle;
      this.nodeCenter = new Point(obstacle.x + obstacle.width * 0.5, obstacle.y + obstacle.height * 0.5);
    }

    /**
     * Lower is better: the sum of the penalties plus 5, minus a distance bonus.
     */
    final double scoreCandidate(@Nonnull Rectangle candidateBounds) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      double penalty = 0.0;
      // With a layout grid coarser than 15, a cell that holds no grid point on both axes costs
      // 100.
      if (this.placer.context.gridSize() > GRID_STEP && this.placer.snapToGrid(candidateBounds.getLocation(), candidateBounds) == null) {
        penalty += 100.0;
      }
      block0: {
        // When the anchor lies right of the node, a cell starting left of the node's right edge
        // costs 25; the mirrored case applies on the left, and the next block does the same for y.
        if (this.anchor.x > this.nodeBox.x + this.nodeBox.width && candidateBounds.x < this.nodeBox.x + this.nodeBox.width) {
          penalty += 25.0;
          if (!debug) break block0;
        }
        if (this.anchor.x < this.nodeBox.x && candidateBounds.x > this.nodeBox.x) {
          penalty += 25.0;
        }
      }
      block1: {
        if (this.anchor.y > this.nodeBox.y + this.nodeBox.height && candidateBounds.y < this.nodeBox.y + this.nodeBox.height) {
          penalty += 25.0;
          if (!debug) break block1;
        }
        if (this.anchor.y < this.nodeBox.y && candidateBounds.y > this.nodeBox.y) {
          penalty += 25.0;
        }
      }
      // Cells off the node's center row and column cost 10, plus 500 more when they also lie
      // outside both the node's horizontal and its vertical span.
      if (!this.crossesNodeCenter(candidateBounds)) {
        penalty += 10.0;
        if (!this.insideNodeBox(candidateBounds)) {
          penalty += OUTSIDE_PENALTY;
        }
      }
      // The distance runs from the anchor to the point that clampPoint would return for this cell,
      // which may be grid-snapped.
      Point nearest = this.placer.clampPoint(candidateBounds, this.anchor, this.nodeCenter);
      double distance = Point.distance(this.anchor, nearest);
      double score = penalty + BASE_COST;
      // cells close to the anchor get a bonus of up to the base cost
      if (distance < DISTANCE_LIMIT) {
        // Example: penalty 0 and distance 200 give 5 - 800 * 5 / 1000 = 1; from 1000 on there is
        // no bonus, so the score is penalty + 5.
        score -= (DISTANCE_LIMIT - distance) * BASE_COST / DISTANCE_LIMIT;
      }
      return score;
    }

    private boolean crossesNodeCenter(@Nonnull Rectangle rectangle) {
      return rectangle.x <= this.nodeCenter.x && rectangle.x + rectangle.width >= this.nodeCenter.x || rectangle.y <= this.nodeCenter.y && rectangle.y + rectangle.height >= this.nodeCenter.y;
    }

    private boolean insideNodeBox(@Nonnull Rectangle candidateBounds) {
      return candidateBounds.x >= this.nodeBox.x && candidateBounds.x + candidateBounds.width <= this.nodeBox.x + this.nodeBox.width || candidateBounds.y >= this.nodeBox.y && candidateBounds.y + candidateBounds.height <= this.nodeBox.y + this.nodeBox.height;
    }

    @Nonnull
    final Point getAnchor() {
      return this.anchor;
    }

    /**
     * Cells run column by column, top to bottom, and the last column and row are clipped to the
     * area; example: width 40 gives columns 15, 15 and 10 wide. A zero or negative width or height
     * gives no cells.
     */
    final List<Rectangle> gridCandidates() {
      boolean debug = AbstractPathSearchExtension.debugMode;
      double right = this.bounds.x + this.bounds.width;
      double bottom = this.bounds.y + this.bounds.height;
      ArrayList<Rectangle> cells = new ArrayList<Rectangle>();
      int columns = (int)Math.ceil(this.bounds.width / GRID_STEP);
      int rows = (int)Math.ceil(this.bounds.height / GRID_STEP);
      double x = this.bounds.x;
      int column = 0;
      while (column < columns) {
        double y = this.bounds.y;
        int row = 0;
        while (row < rows) {
          double width = Math.min(GRID_STEP, right - x);
          double height = Math.min(GRID_STEP, bottom - y);
          cells.add(new Rectangle(x, y, width, height));
          y += GRID_STEP;
          ++row;
          if (debug) return cells;
        }
        x += GRID_STEP;
        ++column;
      }
      return cells;
    }
  }

  /**
   * One item of the intersection pass. Distance-kind items are grid cells whose counters
   * PairScoreUpdater fills and whose distance holds their scoreCandidate value. Route boxes,
   * obstacles and node boxes keep their counters unused.
   */
  private static final class ScoredCandidate
  implements BoundsProvider {
    static final int KIND_CANDIDATE = 0;
    static final int KIND_DISTANCE = 1;
    static final int KIND_OBSTACLE = 2;
    static final int KIND_NODE_BOX = 3;
    /**
     * Number of overlapping route boxes, the candidate kind.
     */
    int pairCount;
    int nodeBoxCount;
    int obstacleCount;
    double distance;
    private final Rectangle box;
    private final int kind;

    ScoredCandidate(NodeBounds costedBox) {
      this.kind = KIND_CANDIDATE;
      this.box = costedBox.getBounds();
    }

    ScoredCandidate(@Nonnull Rectangle rectangle, boolean nodeBox) {
      this.kind = nodeBox ? KIND_NODE_BOX : KIND_OBSTACLE;
      this.box = rectangle;
    }

    ScoredCandidate(@Nonnull Rectangle rectangle, double distance) {
      this.kind = KIND_DISTANCE;
      this.box = rectangle;
      this.distance = distance;
    }

    @Override
    @Nonnull
    public final Rectangle getBounds() {
      return this.box;
    }

    public final int getKind() {
      return this.kind;
    }
  }

  // Counts, for each grid cell, the overlapping boxes of the other kinds.
  private static final class PairScoreUpdater
  implements Intersections.IntersectionHandler {
    /**
     * Only pairs of one cell and one other item count; cell-cell and box-box pairs are ignored. A
     * node box raises nodeBoxCount, an obstacle raises obstacleCount, and a route box raises
     * pairCount.
     */
    @Override
    public final void accept(Object first, Object second) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      ScoredCandidate firstCandidate = (ScoredCandidate)first;
      ScoredCandidate secondCandidate = (ScoredCandidate)second;
      if (PairScoreUpdater.hasDistance(firstCandidate) != PairScoreUpdater.hasDistance(secondCandidate)) {
        ScoredCandidate cell = PairScoreUpdater.hasDistance(firstCandidate) ? firstCandidate : secondCandidate;
        ScoredCandidate box = PairScoreUpdater.hasDistance(firstCandidate) ? secondCandidate : firstCandidate;
        if (PairScoreUpdater.isNodeBox(box)) {
          cell.nodeBoxCount++;
          if (!debug) return;
        }
        if (PairScoreUpdater.isObstacle(box)) {
          cell.obstacleCount++;
          if (!debug) return;
        }
        cell.pairCount++;
      }
    }

    private static boolean isNodeBox(ScoredCandidate candidate) {
      return candidate.getKind() == ScoredCandidate.KIND_NODE_BOX;
    }

    private static boolean isObstacle(ScoredCandidate candidate) {
      return candidate.getKind() == ScoredCandidate.KIND_OBSTACLE;
    }

    private static boolean hasDistance(ScoredCandidate candidate) {
      return candidate.getKind() == ScoredCandidate.KIND_DISTANCE;
    }
  }
}
