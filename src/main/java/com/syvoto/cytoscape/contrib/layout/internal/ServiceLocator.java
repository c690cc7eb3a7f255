package com.syvoto.cytoscape.contrib.layout.internal;

/**
 * A component that can fetch other components.
 */
interface ServiceLocator {

  /**
   * Acquires a reference of the given service type.
   */
  <T> T getService(Class<T> type);
}
