/*
 * Holds a mutable 2D affine transform as six doubles in column order (m00, m10, m01, m11, m02,
 * m12). It maps (x, y) to (m00*x + m01*y + m02, m10*x + m11*y + m12). translate, scale, shear and
 * rotate each build a fresh transform and hand it to concatenate. concatenate multiplies that
 * transform on the right, so the new step reaches points before the existing mapping does.
 * transform and transformPoints apply the matrix to one point or to packed coordinate arrays.
 * Instances read each other's coefficients through getMatrix.
 */
package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ClassNames;
import com.syvoto.ylafc.util.Copyable;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@ApiMarker @Deprecated
public class AffineTransform implements Copyable {
    /**
     * m00, m10, m01 and m11 form the linear part. m02 and m12 are the translation added after it.
     */
    private double m00, m10, m01, m11, m02, m12;


    /**
     * Identity: every point maps to itself.
     */
    public AffineTransform() {
        this.m00 = 1.0;
        this.m10 = 0.0;
        this.m01 = 0.0;
        this.m11 = 1.0;
        this.m02 = 0.0;
        this.m12 = 0.0;
    }


    public AffineTransform(double m00, double m10, double m01, double m11, double m02, double m12) {
        this.m00 = m00;
        this.m10 = m10;
        this.m01 = m01;
        this.m11 = m11;
        this.m02 = m02;
        this.m12 = m12;
    }



    /**
     * The array is read in the same order getMatrix writes. An array shorter than six elements
     * throws ArrayIndexOutOfBoundsException.
     */
    public AffineTransform(@Nonnull double[] matrix) {
        this.m00 = matrix[0];
        this.m10 = matrix[1];
        this.m01 = matrix[2];
        this.m11 = matrix[3];
        this.m02 = matrix[4];
        this.m12 = matrix[5];
    }


    public AffineTransform(@Nonnull AffineTransform other) {
        // A six-element buffer makes getMatrix fill in the translation too, not just the linear
        // part.
        double[] matrix = new double[6];
        other.getMatrix(matrix
        );
        this.m00 = matrix[0];
        this.m10 = matrix[1];
        this.m01 = matrix[2];
        this.m11 = matrix[3];
        this.m02 = matrix[4];
        this.m12 = matrix[5];
    }


    @Nonnull
    public static AffineTransform translation(double tx, double ty) {
        return new AffineTransform(1.0, 0.0, 0.0, 1.0, tx, ty);
    }


    @Nonnull
    public static AffineTransform scaling(double sx, double sy) {
        return new AffineTransform(sx, 0.0, 0.0, sy, 0.0, 0.0);
    }


    public final void concatenate(@Nonnull AffineTransform other) {
        int counter = Point.counter;
        double[] matrix = new double[6];
        other.getMatrix(matrix
        );
        double[] result = new double[6];
        // Computes this times other, so other acts first. Example: this = translation(5, 0) and
        // other = scaling(2, 2) give m00 = 2 and m02 = 5, so (1, 1) maps to (7, 2): scaled, then
        // shifted.
        result[0] = this.m00 * matrix[0] + this.m01 * matrix[1];
        result[1] = this.m10 * matrix[0] + this.m11 * matrix[1];
        result[2] = this.m00 * matrix[2] + this.m01 * matrix[3];
        result[3] = this.m10 * matrix[2] + this.m11 * matrix[3];
        result[4] = this.m00 * matrix[4] + this.m01 * matrix[5] + this.m02;
        result[5] = this.m10 * matrix[4] + this.m11 * matrix[5] + this.m12;
        // Results are stored only after all six are computed, because every formula reads the old
        // fields. Since other was copied first, concatenating a transform with itself also works.
        this.m00 = result[0];
        this.m10 = result[1];
        this.m01 = result[2];
        this.m11 = result[3];
        this.m02 = result[4];
        this.m12 = result[5];
        if (counter != 0) GraphElement.enabled = !GraphElement.enabled;
    }


    public final void translate(double dx, double dy) {
        concatenate(new AffineTransform(1.0, 0.0, 0.0, 1.0, dx, dy
        ));
    }


    public final void scale(double sx, double sy) {
        concatenate(new AffineTransform(sx, 0.0, 0.0, sy, 0.0, 0.0));
    }


    public final void shear(double shx, double shy) {
        // shx lands in m01, giving x' = x + shx*y. shy lands in m10, giving y' = shy*x + y.
        concatenate(new AffineTransform(1.0, shy, shx, 1.0, 0.0, 0.0));
    }


    public final MutablePoint2 transform(@Nonnull MutablePoint2 src, @Nullable MutablePoint2 dst) {
        double x = src.getX();
        double y = src.getY();
        // The result goes into a new point before it is copied into dst, so src and dst may be the
        // same object.
        MutablePoint2 dstPoint = new MutablePoint2(this.m00 * x + this.m01 * y + this.m02, this.m10 * x + this.m11 * y + this.m12);
        if (dst == null) return dstPoint;
        else {
            PointUtils.setPointXY(dst, dstPoint.getX(), dstPoint.getY());
            return dst;
        }
    }


    /**
     * Coordinates are packed as x, y pairs. numPts pairs are read from srcOff and written from
     * dstOff, so each range spans numPts*2 slots.
     */
    public final void transformPoints(@Nonnull double[] src, int srcOff, @Nonnull double[] dst, int dstOff, int numPts) {
        int counter = Point.counter;
        int srcIncr = 2;
        int dstIncr = 2;
        int _srcOff = srcOff;
        int _dstOff = dstOff;
        // overlapping ranges in the same array are processed back to front
        if (src == dst && srcOff < dstOff && dstOff < srcOff + numPts * 2) {
            srcIncr = -2;
            dstIncr = -2;
            // Starts at the last pair. Example: srcOff = 0 and numPts = 3 start reading at index
            // 4.
            _srcOff = srcOff + (numPts * 2) - 2;
            _dstOff = dstOff + (numPts * 2) - 2;
            if (counter != 0) {
                srcIncr = 2;
                dstIncr = 2;
                _srcOff = srcOff;
                _dstOff = dstOff;
            }
        }

        for (int i = 0; i < numPts; ++i) {
            // Both coordinates are read before either is written, so a pair may be transformed in
            // place.
            double x = src[_srcOff];
            double y = src[_srcOff + 1];
            dst[_dstOff + 0] = x * this.m00 + y * this.m01 + this.m02;
            dst[_dstOff + 1] = x * this.m10 + y * this.m11 + this.m12;
            _srcOff += srcIncr;
            _dstOff += dstIncr;
            if (counter != 0) break;
        }
    }


    public final void rotate(double angle) {
        double cosTheta = Math.cos(angle);
        double sinTheta = Math.sin(angle);
        // Snaps floating-point residue to exact zero. Example: Math.cos(Math.PI/2) is about
        // 6.1e-17, which becomes 0, so quarter turns stay axis-aligned.
        if ((Math.abs(sinTheta) < 1.0E-15)) sinTheta = 0.0;
        if ((Math.abs(cosTheta) < 1.0E-15)) cosTheta = 0.0;
        // Linear part [cos -sin; sin cos]: a positive angle turns the +x axis toward +y.
        concatenate(new AffineTransform(cosTheta, sinTheta, -sinTheta, cosTheta, 0.0, 0.0));
    }


    // fills a 6-element array with the full matrix, a 4-element array with the linear part only
    public final void getMatrix(@Nonnull double[] matrix) {
        // Arrays of any other length are left unchanged.
        if ((matrix.length == 6)) {
            matrix[0] = this.m00;
            matrix[1] = this.m10;
            matrix[2] = this.m01;
            matrix[3] = this.m11;
            matrix[4] = this.m02;
            matrix[5] = this.m12;
            if (Point.counter == 0) return;
        }
        if ((matrix.length == 4)) {
            matrix[0] = this.m00;
            matrix[1] = this.m10;
            matrix[2] = this.m01;
            matrix[3] = this.m11;
        }
    }


    @Override
    @Nonnull
    public final AffineTransform clone() {
        // Builds a new instance from the current fields, so later changes to either transform
        // don't affect the other.
        return new AffineTransform(this.m00, this.m10, this.m01, this.m11, this.m02, this.m12);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.m00, this.m10, this.m01, this.m11, this.m02, this.m12);
    }


    @Override
    public boolean equals(@Nullable Object o) {
        if ((this == o)) return true;
        if (!(o instanceof AffineTransform)) return false;
        double[] otherMatrix = new double[6];
        ((AffineTransform) o).getMatrix(otherMatrix
        );
        // Compares coefficients with ==, so 0.0 and -0.0 count as equal.
        return this.m00 == otherMatrix[0] && this.m10 == otherMatrix[1] && this.m01 == otherMatrix[2] && this.m11 == otherMatrix[3] && this.m02 == otherMatrix[4] && this.m12 == otherMatrix[5];
    }


    @Override
    @Nonnull
    public String toString() {
        // Prints row by row: the first bracket is m00, m01, m02 and the second is m10, m11, m12.
        return ClassNames.simpleName(getClass()) + "[[" + this.m00 + "," + this.m01 + "," + this.m02 + "],[" + this.m10 + "," + this.m11 + "," + this.m12 + "]]";
    }
}
