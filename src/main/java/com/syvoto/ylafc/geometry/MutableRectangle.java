/*
 * Holds an axis-aligned rectangle as a mutable location point plus a mutable size, and every
 * setter writes into those two objects instead of replacing them. The x, y, min x and min y
 * getters read the location, while width and height read the size. equals, hashCode, isSameAs and
 * the private hasSameBounds all work on the same four values, so rectangles that compare equal
 * also hash alike.
 */
package com.syvoto.ylafc.geometry;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class MutableRectangle implements MutableRect, com.syvoto.ylafc.util.Copyable {

    private final MutablePoint location;
    private final MutablePointView size;

    /**
     * Both arguments are stored by reference, so changes made later through the caller's point or
     * size objects show up in this rectangle, and changes made through this rectangle show up in
     * them.
     */
    public MutableRectangle(@Nonnull MutablePoint location, @Nonnull MutablePointView size) {
        this.location = location;
        this.size = size;
    }

    public MutableRectangle(double x, double y, double width, double height) {
        this.location = new MutablePoint2(x, y);
        this.size = new SizeImpl(width, height);
    }

    public MutableRectangle(@Nonnull Point location, @Nonnull SizeD size) {
        this(location.x, location.y, size.width, size.height);
    }

    /**
     * A width and height of -1 give a negative size, which marks the rectangle as empty.
     */
    public MutableRectangle() {
        this(0, 0, -1, -1);
    }

    public MutableRectangle(@Nonnull RectLike rectLike) {
        this(rectLike.getX(), rectLike.getY(), rectLike.getWidth(), rectLike.getHeight());
    }

    @Override
    @Nonnull
    public final MutableRectangle clone() {
        // New location and size objects are built from the current values, so the clone and this
        // rectangle share no mutable state.
        MutablePoint locationCopy = new MutablePoint2(getLocation());
        MutablePointView sizeCopy = new SizeImpl(getSize());
        return new MutableRectangle(locationCopy, sizeCopy);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MutableRectangle [X: ").append(getX()).append(", Y: ").append(getY()).append(", Width: ").append(getWidth()).append(", Height: ").append(getHeight()).append("]");
        return builder.toString();
    }

    /**
     * Returns the stored location object itself.
     */
    @Nonnull
    public final PointLike getLocation() {
        return this.location;
    }

    @Override
    public final void setLocation(@Nonnull PointLike value) {

        // The coordinates are copied into the existing location object and the argument is not
        // kept, so later changes to the argument have no effect here.
        this.location.setX(value.getX());
        this.location.setY(value.getY());
    }

    @Nonnull
    public final PointView getSize() {
        return this.size;
    }

    @Override
    public final void setSize(@Nonnull PointView value) {

        this.size.setWidth(value.getWidth());
        this.size.setHeight(value.getHeight());
    }

    @Override
    public final double getWidth() {
        return getSize().getWidth();
    }

    @Override
    public final void setWidth(double value) {

        this.size.setWidth(value);
    }

    @Override
    public final double getHeight() {
        return getSize().getHeight();
    }

    @Override
    public final void setHeight(double value) {

        this.size.setHeight(value);
    }

    @Override
    public final double getX() {
        return getLocation().getX();
    }

    @Override
    public final void setX(double value) {

        this.location.setX(value);
    }

    @Override
    public final double getY() {
        return getLocation().getY();
    }

    @Override
    public final void setY(double value) {

        this.location.setY(value);
    }

    @Override
    public final double getMinX() {
        return this.location.getX();
    }

    @Override
    public final void setMinX(double value) {
        this.location.setX(value);
    }

    @Override
    public final double getMinY() {
        return this.location.getY();
    }

    @Override
    public final void setMinY(double value) {
        this.location.setY(value);
    }

    @Override
    public final double getX2() {
        return getMinX();
    }

    @Override
    public final double getY2() {
        return getMinY();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            // An object of any other class is never equal; for a MutableRectangle the four values
            // are compared through hasSameBounds.
            return other == null || getClass() != other.getClass() ? false : hasSameBounds((MutableRectangle) other);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{getX(), getY(), getWidth(), getHeight()});
    }

    public final boolean isSameAs(MutableRectangle other) {
        if (this == other) {
            return true;
        } else if (null == other) {
            return false;
        } else {
            return this.hasSameBounds(other);
        }
    }

    public static Rectangle toRectangle(@Nonnull MutableRectangle c) {
        return new Rectangle(c.getX(), c.getY(), c.getWidth(), c.getHeight());
    }

    @Nonnull
    public static MutableRectangle fromRectangle(@Nonnull Rectangle m) {
        return new MutableRectangle(m.x, m.y, m.width, m.height);
    }

    @Override
    @Nonnull
    public final Rectangle toRectangle() {
        return new Rectangle(getX(), getY(), getWidth(), getHeight());
    }

    /**
     * Double.compare is used instead of ==, so NaN matches NaN and 0.0 differs from -0.0, which
     * matches how the boxed Double values in hashCode compare.
     */
    private boolean hasSameBounds(MutableRectangle c) {
        if (Double.compare(this.getX(), c.getX()) != 0) {
            return false;
        } else if (Double.compare(this.getY(), c.getY()) != 0) {
            return false;
        } else if (Double.compare(this.getWidth(), c.getWidth()) != 0) {
            return false;
        } else {
            return Double.compare(this.getHeight(), c.getHeight()) == 0;
        }
    }
}
