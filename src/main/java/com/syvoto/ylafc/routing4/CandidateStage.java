package com.syvoto.ylafc.routing4;

/**
 * First adds candidates to the orthogonal graph, then takes path events, and finish closes the
 * stage.
 */
interface CandidateStage extends PathListener {
  void addCandidates(SearchBudget configuration, OrthogonalGraph underlyingGraph);

  void finish();

  /**
   * Releases the stage when its graph is disposed.
   */
  default void release() {
    finish();
  }
}
