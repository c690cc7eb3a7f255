package com.syvoto.ylafc.routing3;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

/**
 * Splits the edges of one node side into port chunks as {@link SegmentedLayerer} does, taking the
 * opposite side of the node into account: unless in compact mode, a side with fewer edges without
 * an aligned port than its opposite side reserves empty slots for the difference, so that the free
 * ports of both sides are spread over the same number of slots.
 */
final class SideLayoutBuilder extends SegmentedLayerer {
  @Nullable
  private SideLayoutBuilder opposite;
  private boolean compactMode;

  SideLayoutBuilder(@Nonnull Node owner, @Nonnull NodeSide side, @Nonnull GraphItemContext context,
      @Nonnull BendConnectionCheck aligner, @Nullable PortAlignment portAlignment) {
    super(owner, side, context, aligner);
  }

  /** The builder of the opposite side of the same node. */
  void setOpposite(@Nullable SideLayoutBuilder opposite) {
    this.opposite = opposite;
  }

  /** In compact mode each side uses only the slots of its own edges. */
  void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;
  }

  /** Same as {@link #setLabels(List)}: the edges of the side. */
  void setCandidates(@Nonnull List<Edge> edges) {
    setLabels(edges);
  }

  /** Same as {@link #setParams(Interval)}: the interval the ports are placed in. */
  void setInterval(@Nonnull Interval interval) {
    setParams(interval);
  }

  @Nonnull
  @Override
  protected EdgeBundle computeLayout(@Nonnull List<Edge> chunk, @Nonnull Interval v) {
    EdgeBundle bundle = super.computeLayout(chunk, v);
    if (!compactMode && opposite != null && opposite.labels != null) {
      int missing = opposite.countFreeEdges(opposite.labels) - countFreeEdges(chunk);
      if (missing > 0) {
        bundle.addPart(PortChunk.ofEmpty(missing, 0.0));
      }
    }
    return bundle;
  }

  /** The number of edges that get no aligned port at the owner, so that they share slots. */
  private int countFreeEdges(@Nonnull List<Edge> edges) {
    int count = 0;
    for (Edge e : edges) {
      if (!cache.hasBendAt(e, context, e.target() != owner)) {
        count++;
      }
    }
    return count;
  }
}
