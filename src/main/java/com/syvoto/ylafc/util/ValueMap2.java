package com.syvoto.ylafc.util;

import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Map-like access to values by key.
 * @see #fromFunction(Function)
 */
public interface ValueMap2<K, V> {
  @Nullable V get2( @Nullable K key);

  @Nullable void put2( @Nullable K key,  @Nullable V value);

  /**
   * Overload without a put sink; delegates with null as the put function.
   */
  static <K, V> ValueMap2<K, V> fromFunction(Function<K, V> getFunction){
    return fromFunction(getFunction, null);
  }

  /**
   * The put sink receives the writes made through put2.
   */
  static <K, V> ValueMap2<K, V> fromFunction(Function<K, V> getFunction, KeyValueSink<K, V> putFunction){
    return Caches.fromFunction(getFunction, putFunction);
  }

  static <K, V> ValueMap2<K, V> constant(V value){
    return Caches.constant(value);
  }
}
