package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DefaultValueMap;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines a function that assigns values to nodes or edges of the adapted graph.
 *
 * @param <TNode> The type used for nodes.
 * @param <TEdge> The type used for edges.
 * @param <TNodeLabel> The type used for node labels.
 * @param <TEdgeLabel> The type used for edge labels.
 */
public abstract class ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

  /**
   *  Visits this mapping with the given visitor.
   */
  @Deprecated
  @ApiMarker
  public abstract void apply(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor);

  /**
   * Like {@link #setNodeProvider(Class, Visitor, NamedKey, ValueMap2)} except that the
   * set values are boolean values and that the provider is derived from a {@link
   * FilterBuilder}.
   */
  @Deprecated
  @ApiMarker
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeFlag(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                        @Nonnull NamedKey<Boolean> nodeFlag,
                                                                        @Nullable FilterBuilder<TNode> filter) {
    // A null filter registers nothing, so the visitor is left untouched.
    if (filter != null) {
      setNodeProvider(Boolean.class, visitor, nodeFlag, filter.buildMatcher());
    }
  }

  /**
   * Like {@link #setEdgeProvider(Class, Visitor, DefaultValueProperty, ValueMap2)} except that the
   * set values are boolean values and that the provider is derived from a {@link
   * FilterBuilder}.
   */
  @Deprecated
  @ApiMarker
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeFlag(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                        @Nonnull DefaultValueProperty<Boolean> edgeFlag,
                                                                        @Nullable FilterBuilder<TEdge> filter) {
    // A null filter registers nothing, so the visitor is left untouched.
    if (filter != null) {
      setEdgeProvider(Boolean.class, visitor, edgeFlag, filter.buildMatcher());
    }
  }

  /**
   * Like {@link #setNodeLabelProvider(Class, Visitor, OptionalProperty, ValueMap2)} except that the
   * set values are boolean values and that the provider is derived from a {@link
   * FilterBuilder}.
   */
  static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeLabelFlag(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                      @Nonnull OptionalProperty<Boolean> key,
                                                                      @Nullable FilterBuilder<TNodeLabel> filter)
  {
    // A null filter registers nothing, so the visitor is left untouched.
    if (filter != null) {
      setNodeLabelProvider(Boolean.class, visitor, key, filter.buildMatcher());
    }
  }

  /**
   * Like {@link #setEdgeLabelProvider(Class, Visitor, NamedKey, ValueMap2)} except that the
   * set values are boolean values and that the provider is derived from a {@link
   * FilterBuilder}.
   */
  static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeLabelFlag(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                      @Nonnull NamedKey<Boolean> edgeLabelFlag,
                                                                      @Nullable FilterBuilder<TEdgeLabel> filter)
  {
    // A null filter registers nothing, so the visitor is left untouched.
    if (filter != null) {
      setEdgeLabelProvider(Boolean.class, visitor, edgeLabelFlag, filter.buildMatcher());
    }
  }

  /**
   * Like {@link #setNodeProvider(Class, Visitor, NamedKey, ValueMap2)} except that the
   * provider is derived from a {@link Lookup}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeValue(Class<TValue> type,
                                                                                 @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                 @Nonnull NamedKey<TValue> key,
                                                                                 @Nullable Lookup<TNode, TValue> lookup) {
    // A null lookup registers nothing. A null mapping from the lookup is also skipped, by
    // setNodeProvider.
    if (lookup != null) {
      setNodeProvider(type, visitor, key, lookup.toMapping());
    }
  }

  /** Same as {@link #setNodeValue(Class, Visitor, NamedKey, Lookup)}: node keys are named keys. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void applyLookup(Class<TValue> type,
                                                                                @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                @Nonnull NamedKey<TValue> key,
                                                                                @Nullable Lookup<TNode, TValue> lookup) {
    setNodeValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setEdgeValue(Class, Visitor, DefaultValueProperty, Lookup)}: edge keys are default value properties. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void applyLookup(Class<TValue> type,
                                                                                @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                @Nonnull DefaultValueProperty<TValue> key,
                                                                                @Nullable Lookup<TEdge, TValue> lookup) {
    setEdgeValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setNodeValue(Class, Visitor, NamedKey, Lookup)}. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setValue(Class<TValue> type,
                                                                             @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                             @Nonnull NamedKey<TValue> key,
                                                                             @Nullable Lookup<TNode, TValue> lookup) {
    setNodeValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setEdgeValue(Class, Visitor, DefaultValueProperty, Lookup)}. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setValue(Class<TValue> type,
                                                                             @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                             @Nonnull DefaultValueProperty<TValue> key,
                                                                             @Nullable Lookup<TEdge, TValue> lookup) {
    setEdgeValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setNodeValue(Class, Visitor, NamedKey, Lookup)}. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setItemValues(Class<TValue> type,
                                                                                  @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                  @Nonnull NamedKey<TValue> key,
                                                                                  @Nullable Lookup<TNode, TValue> lookup) {
    setNodeValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setEdgeValue(Class, Visitor, DefaultValueProperty, Lookup)}. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setItemValues(Class<TValue> type,
                                                                                  @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                  @Nonnull DefaultValueProperty<TValue> key,
                                                                                  @Nullable Lookup<TEdge, TValue> lookup) {
    setEdgeValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setNodeLabelValue(Class, Visitor, OptionalProperty, Lookup)}: node label keys are optional properties. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void applyLookup(Class<TValue> type, @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                       @Nonnull OptionalProperty<TValue> key, @Nullable Lookup<TNodeLabel, TValue> lookup) {
    setNodeLabelValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setNodeValue(Class, Visitor, NamedKey, Lookup)}. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void mapNodeValues(Class<TValue> type, @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                         @Nonnull NamedKey<TValue> key, @Nullable Lookup<TNode, TValue> lookup) {
    setNodeValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setEdgeValue(Class, Visitor, DefaultValueProperty, Lookup)}. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void mapEdgeValues(Class<TValue> type, @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                         @Nonnull DefaultValueProperty<TValue> key, @Nullable Lookup<TEdge, TValue> lookup) {
    setEdgeValue(type, visitor, key, lookup);
  }

  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void provideLookup(Class<TValue> type, @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                         @Nonnull DefaultValueProperty<TValue> key, @Nullable Lookup<TEdge, TValue> lookup) {
    setEdgeValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setEdgeLabelValue(Class, Visitor, NamedKey, Lookup)}. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setLabelValue(Class<TValue> type, @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                         @Nonnull NamedKey<TValue> key, @Nullable Lookup<TEdgeLabel, TValue> lookup) {
    setEdgeLabelValue(type, visitor, key, lookup);
  }

  /** Same as {@link #setEdgeProvider(Class, Visitor, DefaultValueProperty, ValueMap2)}. */
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void provideMapping(Class<TValue> type, @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                          @Nonnull DefaultValueProperty<TValue> key, @Nullable ValueMap2<TEdge, TValue> provider) {
    setEdgeProvider(type, visitor, key, provider);
  }

  /** Same as {@link #setEdgeFlag(Visitor, DefaultValueProperty, FilterBuilder)}. */
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void provideFilter(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                          @Nonnull DefaultValueProperty<Boolean> key, @Nullable FilterBuilder<TEdge> filter) {
    setEdgeFlag(visitor, key, filter);
  }

  /** Same as {@link #setEdgeComparator(Visitor, NamedKey, Comparator)}. */
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void applyComparator(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                            @Nonnull NamedKey<Comparator<Edge>> key, @Nullable Comparator<TEdge> comparator) {
    setEdgeComparator(visitor, key, comparator);
  }

  /**
   * Registers the flags of one kind of graph item ({@link GraphItemType}) under that kind's key;
   * the filter's items are of that kind.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setItemFlag(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                        @Nonnull GraphItemType type,
                                                                        @Nullable FilterBuilder<Object> filter) {
    if (filter == null) {
      return;
    }
    ValueMap2 matcher = filter.buildMatcher();
    switch (type) {
      case NODE:
        setNodeProvider(Boolean.class, visitor, (NamedKey<Boolean>) type.getKey(), matcher);
        break;
      case EDGE:
        setEdgeProvider(Boolean.class, visitor, (DefaultValueProperty<Boolean>) type.getKey(), matcher);
        break;
      case NODE_LABEL:
        setNodeLabelProvider(Boolean.class, visitor, (OptionalProperty<Boolean>) type.getKey(), matcher);
        break;
      default:
        setEdgeLabelProvider(Boolean.class, visitor, (NamedKey<Boolean>) type.getKey(), matcher);
        break;
    }
  }

  /**
   * Like {@link #setEdgeProvider(Class, Visitor, DefaultValueProperty, ValueMap2)} except that the
   * provider is derived from a {@link Lookup}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeValue(Class<TValue> type,
                                                                                 @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                 @Nonnull DefaultValueProperty<TValue> key,
                                                                                 @Nullable Lookup<TEdge, TValue> lookup) {
    if (lookup != null) {
      setEdgeProvider(type, visitor, key, lookup.toMapping());
    }
  }

  /**
   * Like {@link #setNodeLabelProvider(Class, Visitor, OptionalProperty, ValueMap2)} except that the
   * provider is derived from a {@link Lookup}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeLabelValue(Class<TValue> type,
                                                                                      @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                      @Nonnull OptionalProperty<TValue> key,
                                                                                      @Nullable Lookup<TNodeLabel, TValue> lookup)
  {
    if (lookup != null) {
      setNodeLabelProvider(type, visitor, key, lookup.toMapping());
    }
  }

  /**
   * Like {@link #setEdgeLabelProvider(Class, Visitor, NamedKey, ValueMap2)} except that the
   * provider is derived from a {@link Lookup}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeLabelValue(Class<TValue> type,
                                                                                      @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                      @Nonnull NamedKey<TValue> key,
                                                                                      @Nullable Lookup<TEdgeLabel, TValue> lookup)
  {
    if (lookup != null) {
      setEdgeLabelProvider(type, visitor, key, lookup.toMapping());
    }
  }

  /**
   * Like {@link #setNodeProvider(Class, Visitor, NamedKey, ValueMap2)} except that the
   * provider is derived from a {@link Lookup} and the values are transformed using a
   * {@link Function Function&lt;TIValue, TValue&gt;}.
   */
  @Deprecated
  @ApiMarker
  public static <TIValue, TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeValueMapped(Class<TValue> type,
                                                                                                @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                                @Nonnull NamedKey<TValue> key,
                                                                                                @Nullable Lookup<TNode, TIValue> lookup,
                                                                                                @Nonnull Function<TIValue, TValue> valueMapper)
  {
    // A null lookup, or one whose toMapping yields null, registers nothing.
    if (lookup != null) {
      ValueMap2<TNode, TIValue> mapping = lookup.toMapping();
      if (mapping != null) {
        // The mapping is resolved once, here. valueMapper runs on each query and receives exactly
        // what the mapping returns for that node, so it must cope with every value the mapping can
        // produce.
        setNodeProvider(type, visitor, key, ValueMap2.fromFunction(n -> valueMapper.apply(mapping.get2(n)), (KeyValueSink<TNode, TValue>) null));
      }
    }
  }

  /**
   * Like {@link #setEdgeProvider(Class, Visitor, DefaultValueProperty, ValueMap2)} except that the
   * provider is derived from a {@link Lookup} and the values are transformed using a
   * {@link Function Function&lt;TIValue, TValue&gt;}.
   */
  @Deprecated
  @ApiMarker
  public static <TIValue, TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeValueMapped(Class<TValue> type,
                                                                                                @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                                @Nonnull DefaultValueProperty<TValue> key,
                                                                                                @Nullable Lookup<TEdge, TIValue> lookup,
                                                                                                @Nonnull Function<TIValue, TValue> valueMapper)
  {
    if (lookup != null) {
      ValueMap2<TEdge, TIValue> mapping = lookup.toMapping();
      if (mapping != null) {
        // Same lazy wrapping as for nodes: each query converts the mapping's raw edge value
        // through valueMapper.
        setEdgeProvider(type, visitor, key, ValueMap2.fromFunction(e -> valueMapper.apply(mapping.get2(e)), (KeyValueSink<TEdge, TValue>) null));
      }
    }
  }

  /**
   * Registers a provider for the provided {@link NamedKey} key to the given {@link Visitor}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeProvider(Class<TValue> type,
                                                                                     @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                     @Nonnull NamedKey<TValue> key,
                                                                                     @Nullable ValueMap2<TNode, TValue> provider) {
    // A null provider is ignored rather than passed on, so callers can forward optional providers
    // without checking them.
    if (provider != null) {
      visitor.setNodeProvider(type, key, provider);
    }
  }

  /**
   * Registers a provider for the provided {@link DefaultValueProperty} key to the given {@link Visitor}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeProvider(Class<TValue> type,
                                                                                     @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                     @Nonnull DefaultValueProperty<TValue> key,
                                                                                     @Nullable ValueMap2<TEdge, TValue> provider) {
    if (provider != null) {
      visitor.setEdgeProvider(type, key, provider);
    }
  }

  /**
   * Registers a provider for the provided {@link OptionalProperty} key to the given {@link Visitor}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeLabelProvider(Class<TValue> type,
                                                                                          @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                          @Nonnull OptionalProperty<TValue> key,
                                                                                          @Nullable ValueMap2<TNodeLabel, TValue> provider)
  {
    if (provider != null) {
      visitor.setNodeLabelProvider(type, key, provider);
    }
  }

  /**
   * Registers a provider for the provided {@link NamedKey} key to the given {@link Visitor}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeLabelProvider(Class<TValue> type,
                                                                                          @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                          @Nonnull NamedKey<TValue> key,
                                                                                          @Nullable ValueMap2<TEdgeLabel, TValue> provider)
  {
    if (provider != null) {
      visitor.setEdgeLabelProvider(type, key, provider);
    }
  }

  /**
   * Registers the given {@code value} as global value for the provided {@link NamedKey} to the given {@link Visitor}.
   */
  @Deprecated
  @ApiMarker
  public static <TValue, TNode, TEdge, TNodeLabel, TEdgeLabel> void setDefault(Class<TValue> type,
                                                                                 @Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                 @Nonnull NamedKey<TValue> key,
                                                                                 @Nullable TValue value) {
    // A null value is not registered as a default; the call does nothing.
    if (value != null) {
      visitor.setDefault(type, key, value);
    }
  }

  /**
   * Like {@link #setDefault(Class, Visitor, NamedKey, Object) setDefault} with the given node
   * comparator adapted to compare layout nodes.
   *
   * <p>
   * This comparator is registered as a global value for the given key.
   * </p>
   */
  @Deprecated
  @ApiMarker
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeComparator(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                              @Nonnull NamedKey<Comparator<Node>> key,
                                                                              @Nullable Comparator<TNode> comparator) {
    // A null comparator registers nothing.
    if (comparator == null) {
      return;
    }
    // The raw Class cast is needed because Comparator.class cannot express Comparator<Node>.
    // Layout nodes are mapped back to their original nodes before comparing, and nodes without an
    // original sort last.
    setDefault((Class) Comparator.class, visitor, key, comparingBy(visitor::getOriginalNode, comparator));
  }

  /**
   * Like {@link #setDefault(Class, Visitor, NamedKey, Object) setDefault} with the given edge
   * comparator adapted to compare layout edges.
   *
   * <p>
   * This comparator is registered as a global value for the given key.
   * </p>
   */
  @Deprecated
  @ApiMarker
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeComparator(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                              @Nonnull NamedKey<Comparator<Edge>> key,
                                                                              @Nullable Comparator<TEdge> comparator) {
    if (comparator == null) {
      return;
    }
    // The raw Class cast is needed for the same reason as for nodes. Edges are compared through
    // their original edges.
    setDefault((Class) Comparator.class, visitor, key, comparingBy(visitor::getOriginalEdge, comparator));
  }

  /**
   * Like {@link #setNodeComparator(Visitor, NamedKey, Comparator)} with
   * {@link #setNodeProvider(Class, Visitor, NamedKey, ValueMap2)} instead of
   * {@link #setDefault(Class, Visitor, NamedKey, Object)} with the given provider
   * being defined by the given {@link Lookup}.
   */
  @Deprecated
  @ApiMarker
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setNodeComparatorValue(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                    @Nonnull NamedKey<Comparator<Node>> key,
                                                                                    @Nullable Lookup<TNode, Comparator<TNode>> nodeComparator)
  {
    setComparatorMapped(visitor, key, nodeComparator, visitor::getOriginalNode);
  }

  /**
   * Like {@link #setEdgeComparator(Visitor, NamedKey, Comparator)} with
   * {@link #setNodeProvider(Class, Visitor, NamedKey, ValueMap2)} instead of
   * {@link #setDefault(Class, Visitor, NamedKey, Object)} with the given provider
   * being defined by the given {@link Lookup}.
   */
  @Deprecated
  @ApiMarker
  public static <TNode, TEdge, TNodeLabel, TEdgeLabel> void setEdgeComparatorValue(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                   @Nonnull NamedKey<Comparator<Edge>> key,
                                                                                   @Nullable Lookup<TNode, Comparator<TEdge>> edgeComparator)
  {
    // The lookup here is keyed by node, and it yields one edge comparator per node.
    setComparatorMapped(visitor, key, edgeComparator, visitor::getOriginalEdge);
  }


  static <TCompared, TOriginal, TNode, TEdge, TNodeLabel, TEdgeLabel> void setComparatorMapped(@Nonnull Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> visitor,
                                                                                               @Nonnull NamedKey<Comparator<TCompared>> key,
                                                                                               @Nullable Lookup<TNode, Comparator<TOriginal>> comparator,
                                                                                               @Nonnull Function<TCompared, TOriginal> map) {
    // A null lookup, or one with nothing defined, registers no provider.
    if (comparator == null || !comparator.isDefined()) {
      return;
    }

    // A lookup holding only a constant gets one wrapped comparator, shared by every node, instead
    // of a new wrapper on each query. A constant null registers nothing.
    if (!comparator.hasMapping() && comparator.getFunction() == null && comparator.isValueSet()) {
      if (comparator.getValue() == null) {
        return;
      }

      final ValueMap2<TNode, Comparator<TCompared>> constantMap = ValueMap2.constant(comparingBy(map, comparator.getValue()));
      setNodeProvider((Class) Comparator.class, visitor, key, constantMap);
      return;
    }

    final ValueMap2<TNode, Comparator<TOriginal>> mapping = comparator.toMapping();
    // In the general case each query wraps the comparator the mapping returns. A null comparator
    // stays null instead of becoming a wrapper.
    final ValueMap2<TNode, Comparator<TCompared>> comparatorMap = ValueMap2.fromFunction(n -> {
      final Comparator<TOriginal> c = mapping.get2(n);
      return c == null ? null : comparingBy(map, c);
    }, (KeyValueSink<TNode, Comparator<TCompared>>) null);
    setNodeProvider((Class) Comparator.class, visitor, key, comparatorMap);
  }

  /**
   * Both arguments are mapped first, and comparator only ever sees non-null values. Mapped nulls
   * sort last: if a maps to null and b maps to x, the result is 1, so a comes after b. Two nulls
   * compare equal.
   */
  private static <TCompared, TOriginal> Comparator<TCompared> comparingBy(Function<TCompared, TOriginal> map, Comparator<TOriginal> comparator) {
    return (a, b) -> {
      final TOriginal aForCompare = map.apply(a);
      final TOriginal bForCompare = map.apply(b);
      if (aForCompare == null && bForCompare == null) {
        return 0;
      } else if (aForCompare == null) {
        return 1;
      } else if (bForCompare == null) {
        return -1;
      } else {
        return comparator.compare(aForCompare, bForCompare);
      }
    };
  }

  /**
   * Creates a new mapping from this and the given {@code extMapping}.
   */
  @Nonnull
  @SafeVarargs
  public final ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> and(@Nonnull ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel>... extMapping) {
    // The result keeps the order this, then extMapping as given, so a.and(b, c) yields [a, b, c].
    // An empty extMapping yields a composite holding only this.
    final ValueMapping[] mappings = new ValueMapping[extMapping.length + 1];
    mappings[0] = this;
    System.arraycopy(extMapping, 0, mappings, 1, extMapping.length);
    return new CompositeLayer<>(mappings);
  }

  /**
   * A boolean map that adds items to and removes them from a collection.
   */
  @Deprecated
  @ApiMarker
  public static final class CollectionMembership<TK, TNode, TEdge, TNodeLabel, TEdgeLabel> implements ValueMap2<TK, Boolean> {
    /**
     * The map is constructed with false as its default, so keys that were never put read as not
     * being members.
     */
    private final DefaultValueMap<TK, Boolean> membership;
    /**
     * This is the caller's collection, stored without copying, so membership changes show up there
     * directly.
     */
    private final Collection<TK> items;

    @Deprecated
    @ApiMarker
    public CollectionMembership(Collection<TK> items) {
      this.membership = new DefaultValueMap<>(false);
      this.items = items;
    }

    @Override
    public final Boolean get2(TK t) {
      return membership.get2(t);
    }

    @Override
    public final void put2(TK t, Boolean b) {
      // Items are touched only when membership actually changes. Putting true twice adds the item
      // once, and putting false for a non-member removes nothing. b is unboxed, so a null b throws
      // NullPointerException.
      if (b && !membership.get2(t)) {
        membership.put2(t, true);
        items.add(t);
        if (!AbstractLayouter.debug) return;
      }
      if (!b && membership.get2(t)) {
        membership.put2(t, false);
        items.remove(t);
      }
    }
  }
}
