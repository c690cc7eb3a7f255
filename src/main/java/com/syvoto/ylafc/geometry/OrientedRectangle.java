/*
 * Represents a mutable rotated rectangle with an anchor corner, a width and height held in a size
 * point, and an up vector (upX, upY). It implements Bounds by reusing that interface's slots:
 * getMinX/getMinY return the anchor and getMaxX/getMaxY return the up vector. copyFrom, the Bounds
 * constructor, hashing and equality all rely on that mapping. From the anchor, up times height
 * reaches the opposite edge, and width runs along (-upY, upX). A nested immutable variant holds
 * the same six values, and the two kinds compare equal when those values match.
 */
package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.util.Copyable;
import com.syvoto.ylafc.util.DoubleUtils;
import com.syvoto.ylafc.util.NumberUtils;
import com.syvoto.ylafc.util.SpringEdge;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class OrientedRectangle implements Bounds, Copyable {
    /**
     * The constructor stores the given objects themselves, so whoever passed them in sees every
     * later change.
     */
    private final MutablePoint anchor;
    private final MutablePointView size;
    private double upX;
    /**
     * Defaults to (0, -1). An instance built from anchor and size alone is therefore unrotated:
     * height runs toward smaller y.
     */
    private double upY = -1.0;


    @Override
    public final boolean isEmpty() {
        // Only negative sizes count as empty. A zero width or height does not.
        return size.getX() < 0.0 || size.getY() < 0.0;
    }


    @Nonnull
    public final PointLike getAnchor() {
        // Returns the internal anchor object, which reflects later moves of this rectangle.
        return anchor;
    }


    public final void setAnchor(@Nonnull PointLike point) {
        anchor.setX(point.getX());
        anchor.setY(point.getY());
    }

    /** Same as {@link #setAnchor(PointLike)}. */
    public final void setAnchor(double x, double y) {
        anchor.setX(x);
        anchor.setY(y);
    }


    @Nonnull
    public final PointView getSize() {
        return size;
    }


    public final void setSize(@Nonnull PointView newSize) {
        size.setX(newSize.getX());
        size.setY(newSize.getY());
    }


    @Override
    public final double getWidth() {
        return size.getX();
    }


    public final void setWidth(double width) {
        size.setX(width);
    }


    @Override
    public final double getHeight() {
        return size.getY();
    }


    public final void setHeight(double height) {
        size.setY(height);
    }





    public final double getAnchorX() {
        return anchor.getX();
    }


    public final void setAnchorX(double anchorX) {
        this.anchor.setX(anchorX);
    }


    public final double getAnchorY() {
        return anchor.getY();
    }


    public final void setAnchorY(double anchorY) {
        this.anchor.setY(anchorY);
    }


    // returns the anchor x coordinate
    @Override
    public final double getMinX() {
        return anchor.getX();
    }


    public final void setAnchorXCopy(double anchorX) {
        this.anchor.setX(anchorX);
    }


    // returns the anchor y coordinate
    @Override
    public final double getMinY() {
        return anchor.getY();
    }


    public final void setAnchorYCopy(double anchorY) {
        anchor.setY(anchorY);
    }


    public final void setUp(@Nonnull PointLike point) {
        setUp(point.getX(), point.getY());
    }


    public final void setUp(double upX, double upY) {
        setUpX(upX);
        setUpY(upY);
    }


    // returns the x component of the up vector
    @Override
    public final double getMaxX() {
        return upX;
    }


    public final void setUpX(double upX) {
        this.upX = upX;
    }


    // returns the y component of the up vector
    @Override
    public final double getMaxY() {
        return upY;
    }


    public final void setUpY(double upY) {
        this.upY = upY;
    }


    public final double getAngle() {
        // Inverse of setAngle. Example: up (0, -1) gives 0, and up (1, 0) gives -atan2(-1, -0) =
        // pi/2.
        return -Math.atan2(-getMaxX(), -getMaxY());

    }


    public final void setAngle(double angle) {
        // Angle 0 restores the default up vector (0, -1). pi/2 gives roughly (1, 0).
        setUpX(Math.sin(angle));
        setUpY(-Math.cos(angle));
    }


    /**
     * Reads through the Bounds slot names, so the source may be either kind of oriented rectangle.
     * The up vector comes from getMaxX and getMaxY.
     */
    public final void copyFrom(@Nonnull Bounds other) {
        anchor.setX(other.getMinX());
        anchor.setY(other.getMinY());
        size.setX(other.getWidth());
        size.setY(other.getHeight());
        setUpX(other.getMaxX());
        setUpY(other.getMaxY());
    }


    @Nonnull
    static final Bounds empty() {
        // Holds the same values the no-argument constructor uses: size -1 by -1 with the default
        // up vector.
        return new ImmutableOrientedRectangle(0, 0, -1.0, -1.0, 0.0, -1.0);
    }


    @Nonnull
    public static Bounds create(double anchorX, double anchorY, double width, double height, double upX, double upY) {
        return new ImmutableOrientedRectangle(anchorX, anchorY, width, height, upX, upY);
    }


    @Override
    @Nonnull
    public final OrientedRectangle clone() {
        // Builds new anchor and size objects from the current values and copies the up vector.
        OrientedRectangle copy = new OrientedRectangle(new MutablePoint2(getAnchor()), new SizeImpl(getSize()));
        copy.setUpX(getMaxX());
        copy.setUpY(getMaxY());
        return copy;
    }


    public OrientedRectangle(@Nonnull RectLike rect) {
        // Puts the anchor at the corner with the larger y, because the default up vector (0, -1)
        // reaches back to minY. Example: a rect at (0, 0) sized 10 by 5 gets anchor (0, 5).
        this(rect.getMinX(), rect.getMinY() + rect.getHeight(), rect.getWidth(), rect.getHeight(), 0.0, -1.0);
    }


    public OrientedRectangle(@Nonnull Bounds bounds) {
        this(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight(), bounds.getMaxX(), bounds.getMaxY());
    }


    /**
     * Up stays at its field default (0, -1).
     */
    public OrientedRectangle(@Nonnull MutablePoint anchor, @Nonnull MutablePointView size) {
        this.anchor = anchor;
        this.size = size;
    }


    public OrientedRectangle() {
        this(0, 0, -1.0, -1.0, 0.0, -1.0);
    }


    public OrientedRectangle(double anchorX, double anchorY, double width, double height) {
        this(anchorX, anchorY, width, height, 0, -1.0);
    }


    public OrientedRectangle(double anchorX, double anchorY, double width, double height, double upX, double upY) {
        this(new MutablePoint2(anchorX, anchorY), new SizeImpl(width, height));
        setUpX(upX);
        setUpY(upY);
    }


    @Override
    @Nonnull
    public final Rectangle toRectangle() {
        int counter = Point.counter;
        double width = this.getWidth();
        double height = this.getHeight();
        double anchorX = this.getMinX();
        double anchorY = this.getMinY();
        double upX = this.getMaxX();
        double upY = this.getMaxY();
        // The other three corners are anchor + up*height, that point plus width along (-upY, upX),
        // and anchor plus that width step. Example: anchor (0, 5), size 10 by 5 and up (0, -1)
        // give corners (0, 0), (10, 0) and (10, 5).
        double x1 = anchorX + upX * height;
        double y1 = anchorY + upY * height;
        double x2 = anchorX + upX * height - upY * width;
        double y2 = anchorY + upY * height + upX * width;
        double x3 = anchorX - upY * width;
        double y3 = anchorY + upX * width;
        // Takes the bounding box of all four corners. The example yields (0, 0, 10, 5).
        double minX = Math.min(Math.min(anchorX, x1), Math.min(x2, x3));
        double maxX = Math.max(Math.max(anchorX, x1), Math.max(x2, x3));
        double minY = Math.min(Math.min(anchorY, y1), Math.min(y2, y3));
        double maxY = Math.max(Math.max(anchorY, y1), Math.max(y2, y3));
        Rectangle rectangle = new Rectangle(minX, minY, maxX - minX, maxY - minY);
        if (GraphElement.enabled) {
            counter++;
            Point.counter = counter;
        }
        return rectangle;
    }


    @Override
    @Nonnull
    public final Point getCenter() {
        double halfHeight = getHeight() * 0.5;
        double halfWidth = getWidth() * 0.5;
        // Moves half the height along up and half the width along (-upY, upX). The example above
        // gives (5, 2.5).
        double centerX = this.getMinX() + this.getMaxX() * halfHeight - this.getMaxY() * halfWidth;
        double centerY = this.getMinY() + this.getMaxY() * halfHeight + this.getMaxX() * halfWidth;
        return new Point(centerX, centerY);
    }


    public final void setCenter(@Nonnull Point center) {
        setCenter(center.x, center.y);
    }


    public final void setCenter(@Nonnull PointLike center) {
        setCenter(center.getX(), center.getY());
    }


    public final void setCenter(double centerX, double centerY) {
        double halfHeight = getHeight() * 0.5;
        double halfWidth = getWidth() * 0.5;
        // Inverts getCenter using the current size and up vector. Set those first, or the anchor
        // lands in the wrong place.
        this.anchor.setX(centerX - this.getMaxX() * halfHeight + this.getMaxY() * halfWidth);
        this.anchor.setY(centerY - this.getMaxY() * halfHeight - this.getMaxX() * halfWidth);
    }


    public final void translate(double dx, double dy) {
        // Moves only the anchor; size and up vector are unchanged.
        setAnchorXCopy(getMinX() + dx);
        setAnchorYCopy(getMinY() + dy);
    }


    public final void translate(@Nonnull Point offset) {
        anchor.setX(anchor.getX() + offset.x);
        anchor.setY(anchor.getY() + offset.y);
    }

    /**
     * Holds the same six values as a fixed snapshot. Nothing can change them, so clone returns
     * this.
     */
    private final static class ImmutableOrientedRectangle implements Bounds, Copyable {
        private final double anchorX;
        private final double anchorY;
        private final double upX;
        private final double upY;
        private final double width;
        private final double height;

        public ImmutableOrientedRectangle(double anchorX, double anchorY, double width, double height, double upX, double upY) {
            this.anchorX = anchorX;
            this.anchorY = anchorY;
            this.width = width;
            this.height = height;
            this.upX = upX;
            this.upY = upY;
        }

        @Override
        public final double getMinX() {
            return anchorX;
        }


        @Override
        public final double getMinY() {
            return anchorY;
        }


        @Override
        public final double getMaxX() {
            return upX;
        }


        @Override
        public final double getMaxY() {
            return upY;
        }


        @Override
        public final double getWidth() {
            return width;
        }


        @Override
        public final double getHeight() {
            return height;
        }


        @Override
        public final ImmutableOrientedRectangle clone() {
            return this;
        }

        @Override
        public boolean equals(Object o) {
            // Accepts either kind, and both use sameRectangle and hashRectangle, so a mutable and
            // an immutable rectangle with the same values are equal and hash alike.
            return (o instanceof OrientedRectangle || o instanceof ImmutableOrientedRectangle) && sameRectangle(this, (Bounds) o);
        }

        @Override
        public int hashCode() {
            return hashRectangle(this);
        }


        @Override
        @Nonnull
        public final Rectangle toRectangle() {
            return OrientedRectangles.bounds(this);
        }
    }

    /** Hashes the six values that sameRectangle compares. */
    private static int hashRectangle(Bounds rect) {
        return ((((NumberUtils.hashDouble(rect.getMaxX()) * 397 ^ NumberUtils.hashDouble(rect.getMaxY())) * 397 ^ NumberUtils.hashDouble(rect.getWidth())) * 397 ^ NumberUtils.hashDouble(rect.getHeight())) * 397 ^ NumberUtils.hashDouble(rect.getMinX())) * 397 ^ NumberUtils.hashDouble(rect.getMinY());
    }

    private static boolean sameRectangle(Bounds rect, Bounds that){
        // A non-null second rectangle is compared slot by slot with DoubleUtils.doubleEquals. A
        // null that fails the first check yields false.
        return SpringEdge.isSame(rect, that) ||
                that != null
                && DoubleUtils.doubleEquals(rect.getMaxX(), that.getMaxX())
                && DoubleUtils.doubleEquals(rect.getMaxY(), that.getMaxY())
                && DoubleUtils.doubleEquals(rect.getWidth(), that.getWidth())
                && DoubleUtils.doubleEquals(rect.getHeight(), that.getHeight())
                && DoubleUtils.doubleEquals(rect.getMinX(), that.getMinX())
                && DoubleUtils.doubleEquals(rect.getMinY(), that.getMinY());
    }

    @Override
    public boolean equals(Object o) {

        // Uses the same test as the immutable variant, so equality holds in both directions
        // between the two kinds.
        return (o instanceof OrientedRectangle || o instanceof ImmutableOrientedRectangle) && sameRectangle(this, (Bounds) o);
    }

    @Override
    public int hashCode() {
        return hashRectangle(this);
    }


    @Override
    public String toString() {
        // Prints the Bounds slot values under their anchor and up labels.
        return "OrientedRectangle [AnchorX: " + getMinX() + ", AnchorY: " + getMinY() + ", Width: " + getWidth() + ", Height: " + getHeight() + ", UpX: " + getMaxX() + ", UpY: " + getMaxY() + "]";
    }


    public Bounds toImmutable() {
        return OrientedRectangles.toImmutable(this);
    }
}
