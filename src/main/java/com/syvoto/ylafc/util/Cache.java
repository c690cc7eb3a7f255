package com.syvoto.ylafc.util;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ValueMap2} that stores values for keys, for example the per-node or per-edge maps that a
 * graph hands out. Implementations provide {@link #get2} and {@link #put2}; the other accessors
 * of {@link ValueMap2} delegate to them.
 */
public interface Cache<K, V> extends ValueMap2<K, V> {

  /**
   * A cache that computes each value with the given function and stores nothing.
   */
  @Nonnull
  static <K, V> Cache<K, V> fromFunction(@Nonnull Function<K, V> getFunction) {
    return Caches.fromFunction(getFunction, null);
  }

  /**
   * A cache that computes each value with the given function and hands each write to the given
   * sink, when there is one.
   */
  @Nonnull
  static <K, V> Cache<K, V> fromFunction(@Nonnull Function<K, V> getFunction, @Nullable KeyValueSink<K, V> putFunction) {
    return Caches.fromFunction(getFunction, putFunction);
  }

  /** Same as {@link #fromFunction(Function, KeyValueSink)}. */
  @Nonnull
  static <K, V> Cache<K, V> create(@Nonnull Function<K, V> getFunction, @Nullable KeyValueSink<K, V> putFunction) {
    return fromFunction(getFunction, putFunction);
  }

  /** A cache that returns the given value for every key and discards writes. */
  @Nonnull
  static <K, V> Cache<K, V> constant(@Nullable V value) {
    return Caches.constant(value);
  }
}
