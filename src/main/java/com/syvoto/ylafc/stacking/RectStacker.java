package com.syvoto.ylafc.stacking;

import com.syvoto.ylafc.geometry.MutableRectangle;
import com.syvoto.ylafc.layout.Alignment;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Stacks rectangles in rows: in their order, left to right, a new row below the last one whenever
 * the next rectangle would make the row wider than the chosen row width. Of the row widths tried
 * (the widest rectangle and each width the first row can take), the one whose stack comes closest
 * to the given ratio of width to height is taken (on a tie the smaller area). The rows are top
 * aligned.
 */
public final class RectStacker {

  private RectStacker() {
  }

  /**
   * Moves each rectangle to its place in the stack (the sizes stay) and sets the bounds to the box
   * of the stack, with its top left corner at the origin.
   *
   * @param rects     the rectangles, in their order
   * @param bounds    receives the box of the stack
   * @param ratio     the wanted width of the stack divided by its height
   * @param alignment where a row narrower than the stack stands: at the left ({@link Alignment#LEADING}),
   *                  at the right ({@link Alignment#TRAILING}), in the middle ({@link Alignment#CENTER}),
   *                  or spread over the whole width ({@link Alignment#JUSTIFIED})
   */
  public static void stack(@Nonnull MutableRectangle[] rects, @Nonnull MutableRectangle bounds, double ratio,
      @Nonnull Alignment alignment) {
    int n = rects.length;
    double widest = 0;
    for (MutableRectangle r : rects) {
      widest = Math.max(widest, r.getWidth());
    }
    // the row widths tried: the widest rectangle and each width the first row can take
    List<Double> candidates = new ArrayList<>();
    candidates.add(widest);
    double run = 0;
    for (int j = 0; j < n; j++) {
      run += rects[j].getWidth();
      if (run > widest) {
        candidates.add(run);
      }
    }
    double bestRow = widest;
    double bestScore = Double.MAX_VALUE;
    double bestArea = Double.MAX_VALUE;
    for (double rowWidth : candidates) {
      double[] size = measure(rects, rowWidth);
      double score = size[1] > 0 && size[0] > 0 && ratio > 0 ? Math.abs(Math.log(size[0] / size[1] / ratio)) : 0;
      double area = size[0] * size[1];
      if (score < bestScore - 1e-9 || (Math.abs(score - bestScore) <= 1e-9 && area < bestArea)) {
        bestScore = score;
        bestArea = area;
        bestRow = rowWidth;
      }
    }
    double[] size = measure(rects, bestRow);
    double width = size[0];
    // place row by row
    double y = 0;
    int start = 0;
    while (start < n) {
      int end = start;
      double rowW = 0;
      double rowH = 0;
      while (end < n && (end == start || rowW <= 0 || rowW + rects[end].getWidth() <= bestRow)) {
        rowW += rects[end].getWidth();
        rowH = Math.max(rowH, rects[end].getHeight());
        end++;
      }
      double free = width - rowW;
      double x;
      double gap = 0;
      switch (alignment) {
        case TRAILING:
          x = free;
          break;
        case CENTER:
          x = free * 0.5;
          break;
        case JUSTIFIED:
          x = 0;
          gap = end - start > 1 ? free / (end - start - 1) : 0;
          break;
        default:
          x = 0;
      }
      for (int i = start; i < end; i++) {
        rects[i].setX(x);
        rects[i].setY(y);
        x += rects[i].getWidth() + gap;
      }
      y += rowH;
      start = end;
    }
    bounds.setX(0);
    bounds.setY(0);
    bounds.setWidth(width);
    bounds.setHeight(y);
  }

  /** The width and height of the stack whose rows are at most the given width. */
  private static double[] measure(MutableRectangle[] rects, double rowWidth) {
    double width = 0;
    double height = 0;
    double rowW = 0;
    double rowH = 0;
    for (int i = 0; i < rects.length; i++) {
      double w = rects[i].getWidth();
      if (rowW > 0 && rowW + w > rowWidth) {
        width = Math.max(width, rowW);
        height += rowH;
        rowW = 0;
        rowH = 0;
      }
      rowW += w;
      rowH = Math.max(rowH, rects[i].getHeight());
    }
    return new double[] {Math.max(width, rowW), height + rowH};
  }
}
