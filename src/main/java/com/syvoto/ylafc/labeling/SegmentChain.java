/*
 * Builds a tree of label placement parts through fluent add methods, each of which configures one
 * child, appends it and returns this for chaining. Candidate collection recurses into every child
 * and concatenates the results. Placement for given bounds keeps the child box whose center lies
 * nearest to theirs, while placement for a size delegates to the first child. A chain without
 * children falls back to the bounds themselves or to a box centered on the middle of the edge's
 * path.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.util.CollectionUtils;

import java.util.ArrayList;
import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * This class provides a fluent api to compose the label candidates of its parts.
 */
public class SegmentChain {

  /**
   * Kept in insertion order: the first child gives the default placement, and earlier children win
   * distance ties.
   */
  private final ArrayList<SegmentChain> children = new ArrayList<>();

  @Nonnull
  public Iterable<LabelCandidate> collectSegments(@Nonnull Label label) {
    // Each child answers through its own override, so nested chains are walked recursively and a
    // FixedSegment contributes its single candidate.
    return CollectionUtils.flatten(CollectionUtils.map(children,
        (Function<SegmentChain, Iterable<LabelCandidate>>) child -> child.collectSegments(label)));
  }

  /** The candidates of the label, as the optimizer takes them. */
  @Nonnull
  final Iterable<Candidate> candidatesFor(@Nonnull Label label) {
    // The candidates are copied into a new list because Java generics do not let an
    // Iterable<LabelCandidate> be returned as an Iterable<Candidate>.
    ArrayList<Candidate> result = new ArrayList<>();
    for (LabelCandidate c : collectSegments(label)) {
      result.add(c);
    }
    return result;
  }

  /**
   * The box of the label on the edge that comes closest to the given bounds: the closest of the
   * parts' boxes, or the bounds themselves when the chain has no parts.
   */
  @Nonnull
  public OrientedRectangle placeLabel(@Nonnull Edge edge, @Nonnull Bounds bounds) {
    Point center = OrientedRectangles.center(bounds);
    OrientedRectangle best = null;
    double bestDistance = Double.MAX_VALUE;
    for (SegmentChain child : children) {
      OrientedRectangle box = child.placeLabel(edge, bounds);
      // Example: bounds centered at (10,10) and child boxes centered at (13,14) and (10,7) give
      // distances 5 and 3, so the second box is kept.
      double distance = box.getCenter().distance(center);
      if (distance < bestDistance) {
        bestDistance = distance;
        best = box;
      }
    }
    return best != null ? best : new OrientedRectangle(bounds);
  }

  /** Same as {@link #placeLabel(Edge, Bounds)}. */
  @Nonnull
  public OrientedRectangle toOrientedBox(@Nonnull Edge edge, @Nonnull Bounds bounds) {
    return placeLabel(edge, bounds);
  }

  /**
   * The box of a label of the given size at the chain's default position: that of its first part,
   * or centered on the middle of the edge's path when the chain has no parts.
   */
  @Nonnull
  public OrientedRectangle placeLabel(@Nonnull Edge edge, @Nonnull PointView preferredSize) {
    if (!children.isEmpty()) {
      return children.get(0).placeLabel(edge, preferredSize);
    }
    // Total path length, so the walk below can stop at its half.
    Point[] path = edge.getPath();
    double length = 0;
    for (int i = 0; i + 1 < path.length; i++) {
      length += path[i].distance(path[i + 1]);
    }
    double rest = length / 2;
    // An empty path leaves the box on the origin; a single point, or a path of only zero-length
    // segments, keeps the first point.
    Point middle = path.length > 0 ? path[0] : new Point(0, 0);
    for (int i = 0; i + 1 < path.length; i++) {
      double d = path[i].distance(path[i + 1]);
      // Skipping zero-length segments keeps t from dividing by zero. Example: path
      // (0,0),(6,0),(6,8) has length 14 and rest 7; the first segment uses 6, leaving 1, and the
      // second gives t = 1/8, so the middle is (6,1).
      if (rest <= d && d > 0) {
        double t = rest / d;
        middle = new Point(path[i].x + (path[i + 1].x - path[i].x) * t, path[i].y + (path[i + 1].y - path[i].y) * t);
        break;
      }
      rest -= d;
    }
    // An unrotated box of the preferred size with up vector (0,-1), moved so that its center lands
    // on the middle point.
    OrientedRectangle box = new OrientedRectangle(0.0, 0.0, preferredSize.getX(), preferredSize.getY(), 0.0, -1.0);
    box.setCenter(middle.x, middle.y);
    return box;
  }

  /** The box a label of the size of the given box gets at the chain's default position. */
  @Nonnull
  public final OrientedRectangle computePlacement(@Nonnull Edge edge, @Nonnull Bounds box) {
    // Only the box's size is used; its position is dropped.
    return placeLabel(edge, OrientedRectangles.size(box));
  }

  public OrientedRectangle placementFor(Edge edge, Bounds bounds) {
    return toOrientedBox(edge, bounds);
  }

  public OrientedRectangle placementFor(Edge edge, PointView point) {
    return placeLabel(edge, point);
  }

  /**
   * The shorter addSegment overloads default to position 0.0, length 5.0, placing and path start
   * on, and distance factor 1.0.
   */
  @Nonnull
  public final SegmentChain addSegment(@Nonnull LabelSide segmentEdge, double position, double length, boolean shouldPlace, boolean shouldPathStartOnSegment) {
    return addSegment(segmentEdge, position, length, shouldPlace, shouldPathStartOnSegment, 1.0);
  }

  @Nonnull
  public final SegmentChain addSegment(@Nonnull LabelSide segmentEdge, double position, double length, boolean shouldPlace) {
    return addSegment(segmentEdge, position, length, shouldPlace, true, 1.0);
  }

  @Nonnull
  public final SegmentChain addSegment(@Nonnull LabelSide segmentEdge, double position, double length) {
    return addSegment(segmentEdge, position, length, true, true, 1.0);
  }

  @Nonnull
  public final SegmentChain addSegment(@Nonnull LabelSide segmentEdge, double position) {
    return addSegment(segmentEdge, position, 5.0, true, true, 1.0);
  }

  @Nonnull
  public final SegmentChain addSegment(@Nonnull LabelSide segmentEdge) {
    return addSegment(segmentEdge, 0.0, 5.0, true, true, 1.0);
  }

  @Nonnull
  public final SegmentChain addSegment(@Nonnull LabelSide segmentEdge, double position, double length, boolean shouldPlace, boolean shouldPathStartOnSegment, double distanceFactor) {
    SegmentElement segment = new SegmentElement(segmentEdge);
    segment.setPosition(position);
    segment.setLength(length);
    segment.setShouldPlace(shouldPlace);
    segment.setPathStartOnSegment(shouldPathStartOnSegment);
    segment.setDistanceFactor(distanceFactor);
    children.add(segment);
    return this;
  }

  /**
   * The shorter addEdge overloads default to offset 0.0, margin 2.0, not flipped, auto-placed, and
   * distance factor 1.0.
   */
  @Nonnull
  public final SegmentChain addEdge(@Nonnull EdgeKeys component, double offset, double margin, boolean isFlipped, boolean autoPlace) {
    return addEdge(component, offset, margin, isFlipped, autoPlace, 1.0);
  }

  @Nonnull
  public final SegmentChain addEdge(@Nonnull EdgeKeys component, double offset, double margin, boolean isFlipped) {
    return addEdge(component, offset, margin, isFlipped, true, 1.0);
  }

  @Nonnull
  public final SegmentChain addEdge(@Nonnull EdgeKeys component, double offset, double margin) {
    return addEdge(component, offset, margin, false, true, 1.0);
  }

  @Nonnull
  public final SegmentChain addEdge(@Nonnull EdgeKeys component, double offset) {
    return addEdge(component, offset, 2.0, false, true, 1.0);
  }

  @Nonnull
  public final SegmentChain addEdge(@Nonnull EdgeKeys component) {
    return addEdge(component, 0.0, 2.0, false, true, 1.0);
  }

  @Nonnull
  public final SegmentChain addEdge(@Nonnull EdgeKeys component, double offset, double margin, boolean isFlipped, boolean autoPlace, double distanceFactor) {
    EdgeLabelPlacer2 segment = new EdgeLabelPlacer2(component);
    segment.setOffset(offset);
    segment.setMargin(margin);
    segment.setFlipped(isFlipped);
    segment.setAutoPlace(autoPlace);
    segment.setDistanceFactor(distanceFactor);
    children.add(segment);
    return this;
  }

  @Nonnull
  public final SegmentChain addGap() {
    return addSpace(1.0);
  }

  /**
   * A space is a RotatingLabelPlacer scaled by the given length; addGap uses 1.0.
   */
  @Nonnull
  public final SegmentChain addSpace(double length) {
    RotatingLabelPlacer placer = new RotatingLabelPlacer();
    placer.setScale(length);
    children.add(placer);
    return this;
  }

  @Nonnull
  public final SegmentChain addLabel(@Nonnull Bounds segmentContent) {
    return addLabel(segmentContent, 1.0);
  }

  @Nonnull
  public final SegmentChain addLabel(@Nonnull Bounds segmentContent, double length) {
    children.add(new FixedSegment(segmentContent, length));
    return this;
  }

  /**
   * Has no children, so the inherited placeLabel returns the given bounds or a box at the path's
   * middle; each collectSegments call builds one new candidate from the stored bounds and length
   * and ignores the label.
   */
  private static class FixedSegment extends SegmentChain {
    private final Bounds bounds;
    private final double length;

    FixedSegment(Bounds bounds, double length) {
      this.bounds = bounds;
      this.length = length;
    }

    @Override
    public Iterable<LabelCandidate> collectSegments(Label label) {
      LabelCandidate segment = new LabelCandidate(bounds, length);
      ArrayList<LabelCandidate> segments = new ArrayList<>();
      segments.add(segment);
      return segments;
    }
  }
}
