package com.syvoto.ylafc.geometry;

/**
 * Every default method delegates to a static helper in OrientedRectangles, so an implementer
 * supplies only the four extents and the PointView members.
 */
public interface Bounds extends PointView {

    /**
     * Created once, when the interface is initialised; every use of Bounds.EMPTY refers to this
     * single instance.
     */
    Bounds EMPTY = OrientedRectangle.empty();

    double getMinX();

    double getMinY();

    double getMaxX();

    double getMaxY();

    /**
     * Whether the width or the height is negative, which marks an empty rectangle.
     */
    default boolean isEmpty() {
        return getWidth() < 0 || getHeight() < 0;
    }

    Rectangle toRectangle();

    /** The x coordinate of the anchor; same as {@link #getMinX()}. */
    default double getAnchorX() {
        return getMinX();
    }

    /** The y coordinate of the anchor; same as {@link #getMinY()}. */
    default double getAnchorY() {
        return getMinY();
    }

    /** The x component of the up vector; same as {@link #getMaxX()}. */
    default double getUpX() {
        return getMaxX();
    }

    /** The y component of the up vector; same as {@link #getMaxY()}. */
    default double getUpY() {
        return getMaxY();
    }

    /** The up vector. */
    default Point getUp() {
        return OrientedRectangles.orientationVector(this);
    }

    /** Same as {@link #getBoundingBox()}. */
    default Rectangle getRectangle() {
        return getBoundingBox();
    }

    /** Same as {@link #getBoundingBox()}. */
    default Rectangle getBounds() {
        return getBoundingBox();
    }

    default Point getMinPoint() {
        return OrientedRectangles.location(this);
    }

    default Point getMaxPoint() {
        return OrientedRectangles.orientationVector(this);
    }

    @Override
    default SizeD toPointImpl() {
        return OrientedRectangles.size(this);
    }

    default Point getCenter() {
        return OrientedRectangles.center(this);
    }

    default OrientedRectangle transform(InsetsD insets) {
        return OrientedRectangles.transform(this, insets);
    }

    default boolean containsPoint(PointLike point, double tolerance) {
        return OrientedRectangles.containsPoint(this, point, tolerance);
    }

    default Rectangle getBoundingBox() {
       return OrientedRectangles.bounds(this);
    }

    default boolean intersects(Bounds rect, double tolerance) {
        return OrientedRectangles.intersects(this, rect, tolerance);
    }

    default boolean intersectsSegment(Point startPoint, Point endPoint, double tolerance) {
        return OrientedRectangles.intersectsSegment(this, startPoint, endPoint, tolerance);
    }

    default Point segmentIntersection(Point startPoint, Point endPoint, double tolerance) {
        return OrientedRectangles.segmentIntersection(this, startPoint, endPoint, tolerance);
    }

    default OrientedRectangle toPath() {
        return OrientedRectangles.toNormalized(this);
    }
}
