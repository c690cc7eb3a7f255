package com.syvoto.ylafc.routing;

/**
 * The compaction of the grouped layout: the run of {@link LayoutRunner} with its refinement on,
 * telling the sketch keeper ({@link Bend2}) about the bends it makes. Mode 2 is the full
 * compaction, mode 3 the fast one that the layout falls back to under a time limit.
 */
final class BendCollector extends LayoutRunner {
  private int collectMode = 2;

  BendCollector() {
    setEnabled(true);
  }

  public final void setBends(Bend2 bends) {
    setListener(bends);
  }

  public final void setMode(int mode) {
    this.collectMode = mode;
    setFastMode(collectMode != 2);
  }
}
