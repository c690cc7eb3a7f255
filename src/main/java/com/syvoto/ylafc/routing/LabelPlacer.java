package com.syvoto.ylafc.routing;

/**
 * The orthogonalization step of the orthogonal layout: it is handed the orthogonal representation
 * (apply or setRoutingGraph) and gives every dart of it a shape, its direction, text and
 * multiplicity (finish or run). An implementation overrides one name of each pair; the other leads
 * to it.
 */
public interface LabelPlacer {
  default void apply(Graph metrics) {
    setRoutingGraph(metrics);
  }

  default void setRoutingGraph(Graph metrics) {
    apply(metrics);
  }

  default void finish() {
    run();
  }

  default void run() {
    finish();
  }
}
