package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.layout2.DataProviderAdapter;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.LoaderCache;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data registered with a {@link Graph} under keys (usually {@link TypedKey}s): maps from the
 * items of the graph (nodes, edges, labels) to values, or single values for the graph as a whole.
 *
 * <p>Every change is recorded, so that {@link #reset()} can undo the changes made since the last
 * {@link #pushScope(Object)} (or since the registry was created), and {@link #popScope()} undoes the
 * changes of the innermost scope and closes it.
 */
public final class DataRegistry {
  /** Marks a key that had no entry before a change. */
  private static final Object ABSENT = new Object();
  /** Marks a journal entry that holds the value mapping and its keys from before a change. */
  private static final Object MAPPING = new Object();

  private final Graph graph;
  private final LinkedHashMap<Object, Object> entries = new LinkedHashMap<>();
  /** Pairs of key and previous entry (or {@link #ABSENT}), in the order of the changes. */
  private final ArrayList<Object[]> journal = new ArrayList<>();
  /** Journal sizes at the starts of the open scopes. */
  private final ArrayDeque<Integer> scopes = new ArrayDeque<>();
  /** Watches the time limit of the layouts that run on the graph. */
  private final GraphHelper helper = new GraphHelper();
  /** The value mapping whose providers are registered here (see {@link #setMapping}), or null. */
  private ValueMapping<?, ?, ?, ?> mapping;
  /** The keys the providers of {@link #mapping} were registered under. */
  private final LinkedHashSet<Object> mappedKeys = new LinkedHashSet<>();

  DataRegistry(@Nonnull Graph graph) {
    this.graph = graph;
  }

  /** The graph this registry belongs to. */
  @Nonnull
  public Graph getGraph() {
    return graph;
  }

  // ---------------------------------------------------------------- reading

  /**
   * The map registered under the key, or null. A single value registered with
   * {@link #set(Class, Object, Object)} is handed out as a map that gives this value for every item.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public <K, V> Cache<K, V> forKey(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #forKey}. */
  @SuppressWarnings("unchecked")
  @Nullable
  public <K, V> Cache<K, V> lookup(@Nullable Object key) {
    Object entry = entries.get(key);
    if (entry == null) {
      return null;
    }
    if (entry instanceof Cache) {
      return (Cache<K, V>) entry;
    }
    if (entry instanceof ValueMap2) {
      ValueMap2<K, V> map = (ValueMap2<K, V>) entry;
      return new Cache<K, V>() {
        @Override
        public V get2(K item) {
          return map.get2(item);
        }

        @Override
        public void put2(K item, V value) {
          map.put2(item, value);
        }
      };
    }
    return Cache.constant((V) entry);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> get(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> get2(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}; raw, so that callers may cast it to any map type. */
  @SuppressWarnings("rawtypes")
  @Nullable
  public Cache getMap(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getMapping(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}; raw, so that callers may cast it to any map type. */
  @SuppressWarnings("rawtypes")
  @Nullable
  public Cache getProvider(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getDataProvider(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getValueMap(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getNodeMap(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getNodeCache(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getValues(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getFlagMap(@Nullable Object key) {
    return lookup(key);
  }

  /**
   * The map registered under the key; when there is none, a new node and edge map of the graph is
   * registered under the key and returned.
   */
  @Nonnull
  public <K, V> Cache<K, V> getOrCreateMap(@Nonnull Object key) {
    Cache<K, V> map = lookup(key);
    if (map == null) {
      // keyed by hash, so that it also takes keys that are no items of the graph
      final HashMap<K, V> values = new HashMap<>();
      map = new Cache<K, V>() {
        @Override
        public V get2(K item) {
          return values.get(item);
        }

        @Override
        public void put2(K item, V value) {
          values.put(item, value);
        }
      };
      change(key, map);
    }
    return map;
  }

  /** Same as {@link #getOrCreateMap(Object)}. */
  @Nonnull
  public <K, V> Cache<K, V> getOrCreate(@Nonnull Object key) {
    return getOrCreateMap(key);
  }

  /** Registers a new node and edge map of the graph under the key and returns it. */
  @Nonnull
  public <K, V> Cache<K, V> createMap(@Nonnull Object key) {
    Cache<K, V> map = graph.createGenericMap(null);
    change(key, map);
    return map;
  }

  /**
   * Same as {@link #createMap(Object)}; unless {@code replace} is set, a map already registered
   * under the key is returned instead.
   */
  @Nonnull
  public <V> Cache<Object, V> createMap(@Nullable Class<V> type, @Nonnull Object key, boolean replace) {
    if (!replace) {
      Cache<Object, V> map = lookup(key);
      if (map != null) {
        return map;
      }
    }
    return createMap(key);
  }

  /**
   * The single value registered under the key with {@link #set(Class, Object, Object)}, or null.
   * For a map registered under the key, its value for a null item.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public <V> V getValue(@Nullable Object key) {
    Object entry = entries.get(key);
    if (entry instanceof ValueMap2) {
      return ((ValueMap2<Object, V>) entry).get2(null);
    }
    return (V) entry;
  }

  /**
   * The graph-wide value registered under the key: a map's value for the graph, as the layout steps
   * register their support objects, else {@link #getValue(Object)}.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public <V> V getConfigValue(@Nullable Object key) {
    Object entry = entries.get(key);
    if (entry instanceof ValueMap2) {
      V value = ((ValueMap2<Object, V>) entry).get2(graph);
      if (value != null) {
        return value;
      }
    }
    return getValue(key);
  }

  /** Same as {@link #getValue(Object)}. */
  @Nullable
  public <V> V getData(@Nullable Object key) {
    return getValue(key);
  }

  /** Same as {@link #getValue(Object)}. */
  @Nullable
  public <V> V getItem(@Nullable Object key) {
    return getValue(key);
  }

  /** Same as {@link #getValue(Object)}. */
  @Nullable
  public <V> V find(@Nullable Object key) {
    return getValue(key);
  }

  /** Whether something is registered under the key. */
  public boolean contains(@Nullable Object key) {
    return entries.containsKey(key);
  }

  // ---------------------------------------------------------------- writing

  private void change(@Nonnull Object key, @Nullable Object entry) {
    Object previous = entries.containsKey(key) ? entries.get(key) : ABSENT;
    journal.add(new Object[] {key, previous});
    if (entry == null) {
      entries.remove(key);
    } else {
      entries.put(key, entry);
    }
  }

  /**
   * Registers under the key a map from items to values of the given type, or, for any other object,
   * a single value for the whole graph; null removes the entry. What was registered before is
   * replaced.
   */
  public <V> void set(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    change(key, mapOrValue);
  }

  /** Registers under the key a map that computes each value with the given function. */
  public <K, V> void set(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<K, V> function) {
    change(key, Cache.fromFunction(function));
  }

  /** Same as {@link #set(Class, Object, Object)}: registers a single value for the graph. */
  public <V> void putValue(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object value) {
    set(type, key, value);
  }

  /** Same as {@link #remove(Object)}. */
  public void removeValue(@Nullable Object key) {
    remove(key);
  }

  /** Same as {@link #set(Class, Object, Function)}. */
  public <K, V> void registerProvider(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<K, V> function) {
    set(type, key, function);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void put(@Nonnull Object key, @Nullable Object mapOrValue) {
    change(key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void put(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    change(key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void setProvider(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void setMap(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void register(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Function)}. */
  public <K, V> void register(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<K, V> function) {
    set(type, key, function);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getDataMap(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getRawAttribute(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #set(Class, Object, Object)}: puts a registration back. */
  public <V> void restoreProvider(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #detach(Class, Object)}. */
  @Nullable
  public <V> RunnableAction hide(@Nullable Class<V> type, @Nonnull Object key) {
    return detach(type, key);
  }

  /**
   * Registers under the key a map that computes each value with the given function and hands the
   * values written to it to the given sink.
   */
  public <K, V> void register(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<K, V> function,
      @Nullable KeyValueSink<K, V> sink) {
    change(key, Cache.fromFunction(function, sink));
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void registerMap(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #register(Class, Object, Function, KeyValueSink)}. */
  public <K, V> void registerMap(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<K, V> function,
      @Nullable KeyValueSink<K, V> sink) {
    register(type, key, function, sink);
  }

  /** Same as {@link #register(Class, Object, Function, KeyValueSink)}. */
  public <K, V> void registerProvider(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<K, V> function,
      @Nullable KeyValueSink<K, V> sink) {
    register(type, key, function, sink);
  }

  /** Same as {@link #registerProvider(Class, Object, Function, KeyValueSink)}. */
  public <K, V> void putProvider(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<K, V> function,
      @Nullable KeyValueSink<K, V> sink) {
    registerProvider(type, key, function, sink);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void putMap(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void addMap(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void add(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #register(Class, Object, Function, KeyValueSink)}. */
  public <K, V> void add(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<K, V> function,
      @Nullable KeyValueSink<K, V> sink) {
    register(type, key, function, sink);
  }

  /** Same as {@link #set(Class, Object, Object)}: registers a value (or a map) for the whole graph. */
  public <V> void addGraphData(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}: registers a map from the graph's items to values. */
  public <V> void addElementData(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object map) {
    set(type, key, map);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void addNodeData(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void addEdgeData(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void setValues(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void setNodeMapping(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void setEdgeMapping(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /** Registers under the key a map that gives the given value for every item. */
  public <V> void setDefault(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object value) {
    change(key, Cache.constant(value));
  }

  /** Same as {@link #setDefault(Class, Object, Object)}. */
  public <V> void setDefaultValue(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object value) {
    setDefault(type, key, value);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> mapValues(@Nullable Class<V> type, @Nonnull Object key, @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Removes what is registered under the key. */
  public void remove(@Nullable Object key) {
    if (key != null && entries.containsKey(key)) {
      change(key, null);
    }
  }

  /** Removes the given map from under the key; a different registration under the key stays. */
  public void remove(@Nullable Class<?> type, @Nullable Object key, @Nullable Object map) {
    if (key != null && map != null && entries.get(key) == map) {
      change(key, null);
    }
  }

  /** Same as {@link #remove(Object)}. */
  public void removeProvider(@Nullable Object key) {
    remove(key);
  }

  /** Same as {@link #remove(Object)}. */
  public void removeMap(@Nullable Object key) {
    remove(key);
  }

  /** Same as {@link #remove(Object)}. */
  public void removeMapping(@Nullable Object key) {
    remove(key);
  }

  /** Same as {@link #remove(Object)}. */
  public void unregister(@Nullable Object key) {
    remove(key);
  }

  /** Same as {@link #remove(Object)}. */
  public void removeDataProvider(@Nullable Object key) {
    remove(key);
  }

  /**
   * Removes what is registered under the key and returns an action that registers it again, or null
   * when nothing was registered.
   */
  @Nullable
  public <V> RunnableAction detach(@Nullable Class<V> type, @Nonnull Object key) {
    if (!entries.containsKey(key)) {
      return null;
    }
    Object previous = entries.get(key);
    change(key, null);
    return RunnableAction.of(() -> change(key, previous));
  }

  /** A copy of all registrations, to be given to {@link #addAll(Map)} of another registry. */
  @Nonnull
  public Map<Object, Object> copy() {
    return new LinkedHashMap<>(entries);
  }

  /** Registers all given entries (see {@link #copy()}). */
  public void addAll(@Nonnull Map<Object, Object> registrations) {
    for (Map.Entry<Object, Object> e : registrations.entrySet()) {
      change(e.getKey(), e.getValue());
    }
  }

  // ---------------------------------------------------------------- replacing for a while

  /**
   * Registers a map under the key for a while: the returned mapper reads and writes through the
   * given map (or through a new map with the key's default when null is given) and is what gets
   * registered; running or disposing it puts back what was registered before.
   */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> replace(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    final boolean had = entries.containsKey(key);
    final Object previous = entries.get(key);
    @SuppressWarnings("unchecked")
    V defaultValue = key instanceof TypedKey ? ((TypedKey<V>) key).getValue() : null;
    ReplacementMapper<K, V> mapper = new ReplacementMapper<>(type, () -> change(key, had ? previous : null), map, defaultValue);
    change(key, mapper);
    return mapper;
  }

  /**
   * Registers under the key for a while a map that computes each value with the given function;
   * running or disposing the returned mapper puts back what was registered before.
   */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> replaceWith(@Nullable Class<V> type, @Nonnull Object key,
      @Nonnull Function<K, V> function) {
    final boolean had = entries.containsKey(key);
    final Object previous = entries.get(key);
    ReplacementMapper<K, V> mapper = new ReplacementMapper<>(type, () -> change(key, had ? previous : null), function);
    change(key, mapper);
    return mapper;
  }

  /**
   * Same as {@link #replace(Class, Object, ValueMap2)}: registers the map under the key now; running
   * the returned action resets the key to what was registered before.
   */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> createResetAction(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /**
   * Same as {@link #replace(Class, Object, ValueMap2)} with a new map: registers under the key for
   * a while a map that holds the key's default; running the returned action puts back what was
   * registered before.
   */
  @Nonnull
  public <V> RunnableAction register(@Nullable Class<V> type, @Nonnull Object key) {
    return replace(type, key, null);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> replaceDataProvider(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> replaceData(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> replaceProvider(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> replaceValues(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> createReplacementMapper(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> registerMapping(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> addTemporaryMap(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> addDataProvider(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> wrap(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replace(Class, Object, ValueMap2)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> createMapper(@Nullable Class<V> type, @Nonnull Object key,
      @Nullable ValueMap2<K, V> map) {
    return replace(type, key, map);
  }

  /** Same as {@link #replaceWith(Class, Object, Function)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> replaceProviderWith(@Nullable Class<V> type, @Nonnull Object key,
      @Nonnull Function<K, V> function) {
    return replaceWith(type, key, function);
  }

  /** Same as {@link #replaceWith(Class, Object, Function)}. */
  @Nonnull
  public <K, V> ReplacementMapper<K, V> registerReplacement(@Nullable Class<V> type, @Nonnull Object key,
      @Nonnull Function<K, V> function) {
    return replaceWith(type, key, function);
  }

  /** Same as {@link #replaceWith(Class, Object, Function)}, for a function of the nodes. */
  @Nonnull
  public <V> ReplacementMapper<Node, V> setNodeValueMapping(@Nullable Class<V> type, @Nonnull Object key,
      @Nonnull Function<Node, V> function) {
    return replaceWith(type, key, function);
  }

  /**
   * Registers under the key for a while a map that computes each value of an edge with the given
   * function and hands the values written to it to the sink (none when null); running or disposing
   * the returned mapper puts back what was registered before.
   */
  @Nonnull
  public <V> ReplacementMapper<Edge, V> setEdgeValueMapping(@Nullable Class<V> type, @Nonnull Object key,
      @Nonnull Function<Edge, V> function, @Nullable KeyValueSink<Edge, V> sink) {
    return replace(type, key, Cache.fromFunction(function, sink));
  }

  /** Same as {@link #register(Class, Object, Function, KeyValueSink)}, for a map over edges. */
  public <V> void setEdgeValueSink(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<Edge, V> function,
      @Nullable KeyValueSink<Edge, V> sink) {
    register(type, key, function, sink);
  }

  /** Same as {@link #setEdgeValueSink(Class, Object, Function, KeyValueSink)}. */
  public <V> void setEdgeProvider(@Nullable Class<V> type, @Nonnull Object key, @Nonnull Function<Edge, V> function,
      @Nullable KeyValueSink<Edge, V> sink) {
    setEdgeValueSink(type, key, function, sink);
  }

  /** Same as {@link #set(Class, Object, Object)}: registers the map under the key for nodes. */
  public <V> void addNodeMap(@Nullable Class<V> type, @Nonnull Object key, @Nullable ValueMap2<Node, V> map) {
    set(type, key, map);
  }

  /** Same as {@link #set(Class, Object, Object)}: registers the map under the key for edges. */
  public <V> void addEdgeMap(@Nullable Class<V> type, @Nonnull Object key, @Nullable ValueMap2<Edge, V> map) {
    set(type, key, map);
  }

  /** Same as {@link #detach(Class, Object)}. */
  @Nullable
  public <V> RunnableAction hideMap(@Nullable Class<V> type, @Nonnull Object key) {
    return detach(type, key);
  }

  /**
   * Registers under the key a map that keeps the values written to it and reads any other value
   * from what was registered under the key before (nothing when {@code replace} is set); disposing
   * the map puts back the previous registration.
   */
  @Nonnull
  public <K, V> LoaderCache<K, V> create(@Nullable Class<V> type, @Nonnull Object key, boolean replace) {
    final boolean had = entries.containsKey(key);
    final Object previous = entries.get(key);
    Cache<K, V> loader = replace ? null : lookup(key);
    @SuppressWarnings("unchecked")
    V defaultValue = key instanceof TypedKey ? ((TypedKey<V>) key).getValue() : null;
    LoaderCache<K, V> cache = new LoaderCache<>(loader, () -> change(key, had ? previous : null), defaultValue);
    change(key, cache);
    return cache;
  }

  /** A copy of all registrations, to be given to {@link #register(Map)} of another registry. */
  @Nonnull
  public Map<Object, Object> getFactory() {
    return copy();
  }

  /** Same as {@link #addAll(Map)}. */
  public void register(@Nonnull Map<Object, Object> registrations) {
    addAll(registrations);
  }

  // ---------------------------------------------------------------- value mapping

  /** Same as {@link #set(Class, Object, Object)}: registers the map (or single value) under the key. */
  public <V> void setMapping(@Nullable Class<V> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    set(type, key, mapOrValue);
  }

  /**
   * Registers the providers of the given value mapping here, in place of those of the mapping set
   * before; null only takes away the providers of the mapping set before. The changes are recorded
   * like all others, so {@link #reset()} undoes them.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void setMapping(@Nullable ValueMapping<?, ?, ?, ?> valueMapping) {
    journal.add(new Object[] {MAPPING, mapping, new ArrayList<>(mappedKeys)});
    for (Object key : mappedKeys) {
      remove(key);
    }
    mappedKeys.clear();
    mapping = valueMapping;
    if (valueMapping != null) {
      int from = journal.size();
      ((ValueMapping) valueMapping).apply(new DataProviderAdapter(graph));
      for (int i = from; i < journal.size(); i++) {
        mappedKeys.add(journal.get(i)[0]);
      }
    }
  }

  /**
   * Same as {@link #setMapping(ValueMapping)}; the returned action sets the mapping of before
   * again.
   */
  @Nonnull
  public RunnableAction register(@Nullable ValueMapping<?, ?, ?, ?> valueMapping) {
    final ValueMapping<?, ?, ?, ?> previous = mapping;
    setMapping(valueMapping);
    return RunnableAction.of(() -> setMapping(previous));
  }

  /** Same as {@link #setMapping(ValueMapping)}. */
  public void setValueMapping(@Nullable ValueMapping<?, ?, ?, ?> valueMapping) {
    setMapping(valueMapping);
  }

  /** The value mapping set with {@link #setMapping(ValueMapping)}, or null. */
  @Nullable
  public ValueMapping<?, ?, ?, ?> getValueMapping() {
    return mapping;
  }

  // ---------------------------------------------------------------- helper

  /** The helper that watches the time limit of the layouts on the graph. */
  @Nonnull
  public GraphHelper getHelper() {
    return helper;
  }

  /** Same as {@link #getHelper()}. */
  @Nonnull
  public GraphHelper graphHelper() {
    return helper;
  }

  /** Same as {@link #getHelper()}. */
  @Nonnull
  public GraphHelper getGraphHelper() {
    return helper;
  }

  /** Same as {@link #getHelper()}. */
  @Nonnull
  public GraphHelper helper() {
    return helper;
  }

  /** Same as {@link #getHelper()}. */
  @Nonnull
  public GraphHelper getMonitor() {
    return helper;
  }

  /** Same as {@link #getHelper()}. */
  @Nonnull
  public GraphHelper getAbortHandler() {
    return helper;
  }

  /** Same as {@link #getHelper()}. */
  @Nonnull
  public GraphHelper getContext() {
    return helper;
  }

  /** Same as {@link #getHelper()}: the helper is shared by all layouts on the graph. */
  @Nonnull
  public GraphHelper createHelper() {
    return helper;
  }

  /** Same as {@link #getHelper()}: the helper is shared by all layouts on the graph. */
  @Nonnull
  public GraphHelper create() {
    return helper;
  }

  /** Same as {@link #getHelper()}. */
  @Nonnull
  public GraphHelper getUtil() {
    return helper;
  }

  // ---------------------------------------------------------------- scopes

  /** Opens a scope: {@link #popScope()} and {@link #reset()} undo the changes made after this call. */
  public void pushScope(@Nullable Object owner) {
    scopes.push(journal.size());
  }

  /**
   * Opens a scope (see {@link #pushScope(Object)}); running the returned action undoes the changes
   * made in it and closes it.
   */
  @Nonnull
  public RunnableAction open(@Nullable Object owner) {
    pushScope(owner);
    return RunnableAction.of(this::popScope);
  }

  /** Same as {@link #pushScope(Object)}. */
  public void setContext(@Nullable Object owner) {
    pushScope(owner);
  }

  /** Same as {@link #pushScope(Object)}. */
  public void setParent(@Nullable Object owner) {
    pushScope(owner);
  }

  /** Same as {@link #pushScope(Object)}. */
  public void and(@Nullable Object owner) {
    pushScope(owner);
  }

  /** Undoes the changes of the innermost scope and closes it. */
  public void popScope() {
    undoTo(scopes.isEmpty() ? 0 : scopes.pop());
  }

  /**
   * Undoes the changes made since the innermost open scope was opened, or all recorded changes when
   * no scope is open. The scope stays open.
   */
  public void reset() {
    undoTo(scopes.isEmpty() ? 0 : scopes.peek());
  }

  /** Removes all registrations and forgets all recorded changes and scopes. */
  public void clear() {
    entries.clear();
    journal.clear();
    scopes.clear();
    mapping = null;
    mappedKeys.clear();
  }

  private void undoTo(int size) {
    for (int i = journal.size() - 1; i >= size; i--) {
      Object[] change = journal.remove(i);
      if (change[0] == MAPPING) {
        mapping = (ValueMapping<?, ?, ?, ?>) change[1];
        mappedKeys.clear();
        mappedKeys.addAll((ArrayList<?>) change[2]);
      } else if (change[1] == ABSENT) {
        entries.remove(change[0]);
      } else {
        entries.put(change[0], change[1]);
      }
    }
  }
}
