package com.syvoto.ylafc.routing;

/**
 * One step of the orthogonal layout that works on the per-edge table of the orthogonal
 * representation: apply hands over the table, step the unit (grid spacing or iteration limit) and
 * reset runs the step with both.
 */
public interface Stepper {
  void apply(Graph graph);

  void step(int value);

  void reset();
}
