package com.syvoto.ylafc.routing;

import java.math.BigInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Exact point of the routing geometry in homogeneous coordinates: the plane point is (x/w, y/w)
 * with BigInteger x, y and w. Two points are equal when they denote the same plane point, so
 * (2, 4, 2) equals (1, 2, 1). The double approximations are taken once, when the point is made.
 */
final class Point implements Vector2 {
  @Nonnull
  private final BigInteger x;
  @Nonnull
  private final BigInteger y;
  @Nonnull
  private final BigInteger w;
  private final double approxX;
  private final double approxY;
  private final double approxW;

  Point(@Nonnull BigInteger x, @Nonnull BigInteger y, @Nonnull BigInteger w) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.approxX = x.doubleValue();
    this.approxY = y.doubleValue();
    this.approxW = w.doubleValue();
  }

  @Nonnull
  public BigInteger getX() {
    return x;
  }

  @Nonnull
  public BigInteger getY() {
    return y;
  }

  @Nonnull
  public BigInteger getW() {
    return w;
  }

  @Nonnull
  public BigInteger getExactX() {
    return x;
  }

  @Nonnull
  public BigInteger getExactY() {
    return y;
  }

  @Nonnull
  public BigInteger getExactDenominator() {
    return w;
  }

  @Override
  public double getApproxX() {
    return approxX;
  }

  @Override
  public double getApproxY() {
    return approxY;
  }

  @Override
  public double getApproxDenominator() {
    return approxW;
  }

  /** Same plane point: x1*w2 == x2*w1 and y1*w2 == y2*w1. */
  public boolean equals(@Nullable Point other) {
    if (other == this) {
      return true;
    }
    if (other == null) {
      return false;
    }
    return x.multiply(other.w).equals(other.x.multiply(w)) && y.multiply(other.w).equals(other.y.multiply(w));
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    return obj instanceof Point && equals((Point) obj);
  }

  /** Hash of the reduced coordinates (common factor removed, w made non-negative). */
  @Override
  public int hashCode() {
    BigInteger g = x.gcd(y).gcd(w);
    if (g.signum() == 0) {
      return 0;
    }
    if (w.signum() < 0 || (w.signum() == 0 && (x.signum() < 0 || (x.signum() == 0 && y.signum() < 0)))) {
      g = g.negate();
    }
    return (x.divide(g).hashCode() * 31 + y.divide(g).hashCode()) * 31 + w.divide(g).hashCode();
  }

  @Override
  public String toString() {
    return "(" + x + ", " + y + ", " + w + ")";
  }
}
