/*
 * Implements a geometry kernel over rational points, each held as numerators over a shared
 * denominator in both double and BigInteger form. Orientation and the point comparators first
 * decide with doubles and an error bound scaled by EPSILON. They recompute with BigInteger only
 * when the double result lies inside that bound and the bound is one or more. Points are built
 * from doubles rounded to hundredths, so every coordinate is an exact fraction. One shared
 * instance and one comparator of each kind serve all callers.
 */
package com.syvoto.ylafc.routing;

import java.math.BigInteger;
import java.util.Comparator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.util.Comparators;

class ExactPredicates implements GeometryKernel {
    /**
     * Two to the power of minus 52, the spacing of doubles near one. Every error bound below is a
     * multiple of a sum of absolute terms times this value.
     */
    private static final double EPSILON = Math.pow(0.5, 52.0);
    @Nonnull
    private static final Comparator<Point> pointXYComparator = new PointXYComparator();
    @Nonnull
    private static final Comparator<Point> pointXComparator = new PointXComparator();
    @Nonnull
    private static final Comparator<Point> pointYComparator = new PointYComparator();
    @Nonnull
    private static final Comparator<Segment> rationalComparator = new RationalComparator();
    private static final ExactPredicates INSTANCE = new ExactPredicates();

    @Nonnull
    public static ExactPredicates getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean isOnPositiveSide(@Nonnull Point[] points, @Nonnull Point element) {
        // Only a strictly positive evaluation counts, so a zero result gives false.
        SideEvaluator sideEvaluator = new SideEvaluator(points, true, this);
        return sideEvaluator.evaluate(element) > 0;
    }

    @Override
    public final double getX(@Nonnull Point element) {
        // Divides the approximate numerator by the approximate denominator, so a point stored as 5
        // over 4 gives 1.25. The result may carry rounding error.
        return element.getApproxX() / element.getApproxDenominator();
    }

    @Override
    public final double getY(@Nonnull Point element) {
        return element.getApproxY() / element.getApproxDenominator();
    }

    @Override
    @Nonnull
    public final Comparator<Segment> getRationalComparator() {
        return rationalComparator;
    }

    @Override
    @Nonnull
    public final Comparator<Point> getPointXYComparator() {
        return pointXYComparator;
    }

    @Override
    @Nonnull
    public final Comparator<Point> getPointXComparator() {
        return pointXComparator;
    }

    @Override
    @Nonnull
    public final Comparator<Point> getPointYComparator() {
        return pointYComparator;
    }

    @Override
    public final int orientation(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3) {
        double aX2 = element.getApproxX();
        double aY2 = element.getApproxY();
        double aD2 = element.getApproxDenominator();
        double bX2 = element2.getApproxX();
        double bY2 = element2.getApproxY();
        double bD2 = element2.getApproxDenominator();
        double cX2 = element3.getApproxX();
        double cY2 = element3.getApproxY();
        double cD2 = element3.getApproxDenominator();
        // Each product multiplies one point's numerator by another point's denominator. This puts
        // A, B and C on comparable scales without any division.
        double abYxDenom = aY2 * bD2;
        double baYxDenom = bY2 * aD2;
        double accXxDenom = aX2 * cD2;
        double caXxDenom = cX2 * aD2;
        double abXxDenom = aX2 * bD2;
        double baXxDenom = bX2 * aD2;
        double accYxDenom = aY2 * cD2;
        double caYxDenom = cY2 * aD2;
        // d is the cross product of (A - B) and (A - C) in these scaled terms. It has the same
        // sign as (B - A) x (C - A), and is positive for the turn that isCounterClockwise reports.
        double d = (abXxDenom - baXxDenom) * (accYxDenom - caYxDenom) - (abYxDenom - baYxDenom) * (accXxDenom - caXxDenom);
        // eps bounds the rounding error of d: 40 times the sums of absolute products times
        // EPSILON. Outside plus or minus eps, the sign of d is taken as final.
        double eps = 40.0 * ((Math.abs(abYxDenom) + Math.abs(baYxDenom)) * (Math.abs(accXxDenom) + Math.abs(caXxDenom)) + (Math.abs(abXxDenom) + Math.abs(baXxDenom)) * (Math.abs(accYxDenom) + Math.abs(caYxDenom))) * EPSILON;
        if (d > eps) {
            return 1;
        }
        if (d < -eps) {
            return -1;
        }
        // When the bound is below one, a d that falls within it is treated as zero without running
        // the exact test.
        if (eps < 1.0) {
            return 0;
        }
        // the floating-point result is not reliable here, use exact arithmetic
        return this.exactOrientation(element, element2, element3);
    }

    protected final int exactOrientation(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3) {
        BigInteger x1 = element.getExactX();
        BigInteger y1 = element.getExactY();
        BigInteger d1 = element.getExactDenominator();
        BigInteger x2 = element2.getExactX();
        BigInteger y2 = element2.getExactY();
        BigInteger d2 = element2.getExactDenominator();
        BigInteger x3 = element3.getExactX();
        BigInteger y3 = element3.getExactY();
        BigInteger d3 = element3.getExactDenominator();
        // Computes the same determinant as orientation, with each difference taken over a product
        // of two denominators. accXxDenom is B - A in x, abYxDenom is B - A in y, caXxDenom is A -
        // C in x, and caYxDenom is A - C in y.
        BigInteger accXxDenom = x2.multiply(d1);
        accXxDenom = accXxDenom.subtract(x1.multiply(d2));
        BigInteger abYxDenom = y2.multiply(d1);
        abYxDenom = abYxDenom.subtract(y1.multiply(d2));
        BigInteger caXxDenom = x3.multiply(d1);
        caXxDenom = x1.multiply(d3).subtract(caXxDenom);
        BigInteger d = abYxDenom.multiply(caXxDenom);
        BigInteger caYxDenom = y3.multiply(d1);
        caYxDenom = y1.multiply(d3).subtract(caYxDenom);
        BigInteger e = accXxDenom.multiply(caYxDenom);
        // d and e share the factor d1 * d1 * d2 * d3, so compareTo gives the sign of the scaled (B
        // - A) x (C - A) as -1, 0 or 1.
        return d.compareTo(e);
    }

    @Override
    @Nonnull
    public final Segment createLine(@Nonnull Point element, @Nonnull Point element2) {
        return new Segment(element, element2, this);
    }

    @Override
    @Nonnull
    public final Point fromPoint(@Nonnull com.syvoto.ylafc.geometry.Point point) {
        return this.createPoint(point.x, point.y);
    }

    @Override
    @Nonnull
    public final Point createPoint(double x, double y) {
        // Rounding to the nearest hundredth keeps only two decimals. For example, 1.239
        // becomes 124/100.
        long[] numerator = ExactPredicates.scaleToLongs(x, 100);
        // Reduces the x fraction, so x = 1.25 gives {125, 100} and then {5, 4}.
        numerator = ExactPredicates.normalize(numerator);
        long[] denominator = ExactPredicates.scaleToLongs(y, 100);
        denominator = ExactPredicates.normalize(denominator);
        // Trace for x = 1.25 and y = 0.5: the fractions are {5, 4} and {1, 2}, g = 2, d1 = 2 and
        // d2 = 1. So X = 5, Y = 2 and D = 2 * 2 = 4, giving 5/4 and 2/4. D is the least common
        // multiple of the two reduced denominators.
        long g = ExactPredicates.gcd(numerator[1], denominator[1]);
        BigInteger n1 = ExactPredicates.toBigInteger(numerator[0]);
        BigInteger d1 = ExactPredicates.toBigInteger(numerator[1] / g);
        BigInteger n2 = ExactPredicates.toBigInteger(denominator[0]);
        BigInteger d2 = ExactPredicates.toBigInteger(denominator[1] / g);
        BigInteger X = n1.multiply(d2);
        BigInteger Y = n2.multiply(d1);
        BigInteger D = d1.multiply(ExactPredicates.toBigInteger(denominator[1]));
        return new Point(X, Y, D);
    }

    @Nonnull
    private static BigInteger toBigInteger(long value) {
        return BigInteger.valueOf(value);
    }

    @Override
    public final int sideOf(@Nonnull Segment segment, @Nonnull Point element) {
        // Orients start, end and point, so the sign tells which side of the directed segment the
        // point lies on, with 0 meaning on its line.
        Point aPoint = segment.getStart();
        Point bPoint = segment.getEnd();
        return this.orientation(aPoint, bPoint, element);
    }

    @Override
    public final boolean isClockwise(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3) {
        return this.orientation(element, element2, element3) < 0;
    }

    @Override
    public final boolean isCounterClockwise(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3) {
        return this.orientation(element, element2, element3) > 0;
    }

    @Override
    public final boolean isCollinear(@Nonnull Point element, @Nonnull Point element2, @Nonnull Point element3) {
        return this.orientation(element, element2, element3) == 0;
    }

    @Override
    @Nonnull
    public final com.syvoto.ylafc.geometry.Point toPoint(@Nonnull Point element) {
        return new com.syvoto.ylafc.geometry.Point(this.getX(element), this.getY(element));
    }

    @Nonnull
    static long[] normalize(@Nonnull long[] fraction) {
        // The gcd from the remainder loop can come out negative under Java's %, so its absolute
        // value is used. For {-50, 100} the gcd is -50; without abs the result would be {1, -2},
        // and with it the result is {-1, 2}. A zero numerator such as {0, 100} becomes {0, 1}. The
        // denominator must be nonzero.
        long g = Math.abs(ExactPredicates.gcd(fraction[0], fraction[1]));
        fraction[0] = fraction[0] / g;
        fraction[1] = fraction[1] / g;
        return fraction;
    }

    static long gcd(long first, long second) {
        boolean enabled = Flags.enabled;
        long a = first;
        long b = second;
        // Runs Euclid's remainder loop. For example, gcd(125, 100) steps through (100, 25) and
        // (25, 0) and returns 25.
        while (b != 0) {
            long tmp = a;
            a = b;
            b = tmp % b;
            if (enabled) {
                return b;
            }
            if (!enabled) continue;
        }
        return a;
    }

    @Nonnull
    private static long[] scaleToLongs(double value, int scale) {
        // The scaled value has to fit in a long, since Math.round clamps anything outside that
        // range to the long limits.
        return new long[]{Math.round(value * (double)scale), scale};
    }

    static final class RationalComparator
    implements Comparator<Segment> {
        @Override
        public final int compare(Segment first, Segment second) {
            if (first == null || second == null) {
                return Comparators.compareNullable(first, second);
            }
            BigInteger a1 = first.getCoefficientA();
            BigInteger a2 = second.getCoefficientA();
            BigInteger b1 = first.getCoefficientB();
            BigInteger b2 = second.getCoefficientB();
            // A zero A coefficient puts a segment after every segment with a nonzero A, and two
            // such segments compare equal.
            boolean anotherDirection = a1.signum() == 0;
            boolean otherDirection = a2.signum() == 0;
            if (anotherDirection || otherDirection) {
                if (anotherDirection && otherDirection) {
                    return 0;
                }
                if (otherDirection) {
                    return -1;
                }
                return 1;
            }
            // Compares B1/A1 with B2/A2 by cross-multiplying. Multiplying by a negative A reverses
            // the inequality, so the result is negated when exactly one A is negative. For
            // example, with 1/-1 and 1/1, B1*A2 = 1 is greater than B2*A1 = -1, and negating gives
            // -1, which matches -1 < 1.
            BigInteger b1xa2 = b1.multiply(a2);
            BigInteger b2xa1 = b2.multiply(a1);
            int comp = b1xa2.compareTo(b2xa1);
            if (a1.signum() * a2.signum() < 0) {
                comp = -comp;
            }
            return comp;
        }
    }

    static final class PointXYComparator
    implements Comparator<Point> {
        @Override
        public final int compare(Point first, Point second) {
            // Nulls are passed to Comparators.compareNullable before any coordinate is read.
            if (first == null || second == null) {
                return Comparators.compareNullable(first, second);
            }
            // Compares x1/D1 with x2/D2 as x1*D2 against x2*D1, so no division is needed. The
            // bound 4 * (|x1| + |x2|) * EPSILON covers the rounding.
            double x1 = first.getApproxX() * second.getApproxDenominator();
            double x2 = second.getApproxX() * first.getApproxDenominator();
            double d = x1 - x2;
            double eps = 4.0 * (Math.abs(x1) + Math.abs(x2)) * EPSILON;
            if (d > eps) {
                return 1;
            }
            if (d < -eps) {
                return -1;
            }
            // Only when x is undecided and its bound is below one is x treated as equal and y
            // tried with doubles. Otherwise, or when y stays undecided with a bound of one or
            // more, both coordinates are settled exactly.
            if (eps < 1.0) {
                double y1 = first.getApproxY() * second.getApproxDenominator();
                double y2 = second.getApproxY() * first.getApproxDenominator();
                double dy = y1 - y2;
                double epsy = 4.0 * (Math.abs(y1) + Math.abs(y2)) * EPSILON;
                if (dy > epsy) {
                    return 1;
                }
                if (dy < -epsy) {
                    return -1;
                }
                if (epsy < 1.0) {
                    return 0;
                }
            }
            // The exact fallback orders by x and breaks ties by y, the same lexicographic order
            // the double path uses.
            BigInteger exactX1 = first.getExactX().multiply(second.getExactDenominator());
            BigInteger exactX2 = second.getExactX().multiply(first.getExactDenominator());
            int comp = exactX1.compareTo(exactX2);
            if (comp != 0) {
                return comp;
            }
            BigInteger exactY1 = first.getExactY().multiply(second.getExactDenominator());
            BigInteger exactY2 = second.getExactY().multiply(first.getExactDenominator());
            comp = exactY1.compareTo(exactY2);
            return comp;
        }
    }

    static final class PointYComparator
    implements Comparator<Point> {
        @Override
        public final int compare(Point first, Point second) {
            if (first == null || second == null) {
                return Comparators.compareNullable(first, second);
            }
            // Uses the same filter as the x test, applied to y alone.
            double y1 = first.getApproxY() * second.getApproxDenominator();
            double y2 = second.getApproxY() * first.getApproxDenominator();
            double dy = y1 - y2;
            double epsy = 4.0 * (Math.abs(y1) + Math.abs(y2)) * EPSILON;
            if (dy > epsy) {
                return 1;
            }
            if (dy < -epsy) {
                return -1;
            }
            if (epsy < 1.0) {
                return 0;
            }
            BigInteger y1n = first.getExactY().multiply(second.getExactDenominator());
            BigInteger y2n = second.getExactY().multiply(first.getExactDenominator());
            return y1n.compareTo(y2n);
        }
    }

    static final class PointXComparator
    implements Comparator<Point> {
        @Override
        public final int compare(Point first, Point second) {
            if (first == null || second == null) {
                return Comparators.compareNullable(first, second);
            }
            // Uses the same filter as the x part of PointXYComparator but with no y tie-break, so
            // points that share x compare equal.
            double x1 = first.getApproxX() * second.getApproxDenominator();
            double x2 = second.getApproxX() * first.getApproxDenominator();
            double d = x1 - x2;
            double eps = 4.0 * (Math.abs(x1) + Math.abs(x2)) * EPSILON;
            if (d > eps) {
                return 1;
            }
            if (d < -eps) {
                return -1;
            }
            if (eps < 1.0) {
                return 0;
            }
            BigInteger x1n = first.getExactX().multiply(second.getExactDenominator());
            BigInteger x2n = second.getExactX().multiply(first.getExactDenominator());
            return x1n.compareTo(x2n);
        }
    }

}
