package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Bounds;

import javax.annotation.Nonnull;

/**
 * Checks on geometry values.
 */
public final class GeometryChecks {

  private GeometryChecks() {
  }

  /** Whether a coordinate or an extent of the bounds is NaN. */
  public static boolean hasNaN(@Nonnull Bounds bounds) {
    return EdgeRouteUtils.hasNaN(bounds);
  }
}
