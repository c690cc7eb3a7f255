package com.syvoto.ylafc.routing;

/**
 * How strictly the orthogonal layout keeps the nodes' extent when it sets the segment lengths.
 * Every edge is a chain of horizontal and vertical segments in both modes.
 */
public enum LayoutMode {
  /**
   * Each segment at a node also spans half of that node along its direction, so nodes keep their
   * full size and edges leave them orthogonally at their border.
   */
  STRICT(0),
  /**
   * Segment lengths come from the minimum lengths only; the nodes' sizes are kept apart by the
   * face refinement of the compaction alone, which gives tighter drawings.
   */
  RELAXED(1);

  private final int value;

  LayoutMode(int value) {
    this.value = value;
  }

  /** The compaction mode code that LayoutStage hands to its LayoutRunner. */
  public int getValue() {
    return value;
  }
}
