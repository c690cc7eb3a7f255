/*
 * Provides a mutable 2D vector with arithmetic and angle helpers. The coordinates change only
 * through private setters, so normalize, add and scale are the only instance methods that change a
 * vector. rotate and the static helpers sum, normalized and perpendicular return new instances and
 * leave their arguments as they were.
 */
package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public class Vector2D {
    private double x;
    private double y;

    public Vector2D(double x, double y) {
        setX(x);
        setY(y);
    }

    public Vector2D(@Nonnull Vector2D vector) {
        setX(vector.getX());
        setY(vector.getY());
    }

    public Vector2D(@Nonnull Point location) {
        setX(location.x);
        setY(location.y);
    }

    /**
     * Stores target minus source, which is the vector pointing from source to target.
     */
    public Vector2D(@Nonnull Point target, @Nonnull Point source) {
        setX(target.x - source.x);
        setY(target.y - source.y);
    }

    public Vector2D(double targetX, double targetY, double sourceX, double sourceY) {
        setX(targetX - sourceX);
        setY(targetY - sourceY);
    }

    public final double getX() {
        return x;
    }

    private final void setX(double value) {
        x = value;
    }

    public final double getY() {
        return y;
    }

    private final void setY(double value) {
        y = value;
    }

    public final void normalize() {
        // The zero vector is left unchanged, because dividing by its length of 0 would give NaN.
        if (getX() == 0.0 && getY() == 0.0) {
            return;
        }
        double norm = getLength();
        setX(getX() / norm);
        setY(getY() / norm);
    }

    @Nonnull
    public final Vector2D rotate(double angle) {
        // Applies the rotation matrix for angle in radians, turning positive x toward positive y,
        // and returns a new vector; for example (1,0) rotated by π/2 gives about (0,1).
        double cosVal = Math.cos(angle);
        double sinVal = Math.sin(angle);
        double x2 = cosVal * getX() - sinVal * getY();
        double y2 = sinVal * getX() + cosVal * getY();
        return new Vector2D(x2, y2);
    }

    public final void add(@Nonnull Vector2D addition) {
        setX(getX() + addition.getX());
        setY(getY() + addition.getY());
    }

    @Nonnull
    public static Vector2D sum(@Nonnull Vector2D lhs, @Nonnull Vector2D addition) {
        Vector2D result = new Vector2D(lhs);
        result.add(addition);
        return result;
    }

    @Nonnull
    public static Point offsetPoint(@Nonnull PointLike basePoint, @Nonnull Vector2D offset) {
        return new Point(basePoint.getX() + offset.getX(), basePoint.getY() + offset.getY());
    }

    /** Same as {@link #offsetPoint(PointLike, Vector2D)}. */
    @Nonnull
    public static Point add(@Nonnull PointLike basePoint, @Nonnull Vector2D offset) {
        return offsetPoint(basePoint, offset);
    }

    public final void scale(double scaleFactor) {
        setX(getX() * scaleFactor);
        setY(getY() * scaleFactor);
    }

    /** Same as {@link #getLength()}. */
    public final double length() {
        return getLength();
    }

    public final double getLength() {
        return Math.sqrt(getX() * getX() + getY() * getY());
    }

    public static boolean isCounterClockwiseFrom(@Nonnull Vector2D x, @Nonnull Vector2D y) {
        // Sign of the 2D cross product; only a strictly positive value gives true, so collinear
        // vectors give false.
        return (x.getX() * y.getY() - x.getY() * y.getX()) > 0.0;
    }

    @Nonnull
    public static Vector2D normalized(@Nonnull Vector2D vector) {
        Vector2D result = new Vector2D(vector.getX(), vector.getY());
        result.normalize();
        return result;
    }

    @Nonnull
    /** Same as {@link #perpendicular(Vector2D)}. */
    public static Vector2D orthogonal(@Nonnull Vector2D basis) {
        return perpendicular(basis);
    }

    public static Vector2D perpendicular(@Nonnull Vector2D basis) {
        // Maps (x,y) to (-y,x) and divides by the length, giving a unit vector; for example (3,4)
        // becomes (-0.8,0.6). A zero vector gives NaN components.
        double norm = basis.getLength();
        return new Vector2D(-basis.getY() / norm, basis.getX() / norm);
    }

    public static double dot(@Nonnull Vector2D lhs, @Nonnull Vector2D rhs) {
        return lhs.getX() * rhs.getX() + lhs.getY() * rhs.getY();
    }

    public static double angle(@Nonnull Vector2D lhs, @Nonnull Vector2D rhs) {
        // acos gives 0 to π, and when rhs is not strictly counterclockwise from lhs the result
        // becomes 2π minus that. Example: from (1,0), (0,1) gives π/2, (0,-1) gives 3π/2, and
        // (2,0) gives 2π rather than 0 because their cross product is 0.
        double angle;

        double dotProduct = dot(lhs, rhs);
        double lengthProduct = lhs.getLength() * rhs.getLength();
        double normalizedDot = dotProduct / lengthProduct;

        // Clamp the cosine to the domain of acos
        if (normalizedDot > 1.0) {
            angle = Math.acos(1.0);
        } else if (normalizedDot < -1.0) {
            angle = Math.acos(-1.0);
        } else {
            angle = Math.acos(Math.min(1.0, normalizedDot));
        }

        return isCounterClockwiseFrom(lhs, rhs) ? angle : 2.0 * Math.PI - angle;
    }

    /**
     * Adds add to value and wraps once by 2π: 5 plus 3 gives 8, which becomes about 1.717. Only
     * one correction is applied, so sums below -2π or at least 4π stay outside [0, 2π).
     */
    public static double normalizeAngle(double value, double add) {
        final double twoPi = 2.0 * Math.PI;
        double result = value + add;
        if (result >= twoPi) {
            result -= twoPi;
        }
        if (result < 0.0) {
            result += twoPi;
        }
        return result;
    }

    @Override
    @Nonnull
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("X: ").append(this.getX()).append(" Y: ").append(this.getY());
        return builder.toString();
    }
}
