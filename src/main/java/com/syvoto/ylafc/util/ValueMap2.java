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

  /** Same as {@link #get2}. */
  @Nullable
  default V get(@Nullable K key) {
    return get2(key);
  }

  /** Same as {@link #get2}. */
  @Nullable
  default V getValue(@Nullable K key) {
    return get2(key);
  }

  /** Same as {@link #put2}; returns the value the key had before. */
  @Nullable
  default V put(@Nullable K key, @Nullable V value) {
    V previous = get2(key);
    put2(key, value);
    return previous;
  }

  /** Same as {@link #put2}. */
  default void set(@Nullable K key, @Nullable V value) {
    put2(key, value);
  }

  /** Same as {@link #put2}. */
  default void setValue(@Nullable K key, @Nullable V value) {
    put2(key, value);
  }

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
