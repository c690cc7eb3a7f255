package com.syvoto.ylafc.util;

import java.util.WeakHashMap;

/**
 * A map that weakly references its keys and returns the set default value when requesting an
 * unmapped element.
 *
 * @param <K> the type of the map key to value mapping
 * @param <V> the type of the map value
 */
@Deprecated
@ApiMarker
public final class WeakDefaultValueMap<K, V> extends DefaultValueMap<K, V> {
  /**
   * Creates a new, empty map with the given default value for values lookups of
   * keys that haven't be put in the map yet.
   */
  public WeakDefaultValueMap(V defaultValue) {
    // WeakHashMap holds keys weakly, so an entry vanishes once its key is otherwise unreachable,
    // after which lookups yield the default.
    super(new WeakHashMap<K, V>(), defaultValue);
  }
}
