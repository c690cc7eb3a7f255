package com.syvoto.ylafc.layout.placement;

/**
 * How the subtrees of a row of a {@link BusConfig} placement lie at their bus.
 */
public enum AlignmentMode {
  /** The subtrees of a row stand with their tops on one line just below the branch of the bus. */
  BUS_ALIGNED
}
