/*
 * Models one routed piece of an item's path between a source anchor and a target anchor. Its two
 * port directions classify it into a route type with a fixed number of extra segments. The
 * constructor derives the route type and, from it, the end index. The path items, the bends
 * between them, the point list, the node pair and the cost model are each built on first request
 * and then kept. applyEdgeInfo and the two update methods replace an anchor, drop the path items
 * and build a new SegmentCache, whose constructor recomputes the items from the new anchors and so
 * resets the end index.
 */
package com.syvoto.ylafc.routing4;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;

/**
 * Route of an item between a source port and a target port, split into path items according to
 * its route type.
 */
public final class PathSegment {
  /**
   * The routed item; applyEdgeInfo checks edge info against it, and every path item is tagged with
   * it.
   */
  private final Object owner;
  private final NodeBounds context;
  boolean reversed;
  /**
   * Cell groups at the two ends, set only through setSourceNode and setTargetNode, which also copy
   * the group's interval into the matching anchor.
   */
  private SegmentGroup sourceNode;
  private SegmentGroup targetNode;
  private Anchor sourceBounds;
  private Anchor targetBounds;
  private final Direction3 sourcePort;
  private final Direction3 targetPort;
  /**
   * Index of this piece's first segment; the constructor sets endIndex to startIndex plus the
   * segment count, and computePathItems later sets it to the last item's index, which is the same
   * value.
   */
  private int startIndex;
  private int endIndex;

  /**
   * Placeholder only, since initRouteType overwrites it in the constructor.
   */
  private PathKind routeType = PathKind.STRAIGHT;
  private SegmentCache segmentCache;
  /**
   * Direction sequence from computePoints, filled on the first call of getPoints or toString and
   * not cleared afterwards in this class.
   */
  private Direction3[] points;
  private int segmentCount;
  /**
   * Pair of the two cell groups, cached by getNodePair and dropped whenever either group is
   * replaced.
   */
  private NodePairKey nodePair;
  private BoundedSegment[] pathItems;
  ArrayList<SegmentCache.Bend> bendList;
  /**
   * The cost bindings (PathCostBinding.Entry) of routed segments that this segment of a searched
   * path got at its cell; the step that the segment leads to takes them over.
   */
  ArrayList bindings;
  private PathCostBinding costModel;

  public PathSegment(
      Object owner,
      NodeBounds context,
      Anchor sourceBounds,
      Anchor targetBounds,
      @Nullable Direction3 sourcePort,
      @Nullable Direction3 targetPort,
      int startIndex) {
    this.owner = owner;
    this.context = context;
    this.setSourceBounds(sourceBounds);
    this.setTargetBounds(targetBounds);
    this.sourcePort = sourcePort;
    this.targetPort = targetPort;
    this.startIndex = startIndex;
    // initRouteType has to run first because it sets the segment count used on the next line; for
    // example, start index 4 with perpendicular ports gives one segment and an end index of 5.
    initRouteType();
    this.endIndex = startIndex + getSegmentCount();
  }

  final SegmentCache getSegmentCache() {
    // Built on first use; the SegmentCache constructor reads the path items, so this also runs
    // computePathItems when no items are cached.
    if (segmentCache == null) {
      segmentCache = new SegmentCache(this);
    }
    return segmentCache;
  }

  public final int getSegmentCount() {
    return segmentCount;
  }

  private final void setSegmentCount(int segmentCount) {
    this.segmentCount = segmentCount;
  }

  /**
   * Applies the coordinates provided by the given edgeInfo object to this PathSegment's source
   * and target bounds and recreates its segment cache.
   *
   * @param edgeInfo The EdgeInfo provider from which we obtain the coordinate data.
   */
  final void applyEdgeInfo(ChainedList edgeInfo) {
    // check whether the edgeInfo object belongs to the item this SC is based on
    if (edgeInfo.getItem() != this.getOwner() && edgeInfo.getOtherItem() != this.getOwner()) {
      // Edge info is accepted when this segment's owner is either of its two items; any other
      // pairing is rejected.
      throw new RuntimeException("edgeInfo does not match item!");
    }

    if (this.getSourceBounds() != null) {
      // The source anchor is rebuilt from the coordinate of the edge-info segment at startIndex,
      // passed as both of its first two values, while its own coordinate and orientation are kept.
      double coordinate = edgeInfo.getSegment(this.startIndex).getCoordinate();
      this.setSourceBounds(
          new Anchor(
              coordinate, coordinate, this.getSourceBounds().getCoordinate(),
              this.getSourceBounds().getOrientation()));
    }

    if (this.getTargetBounds() != null) {
      // The target side does the same with the edge-info segment at endIndex.
      double coordinate = edgeInfo.getSegment(this.endIndex).getCoordinate();
      this.setTargetBounds(
          new Anchor(
              coordinate, coordinate, this.getTargetBounds().getCoordinate(),
              this.getTargetBounds().getOrientation()));
    }

    // Path items must be cleared before the new SegmentCache is built, because its constructor
    // reads them through getPathItems and would otherwise reuse items made from the old anchors.
    this.pathItems = null;
    this.segmentCache = new SegmentCache(this);
  }

  final void updateSourceBounds(Interval sourceCoordinate) {
    // Without a source anchor there is nothing to move, and both caches stay as they are.
    if (this.getSourceBounds() == null) {
      return;
    }

    // Only the interval changes; the anchor's coordinate and orientation carry over.
    this.setSourceBounds(
        new Anchor(
            sourceCoordinate,
            this.getSourceBounds().getCoordinate(),
            this.getSourceBounds().getOrientation()));
    // Same order as in applyEdgeInfo: clear the items, then rebuild the bends from freshly
    // computed ones.
    this.pathItems = null;
    this.segmentCache = new SegmentCache(this);
  }

  final void updateTargetBounds(Interval targetCoordinate) {
    // Mirrors updateSourceBounds for the target anchor, including returning at once when that
    // anchor is absent.
    if (this.getTargetBounds() == null) {
      return;
    }

    this.setTargetBounds(
        new Anchor(
            targetCoordinate,
            this.getTargetBounds().getCoordinate(),
            this.getTargetBounds().getOrientation()));
    this.pathItems = null;
    this.segmentCache = new SegmentCache(this);
  }

  private Direction3[] computePoints() {
    // With a port missing, the list holds only the other port.
    if (this.getSourcePort() == null) {
      return new Direction3[]{this.getTargetPort()};
    }

    if (this.getTargetPort() == null) {
      return new Direction3[]{this.getSourcePort()};
    }

    if (this.getSourcePort() == this.getTargetPort()) {
      // The same side with no extra segments is a single direction; with two extra segments, the
      // sideways direction from anchorDirection sits between the two equal ports.
      if (this.getSegmentCount() == 0)
        return new Direction3[]{this.getSourcePort()};
      else
      {
        final Direction3 anchorDirection = anchorDirection(
            this.getSourceBounds(),
            this.getTargetBounds(),
            this.getSourcePort());

        return new Direction3[]{
            this.getSourcePort(),
            anchorDirection,
            this.getTargetPort()};
      }
    }

    // Opposite ports form a U-turn whose middle leg runs perpendicular, again chosen by
    // anchorDirection from the source port.
    if (Directions.opposite(this.getSourcePort()) == this.getTargetPort())
    {
      final Direction3 anchorDirection = anchorDirection(
          this.getSourceBounds(),
          this.getTargetBounds(),
          this.getSourcePort());

      return new Direction3[]{
          this.getSourcePort(),
          anchorDirection,
          this.getTargetPort()};
    }

    // Perpendicular ports need no middle direction, because the route turns once from the source
    // port to the target port.
    return new Direction3[] {this.getSourcePort(), this.getTargetPort()};
  }

  private void initRouteType() {
    // A missing port on either side makes this an END piece with no segments.
    if (this.getSourcePort() == null || this.getTargetPort() == null) {
      this.setSegmentCount(0);
      this.setRouteType(PathKind.END);
      return;
    }
    if (this.getSourcePort() == this.getTargetPort()) {
      // Same side: when the target interval does not lie within the source, two extra
      // segments shift the route sideways; otherwise it runs straight.
      boolean targetNotWithinSource =
          !this.getTargetBounds().getInterval()
              .liesWithin(this.getSourceBounds().getInterval(), 0.0d);
      if (targetNotWithinSource) {
        this.setSegmentCount(2);
        this.setRouteType(PathKind.STRAIGHT_BENDING);
      } else {
        this.setSegmentCount(0);
        this.setRouteType(PathKind.STRAIGHT);
      }

      return;
    }

    // Opposite ports need two extra segments to double back.
    if (Directions.opposite(this.getSourcePort()) == this.getTargetPort()) {
      this.setSegmentCount(2);
      this.setRouteType(PathKind.U_TURN);
      return;
    }

    // The remaining case has perpendicular ports, and one extra segment makes the single turn.
    this.setSegmentCount(1);
    this.setRouteType(PathKind.BENDING);
  }

  @Override
  public String toString() {
    if (this.points == null) {
      this.points = this.computePoints();
    }

    StringBuilder sb = new StringBuilder();

    // Directions are concatenated with no separator between them.
    for (int index = 0; index < this.points.length; index++) {
      sb = sb.append(this.points[index]);
    }

    return sb.toString();
  }

  final Direction3[] getPoints() {
    if (this.points == null) {
      this.points = this.computePoints();
    }

    return this.points;
  }

  @Nonnull
  public final PathKind getRouteType() {
    return routeType;
  }

  private final void setRouteType(@Nonnull PathKind routeType) {
    this.routeType = routeType;
  }

  public final int getStartIndex() {
    return startIndex;
  }

  public final void setStartIndex(int startIndex) {
    // Only negative indices are rejected; endIndex is not adjusted to match.
    if (startIndex < 0) {
      throw new IllegalArgumentException("Segment number should be non-negative: " + startIndex);
    }
    this.startIndex = startIndex;
  }

  public final int getEndIndex() {
    return endIndex;
  }

  public final void setEndIndex(int endIndex) {
    if (endIndex < 0) {
      throw new IllegalArgumentException("Segment number should be non-negative: " + endIndex);
    }
    this.endIndex = endIndex;
  }

  final SegmentGroup getSourceNode() {
    return this.sourceNode;
  }

  final void setSourceNode(SegmentGroup areaNode) {
    this.sourceNode = areaNode;
    // Requires existing source bounds. The new anchor takes the group's interval but keeps the old
    // coordinate and orientation, and the cached node pair is dropped so getNodePair rebuilds it.
    this.setSourceBounds(new Anchor(areaNode
                .getInterval(), this.getSourceBounds().getCoordinate(),
            this.getSourceBounds().getOrientation()));
    this.nodePair = null;
  }

  final SegmentGroup getTargetNode() {
    return this.targetNode;
  }

  final void setTargetNode(SegmentGroup areaNode) {
    this.targetNode = areaNode;
    // Same as setSourceNode on the target side, and it requires existing target bounds.
    this.setTargetBounds(new Anchor(areaNode
                .getInterval(), this.getTargetBounds().getCoordinate(),
            this.getTargetBounds().getOrientation()));
    this.nodePair = null;
  }

  final NodePairKey getNodePair() {
    if (nodePair == null) {
      // Stays null while neither group is set; once either is set, the pair is built, possibly
      // with one null side, and cached.
      if (sourceNode == null && targetNode == null) {
        return nodePair;
      }

      nodePair = new NodePairKey(sourceNode, targetNode);
    }
    return nodePair;
  }

  public final Object getOwner() {
    return this.owner;
  }

  public final NodeBounds getContext() {
    return this.context;
  }

  public final Anchor getSourceBounds() {
    return this.sourceBounds;
  }

  private final void setSourceBounds(Anchor sourceBounds) {
    this.sourceBounds = sourceBounds;
  }

  public final Anchor getTargetBounds() {
    return this.targetBounds;
  }

  private final void setTargetBounds(Anchor targetBounds) {
    this.targetBounds = targetBounds;
  }

  @Nullable
  public final Direction3 getSourcePort() {
    return this.sourcePort;
  }

  @Nullable
  public final Direction3 getTargetPort() {
    return this.targetPort;
  }

  final BoundedSegment[] getPathItems() {
    // Cached until applyEdgeInfo or an update method sets the field back to null.
    if (this.pathItems == null) {
      this.pathItems = this.computePathItems();
    }

    return this.pathItems;
  }

  private BoundedSegment[] computePathItems() {
    int index = startIndex;

    // An END piece has no items, so the end index collapses onto the start index.
    if (this.getRouteType() == PathKind.END) {
      this.setEndIndex(index);
      return new BoundedSegment[0];
    }

    BoundedSegment[] items;

    // Anchors of equal orientation give one-leg or three-leg routes; differing orientations give
    // the two-leg case in the else branch.
    if (this.getSourceBounds().getOrientation() == this.getTargetBounds().getOrientation()) {
      // totalSpan covers both anchor intervals and bounds how far the middle leg may reach.
      Interval totalSpan =
          Interval.union(
              this.getSourceBounds().getInterval(),
              this.getTargetBounds().getInterval());

      // sideRange is the context's full extent along the port axis, which is Y for vertical ports
      // and X otherwise.
      Interval sideRange =
          Directions.isVertical(this.getSourcePort()) ?
              new Interval(this.getContext().getMinY(), this.getContext().getMaxY()) :
              new Interval(this.getContext().getMinX(), this.getContext().getMaxX());

      // range comes from intersecting the two anchor intervals and limits where the middle leg may
      // sit.
      Interval range = Interval.intersectionChecked(
          this.getSourceBounds().getInterval(),
          this.getTargetBounds().getInterval());

      if (this.getRouteType() == PathKind.U_TURN
          || this.getRouteType() == PathKind.STRAIGHT_BENDING) {
        // Three legs for U_TURN and STRAIGHT_BENDING match their two extra segments; with start
        // index 4, the items get indices 4, 5 and 6, and the end index becomes 6.
        items = new BoundedSegment[3];
        // The first leg leaves in the source port direction from a point interval at the source
        // anchor's coordinate, within the context's side range.
        items[0] =
            new BoundedSegment(
                this.getOwner(),
                index,
                this.getSourcePort(),
                this.getSourceBounds().getInterval(),
                new Interval(
                    this.getSourceBounds().getCoordinate(),
                    this.getSourceBounds().getCoordinate()),
                sideRange,
                this.getContext());

        ++index;

        // The middle leg turns sideways, using the same direction choice as computePoints.
        final Direction3 anchorDirection = anchorDirection(
            this.getSourceBounds(),
            this.getTargetBounds(),
            this.getSourcePort());

        items[1] =
            new BoundedSegment(
                this.getOwner(),
                index,
                anchorDirection,
                sideRange,
                range,
                totalSpan,
                this.getContext());

        ++index;

        // The last leg mirrors the first one at the target anchor's coordinate.
        items[2] =
            new BoundedSegment(
                this.getOwner(),
                index,
                this.getTargetPort(),
                this.getTargetBounds().getInterval(),
                new Interval(
                    this.getTargetBounds().getCoordinate(),
                    this.getTargetBounds().getCoordinate()),
                sideRange,
                this.getContext());
      } else {
        // Any other route type here becomes one leg in the source port direction over the target
        // interval, with the side range used for both remaining bounds.
        items = new BoundedSegment[1];
        items[0] =
            new BoundedSegment(
                this.getOwner(),
                index,
                this.getSourcePort(),
                this.getTargetBounds().getInterval(),
                sideRange,
                sideRange,
                this.getContext());
      }
    } else {
      items = new BoundedSegment[2];
      // For the first leg, range is the target interval extended by the source coordinate, and
      // otherRange runs from the source coordinate to that coordinate clamped by the target
      // interval.
      Interval range =
          Interval.extend(
              this.getTargetBounds().getInterval(),
              this.getSourceBounds().getCoordinate());
      Interval otherRange =
          new Interval(
              this.getSourceBounds().getCoordinate(),
              this.getTargetBounds().getInterval().clamp(
                  this.getSourceBounds().getCoordinate()));
      items[0] =
          new BoundedSegment(
              this.getOwner(),
              index,
              this.getSourcePort(),
              this.getSourceBounds().getInterval(),
              otherRange,
              range,
              this.getContext());

      ++index;

      // The second leg repeats that construction with source and target swapped.
      range =
          Interval.extend(
              this.getSourceBounds().getInterval(),
              this.getTargetBounds().getCoordinate());
      otherRange =
          new Interval(
              this.getTargetBounds().getCoordinate(),
              this.getSourceBounds().getInterval().clamp(
                  this.getTargetBounds().getCoordinate()));
      items[1] =
          new BoundedSegment(
              this.getOwner(),
              index,
              this.getTargetPort(),
              this.getTargetBounds().getInterval(),
              otherRange,
              range,
              this.getContext());
    }

    // The end index lands on the last item's index, which equals the start index plus the segment
    // count.
    this.setEndIndex(index);
    return items;
  }

  @Nonnull
  public static Direction3 anchorDirection(Anchor sourceBounds, Anchor targetBounds,
      @Nonnull Direction3 port) {
    // The result is always perpendicular to the port: rotated counterclockwise when
    // chooseAnchorPoint holds, clockwise otherwise.
    return PathSegment.chooseAnchorPoint(sourceBounds, port, targetBounds)
        ? Directions.rotateCounterclockwise(port)
        : Directions.rotateClockwise(port);
  }

  private static boolean chooseAnchorPoint(Anchor source,
      @Nonnull Direction3 sourcePort, Anchor target) {
    // Compares the centers of the two anchor intervals. For DOWN and LEFT the test is source
    // center at most target center; for any other port it is source center above target center.
    // Example: port UP with centers 8 and 3 gives true, so the turn is counterclockwise; equal
    // centers give true only for DOWN and LEFT.
    double sourceCoordinate = source.getInterval().getCenter();
    double targetCoordinate = target.getInterval().getCenter();
    if (Direction3.DOWN == sourcePort) {
      return sourceCoordinate <= targetCoordinate;
    } else if (Direction3.LEFT == sourcePort) {
      return sourceCoordinate <= targetCoordinate;
    }

    return sourceCoordinate > targetCoordinate;
  }

  /**
   * The bends of a path segment: one for each pair of consecutive path items that turn. It is
   * built from the current bounds, so it is rebuilt whenever they change.
   */
  static final class SegmentCache {
    private final ArrayList<Bend> bends = new ArrayList<>();

    SegmentCache(PathSegment segment) {
      BoundedSegment[] items = segment.getPathItems();
      // Each consecutive pair of items whose vertical flags differ counts as one bend, so a
      // three-leg route with alternating legs yields two bends and a single-leg route yields none.
      for (int i = 0; i + 1 < items.length; i++) {
        if (items[i].isVertical() != items[i + 1].isVertical()) {
          bends.add(new Bend(items[i], items[i + 1]));
        }
      }
    }

    ArrayList<Bend> getBends() {
      return bends;
    }

    /**
     * A turn from one path item into the next.
     */
    static final class Bend {
      final BoundedSegment from;
      final BoundedSegment to;

      Bend(BoundedSegment from, BoundedSegment to) {
        this.from = from;
        this.to = to;
      }
    }
  }

  /**
   * Where the segment starts across its cell: the position of its source anchor.
   */
  public final double getPosition() {
    return getSourceBounds().getPosition();
  }

  /**
   * The range in which the segment may end: the range of its target anchor.
   */
  public final Interval getExtent() {
    return getTargetBounds().getInterval();
  }

  /**
   * How this routed segment binds segments of paths searched through its cell.
   */
  final PathCostBinding getCostModel() {
    // One cost binding per segment, created on first request and then reused.
    if (costModel == null) {
      costModel = new PathCostBinding(this);
    }
    return costModel;
  }
}
