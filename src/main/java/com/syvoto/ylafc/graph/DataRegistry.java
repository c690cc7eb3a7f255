package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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

  private final Graph graph;
  private final LinkedHashMap<Object, Object> entries = new LinkedHashMap<>();
  /** Pairs of key and previous entry (or {@link #ABSENT}), in the order of the changes. */
  private final ArrayList<Object[]> journal = new ArrayList<>();
  /** Journal sizes at the starts of the open scopes. */
  private final ArrayDeque<Integer> scopes = new ArrayDeque<>();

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

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> apply2(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getMap(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getMapping(@Nullable Object key) {
    return lookup(key);
  }

  /** Same as {@link #lookup(Object)}. */
  @Nullable
  public <K, V> Cache<K, V> getProvider(@Nullable Object key) {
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
      map = graph.createGenericMap(null);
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

  /** Same as {@link #getValue(Object)}. */
  @Nullable
  public <V> V getData(@Nullable Object key) {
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

  /** Same as {@link #set(Class, Object, Object)}. */
  public <V> void put(@Nonnull Object key, @Nullable Object mapOrValue) {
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

  /**
   * Registers the map under the key and returns it; a map that is not a {@link Cache} is wrapped.
   */
  @Nonnull
  public <K, V> Cache<K, V> mapValues(@Nullable Class<V> type, @Nonnull Object key, @Nonnull ValueMap2<K, V> map) {
    change(key, map);
    return lookup(key);
  }

  /** Removes what is registered under the key. */
  public void remove(@Nullable Object key) {
    if (key != null && entries.containsKey(key)) {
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

  // ---------------------------------------------------------------- scopes

  /** Opens a scope: {@link #popScope()} and {@link #reset()} undo the changes made after this call. */
  public void pushScope(@Nullable Object owner) {
    scopes.push(journal.size());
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
  }

  private void undoTo(int size) {
    for (int i = journal.size() - 1; i >= size; i--) {
      Object[] change = journal.remove(i);
      if (change[1] == ABSENT) {
        entries.remove(change[0]);
      } else {
        entries.put(change[0], change[1]);
      }
    }
  }
}
