package com.syvoto.ylafc.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Function interface for a conversion.
 */
public interface Converter {

  /**
   * Converts the given value to an instance of the given target class type.
   */
  @Nullable Object convert(@Nonnull Object value, @Nonnull Class targetType);

  /**
   * The default converter instance.
   */
  Converter DEFAULT = ImplFactory.createCache();

  /**
   * Convenience method for {@link Lookups#lookupAs(Class, Converter, Object)}.
   * Converts the given value with the given converter to an instance of the given target type.
   * @see Lookups#lookupAs(Class, Converter, Object)
   */
  static <T> T convertAs(Class<T> targetType, Converter converter, Object value) {
    // Behaves exactly like Lookups.lookupAs with the same arguments, including its result for
    // values that cannot be converted.
    return Lookups.lookupAs(targetType, converter, value);
  }

}
