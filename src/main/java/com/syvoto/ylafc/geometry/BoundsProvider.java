package com.syvoto.ylafc.geometry;

import javax.annotation.Nonnull;

/**
 * Provides bounds as a {@link Rectangle}.
 */
public interface BoundsProvider {
  /**
   * Never null, so callers may use the result without checking.
   */
  @Nonnull
  Rectangle getBounds();
}
