package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;

/**
 * A stage that, when asked to, orders the nodes with the comparator chain of the layouter it runs
 * for ({@link OrderingStage#createComparator(ProxyNodeLayouter)}).
 */
abstract class LayoutStyleStage extends OrderingStage {

  private boolean useComparator;

  /** Whether the nodes are sorted with the layouter's comparator chain before the stage runs. */
  final void setComparator(boolean useComparator) {
    this.useComparator = useComparator;
  }

  @Override
  void prepare(final ProxyNodeLayouter layouter, final Graph graph) {
    if (useComparator) {
      setComparator(OrderingStage.createComparator(layouter));
    }
    super.prepare(layouter, graph);
  }
}
