/*
 * Static helpers: the tryGet overloads copy a map value into a caller's holder and report whether
 * the key was present, and entry builds a Map.Entry from a key and a value.
 */
package com.syvoto.ylafc.util;

import java.util.Map;
import java.util.Objects;

/**
 * Helpers for maps and map entries.
 */
@Deprecated
@ApiMarker
public class MapUtils {

  /**
   * This class is not instantiated.
   */
  private MapUtils() {
  }

  /**
   * Presence is tested with containsKey, so a key mapped to null still returns true and stores
   * null; on a missing key the holder is set to null.
   */
  public static <K, V> boolean tryGet(Map<K, V> dict, K key, ValueAccessor<V> value) {
    if (dict.containsKey(key)) {
      value.set(dict.get(key));
      return true;
    }

    value.set(null);
    return false;
  }

  /**
   * The primitive overloads reset the holder to 0, false or 0.0 when the key is absent, so the
   * holder never keeps an earlier value.
   */
  public static <K> boolean tryGet(Map<K, Integer> dict, K key, IntHolder value) {
    if (dict.containsKey(key)) {
      value.value = dict.get(key);
      return true;
    }

    value.value = 0;
    return false;
  }

  public static <K> boolean tryGet(Map<K, Boolean> dict, K key, BooleanBox value) {
    if (dict.containsKey(key)) {
      value.value = dict.get(key);
      return true;
    }

    value.value = false;
    return false;
  }

  public static <K> boolean tryGet(Map<K, Double> dict, K key, DoubleHolder value) {
    if (dict.containsKey(key)) {
      value.value = dict.get(key);
      return true;
    }

    value.value = 0.0;
    return false;
  }

  /**
   * Returns null rather than an entry object.
   */
  public static <K, V> Map.Entry<K, V> emptyEntry() {
    return null;
  }

  public static <K, V> Map.Entry<K, V> entry(K key, V value) {
    return new SimpleEntry<K, V>(key, value);
  }

  private static class SimpleEntry<K, V> implements Map.Entry<K, V> {
    private K key;
    private V value;

    @Override
    public K getKey() {
      return key;
    }

    @Override
    public V getValue() {
      return value;
    }

    @Override
    public V setValue(V value) {
      return null;
    }

    public SimpleEntry(K key, V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Any Map.Entry with the same key and value is equal, as the Map.Entry contract requires.
      if (!(o instanceof Map.Entry)) return false;
      Map.Entry<?, ?> that = (Map.Entry<?, ?>) o;
      return Objects.equals(key, that.getKey()) && Objects.equals(value, that.getValue());
    }

    @Override
    public int hashCode() {
      // XOR of the key and value hashes, with null counting as 0, is the formula Map.Entry
      // specifies, so entries equal to this one from other maps hash alike.
      return Objects.hashCode(key) ^ Objects.hashCode(value);
    }
  }
}
