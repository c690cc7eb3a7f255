package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.layout2.Visitor;

import javax.annotation.Nonnull;

/**
 * A hash based value map that knows the class of its values, so that it can be registered as a
 * node provider with a {@link Visitor}.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class TypedValueMap<K, V> extends DefaultValueMap<K, V> {
  private final Class<V> valueType;

  public TypedValueMap(@Nonnull Class<V> valueType) {
    this.valueType = valueType;
  }

  public final Class<V> getValueType() {
    return valueType;
  }

  /** Registers this map with the visitor as the node provider for the given key. */
  public final <TEdge, TNodeLabel, TEdgeLabel> void applyTo(
      @Nonnull Visitor<K, TEdge, TNodeLabel, TEdgeLabel> visitor, @Nonnull NamedKey<V> key) {
    visitor.setNodeProvider(valueType, key, this);
  }

  /** Registers this map with the visitor as the edge provider for the given key. */
  public final <TNode, TNodeLabel, TEdgeLabel> void applyTo(
      @Nonnull Visitor<TNode, K, TNodeLabel, TEdgeLabel> visitor, @Nonnull DefaultValueProperty<V> key) {
    visitor.setEdgeProvider(valueType, key, this);
  }
}
