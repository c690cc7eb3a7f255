package com.syvoto.ylafc.layout2;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.annotation.Nonnull;

/**
 * A profile: a piecewise linear function over parts of a line, made of non-overlapping segments,
 * each given by its domain [from, to], its value at <code>from</code> and its slope. A profile
 * describes one border of a shape (for example, the top border as y over x). Profiles are combined
 * by taking the larger value (a lower or right border, see {@link #merge(Interval)}) or the smaller
 * one (an upper or left border, see {@link #mergeMin(Interval)}); distances are measured where two
 * profiles share their domain.
 */
public class Interval {

  private static final double EPSILON = 1e-9;

  /** Segments as {from, to, value at from, slope}, sorted by from, not overlapping. */
  private List<double[]> segments = new ArrayList<>();

  /** A constant profile over the whole line. */
  public Interval(double value) {
    this(-Double.MAX_VALUE, Double.MAX_VALUE, value);
  }

  /** A constant profile over [from, to]. */
  public Interval(double from, double to, double value) {
    reset(from, to, value);
  }

  /** A linear profile over [from, to], from the value at <code>from</code> to the value at <code>to</code>. */
  public Interval(double from, double to, double valueAtFrom, double valueAtTo) {
    reset(from, to, valueAtFrom);
    if (to > from) {
      addSegment(from, to, valueAtFrom, (valueAtTo - valueAtFrom) / (to - from));
    }
  }

  private Interval(List<double[]> segments) {
    this.segments = segments;
  }

  // ---- evaluation ----

  private static double valueAt(double[] s, double x) {
    if (s[3] == 0 || x == s[0]) {
      return s[2];
    }
    return s[2] + s[3] * (x - s[0]);
  }

  private static double[] piece(double[] s, double from, double to) {
    return new double[] {from, to, valueAt(s, from), s[3]};
  }

  private double[] segmentAt(double x) {
    for (double[] s : segments) {
      if (s[0] <= x && x <= s[1]) {
        return s;
      }
    }
    return null;
  }

  private static double mid(double a, double b) {
    return a * 0.5 + b * 0.5;
  }

  // ---- construction ----

  /** Replaces the profile by a constant one over [from, to]. */
  public void reset(double from, double to, double value) {
    segments = new ArrayList<>();
    if (from <= to) {
      segments.add(new double[] {from, to, value, 0});
    }
  }

  public void setRange(double from, double to, double value) {
    reset(from, to, value);
  }

  /** Sets the profile over [from, to] to the line through (from, value) with the given slope. */
  public void addSegment(double from, double to, double value, double slope) {
    if (from > to) {
      return;
    }
    List<double[]> result = new ArrayList<>();
    double[] added = {from, to, value, slope};
    boolean inserted = false;
    for (double[] s : segments) {
      if (s[1] <= from || s[0] >= to) {
        if (!inserted && s[0] >= to) {
          result.add(added);
          inserted = true;
        }
        result.add(s);
        continue;
      }
      if (s[0] < from) {
        result.add(piece(s, s[0], from));
      }
      if (!inserted) {
        result.add(added);
        inserted = true;
      }
      if (s[1] > to) {
        result.add(piece(s, to, s[1]));
      }
    }
    if (!inserted) {
      result.add(added);
    }
    segments = result;
  }

  public void addSlopedRange(double from, double to, double value, double slope) {
    addSegment(from, to, value, slope);
  }

  /** Sets the profile over [from, to] to the constant value. */
  public void extend(double from, double to, double value) {
    addSegment(from, to, value, 0);
  }

  /** Raises the profile to at least the value over [from, to]. */
  public void include(double from, double to, double value) {
    merge(new Interval(from, to, value));
  }

  public void includeSpanAt(double from, double to, double value) {
    include(from, to, value);
  }

  public void addRange(double from, double to, double value) {
    include(from, to, value);
  }

  public void insertMax(double from, double to, double value) {
    include(from, to, value);
  }

  /** Lowers the profile to at most the value over [from, to]. */
  public void includeSpan(double from, double to, double value) {
    mergeMin(new Interval(from, to, value));
  }

  public void addCrossRange(double from, double to, double value) {
    includeSpan(from, to, value);
  }

  public void insertMin(double from, double to, double value) {
    includeSpan(from, to, value);
  }

  // ---- combination ----

  private void combine(Interval other, boolean max) {
    TreeSet<Double> cuts = new TreeSet<>();
    for (double[] s : segments) {
      cuts.add(s[0]);
      cuts.add(s[1]);
    }
    for (double[] s : other.segments) {
      cuts.add(s[0]);
      cuts.add(s[1]);
    }
    List<double[]> result = new ArrayList<>();
    Double prev = null;
    for (Double cut : cuts) {
      if (prev != null && prev < cut) {
        double a = prev;
        double b = cut;
        double m = mid(a, b);
        double[] s1 = segmentAt(m);
        double[] s2 = other.segmentAt(m);
        if (s1 == null && s2 != null) {
          result.add(piece(s2, a, b));
        } else if (s2 == null && s1 != null) {
          result.add(piece(s1, a, b));
        } else if (s1 != null) {
          double d0 = valueAt(s1, a) - valueAt(s2, a);
          double d1 = valueAt(s1, b) - valueAt(s2, b);
          if (d0 * d1 < 0 && s1[3] != s2[3]) {
            // the lines cross inside: split at the crossing
            double x = a + d0 / (s2[3] - s1[3]);
            boolean firstWins = max ? d0 > 0 : d0 < 0;
            result.add(piece(firstWins ? s1 : s2, a, x));
            result.add(piece(firstWins ? s2 : s1, x, b));
          } else {
            double d = d0 != 0 ? d0 : d1;
            boolean firstWins = max ? d >= 0 : d <= 0;
            result.add(piece(firstWins ? s1 : s2, a, b));
          }
        }
      }
      prev = cut;
    }
    segments = join(result);
  }

  /** Joins neighbors that continue one another. */
  private static List<double[]> join(List<double[]> pieces) {
    List<double[]> result = new ArrayList<>();
    for (double[] p : pieces) {
      if (!result.isEmpty()) {
        double[] last = result.get(result.size() - 1);
        if (last[1] == p[0] && last[3] == p[3] && Math.abs(valueAt(last, p[0]) - p[2]) <= EPSILON) {
          last[1] = p[1];
          continue;
        }
      }
      result.add(p);
    }
    return result;
  }

  /** Takes the larger value of both profiles everywhere. */
  public void merge(@Nonnull Interval other) {
    combine(other, true);
  }

  public void mergeMax(@Nonnull Interval other) {
    merge(other);
  }

  public void includeMax(@Nonnull Interval other) {
    merge(other);
  }

  public void mergeUpper(@Nonnull Interval other) {
    merge(other);
  }

  /** Takes the smaller value of both profiles everywhere. */
  public void mergeMin(@Nonnull Interval other) {
    combine(other, false);
  }

  public void mergeReversed(@Nonnull Interval other) {
    mergeMin(other);
  }

  public void includeMin(@Nonnull Interval other) {
    mergeMin(other);
  }

  public void mergeLower(@Nonnull Interval other) {
    mergeMin(other);
  }

  // ---- measuring ----

  /**
   * The smallest difference (other minus this) where both profiles are defined;
   * {@link Double#MAX_VALUE} where they share no part of the line.
   */
  public double distanceTo(@Nonnull Interval other) {
    double result = Double.MAX_VALUE;
    for (double[] s1 : segments) {
      for (double[] s2 : other.segments) {
        double a = Math.max(s1[0], s2[0]);
        double b = Math.min(s1[1], s2[1]);
        if (a > b) {
          continue;
        }
        result = Math.min(result, Math.min(valueAt(s2, a) - valueAt(s1, a), valueAt(s2, b) - valueAt(s1, b)));
      }
    }
    return result;
  }

  public double gapTo(@Nonnull Interval other) {
    return distanceTo(other);
  }

  /** The distance to the other profile: negative where this profile reaches past it. */
  public double overlap(@Nonnull Interval other) {
    return distanceTo(other);
  }

  /** The start of the domain. */
  public double getStart() {
    return segments.isEmpty() ? Double.MAX_VALUE : segments.get(0)[0];
  }

  /** The smallest value. */
  public double getMin() {
    double result = Double.MAX_VALUE;
    for (double[] s : segments) {
      result = Math.min(result, Math.min(s[2], valueAt(s, s[1])));
    }
    return result;
  }

  public double getLow() {
    return getMin();
  }

  public double getMinValue() {
    return getMin();
  }

  public double getOffset() {
    return getMin();
  }

  /** The largest value. */
  public double getMax() {
    double result = -Double.MAX_VALUE;
    for (double[] s : segments) {
      result = Math.max(result, Math.max(s[2], valueAt(s, s[1])));
    }
    return result;
  }

  public double getLimit() {
    return getMax();
  }

  public double getMaxValue() {
    return getMax();
  }

  public double getEnd() {
    return getMax();
  }

  // ---- transformation ----

  /** Adds the amount to every value. */
  public void shiftOffset(double delta) {
    for (double[] s : segments) {
      s[2] += delta;
    }
  }

  public void rotate(double delta) {
    shiftOffset(delta);
  }

  public void shiftValues(double delta) {
    shiftOffset(delta);
  }

  /** Moves the profile along the line. */
  public void shiftStart(double delta) {
    for (double[] s : segments) {
      if (s[0] != -Double.MAX_VALUE) {
        s[0] += delta;
      }
      if (s[1] != Double.MAX_VALUE) {
        s[1] += delta;
      }
    }
  }

  public void shiftRange(double delta) {
    shiftStart(delta);
  }

  /**
   * Widens the profile: its first segment starts earlier by <code>before</code>, its last ends
   * later by <code>after</code>; with <code>inner</code> set, the segments next to each gap grow
   * into it the same way, as far as the gap allows.
   */
  public void grow(double before, double after, boolean inner) {
    if (segments.isEmpty()) {
      return;
    }
    List<double[]> result = new ArrayList<>();
    for (int i = 0; i < segments.size(); i++) {
      double[] s = segments.get(i).clone();
      boolean first = i == 0;
      boolean last = i == segments.size() - 1;
      if (first || inner) {
        double limit = first ? -Double.MAX_VALUE : result.get(result.size() - 1)[1];
        double from = Math.max(limit, s[0] - before);
        if (s[0] != -Double.MAX_VALUE && from < s[0]) {
          s[2] = valueAt(s, from);
          s[0] = from;
        }
      }
      if (last || inner) {
        double limit = last ? Double.MAX_VALUE : segments.get(i + 1)[0];
        if (s[1] != Double.MAX_VALUE) {
          s[1] = Math.max(s[1], Math.min(limit, s[1] + after));
        }
      }
      result.add(s);
    }
    segments = result;
  }

  /**
   * A copy; <code>mirror</code> reflects the domain at 0 (x becomes -x), <code>negate</code> the
   * values (y becomes -y).
   */
  @Nonnull
  public Interval copy(boolean mirror, boolean negate) {
    List<double[]> result = new ArrayList<>();
    for (double[] s : segments) {
      double from = s[0];
      double to = s[1];
      double v0 = s[2];
      double v1 = valueAt(s, to);
      double slope = s[3];
      if (negate) {
        v0 = -v0;
        v1 = -v1;
        slope = -slope;
      }
      if (mirror) {
        result.add(0, new double[] {-to, -from, v1, -slope});
      } else {
        result.add(new double[] {from, to, v0, slope});
      }
    }
    return new Interval(result);
  }

  @Nonnull
  public Interval derive(boolean mirror, boolean negate) {
    return copy(mirror, negate);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("Interval[");
    for (double[] s : segments) {
      sb.append('(').append(s[0]).append("..").append(s[1]).append(": ").append(s[2]).append(" slope ").append(s[3])
          .append(')');
    }
    return sb.append(']').toString();
  }
}
