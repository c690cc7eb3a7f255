package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Places the nodes in one compact grid, ordered by their rank (the node map under
 * {@link #RANK_KEY}) and then by the comparator order. Unlike {@link RowLayouter} the ranks do not
 * get grids of their own.
 */
class CompactSpacer extends OrderingStage {

  static final NamedKey<Integer> RANK_KEY = RowLayouter.RANK_KEY;

  private ValueMap2<Node, Integer> ranks;
  private double spacing = 5;

  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /** Reads the ranks that the graph holds at this point. */
  @Override
  void prepareGroupPlacement(ProxyNodeLayouter layouter, Graph graph) {
    ranks = graph.getDataProvider().getNodeMap(RANK_KEY);
  }

  @Override
  protected void build(Graph graph) {
    if (ranks != null && graph.getNodes().size() > 1) {
      // stable sort: nodes of equal rank keep the comparator order
      graph.sortNodes((a, b) -> Comparators.compareInts(rankOf(a), rankOf(b)));
    }
    GridLayouter grid = new GridLayouter();
    grid.setSpacing(getSpacing());
    grid.setAspectRatio(1.25);
    grid.build(graph);
  }

  private int rankOf(Node copy) {
    Integer rank = ranks.get2(originalOf(copy));
    return rank == null ? 0 : rank;
  }
}
