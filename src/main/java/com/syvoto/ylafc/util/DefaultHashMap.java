package com.syvoto.ylafc.util;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class DefaultHashMap<K, V> extends HashMap<K, V> implements Cache<K, V> {

  private final Class<? super V> valueType;
  /**
   * getOrDefault returns the stored value for a key mapped to null, so the default applies only to
   * absent keys.
   */
  private final V defaultValue;

  /**
   * Creates an empty map with the given size and given default value.
   */
  public DefaultHashMap(Class<? super V> valueType, int initialSize, V defaultValue) {
    super(initialSize);
    this.valueType = valueType;
    this.defaultValue = defaultValue;
  }

  /**
   * Creates a map initialized with the contents of the given map and with given default value.
   */
  public DefaultHashMap(Class<? super V> valueType, Map<K, V> initialMap, V defaultValue) {
    super(initialMap);
    this.valueType = valueType;
    this.defaultValue = defaultValue;
  }

  /**
   * Creates an empty map with the given default value.
   */
  public DefaultHashMap(Class<? super V> valueType, V defaultValue) {
    this.valueType = valueType;
    this.defaultValue = defaultValue;
  }

  @Override
  @Nullable
  public V get2(@Nullable K key) {
    return getValue(key);
  }

  @Nullable
  public V getValue(@Nullable K key) {
    return getOrDefault(key, defaultValue);
  }

  @Override
  public V get(Object key) {
    // Because get is overridden, every caller, including those using a plain Map reference,
    // receives the default for absent keys; only containsKey tells absence apart.
    return getOrDefault(key, defaultValue);
  }

  @Override
  public void put2(@Nullable K key, @Nullable V value) {
    putValue(key, value);
  }

  @Nullable
  public void putValue(@Nullable K key, @Nullable V value) {
    put(key, value);
  }
}
