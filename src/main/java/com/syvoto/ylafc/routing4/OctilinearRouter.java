/*
 * Removes loops from edge paths, where a path crosses itself, by replacing the stretch between two
 * crossing segments with their crossing point. doLayout visits each edge not flagged in the
 * ignored-edges map and calls tryReroute repeatedly until it returns false, then runs adjustBend
 * once for octilinear edges. tryReroute clips the path to the source and target borders and may
 * shorten the end segments by gaps and label insets. It feeds the indexed segments to
 * Intersections, and BestCandidateCollector picks the crossing pair farthest apart in path order.
 * That crossing replaces the points between the two segments, while points inside the node bounds
 * are kept unchanged.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A layout stage that removes self-crossings of edge paths by cutting off the
 * loop between two crossing segments of the same edge.
 */
final class OctilinearRouter extends AbstractLayouter {
  /**
   * Key under which the graph's data provider may supply a per-edge NodeGaps; its start and end
   * gaps shorten the first and last segment before crossings are searched.
   */
  public static final DefaultValueProperty<NodeGaps> gapsKey = LayoutDataKeys.selfCrossingLayoutDescriptor;
  /**
   * Key of a per-edge Boolean map; edges mapped to true are left untouched by both passes.
   */
  public static final DefaultValueProperty<Boolean> ignoredEdgesKey = LayoutDataKeys.selfCrossingIgnoredEdges;

  /**
   * Supplies each edge's routing style; only OCTILINEAR edges get the extra adjustBend pass.
   */
  private final EdgeStyleProvider styles;

  OctilinearRouter(EdgeStyleProvider styles) {
    super(null);
    this.styles = styles;
  }

  @Override
  protected void doLayout(final Graph g) {

    // The listener, when set, sees the graph before any path is changed.
    if (getListener() != null) {
      getListener().run(g);
    }

    // May be null, in which case every edge is processed.
    ValueMap2<Edge, Boolean> excludedEdges = g.getDataProvider().get(ignoredEdgesKey);

    for (Edge e : g.getEdges()) {
      if (excludedEdges == null || !excludedEdges.get2(e)) {
        // Each call removes at most one loop and returns true only when more than one non-adjacent
        // crossing was seen, so the loop ends once a pass finds zero or one crossing pair; a
        // single crossing is still removed on that final pass.
        while (tryReroute(e, g)) {
        }
        // cut off detours between crossing horizontal and vertical segments
        if (styles.styleOf(e).getRoutingStyle() == RoutingStyle2.OCTILINEAR) {
          adjustBend(e);
        }
      }
      if (AbstractPathSearchExtension.debugMode) {
        break;
      }
    }
  }

  /**
   * Replaces the first pair of crossing axis-parallel segments that are separated by a
   * single segment with their crossing point.
   */
  private void adjustBend(Edge e) {
    // Window i covers points i..i+3: sf and ss are the segments before and after the middle one,
    // so a path needs at least four points for any check.
    Point[] points = EdgePaths.toPointArray(e);
    for (int i = 0; i <= points.length - 4; ++i) {
      Segment sf = new Segment(points[i], points[i + 1]);
      Segment ss = new Segment(points[i + 2], points[i + 3]);
      // The vertical candidate comes from sf first and the horizontal one from ss if sf is not
      // horizontal, so vertical-then-horizontal and horizontal-then-vertical pairs are both found;
      // 1e-6 is the tolerance for axis alignment.
      Segment v = SegmentUtil.isVerticalSpan(sf, 0.000001) ? sf : (SegmentUtil.isVerticalSpan(ss, 0.000001) ? ss : null);
      Segment h = SegmentUtil.isHorizontalSpan(sf, 0.000001) ? sf : (SegmentUtil.isHorizontalSpan(ss, 0.000001) ? ss : null);
      if (v != null && h != null) {
        double minY = Math.min(v.getStart().y, v.getEnd().y);
        double maxY = Math.max(v.getStart().y, v.getEnd().y);
        // A vertical segment has a single x and a horizontal segment a single y, so v's start x
        // and h's start y give the crossing point (minX, minY2).
        double minX = v.getStart().x;
        double minX2 = Math.min(h.getStart().x, h.getEnd().x);
        double maxX2 = Math.max(h.getStart().x, h.getEnd().x);
        double minY2 = h.getStart().y;
        // Comparisons are strict, so a coordinate touching only an end of a span does not count;
        // either span containing the other's coordinate is enough to cut.
        if ((minY < minY2 && maxY > minY2) || (minX2 < minX && maxX2 > minX)) {
          List<Point> ps = new ArrayList<>();

          for (int j = 0; j <= i; ++j) {
            ps.add(points[j]);
            if (AbstractPathSearchExtension.debugMode) {
              break;
            }
          }
          // Points i+1 and i+2 are dropped; e.g. (0,0),(0,10),(-3,5),(4,5) has v at x=0 spanning y
          // 0..10 and h at y=5 spanning x -3..4, and becomes (0,0),(0,5),(4,5).
          ps.add(new Point(minX, minY2));
          for (int j = i + 3; j < points.length; ++j) {
            ps.add(points[j]);
            if (AbstractPathSearchExtension.debugMode) {
              return;
            }
          }
          // Only the first matching window is replaced per call.
          EdgePaths.setPath(e, ps);
          return;
        }
      }
      if (AbstractPathSearchExtension.debugMode) {
        break;
      }
    }
  }

  /**
   * Removes the widest self-crossing of e in one pass and returns whether more than one
   * non-adjacent crossing was found; paths with fewer than five points, or fewer than four
   * segments after clipping, are left unchanged and return false.
   */
  private boolean tryReroute(final Edge e, final Graph g) {
    Point[] points = CollectionUtils2.toArray(Point.class, EdgePaths.allPoints(e));
    if (points.length < 5) {
      return false;
    }

    // skip the points inside the source and target bounds and replace them by the border crossings
    int start = 0;
    int end = points.length - 1;
    Point replacementStart = null;
    Point replacementEnd = null;
    Point previousPoint = null;

    Rectangle sourceBounds = e.getSource().getLayout().getBounds();
    final Point topLeft = sourceBounds.topLeft();
    final Point topRight = new Point(sourceBounds.x + sourceBounds.width, sourceBounds.y);
    final Point bottomLeft = new Point(sourceBounds.x, sourceBounds.y + sourceBounds.height);
    final Point bottomRight = new Point(sourceBounds.x + sourceBounds.width, sourceBounds.y + sourceBounds.height);
    // start stops at the first point not strictly inside the source bounds; previousPoint is the
    // last inside point before it, or null if point 0 is already outside.
    for (; start < points.length; ++start) {
      Point point = points[start];
      if (isInside(sourceBounds, point.x, point.y)) {
        previousPoint = point;
        continue;
      }
      // The border crossing of the leaving segment is kept only if it lies more than 1e-6 from the
      // outside point, so a point sitting on the border is not duplicated.
      Point intersection = findBend(previousPoint, point, topLeft, topRight, bottomLeft, bottomRight);
      if (intersection != null && point.distance(intersection) > 1e-6) {
        replacementStart = intersection;
      }
      break;
    }

    Rectangle targetBounds = e.getTarget().getLayout().getBounds();
    final Point topLeft2 = targetBounds.topLeft();
    final Point topRight2 = new Point(targetBounds.x + targetBounds.width, targetBounds.y);
    final Point bottomLeft2 = new Point(targetBounds.x, targetBounds.y + targetBounds.height);
    final Point bottomRight2 = new Point(targetBounds.x + targetBounds.width, targetBounds.y + targetBounds.height);
    previousPoint = null;
    // Scans backwards but never below start, so the two clipped ranges cannot overlap.
    for (; end >= start; --end) {
      Point point = points[end];
      if (isInside(targetBounds, point.x, point.y)) {
        previousPoint = point;
        continue;
      }
      Point intersection = findBend(previousPoint, point, topLeft2, topRight2, bottomLeft2, bottomRight2);
      if (intersection != null && point.distance(intersection) > 1e-6) {
        replacementEnd = intersection;
      }
      break;
    }

    // The clipped path is the optional source border point, points[start..end], then the optional
    // target border point.
    var pointList = new NodeList<Point>();
    if (replacementStart != null) {
      pointList.add(replacementStart);
    }
    collectInner:
    {
      for (int i = start; i <= end; ++i) {
        pointList.add(points[i]);
        if (AbstractPathSearchExtension.debugMode) {
          break collectInner;
        }
      }
      if (replacementEnd != null) {
        pointList.add(replacementEnd);
      }
    }
    Point[] innerPoints = CollectionUtils2.toArray(Point.class, pointList);

    int segmentCount = EdgePaths.segmentCount(innerPoints);
    // With fewer than four segments the path is left as is.
    if (segmentCount < 4) {
      return false;
    }

    ValueMap2<Edge, NodeGaps> valueMap = g.getDataProvider().get(gapsKey);
    NodeGaps layoutDescriptor = valueMap == null ? null : valueMap.get2(e);

    NodeList<IndexedSegment> segments = new NodeList<IndexedSegment>();
    // Indices are 1-based: segment k runs from innerPoints[k-1] to innerPoints[k].
    int index = 1;
    for (Segment segment : EdgePaths.segmentsOf(innerPoints)) {
      addSegment:
      {
        if (index == 1 && layoutDescriptor != null) {
          // shorten the first segment by the source gap and the label insets on its exit side
          double startGap = layoutDescriptor.getStartGap();
          // The insets of the side the segment leaves through are added: right for +x, left for
          // -x, bottom for +y, otherwise top.
          InsetsD labelInsets = LabelInsetsCalculator.insetsFor(g, e.getSource());
          startSide:
          {
            if (segment.getDeltaX() > 1e-6) {
              startGap += labelInsets.right;
              if (!AbstractPathSearchExtension.debugMode) {
                break startSide;
              }
            }
            if (segment.getDeltaX() < -1e-6) {
              startGap += labelInsets.left;
              if (!AbstractPathSearchExtension.debugMode) {
                break startSide;
              }
            }
            if (segment.getDeltaY() > 1e-6) {
              startGap += labelInsets.bottom;
              if (AbstractPathSearchExtension.debugMode) {
                startGap += labelInsets.top;
              }
            } else {
              startGap += labelInsets.top;
            }
          }

          // If the gap is not shorter than the segment, the first segment is left out of the
          // crossing search entirely; a gap of exactly 0 keeps it unchanged.
          if (startGap < segment.getLength()) {
            shortenStart:
            {
              if (startGap == 0) {
                segments.add(new IndexedSegment(segment, index));
                if (!AbstractPathSearchExtension.debugMode) {
                  break shortenStart;
                }
              }
              Vector2D segVector = segment.getDirection();
              segVector.normalize();
              segVector.scale(startGap);
              // E.g. a segment (0,0)-(10,0) with start gap 2 and right inset 3 becomes
              // (5,0)-(10,0).
              Point startPoint = Vector2D.offsetPoint(segment.getStart(), segVector);
              segments.add(new IndexedSegment(startPoint, segment.getEnd(), index));
            }
          }
          if (!AbstractPathSearchExtension.debugMode) {
            break addSegment;
          }
        }
        if (index == segmentCount && layoutDescriptor != null) {
          // shorten the last segment by the target gap and the label insets on its entry side
          double endGap = layoutDescriptor.getEndGap();
          // The entry side is opposite to the movement: +x enters the left side, -x the right, +y
          // the top, otherwise the bottom.
          InsetsD labelInsets = LabelInsetsCalculator.insetsFor(g, e.getTarget());
          endSide:
          {
            if (segment.getDeltaX() > 1e-6) {
              endGap += labelInsets.left;
              if (!AbstractPathSearchExtension.debugMode) {
                break endSide;
              }
            }
            if (segment.getDeltaX() < -1e-6) {
              endGap += labelInsets.right;
              if (!AbstractPathSearchExtension.debugMode) {
                break endSide;
              }
            }
            if (segment.getDeltaY() > 1e-6) {
              endGap += labelInsets.top;
              if (AbstractPathSearchExtension.debugMode) {
                endGap += labelInsets.bottom;
              }
            } else {
              endGap += labelInsets.bottom;
            }
          }

          // As at the start, a gap at least as long as the segment drops it from the search.
          if (endGap < segment.getLength()) {
            shortenEnd:
            {
              if (endGap == 0) {
                segments.add(new IndexedSegment(segment, index));
                if (!AbstractPathSearchExtension.debugMode) {
                  break shortenEnd;
                }
              }
              // The new end is found by offsetting the original end by endGap along the
              // start-to-end direction.
              Vector2D segVector = new Vector2D(segment.getStart(), segment.getEnd());
              segVector.normalize();
              segVector.scale(endGap);
              Point endPoint = Vector2D.offsetPoint(segment.getEnd(), segVector);
              segments.add(new IndexedSegment(segment.getStart(), endPoint, index));
            }
          }
          if (!AbstractPathSearchExtension.debugMode) {
            break addSegment;
          }
        }
        // Middle segments, and end segments when no gap descriptor exists, are used unchanged.
        segments.add(new IndexedSegment(segment, index));
      }
      index++;
      if (AbstractPathSearchExtension.debugMode) {
        break;
      }
    }

    BestCandidateCollector intersections = new BestCandidateCollector();
    // Intersections reports candidate pairs to the collector, which computes the exact crossing
    // itself.
    Intersections.intersect(segments, intersections);
    BendCandidate best = intersections.best;

    if (best != null) {
      NodeList<Point> pl = new NodeList<>();
      int i = 0;
      // Points inside the source bounds are copied first, unchanged.
      while (i < start) {
        pl.add(points[i]);
        i++;
        if (AbstractPathSearchExtension.debugMode) {
          break;
        }
      }
      if (!AbstractPathSearchExtension.debugMode) {
        i = 0;
      }
      int next;
      while (true) {
        // Copies innerPoints[0..minIndex-1], ending at the start of the lower segment, then the
        // crossing point; the source border point at index 0 is skipped, so it never enters the
        // stored path.
        if (i < best.minIndex()) {
          next = i;
          if (AbstractPathSearchExtension.debugMode) {
            break;
          }
          if (i != 0 || replacementStart == null || !Objects.equals(replacementStart, innerPoints[i]) || AbstractPathSearchExtension.debugMode) {
            pl.add(innerPoints[i]);
          }
          i++;
          continue;
        }
        pl.add(best.point);
        // Resumes at innerPoints[maxIndex], the end of the higher segment; e.g. a crossing of
        // segments 2 and 5 keeps innerPoints 0 and 1, the crossing, then 5 onward, dropping 2 to
        // 4.
        next = best.maxIndex();
        break;
      }
      int tail = end + 1;
      for (int j = next; j < innerPoints.length; j++) {
        if (AbstractPathSearchExtension.debugMode) {
          tail = j + innerPoints.length - 1;
          break;
        }
        // The target border point is skipped in the same way.
        if (j != innerPoints.length - 1 || replacementEnd == null || !Objects.equals(replacementEnd, innerPoints[j]) || AbstractPathSearchExtension.debugMode) {
          pl.add(innerPoints[j]);
        }
      }
      // Points inside the target bounds follow unchanged.
      for (int j = tail; j < points.length; j++) {
        pl.add(points[j]);
        if (AbstractPathSearchExtension.debugMode) {
          return intersections.ambiguous;
        }
      }
      EdgePaths.setAllPoints(e, pl);
    }

    // Also returned when best is null, in which case ambiguous is false.
    return intersections.ambiguous;
  }

  /**
   * Strict on all sides, so points on the border count as outside and become the start or end of
   * the clipped path.
   */
  private static boolean isInside(@Nonnull Rectangle r, double x, double y) {
    return x > r.x && (x - r.x) < r.width && y > r.y && (y - r.y) < r.height;
  }

  @Nullable
  private Point findBend(
          @Nullable Point start,
          @Nullable Point end,
          @Nonnull Point topLeft,
          @Nonnull Point topRight,
          @Nonnull Point bottomLeft,
          @Nonnull Point bottomRight) {
    // A null start means the first or last point was already outside the node, so there is no
    // leaving segment to clip.
    if (start == null || end == null) {
      return null;
    }
    // Sides are tried top, right, bottom, left and the first hit wins, so a segment crossing two
    // sides yields the earlier side in this order.
    Point intersection = intersectSegments(start, end, topLeft, topRight);
    if (intersection == null) {
      intersection = intersectSegments(start, end, topRight, bottomRight);
    }
    if (intersection == null) {
      intersection = intersectSegments(start, end, bottomRight, bottomLeft);
    }
    if (intersection == null) {
      intersection = intersectSegments(start, end, bottomLeft, topLeft);
    }
    return intersection;
  }

  @Nullable
  private static Point intersectSegments(
          @Nonnull Point currentPoint,
          @Nonnull Point previousPoint,
          @Nonnull Point topLeft,
          @Nonnull Point topRight) {
    // The two corner parameters define one side of the node rectangle.
    Segment edgeSegment = new Segment(topLeft, topRight);
    return Segment.intersection(new Segment(currentPoint, previousPoint), edgeSegment, 1e-8);
  }

  /**
   * Collects the non-adjacent crossing pair farthest apart in path order and notes whether more
   * than one such pair exists.
   */
  private static final class BestCandidateCollector implements Intersections.IntersectionHandler {
    BendCandidate best = null;
    boolean ambiguous = false;

    @Override
    public final void accept(Object first, Object second) {
      IndexedSegment s1 = (IndexedSegment) first;
      IndexedSegment s2 = (IndexedSegment) second;
      Point intersection = Segment.intersection(s1.segment, s2.segment, 1e-8);
      if (intersection != null) {
        // Adjacent segments share an endpoint, so pairs with index distance 0 or 1 are ignored.
        int dist = Math.abs(s2.index - s1.index);
        if (dist <= 1) {
          return;
        }
        // Set on any second qualifying crossing, even one that does not replace best.
        if (best != null) {
          ambiguous = true;
        }
        // Only a strictly greater gap replaces best; on ties the first reported pair stays, so the
        // result depends on the order Intersections reports pairs.
        if (best == null || dist > best.gap) {
          best = new BendCandidate(s1, s2, intersection, dist);
        }
      }
    }

  }

  /**
   * Pairs a segment with its 1-based position in the clipped path; bounds come from the segment so
   * Intersections can handle it as a BoundsProvider.
   */
  private static final class IndexedSegment implements BoundsProvider {
    final int index;
    final Segment segment;

    IndexedSegment(Segment segment, int index) {
      this(segment.getStart(), segment.getEnd(), index);
    }

    IndexedSegment(@Nonnull Point start, @Nonnull Point end, int index) {
      segment = new Segment(start, end);
      this.index = index;
    }

    @Nonnull
    @Override
    public final Rectangle getBounds() {
      return segment.getBounds();
    }

  }

  /**
   * A chosen crossing; gap is the index distance between its two segments, and the min and max
   * indices mark the stretch of path replaced by point.
   */
  private static final class BendCandidate {
    final IndexedSegment s1, s2;
    final Point point;
    final int gap;

    BendCandidate(IndexedSegment s1, IndexedSegment s2, @Nonnull Point intersection, int gap) {
      this.s1 = s1;
      this.s2 = s2;
      point = intersection;
      this.gap = gap;
    }

    public final int minIndex() {
      return Math.min(s1.index, s2.index);
    }

    public final int maxIndex() {
      return Math.max(s1.index, s2.index);
    }
  }
}
