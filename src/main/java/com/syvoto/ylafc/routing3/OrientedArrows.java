package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.RectLike;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.FlowDirection;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Holds the providers replaced by applyOrientation so that removeOrientation can put them back.
 * Use one instance per apply/remove pair.
 */
final class OrientedArrows {
  private ValueMap2<Node, RectLike> nodeMarkers;
  private ValueMap2<Edge, Iterable<Point>> edgeBends;

  /**
   * Replaces the node marker provider and the edge bend provider of the graph with providers that deliver oriented
   * geometry.
   */
  final void applyOrientation(Graph graph, @Nonnull Orientation orientation, @Nonnull FlowDirection flowDirection) {
    // Top-to-bottom returns before any provider is read or replaced, so the stored fields keep
    // their earlier values.
    if (orientation == Orientation.TOP_TO_BOTTOM) {
      // No orientation necessary
      return;
    }

    // Handle node markers
    this.nodeMarkers = graph.getDataProvider().get(Attributes2.NODE_MARKER_KEY);
    // The wrapper reads the stored original provider, not the registered one. A null marker from
    // it stays null instead of being oriented.
    if (this.nodeMarkers != null) {
      graph.getDataProvider().register(RectLike.class, Attributes2.NODE_MARKER_KEY,
          (Node n) -> {
            final RectLike delegateResult = this.nodeMarkers.getValue(n);
            return delegateResult != null ? orientRect(delegateResult, orientation, flowDirection) : null;
          }, (KeyValueSink) null
      );
    }

    // Handle edge bends
    this.edgeBends = graph.getDataProvider().get(Attributes2.EDGE_BEND_KEY);
    // Edge bends are wrapped the same way. Each call returns a new oriented list, and a null
    // result passes through.
    if (this.edgeBends != null) {
      graph.getDataProvider().register(Iterable.class, Attributes2.EDGE_BEND_KEY,
          (Edge edge) -> {
            final Iterable<Point> delegateResult = edgeBends.getValue(edge);
            return delegateResult != null ? orientPoints(delegateResult, orientation, flowDirection) : null;
          }, (KeyValueSink) null
      );
    }
  }

  /**
   * Restores the node marker provider and the edge bend provider that were replaced by
   * {@link #applyOrientation(Graph, Orientation, FlowDirection)}.
   */
  final void removeOrientation(Graph graph) {
    // Only providers captured by an earlier applyOrientation are acted on. If nothing was
    // captured, this does nothing.
    if (this.nodeMarkers != null) {
      graph.getDataProvider().set(RectLike.class, Attributes2.NODE_MARKER_KEY, this.nodeMarkers);
    }
    if (this.edgeBends != null) {
      graph.getDataProvider().set(Iterable.class, Attributes2.EDGE_BEND_KEY, this.edgeBends);
    }
  }

  /**
   * Transforms the coordinate pair (x,y) according to the given orientation. If the orientation is not supported for
   * the flow direction, the x coordinate of the transformed point is negated.
   *
   * @param x             The x coordinate
   * @param y             The y coordinate
   * @param orientation   The transformation to apply
   * @param flowDirection The flow direction
   *
   * @return The point with oriented coordinates (x',y')
   * @throws IllegalStateException if the orientation is unknown
   */
  @Nonnull
  static Point orientPoint(double x, double y, @Nonnull Orientation orientation, @Nonnull FlowDirection flowDirection) {
    // The mirrored mapping equals the supported mapping with x negated afterwards. Example: (3, 5)
    // left-to-right gives (-5, 3) when supported and (5, 3) when mirrored.
    if (!supportsOrientation(orientation, flowDirection)) {
      // mirrored mapping
      switch (orientation) {
        case TOP_TO_BOTTOM:
          return new Point(-x, y);
        case LEFT_TO_RIGHT:
          return new Point(y, x);
        case RIGHT_TO_LEFT:
          return new Point(-y, -x);
        case BOTTOM_TO_TOP:
          return new Point(x, -y);
        default:
          throw new IllegalStateException("Illegal orientation");
      }
    }
    switch (orientation) {
      case TOP_TO_BOTTOM:
        return new Point(x, y);
      case LEFT_TO_RIGHT:
        return new Point(-y, x);
      case RIGHT_TO_LEFT:
        return new Point(y, -x);
      case BOTTOM_TO_TOP:
        return new Point(-x, -y);
      default:
        throw new IllegalStateException("Illegal orientation");
    }
  }

  /**
   * Converts the bounds of rect into an oriented rectangle suitable for the given settings.
   *
   * @param rect          The source rectangle
   * @param orientation   The transformation to apply
   * @param flowDirection The flow direction
   *
   * @return An oriented rectangle equivalent of rect
   */
  @Nonnull
  private static Rectangle orientRect(RectLike rect, @Nonnull Orientation orientation,
                                      @Nonnull FlowDirection flowDirection) {
    // Only the center is transformed, then the rectangle is rebuilt around it. This keeps the
    // result axis-aligned with a non-negative size, whatever the signs of the mapping. Example: a
    // 10x4 rectangle at (0, 0), left-to-right and supported, has center (5, 2), which maps to (-2,
    // 5). The result is (-4, 0) with size 4x10.
    final Point center = orientPoint(rect.getX() + rect.getWidth() * 0.5, rect.getY() + rect.getHeight() * 0.5,
        orientation, flowDirection);
    double w,h;
    // Horizontal orientations rotate by a quarter turn, so width and height swap.
    if (orientation == Orientation.LEFT_TO_RIGHT || orientation == Orientation.RIGHT_TO_LEFT) {
      w = rect.getHeight();
      h = rect.getWidth();
    } else {
      w = rect.getWidth();
      h = rect.getHeight();
    }
    return new Rectangle(center.x - w * 0.5, center.y - h * 0.5, w, h);
  }


  /**
   * Orients the given List of Points.
   *
   * @param points        The list of points
   * @param orientation   The transformation to apply
   * @param flowDirection The flow direction
   *
   * @return A new list of oriented points. The original list will not be changed.
   */
  private static Iterable<Point> orientPoints(Iterable<Point> points, @Nonnull Orientation orientation, @Nonnull
      FlowDirection flowDirection) {
    // Materialised into a list, so the result is a snapshot and the source iterable is not
    // changed.
    return CollectionUtils.toList(CollectionUtils.map(points, (p) -> orientPoint(p.x, p.y, orientation, flowDirection)));
  }

  /**
   * The LabelVisitor check decides whether the mirrored mapping applies, so labels and geometry
   * use the same rule.
   */
  private static boolean supportsOrientation(@Nonnull Orientation orientation, @Nonnull FlowDirection flowDirection) {
    return LabelVisitor.isOrientationSupported(orientation, flowDirection);
  }
}
