package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

/** Key of the object stored per node by the compact placer (its strategy memento). */
final class ObjectKeys {

  /** The memento of each node. */
  static final NamedKey<Object> NODE_KEY_FUNCTION_KEY = LayoutDataKeys.strategyMemento;

  private ObjectKeys() {
  }
}
