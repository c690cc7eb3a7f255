package com.syvoto.ylafc.layout3;

/**
 * The state of a running force layout that the engine asks once per step.
 */
interface LayoutData extends Criterion {
  /**
   * Called once per step before the forces are applied; returns the progress of the layout.
   */
  double iterate(LayoutContext context);
}
