package com.syvoto.ylafc.layout3;

/**
 * Decides when the iterations of a force layout stop.
 */
interface Criterion {
  /**
   * The progress of the layout between 0 and 1; 1 only once it is finished.
   */
  double progressOf(LayoutContext context);

  boolean isFinished(LayoutContext context);
}
