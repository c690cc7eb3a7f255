/*
 * Represents a segment between two points in homogeneous BigInteger coordinates and answers
 * containment and intersection queries exactly. The constructor derives coefficientA and
 * coefficientB from the endpoints and orders them into min and max with the geometry kernel's
 * comparator. contains relies on those bounds and on the kernel's orientation test, and intersects
 * and intersection build on contains and the kernel's sideOf. Nothing is divided out, so
 * lineIntersection returns a point carrying its own weight.
 */
package com.syvoto.ylafc.routing;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class Segment {

	public Segment(@Nonnull final Point start, @Nonnull final Point end, @Nonnull final GeometryKernel orientation) {
		this.start = start;
		this.end = end;
		// Cross-multiplying by the other endpoint's W compares coordinates without division; e.g.
		// start (1, 2, 1) and end (2, 4, 2) give A = 2*1 - 1*2 = 0 and B = 4*1 - 2*2 = 0, the same
		// point.
		this.coefficientA = this.getEnd().getX().multiply(this.getStart().getW()).subtract(this.getStart().getX().multiply(this.getEnd().getW()));
		this.coefficientB = this.getEnd().getY().multiply(this.getStart().getW()).subtract(this.getStart().getY().multiply(this.getEnd().getW()));
		this.orientation = orientation;

		// min and max follow the kernel's comparator order rather than start and end, so contains
		// can test betweenness whatever the segment's direction.
		if (this.orientation.getComparator().compare(this.getStart(), this.getEnd()) < 0) {
			this.min = this.getStart();
			this.max = this.getEnd();
		} else {
			this.min = this.getEnd();
			this.max = this.getStart();
		}
	}

	@Nonnull
	private final GeometryKernel orientation;

	@Nonnull
	private final Point max;

	@Nonnull
	private final Point min;

	private final Point start;
	@Nonnull
	public final Point getStart() {
		return this.start;
	}

	private final Point end;
	@Nonnull
	public final Point getEnd() {
		return this.end;
	}

	private final BigInteger coefficientA;
	@Nonnull
	public final BigInteger getCoefficientA() {
		return this.coefficientA;
	}

	private final BigInteger coefficientB;
	@Nonnull
	public final BigInteger getCoefficientB() {
		return this.coefficientB;
	}

	/**
	 * Both coefficients are zero when the endpoints stand for the same point after scaling by W,
	 * as in the constructor example.
	 */
	public final boolean isDegenerate() {
		return this.getCoefficientA().signum() == 0 && this.getCoefficientB().signum() == 0;
	}

	public final boolean contains(@Nonnull final Point p) {
		if (this.isDegenerate()) {
			return this.getStart().equals(p);
		}
		final Point s = this.getStart();
		final Point e = this.getEnd();

		// p must first be collinear with the endpoints; the comparator checks then limit it to the
		// stretch from min to max, endpoints included.
		if (this.orientation.orientationOf(s, e, p) != 0) {
			return false;
		}

		final Comparator comparator = this.orientation.getComparator();

		return comparator.compare(this.min, p) <= 0 && comparator.compare(p, this.max) <= 0;

	}

	public final boolean containsPoint(@Nonnull final Point p) {
		return this.contains(p);
	}

	/**
	 * Degenerate segments reduce to a containment test. When both of s's endpoints lie on this
	 * segment's line, the segments intersect only if one contains an endpoint of the other;
	 * otherwise each segment's endpoints must fall on different sides of the other, where a side
	 * of 0 differs from a nonzero side, so touching counts.
	 */
	public final boolean intersects(@Nonnull final Segment s) {
		if (this.isDegenerate()) {
			return s.contains(this.getStart());
		}
		if (s.isDegenerate()) {
			return this.contains(s.getStart());
		}

		final int sideOfSStart = this.orientation.sideOf(this, s.getStart());
		final int sideOfSEnd = this.orientation.sideOf(this, s.getEnd());
		final int sideOfThisStart = this.orientation.sideOf(s, this.getStart());
		final int sideOfThisEnd = this.orientation.sideOf(s, this.getEnd());

		if (sideOfSStart == 0 && sideOfSEnd == 0) {
			return s.contains(this.getStart()) || s.contains(this.getEnd()) || this.contains(s.getStart())
					|| this.contains(s.getEnd());
		}
		return sideOfSStart != sideOfSEnd && sideOfThisStart != sideOfThisEnd;
	}

	@Nullable
	public final Point intersection(@Nonnull final Segment s) {
		final Point sStart = s.getStart();
		final Point sEnd = s.getEnd();

		if (this.isDegenerate()) {
			return s.contains(this.getStart()) ? this.getStart() : null;
		}
		if (s.isDegenerate()) {
			return this.contains(sStart) ? sStart : null;
		}

		final int sideOfSStart = this.orientation.sideOf(this, s.getStart());
		final int sideOfSEnd = this.orientation.sideOf(this, s.getEnd());
		final int sideOfThisStart = this.orientation.sideOf(s, this.getStart());
		final int sideOfThisEnd = this.orientation.sideOf(s, this.getEnd());
		if (sideOfSStart == 0 && sideOfSEnd == 0) {
			if (s.contains(this.getStart())) {
				return this.getStart();
			}
			if (s.contains(this.getEnd())) {
				return this.getEnd();
			}
			if (this.contains(sStart)) {
				return sStart;
			}
			if (this.contains(sEnd)) {
				return sEnd;
			}
			return null;
		}
		return sideOfSStart != sideOfSEnd && sideOfThisStart != sideOfThisEnd ? this.lineIntersection(s) : null;
	}

	@Nullable
	public final Point intersect(@Nonnull final Segment s) {
		return this.intersection(s);
	}

	@Nullable
	public final Point lineIntersection(@Nonnull final Segment s) {
		final Point sStart = s.getStart();
		final Point sEnd = s.getEnd();
		// Example: this (0,0,1)-(2,2,1) has A = 2, B = 2, and s (0,2,1)-(2,0,1) has A = 2, B = -2,
		// so w = 2*2 - (-2)*2 = 8.
		final BigInteger w = this.getCoefficientB().multiply(s.getCoefficientA())
				.subtract(s.getCoefficientB().multiply(this.getCoefficientA()));
		// parallel lines have no single intersection point
		if (w.signum() == 0) {
			return null;
		}
		final BigInteger w1 = this.getEnd().getX().multiply(this.getStart().getY())
				.subtract(this.getStart().getX().multiply(this.getEnd().getY()));
		final BigInteger w2 = sEnd.getX().multiply(sStart.getY()).subtract(sStart.getX().multiply(sEnd.getY()));
		// Continuing the example, w1 = 0 and w2 = 2*2 - 0*0 = 4, so x = 4*2 - 0 = 8 and y = 4*2 -
		// 0 = 8, giving (8, 8, 8), the point (1, 1).
		final BigInteger x = w2.multiply(this.getCoefficientA()).subtract(w1.multiply(s.getCoefficientA()));
		final BigInteger y = w2.multiply(this.getCoefficientB()).subtract(w1.multiply(s.getCoefficientB()));
		return new Point(x, y, w);
	}

	@Override
	public boolean equals(@Nullable final Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Segment)) {
			return false;
		}
		final Segment s2 = (Segment) obj;
		// Endpoints compare in order, so a segment and its reverse are not equal; hashCode follows
		// the same order.
		return s2.getStart().equals(this.getStart()) && s2.getEnd().equals(this.getEnd());
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.getStart(), this.getEnd());
	}

	@Override
	@Nullable
	public String toString() {
		return "[S: " + this.getStart() + " - T:" + this.getEnd() + ']';
	}
}
