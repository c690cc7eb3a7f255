package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The layerer used when no other one is given: it ranks the nodes with the given calculator, or
 * with a {@link RankAssigner} that builds a tight tree when none is given, and adds one regular
 * layer per rank.
 */
final class DefaultLayerer implements LayoutStep {
  private final PositionCalculator ranker;

  DefaultLayerer(@Nullable PositionCalculator ranker) {
    if (ranker == null) {
      RankAssigner assigner = new RankAssigner();
      assigner.setMode(PortCompaction.TIGHT_TREE);
      ranker = assigner;
    }
    this.ranker = ranker;
  }

  @Override
  public void run(@Nonnull Graph g, @Nonnull GraphItemContext context) {
    new RankedLayoutStep(ranker).run(g, context);
  }
}
