package com.syvoto.ylafc.layout.placement;

import javax.annotation.Nonnull;

/**
 * Converts the public settings of the subtree placers into the values their delegates work with.
 */
final class Converters {

  private Converters() {
  }

  /** The place of a root over its children. */
  static final class PlacementMapping {

    private PlacementMapping() {
    }

    /**
     * Where the root's port lies between the ports of its first (0) and its last child (1):
     * leading and left 0, trailing and right 1, the centered alignments 0.5.
     */
    static double fromAlignment(@Nonnull Alignment alignment) {
      switch (alignment) {
        case LEADING:
        case LEFT:
          return 0;
        case TRAILING:
        case RIGHT:
          return 1;
        default:
          return 0.5;
      }
    }
  }
}
