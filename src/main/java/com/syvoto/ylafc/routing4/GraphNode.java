package com.syvoto.ylafc.routing4;

/**
 * The kind of change of a path step that visitors of the path search are told about.
 */
public enum GraphNode {
  /**
   * The step was added to the search.
   */
  ADDED,
  /**
   * The step was changed (its cost or previous step).
   */
  CHANGED,
  /**
   * The step was removed from the search.
   */
  REMOVED
}
