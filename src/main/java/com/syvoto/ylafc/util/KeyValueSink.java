package com.syvoto.ylafc.util;

/**
 * Provides a feature to push key-value pairs to the implementation.
 */
public interface KeyValueSink<K,V>{

  /**
   * Pushes the given key-value pair to the implementation.
   */
  void accept(K key,V value);

}
