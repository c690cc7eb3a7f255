package com.syvoto.ylafc.routing4;

import javax.annotation.Nullable;

/**
 * The grid that segments are placed on, and the minimum gap between segments. Grid lines lie at
 * offset + k * spacing; the primary offset is the x origin (for coordinates of vertical segments),
 * the secondary one the y origin. Every boolean parameter named primary selects the x grid (true)
 * or the y grid (false). A spacing of zero or less means no grid.
 */
public final class SpacingPolicy {
  private final double spacing;
  private final double originX;
  private final double originY;
  private final double minGap;

  public SpacingPolicy(double spacing, double originX, double originY, double minGap) {
    this.spacing = spacing;
    this.originX = originX;
    this.originY = originY;
    this.minGap = minGap;
  }

  public double getGridSpacing() {
    return spacing;
  }

  public double getSpacing() {
    return getGridSpacing();
  }

  public double getOriginX() {
    return originX;
  }

  public double getOriginY() {
    return originY;
  }

  public double getPrimaryOffset() {
    return getOriginX();
  }

  public double getSecondaryOffset() {
    return getOriginY();
  }

  /**
   * The minimum distance between two segments.
   */
  public double minGap() {
    return minGap;
  }

  private boolean hasGrid() {
    return spacing > 0;
  }

  private double offset(boolean primary) {
    return primary ? originX : originY;
  }

  private double firstLine(Interval range, boolean primary) {
    double ref = offset(primary);
    return Math.ceil((range.getMin() - ref) / spacing - 1e-9) * spacing + ref;
  }

  private double lastLine(Interval range, boolean primary) {
    double ref = offset(primary);
    return Math.floor((range.getMax() - ref) / spacing + 1e-9) * spacing + ref;
  }

  /**
   * The part of the range between its outermost grid lines; null if no grid line lies in it.
   * Without a grid the range is returned as it is.
   */
  @Nullable
  public Interval adjust(Interval range, boolean primary) {
    if (!hasGrid()) {
      return range;
    }
    double lo = firstLine(range, primary);
    double hi = lastLine(range, primary);
    return lo <= hi ? new Interval(lo, hi) : null;
  }

  /**
   * True if a segment can lie in the range on a grid line.
   */
  public boolean allows(Interval range, boolean primary) {
    return adjust(range, primary) != null;
  }

  public boolean canFit(Interval range, boolean primary) {
    return allows(range, primary);
  }

  /**
   * The grid line in the range nearest to the value; without a grid or a line in the range, the
   * value clamped to the range.
   */
  public double fit(double value, Interval range, boolean primary) {
    Interval lines = hasGrid() ? adjust(range, primary) : null;
    if (lines == null) {
      return range.clamp(value);
    }
    double ref = offset(primary);
    double snapped = Math.round((lines.clamp(value) - ref) / spacing) * spacing + ref;
    return lines.clamp(snapped);
  }

  /**
   * The number of grid lines in the range less one, at most max - 1; -1 if there is no grid or no
   * line in the range.
   */
  public int gridIndex(Interval range, boolean primary, int max) {
    Interval lines = hasGrid() ? adjust(range, primary) : null;
    if (lines == null || max <= 0) {
      return -1;
    }
    int count = (int) Math.round(lines.getLength() / spacing) + 1;
    return Math.min(count, max) - 1;
  }

  /**
   * Like fit, but only the first index + 1 grid lines of the range (from its low end) are used.
   */
  public double fitGrid(double value, Interval range, boolean primary, int index) {
    Interval lines = hasGrid() ? adjust(range, primary) : null;
    if (lines == null || index < 0) {
      return fit(value, range, primary);
    }
    double hi = Math.min(lines.getMax(), lines.getMin() + index * spacing);
    return fit(value, new Interval(lines.getMin(), hi), primary);
  }

  public int levelFor(Interval range, boolean primary, int max) {
    return gridIndex(range, primary, max);
  }

  public double adjust(double value, Interval range, boolean primary, int level) {
    return fitGrid(value, range, primary, level);
  }

  /**
   * How the item made for a node placed among the routes enters the grid: it gets the given cost.
   */
  public PlacementCallback getPlacement() {
    return (item, cost) -> item.setCost(cost);
  }
}
