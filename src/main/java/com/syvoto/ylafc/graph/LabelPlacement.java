package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Immutable value type representing a label placement in absolute coordinates. */
@Deprecated
@ApiMarker
public final class LabelPlacement {
  /**
   * Tolerance for the near-bounds check, the side intersection tests and the edge classification
   * in forNodeCell.
   */
  private static final double EPSILON = 0.001;
  /** Zero offset */
  static final Point ZERO_OFFSET = new Point(0, 0);
  /** Centered anchor */
  static final Point CENTER_ANCHOR = new Point(0.5, 0.5);
  /** Empty layout bounds */
  static final Vector2D ZERO_BOUNDS = new Vector2D(0, 0);

  /**
   * Offset from the group point to the label translation point, expressed as a fraction of group
   * width and height.
   */
  private final Point offset;
  private final Point anchor;
  private final Vector2D bounds;
  private final double width;
  private final double height;

  /**
   * A null bounds vector becomes the zero vector, a null offset becomes zero, and a null anchor
   * becomes the center (0.5, 0.5).
   */
  LabelPlacement(
      Vector2D layoutBounds,
      @Nullable Point groupPointOffset,
      @Nullable Point anchor,
      double width,
      double height) {
    this.bounds = layoutBounds != null ? layoutBounds : ZERO_BOUNDS;
    this.offset = groupPointOffset != null ? groupPointOffset : ZERO_OFFSET;
    this.anchor = anchor != null ? anchor : CENTER_ANCHOR;
    this.width = width;
    this.height = height;
  }

  @Nonnull
  final Point getOffset() {
    return offset;
  }

  @Nonnull
  final Point getAnchor() {
    return anchor;
  }

  final Vector2D getBounds() {
    return bounds;
  }

  final double getWidth() {
    return width;
  }

  final double getHeight() {
    return height;
  }

  /**
   * Factory method that creates a LabelPlacement from a frame and the label bounds.
   *
   * @param groupPoint Offset into the frame as a fraction of its width and height; defaults to
   *     zero.
   * @param anchor Anchor into the label bounds as a fraction of their size; defaults to the
   *     center.
   */
  public static LabelPlacement fromFrame(
      double groupX,
      double groupY,
      double groupWidth,
      double groupHeight,
      Bounds layoutBounds,
      @Nullable Point groupPoint,
      @Nullable Point anchor) {
    // The relative point is mapped into the frame. A frame (10, 20, 100, 50) with a relative point
    // (0.5, 1) gives (60, 70).
    Point anchor1 = transformPoint(groupX, groupY, groupWidth, groupHeight, groupPoint != null ? groupPoint : ZERO_OFFSET);
    Point groupPoint1 = transformPointOf(layoutBounds, (anchor != null ? anchor : CENTER_ANCHOR));
    // Width and height of the result come from the layout bounds' max x and max y.
    return LabelPlacement.create(
        new Vector2D(groupPoint1, anchor1),
        (groupPoint != null ? groupPoint : ZERO_OFFSET),
        (anchor != null ? anchor : CENTER_ANCHOR),
        layoutBounds.getMaxX(),
        layoutBounds.getMaxY());
  }

  /** Factory method with default arguments to {@link #fromFrame} for zero-sized rectangle bounds. */
  public static LabelPlacement fromFrameDefaults(
      Bounds groupBounds, @Nullable Point groupPoint, @Nullable Point anchor) {
    // With a zero frame at the origin, transformPoint always yields (0, 0), so the relative point
    // only reaches the result as its stored offset.
    return fromFrame(0, 0, 0, 0, groupBounds, groupPoint, anchor);
  }

  /** Used to create a {@link LabelPlacement} from scratch. */
  public static LabelPlacement create(
      Vector2D layoutBounds,
      @Nullable Point groupPointOffset,
      @Nullable Point anchor,
      double width,
      double height) {
    return new LabelPlacement(layoutBounds, groupPointOffset, anchor, width, height);
  }

  /**
   * A placement for a label without owner: same as {@link #fromFrameDefaults}, with the reference
   * point as group point and the anchor point as anchor into the label bounds.
   */
  static LabelPlacement createFloating(
      Bounds labelBounds, @Nullable Point anchorPoint, @Nullable Point referencePoint) {
    return fromFrameDefaults(labelBounds, referencePoint, anchorPoint);
  }

  /** Same as {@link #forNodeCell(BoundsRect, Bounds)}. */
  static LabelPlacement createRelative(BoundsRect cell, Bounds labelBounds) {
    return forNodeCell(cell, labelBounds);
  }

  /** The anchor into the label bounds; same as {@link #getAnchor()}. */
  @Nonnull
  final Point getAnchorPoint() {
    return getAnchor();
  }

  /** The group point offset; same as {@link #getOffset()}. */
  @Nonnull
  final Point getReferencePoint() {
    return getOffset();
  }

  /** Same as {@link #boundsOfLabel(PointView)}. */
  final OrientedRectangle getFloatingBox(PointView size) {
    return boundsOfLabel(size);
  }

  /** Same as {@link #boundsOfLabelInCell(BoundsRect, PointView)}. */
  final OrientedRectangle getBox(BoundsRect cell, PointView size) {
    return boundsOfLabelInCell(cell, size);
  }

  /** Same as {@link #centerOfFrame(SizeD)}. */
  @Nonnull
  final Point getFloatingPoint(@Nonnull SizeD size) {
    return centerOfFrame(size);
  }

  /** Same as {@link #centerOfFrameInCell(BoundsRect, SizeD)}. */
  @Nonnull
  final Point getPoint(BoundsRect cell, @Nonnull SizeD size) {
    return centerOfFrameInCell(cell, size);
  }

  /** Derives a placement from the position of the given label bounds relative to the cell. */
  static LabelPlacement forNodeCell(BoundsRect cell, Bounds compound) {
    Rectangle cellBounds = cell.getBounds();
    // When the label bounds are near the cell bounds, the sides are tested in the order top,
    // right, bottom, left, and the first intersection found wins.
    if (cellBounds.isNear(compound, EPSILON)) {
      Point intersection;
      Point groupPoint;
      if ((intersection =
              OrientedRectangles.segmentIntersection(
                  compound, cellBounds.topLeft(), cellBounds.topRight(), EPSILON))
          != null) {
        groupPoint = intersection;
      } else if ((intersection =
              OrientedRectangles.segmentIntersection(
                  compound, cellBounds.topRight(), cellBounds.bottomRight(), EPSILON))
          != null) {
        groupPoint = intersection;
      } else if ((intersection =
              OrientedRectangles.segmentIntersection(
                  compound, cellBounds.bottomRight(), cellBounds.bottomLeft(), EPSILON))
          != null) {
        groupPoint = intersection;
      } else if ((intersection =
              OrientedRectangles.segmentIntersection(
                  compound, cellBounds.bottomLeft(), cellBounds.topLeft(), EPSILON))
          != null) {
        groupPoint = intersection;
      } else {
        // No side of the cell meets the label bounds.
        return new LabelPlacement(
            new Vector2D(OrientedRectangles.center(compound), cellBounds.getCenter()),
            new Point(0.5, 0.5),
            new Point(0.5, 0.5),
            compound.getMaxX(),
            compound.getMaxY());
      }
      // The hit point is stored as a fraction of the cell. A hit at (150, 20) on cell (100, 20,
      // 100, 50) gives (0.5, 0).
      return new LabelPlacement(
          new Vector2D(OrientedRectangles.center(compound), groupPoint),
          normalizedPoint(cellBounds, groupPoint),
          new Point(0.5, 0.5),
          compound.getMaxX(),
          compound.getMaxY());
    } else {
      double offsetX;
      double offsetY;
      double groupX;
      double groupY;
      Rectangle compoundRect = OrientedRectangles.bounds(compound);
      // Edges are compared with EPSILON slack. Left wins over right and top over bottom when both
      // hold.
      boolean left = compoundRect.getX() < cellBounds.x + EPSILON,
          right = compoundRect.getX() > cellBounds.x + cellBounds.width - EPSILON,
          top = compoundRect.getY() < cellBounds.y + EPSILON,
          bottom = compoundRect.getY() > cellBounds.y + cellBounds.height - EPSILON;
      if (left) {
        offsetX = 0;
        groupX = 1;
      } else if (right) {
        offsetX = 1;
        groupX = 0;
      } else {
        // This branch is reached only when the cell is at least 2 × EPSILON wide, so the division
        // never sees a zero width. For example, x 125 in a cell at 100 of width 100 gives 0.25.
        offsetX = (compoundRect.getX() - cellBounds.x) / cellBounds.width;
        groupX = 0.5;
      }

      if (top) {
        offsetY = 0;
        groupY = 1;
      } else if (bottom) {
        offsetY = 1;
        groupY = 0;
      } else {
        // As on the x axis, this is reached only for heights of at least 2 × EPSILON.
        offsetY = (compoundRect.getY() - cellBounds.y) / cellBounds.height;
        groupY = 0.5;
      }
      Point groupPoint = new Point(offsetX, offsetY);
      Point anchor = new Point(groupX, groupY);
      return LabelPlacement.fromFrame(
          cell.getX(), cell.getY(), cell.getWidth(), cell.getHeight(), compound, groupPoint, anchor);
    }
  }

  /** Linear interpolation onto the containing rectangle in normalized coordinates. */
  @Nonnull
  private static Point normalizedPoint(@Nonnull Rectangle r, @Nonnull Point v) {
    // A zero width or height gives infinite or NaN coordinates.
    double x = (v.x - r.x) / r.width, y = (v.y - r.y) / r.height;
    return new Point(x, y);
  }

  /** Creates a placement that applies for port labels of the given size. */
  final LabelPlacement forPort(NodeLabel labelType, double pr, double pp, double pah, double pav) {
    // The zero-sized cell at the origin leaves only the label size and the four relative values to
    // decide the result.
    return placeRelative(
        0,
        0,
        0,
        0,
        labelType.getWidth(),
        labelType.getHeight(), // Zero-sized cell
        pr,
        pp,
        pah,
        pav);
  }

  /** Creates a placement that applies for port labels of the given size in the given cell. */
  final LabelPlacement forPortInCell(
      BoundsRect cell, NodeLabel labelType, double pr, double pp, double pah, double pav) {
    return placeRelative(
        cell.getX(),
        cell.getY(),
        cell.getWidth(),
        cell.getHeight(),
        labelType.getWidth(),
        labelType.getHeight(),
        pr,
        pp,
        pah,
        pav);
  }

  /** Puts a label of this placement to the center of the given cell. */
  @Nonnull
  final Point centerOfFrame(@Nonnull SizeD geom) {
    // The offset for a centered anchor is added on top of the offset point with a zero frame.
    double dx = scaledAxisOffset(geom.width, geom.height, new Point(0.5, 0.5), true),
        dy = scaledAxisOffset(geom.width, geom.height, new Point(0.5, 0.5), false);
    return offsetPoint(0, 0, 0, 0, geom.width, geom.height).translate(dx, dy);
  }

  /** Puts a label of this placement to the center of the given cell. */
  @Nonnull
  final Point centerOfFrameInCell(BoundsRect cell, @Nonnull SizeD geom) {
    double dx = scaledAxisOffset(geom.width, geom.height, new Point(0.5, 0.5), true),
        dy = scaledAxisOffset(geom.width, geom.height, new Point(0.5, 0.5), false);
    return offsetPoint(cell.getX(), cell.getY(), cell.getWidth(), cell.getHeight(), geom.width, geom.height)
        .translate(dx, dy);
  }

  /** Location of a label of the given size with this placement in the given cell. */
  @Nonnull
  final Point offsetPoint(
      double rx, double ry, double rw, double rh, double labelWidth, double labelHeight) {
    // Cell origin plus cell size times the offset fraction, plus the bounds vector, minus the
    // anchor offset. For example, 10 + 100 × 0.5 + 5 − 3 gives 62.
    double offsetX = rx + rw * getOffset().x + getBounds().getX() - axisOffset(labelWidth, labelHeight, true),
        offsetY = ry + rh * getOffset().y + getBounds().getY() - axisOffset(labelWidth, labelHeight, false);
    return new Point(offsetX, offsetY);
  }

  /** Calculates the full bounds that a label with this placement would have. */
  final OrientedRectangle boundsOfLabel(PointView location) {
    return shapeFor(0, 0, 0, 0, location.getX(), location.getY());
  }

  /** Calculates the full bounds that a label with this placement would have in the given cell. */
  final OrientedRectangle boundsOfLabelInCell(BoundsRect cell, PointView location) {
    return shapeFor(
        cell.getX(), cell.getY(), cell.getWidth(), cell.getHeight(), location.getX(), location.getY());
  }

  /**
   * Creates a label shape at given location inside the given cell with the given
   * width and height.
   */
  final OrientedRectangle shapeFor(
      double rx, double ry, double rw, double rh, double dxAbs, double dyAbs) {
    Point offsetPoint = offsetPoint(rx, ry, rw, rh, dxAbs, dyAbs);
    return Geometry.orientedRectangle(offsetPoint.x, offsetPoint.y, dxAbs, dyAbs, getWidth(), getHeight());
  }

  /** Calculates the offset of the label from its location as expressed by this placement. */
  private double axisOffset(double dx, double dy, boolean horizontal) {
    return scaledAxisOffset(dx, dy, getAnchor(), horizontal);
  }

  /** The offset of the label into its shape following its anchor point. */
  private double scaledAxisOffset(double dx, double dy, @Nonnull Point anchor, boolean horizontal) {
    // The anchor's y is flipped before scaling. With width 1 and height 0, dx 40, dy 20 and a
    // centered anchor, this gives 10 horizontally and 20 vertically.
    double sx = dx * anchor.x, sy = dy * (1 - anchor.y);
    if (horizontal) {
      return getWidth() * sy - getHeight() * sx;
    } else {
      return getHeight() * sy + getWidth() * sx;
    }
  }

  // region Point transformations

  /** Linear interpolation into the rectangle framed by the given parameters. */
  @Nonnull
  private static Point transformPoint(
      double bx, double by, double width, double height, @Nonnull Point v) {
    return new Point(bx + width * v.x, by + height * v.y);
  }

  /** Maps the given relative point to its position in the given frame. */
  @Nonnull
  private static Point transformPointOf(Bounds frame, @Nonnull Point toMap) {
    return transformPointAt(
        frame.getMinX(),
        frame.getMinY(),
        frame.getX(),
        frame.getY(),
        toMap,
        frame.getMaxX(),
        frame.getMaxY());
  }

  /** Maps the given relative point into the frame defined by the other parameters. */
  @Nonnull
  private static Point transformPointAt(
      double bx,
      double by,
      double originX,
      double originY,
      @Nonnull Point toMap,
      double layoutWidth,
      double layoutHeight) {
    // Uses the same y flip and mixing of width and height as scaledAxisOffset.
    double px = originX * toMap.x, py = originY * (1 - toMap.y);
    return new Point(bx + (layoutWidth * py - layoutHeight * px), by + (layoutHeight * py + layoutWidth * px));
  }

  // endregion

  /** Internal engine to place a label relative to the given absolute cell. */
  private LabelPlacement placeRelative(
      double sx,
      double sy,
      double sw,
      double sh,
      double labelWidth,
      double labelHeight,
      double relX,
      double relY,
      double lblAnchorX,
      double lblAnchorY) {
    // The difference between this placement's anchor offset and a centered anchor's offset shifts
    // relX and relY into the target offset.
    Point lblAnchor = new Point(0.5, 0.5);
    double targetOffsetX = axisOffset(labelWidth, labelHeight, true),
        targetOffsetY = axisOffset(labelWidth, labelHeight, false);
    double lblOffsetX = scaledAxisOffset(labelWidth, labelHeight, lblAnchor, true),
        lblOffsetY = scaledAxisOffset(labelWidth, labelHeight, lblAnchor, false);
    Point targetOffset =
        new Point(relX + targetOffsetX - lblOffsetX, relY + targetOffsetY - lblOffsetY);
    // Result bounds are the target offset measured from the frame point sx + sw × offset.
    Vector2D targetBounds =
        new Vector2D(targetOffset.x - (sx + sw * getOffset().x), targetOffset.y - (sy + sh * getOffset().y));
    return new LabelPlacement(
        targetBounds, this.getOffset(), new Point(lblAnchorX, lblAnchorY), getWidth(), getHeight());
  }
}
