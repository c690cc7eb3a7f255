package com.syvoto.ylafc.util;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A generic map that returns the default value when requesting an unmapped key.
 *
 * @param <K> the type of the map key to value mapping
 * @param <V> the type of the map value
 */
public class DefaultValueMap<K, V> implements Cache<K, V> {

  /**
   * The map is held by reference, not copied, so changes made through the caller's map and through
   * this object are visible to both.
   */
  @Nonnull
  private final Map<K, V> map;

  /**
   * Returns the collection view of the entries contained in this map.
   */
  @Nonnull
  public final Iterable<Map.Entry<K, V>> entries() {
    return Adapters.entries(map);
  }

  private V defaultValue;

  /**
   * Gets the default value.
   *
   * @see #setDefaultValue(Object)
   */
  @Nullable
  public final V getDefaultValue() {
    return defaultValue;
  }

  /**
   * Sets the default value that is returned when a value is looked up with a key that is not mapped
   * to a value. The default value is <code>null</code>.
   */
  public final void setDefaultValue(@Nullable V defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * Creates a new, empty map.
   */
  public DefaultValueMap() {
    // Delegates to the backed-map constructor, which leaves the default value null.
    this(new HashMap<K, V>());
  }

  /**
   * Creates a new, empty map with the given default value.
   */
  public DefaultValueMap(V defaultValue) {
    this(new HashMap<K, V>(), defaultValue);
  }

  /**
   * Creates a new map using the given map as backing map and with <code>null</code> as default
   * value.
   */
  public DefaultValueMap(@Nonnull Map<K, V> backedMap) {
    this.map = backedMap;
  }

  /**
   * Creates a new map using the given map as backing map and the given default value.
   */
  public DefaultValueMap(@Nonnull Map<K, V> backedMap, V defaultValue) {
    this.map = backedMap;
    // The default is only held in this object and never written into the backing map.
    this.setDefaultValue(defaultValue);
  }

  public final void clear() {
    map.clear();
  }

  private void store(@Nullable K key, @Nullable V value) {
    map.put(key, value);
  }

  /**
   * Removes the mapping for the given key.
   */
  public final void remove(@Nullable K key) {
    map.remove(key);
  }

  /**
   * Gets the value for the given key or the default value if no mapping exists.
   */
  @Override
  @Nullable
  public final V get2(@Nullable K key) {
    return getValue(key);
  }

  @Nullable
  public final V getValue(@Nullable K key) {
    return lookup(key);
  }

  /**
   * Sets the value for the given key.
   */
  @Override
  public final void put2(@Nullable K key, @Nullable V value) {
    putValue(key, value);
  }

  @Nullable
  public final void putValue(@Nullable K key, @Nullable V value) {
    store(key, value);
  }

  @Nullable
  private V lookup(@Nullable K key) {
    ValueHolder2<V> resourceVHolder = new ValueHolder2<V>();
    // The default is returned only when tryGet reports no mapping for the key, and it is never
    // stored on lookup.
    if (!MapLookup.tryGet(map, key, resourceVHolder)) {
      return getDefaultValue();
    }
    return resourceVHolder.value;
  }

  /**
   * Returns the number of elements in the map.
   */
  @Deprecated
  @ApiMarker
  public final int size() {
    return map.size();
  }
}
