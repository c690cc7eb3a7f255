package com.syvoto.ylafc.util;

import java.util.AbstractMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Map look-ups that tell a missing key apart from a key mapped to null.
 */
public final class MapLookup {
  private MapLookup() {
  }

  /**
   * If the map contains the key, stores its value in the holder and returns true; otherwise sets
   * the holder's value to null and returns false.
   */
  public static <V> boolean tryGet(@Nonnull Map<?, ? extends V> map, Object key,
      @Nonnull ValueAccessor<? super V> holder) {
    if (map.containsKey(key)) {
      holder.set(map.get(key));
      return true;
    }
    holder.set(null);
    return false;
  }

  /** Returns an immutable key-value pair with value equality, suitable as a map key. */
  @Nonnull
  public static <K, V> Map.Entry<K, V> entry(K key, V value) {
    return new AbstractMap.SimpleImmutableEntry<>(key, value);
  }
}
