/*
 * Callback target whose handlers all have empty bodies, so a subclass overrides only the key kinds
 * it needs. Named keys come with an initial value, while node, edge, port and label keys come with
 * the cache holding each element's value.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;

import javax.annotation.Nullable;

/** Receives typed keys together with their value sources. */
@Deprecated
@ApiMarker
public class PropertyHandler {
  public <V> void onNamedValue(Class<V> valueType, NamedKey<V> key, V initial) {}

  public <V> void onNamedNullable(Class<V> valueType, NamedKey<V> key, @Nullable V initial) {}

  public <V> void onNodeKey(
      Class<V> valueType, NamedKey<V> key, Cache<Node, V> source, boolean nullable) {}

  public <V> void onEdgeKey(
      Class<V> valueType, DefaultValueProperty<V> key, Cache<Edge, V> source, boolean nullable) {}

  public <V> void onPortKey(
      Class<V> valueType, OptionalProperty<V> key, Cache<NodeLabel, V> source) {}

  public <V> void onLabelKey(Class<V> valueType, NamedKey<V> key, Cache<Label, V> source) {}
}
