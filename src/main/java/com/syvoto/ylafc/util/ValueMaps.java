/*
 * Static factories for Cache instances keyed by graph nodes, edges, labels or arbitrary objects.
 * Some are built over a caller-supplied array indexed by each key's getIndex(), others over a
 * DefaultHashMap that answers a fixed value for keys never put. Several public methods only
 * delegate to withDefault, forNodes or forEdges, so each family shares one implementation. The
 * array-backed maps translate a NullPointerException during access into a more specific exception
 * by inspecting the key.
 */
package com.syvoto.ylafc.util;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;

/**
 * Factory for different types of {@link ValueMap2} instances.
 */
@Deprecated
@ApiMarker
public final class ValueMaps {

  private ValueMaps() { }
  

  /**
   * Map implementation backed by an array that is indexed by the node index.
   */
  @Nonnull
  public static <TValue> Cache<Node, TValue> fromArray(@Nonnull TValue[] values) {
    // The array is kept as given, not copied, so map and caller see each other's writes; a node
    // with index i reads and writes values[i].
    return new NodeArrayMap(values);
  }

  @Nonnull
  public static Cache<Node, Integer> fromIntArray(@Nonnull int[] values) {
    return new IntNodeArrayMap(values);
  }

  /**
   * Map implementation backed by an array that is indexed by the edge index.
   */
  @Nonnull
  public static <TValue> Cache<Edge, TValue> fromEdgeArray(@Nonnull TValue[] values) {
    return new EdgeArrayMap(values);
  }


  @Nonnull
  public static <TValue> Cache<Node, TValue> forNodes(Class<? super TValue> valueType, TValue keyNotFoundValue) {
    // Same implementation as forEdges and createLabelMap; valueType and keyNotFoundValue are
    // handed on to the backing DefaultHashMap, and the key type is fixed only by the declared
    // return type.
    return new DefaultValueMap(valueType, keyNotFoundValue);
  }

  @Nonnull
  public static <TValue> Cache<Edge, TValue> forEdges(Class<? super TValue> valueType, TValue keyNotFoundValue) {
    return new DefaultValueMap(valueType, keyNotFoundValue);
  }

  /**
   * Map implementation backed by a {@link DefaultHashMap} that is created with the given value type and default value.
   */
  @Nonnull
  public static <TKey, TValue> Cache<TKey, TValue> withDefault(Class<? super TValue> valueType, TValue keyNotFoundValue) {
    // Unlike forNodes, this returns the DefaultHashMap directly, without the containsKey check
    // that DefaultValueMap adds.
    return new DefaultHashMap(valueType, keyNotFoundValue);
  }

  /** Same as {@link #withDefault(Class, Object)}. */
  @Nonnull
  public static <TKey, TValue> Cache<TKey, TValue> create(Class<? super TValue> valueType, TValue keyNotFoundValue) {
    return withDefault(valueType, keyNotFoundValue);
  }

  /** Same as {@link #withDefault(Class, Object)}. */
  @Nonnull
  public static <TKey, TValue> Cache<TKey, TValue> forObjects(Class<? super TValue> valueType, TValue keyNotFoundValue) {
    return withDefault(valueType, keyNotFoundValue);
  }

  /** Same as {@link #forNodes(Class, Object)}. */
  @Nonnull
  public static <TValue> Cache<Node, TValue> createNodeMap(Class<? super TValue> valueType, TValue keyNotFoundValue) {
    return forNodes(valueType, keyNotFoundValue);
  }

  /** Same as {@link #forEdges(Class, Object)}. */
  @Nonnull
  public static <TValue> Cache<Edge, TValue> createEdgeMap(Class<? super TValue> valueType, TValue keyNotFoundValue) {
    return forEdges(valueType, keyNotFoundValue);
  }

  /** A map from labels to values, with the given value for labels never put. */
  @Nonnull
  public static <TValue> Cache<Label, TValue> createLabelMap(Class<? super TValue> valueType, TValue keyNotFoundValue) {
    return new DefaultValueMap(valueType, keyNotFoundValue);
  }

  /**
   * Wraps a DefaultHashMap and answers defaultValue for keys never put, while a key that was put
   * returns whatever the backing map holds for it.
   */
  private static final class DefaultValueMap<TKey, TValue> implements Cache<TKey, TValue> {
    private final Class<TValue> valueType;
    private final TValue defaultValue;
    private final DefaultHashMap<TKey, TValue> backingMap;

    public DefaultValueMap(Class<TValue> valueType, TValue keyNotFoundValue) {
      this.valueType = valueType;
      this.defaultValue = keyNotFoundValue;
      this.backingMap = new DefaultHashMap<>(this.valueType, this.defaultValue);
    }

    /**
     * containsKey decides here between the stored value and defaultValue, rather than leaving that
     * choice to the backing map's own default handling.
     */
    @Override
    public final TValue get2( TKey key) {
      return backingMap.containsKey(key) ? backingMap.get(key) : defaultValue;
    }

    /**
     * After one put of a key, get2 answers that key from the backing map.
     */
    @Override
    public final void put2( TKey key,  TValue value) {
      backingMap.put(key, value);
    }
  }

  /**
   * Edge counterpart of NodeArrayMap: the edge's getIndex() selects the slot, and the caller's
   * array is used without copying.
   */
  private static final class EdgeArrayMap<TValue> implements Cache<Edge, TValue> {
    private final TValue[] values;

    EdgeArrayMap(TValue[] values) {
      this.values = values;
    }

    @Override
    public final TValue get2( Edge key) {
      // Only NullPointerException is translated; an index outside the array's length raises
      // ArrayIndexOutOfBoundsException, which passes through unchanged.
      try {
        return values[key.getIndex()];
      } catch (NullPointerException e) {
        // report the cause of the failed access more precisely
        if (key == null) {
          throw new IllegalArgumentException("Key must be non-null.");
        }
        if (key.getGraph() == null) {
          throw new IllegalArgumentException("Key is not in graph");
        }
        // Reached when neither the key nor its graph is null, for instance when the map was
        // created over a null array.
        throw new UnsupportedOperationException("Cannot get object from this type of map.");
      }
    }

    @Override
    public final void put2( Edge key,  TValue value) {
      try {
        values[key.getIndex()] = value;
      } catch (NullPointerException e) {
        if (key == null) {
          throw new IllegalArgumentException("Key must be non-null.");
        }
        if (key.getGraph() == null) {
          throw new IllegalArgumentException("Key is not in graph");
        }
        throw new UnsupportedOperationException("Cannot set object in this type of map.");
      }
    }
  }

  /**
   * Node counterpart of EdgeArrayMap; for example, a node whose getIndex() is 2 reads values[2] in
   * get2 and overwrites it in put2.
   */
  private static final class NodeArrayMap<TValue> implements Cache<Node, TValue> {
    private final TValue[] values;

    public NodeArrayMap(TValue[] values) {
      this.values = values;
    }

    @Override
    public final TValue get2( Node key) {
      try {
        return values[key.getIndex()];
      } catch (NullPointerException e) {
        // report the cause of the failed access more precisely
        if (key == null) {
          throw new IllegalArgumentException("Key must be non-null.");
        }
        if (key.getGraph() == null) {
          throw new IllegalArgumentException("Key is not in graph");
        }
        throw new UnsupportedOperationException("Cannot get object from this type of map.");
      }
    }

    @Override
    public final void put2( Node key,  TValue value) {
      try {
        values[ key.getIndex()] = value;
      } catch (NullPointerException e) {
        if (key == null) {
          throw new IllegalArgumentException("Key must be non-null.");
        }
        if (key.getGraph() == null) {
          throw new IllegalArgumentException("Key is not in graph");
        }
        throw new UnsupportedOperationException("Cannot set object in this type of map.");
      }
    }
  }

  /**
   * Backed by a primitive int array, so a slot never written holds whatever the caller's array
   * held, such as 0 for a fresh int[n].
   */
  private static final class IntNodeArrayMap implements Cache<Node, Integer> {
    private final int[] values;

    IntNodeArrayMap(int[] values) {
      this.values = values;
    }

    @Override
    public  @Nullable Integer get2( @Nullable Node key) {
      try {
        // The int read is autoboxed on return, so an in-range node never yields null.
        return values[key.getIndex()];
      } catch (NullPointerException e) {
        // report the cause of the failed access more precisely
        if (key == null) {
          throw new IllegalArgumentException("Key must be non-null.");
        }
        if (key.getGraph() == null) {
          throw new IllegalArgumentException("Key is not in graph");
        }
        throw new UnsupportedOperationException("Cannot get object from this type of map.");
      }
    }

    @Override
    public  @Nullable void put2( @Nullable Node key,  @Nullable Integer value) {
      try {
        // The Integer argument is unboxed before being stored in the int slot.
        values[ key.getIndex()] = value;
      } catch (NullPointerException e) {
        if (key == null) {
          throw new IllegalArgumentException("Key must be non-null.");
        }
        if (key.getGraph() == null) {
          throw new IllegalArgumentException("Key is not in graph");
        }
        throw new UnsupportedOperationException("Cannot set object in this type of map.");
      }
    }
  }
}
