package com.syvoto.ylafc.layout2;

/**
 * Where an item goes relative to a reference item of a linked sequence, for example a new edge
 * relative to a reference edge in the edge list of a node, or a new bend relative to a reference bend.
 */
public enum Side {
  /** Insert directly before the reference item (at the head of the sequence when there is none). */
  BEFORE,
  /** Insert directly after the reference item (at the tail of the sequence when there is none). */
  AFTER
}
