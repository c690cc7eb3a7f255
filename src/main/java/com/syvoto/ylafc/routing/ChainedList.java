package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * The orthogonalization of the precomputed (from-sketch) pipeline. The shape comes from the same
 * minimum cost flow as in {@link LabelStage}, with bends that cost the maximum on the edges of the
 * sketch and the minimum on the edges that the planarization marked (the ones it added, which have
 * no place in the sketch), so that bends go to marked edges first. The drawing is then turned by
 * whole quarter turns so that the unmarked darts deviate least from their directions in the sketch.
 */
final class ChainedList implements LabelPlacer, LabelMetrics {
  private ValueMap2<Edge, Boolean> markMap = ValueMap2.constant(false);
  private int maximum = 100;
  private int minimum = 20;
  private long timeLimit = Long.MAX_VALUE;
  @Nullable
  private Graph metrics;

  public final void setMarkMap(@Nonnull ValueMap2<Edge, Boolean> markMap) {
    this.markMap = markMap;
  }

  /** The bend cost on the edges of the sketch. */
  public final void setMaximum(int maximum) {
    this.maximum = maximum;
  }

  /** The bend cost on the marked edges. */
  public final void setMinimum(int minimum) {
    this.minimum = minimum;
  }

  @Override
  public final void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  public final long getTimeLimit() {
    return timeLimit;
  }

  @Override
  public final void apply(@Nonnull Graph metrics) {
    this.metrics = metrics;
  }

  private boolean isMarked(LayoutContext context, Edge dart) {
    Boolean own = markMap.get2(dart);
    Edge twin = context.getReversed(dart);
    Boolean other = twin != null ? markMap.get2(twin) : null;
    return own != null && own.booleanValue() || other != null && other.booleanValue();
  }

  @Override
  public final void finish() {
    Graph metrics = this.metrics;
    if (metrics == null) {
      return;
    }
    LayoutContext context = metrics.getContext();
    ValueMap2<Edge, Integer> costs = ValueMap2.fromFunction(edge -> isMarked(context, edge) ? minimum : maximum);
    LabelStage flow = new LabelStage();
    flow.setBendCosts(costs);
    flow.apply(metrics);
    flow.finish();

    // the turn that fits the sketch best
    double[] deviation = new double[4];
    for (Edge dart : metrics.getGraph().getEdges()) {
      Direction side = metrics.getDirection(dart);
      if (side == null || isMarked(context, dart)) {
        continue;
      }
      Point[] path = dart.getPath();
      if (path.length < 2) {
        continue;
      }
      double dx = path[1].getX() - path[0].getX();
      double dy = path[1].getY() - path[0].getY();
      if (dx == 0 && dy == 0) {
        continue;
      }
      // screen angle clockwise from up, in quarter turns
      double sketch = Math.atan2(dx, -dy) / (Math.PI / 2);
      for (int rotation = 0; rotation < 4; rotation++) {
        double diff = Math.abs(sketch - (side.index() + rotation)) % 4;
        deviation[rotation] += Math.min(diff, 4 - diff);
      }
    }
    int best = 0;
    for (int rotation = 1; rotation < 4; rotation++) {
      if (deviation[rotation] < deviation[best]) {
        best = rotation;
      }
    }
    if (best == 0) {
      return;
    }
    for (Edge dart : metrics.getGraph().getEdges()) {
      String text = metrics.getText(dart);
      if (text.length() == 0) {
        continue;
      }
      StringBuilder turned = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
        Direction d = Direction.fromChar(text.charAt(i));
        for (int r = 0; r < best; r++) {
          d = d.clockwise();
        }
        turned.append(d.toString());
      }
      metrics.setText(dart, turned.toString());
    }
  }

  @Override
  public final void run() {
    finish();
  }
}
