package com.syvoto.ylafc.util;

import javax.annotation.Nonnull;

/**
 * A {@link Converter} that accepts another converter.
 */
public interface ItemSink extends Converter {
  /**
   * Accepts the given converter.
   *
   * @param value the converter to accept.
   */
  void accept(@Nonnull Converter value);
}
