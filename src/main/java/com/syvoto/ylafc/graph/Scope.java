package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.layout2.DataProviderAdapter;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The data scope of a graph: binds lookups (maps from items to values) under keys in the
 * {@link DataRegistry} of the graph, and hands back actions that undo each binding. Value mappings
 * can be entered and exited again. The scope of a copied graph can read the data of the original
 * graph through {@link #translate}, and holds the copier that writes the results back when the
 * session is flushed.
 */
public final class Scope {
  /** Global switches. */
  public static final class Settings {
    /** When set, the linked chains of the graph ignore new elements. */
    public static boolean readOnly;

    private Settings() {
    }
  }

  private final Graph graph;
  /** Registrations saved when a value mapping was entered, innermost first. */
  private final ArrayDeque<Map<Object, Object>> entered = new ArrayDeque<>();
  private GraphCopier2 copier;

  public Scope(@Nonnull Graph graph) {
    this.graph = graph;
  }

  private DataRegistry registry() {
    return graph.getDataRegistry();
  }

  /**
   * Registers the map (or value) under the key, or removes the entry for null, and returns the
   * action that puts back what was registered before.
   */
  @Nonnull
  private RunnableAction replace(@Nullable Class<?> type, @Nonnull Object key, @Nullable Object mapOrValue) {
    final DataRegistry registry = registry();
    final RunnableAction previous = registry.detach(type, key);
    if (mapOrValue != null) {
      registry.set(null, key, mapOrValue);
    }
    return RunnableAction.of(() -> {
      registry.remove(key);
      if (previous != null) {
        previous.run();
      }
    });
  }

  /**
   * Makes sure the key is bound: when nothing is registered under it and the key has a default
   * value, the default value is registered for all items. Returns the action that undoes this, or
   * null when nothing was changed.
   */
  @Nullable
  public <T> RunnableAction bind(@Nullable Class<T> type, @Nonnull TypedKey<T> key) {
    if (registry().contains(key) || key.getValue() == null) {
      return null;
    }
    return replace(type, key, key.getValue());
  }

  /** Binds the node lookup under the key (null removes the binding); returns the undo action. */
  @Nonnull
  public <T> RunnableAction bindNodeLookup(@Nullable Class<T> type, @Nonnull TypedKey<T> key,
      @Nullable ValueMap2<Node, T> lookup) {
    return replace(type, key, lookup);
  }

  /** Binds the edge lookup under the key (null removes the binding); returns the undo action. */
  @Nonnull
  public <T> RunnableAction bindEdgeLookup(@Nullable Class<T> type, @Nonnull TypedKey<T> key,
      @Nullable ValueMap2<Edge, T> lookup) {
    return replace(type, key, lookup);
  }

  /** Binds the node label lookup under the key (null removes the binding); returns the undo action. */
  @Nonnull
  public <T> RunnableAction bindNodeLabelLookup(@Nullable Class<T> type, @Nonnull TypedKey<T> key,
      @Nullable ValueMap2<NodeLabel, T> lookup) {
    return replace(type, key, lookup);
  }

  /** Binds the edge label lookup under the key (null removes the binding); returns the undo action. */
  @Nonnull
  public <T> RunnableAction bindLabelLookup(@Nullable Class<T> type, @Nonnull TypedKey<T> key,
      @Nullable ValueMap2<Label, T> lookup) {
    return replace(type, key, lookup);
  }

  /** The lookup bound under the key, or null. */
  @Nullable
  public <K, T> ValueMap2<K, T> lookup(@Nonnull TypedKey<T> key) {
    return registry().lookup(key);
  }

  /**
   * Writes the values of the mapping into the graph's registry and returns the action that puts
   * back the registrations of before.
   */
  @Nonnull
  @SuppressWarnings({"unchecked", "rawtypes"})
  public RunnableAction bind(@Nonnull ValueMapping<Node, Edge, NodeLabel, Label> mapping) {
    final Map<Object, Object> saved = registry().copy();
    mapping.apply((com.syvoto.ylafc.layout2.Visitor) new DataProviderAdapter(graph));
    return RunnableAction.of(() -> restore(saved));
  }

  /**
   * Enters the mapping: its values are written into the graph's registry until {@link #exit()} is
   * called or the returned action is run.
   */
  @Nonnull
  @SuppressWarnings({"unchecked", "rawtypes"})
  public RunnableAction enter(@Nonnull ValueMapping<Node, Edge, NodeLabel, Label> mapping) {
    final Map<Object, Object> saved = registry().copy();
    entered.push(saved);
    mapping.apply((com.syvoto.ylafc.layout2.Visitor) new DataProviderAdapter(graph));
    return RunnableAction.of(() -> {
      entered.remove(saved);
      restore(saved);
    });
  }

  /** Leaves the innermost entered mapping and puts back the registrations of before it. */
  public void exit() {
    Map<Object, Object> saved = entered.poll();
    if (saved != null) {
      restore(saved);
    }
  }

  private void restore(@Nonnull Map<Object, Object> saved) {
    final DataRegistry registry = registry();
    for (Object key : registry.copy().keySet()) {
      if (!saved.containsKey(key)) {
        registry.remove(key);
      }
    }
    registry.addAll(saved);
  }

  /** The session of this scope; {@link #flush()} ends it. */
  @Nonnull
  public Scope getSession() {
    return this;
  }

  /** Writes the state of a copied graph back to its original, when this scope belongs to a copy. */
  public void flush() {
    if (copier != null) {
      copier.copyStateBack();
    }
  }

  /** Remembers the copier that made the graph of this scope. */
  public void register(@Nullable GraphCopier2 copier) {
    this.copier = copier;
  }

  /** The copier registered with {@link #register(GraphCopier2)}, or null. */
  @Nullable
  public GraphCopier2 getCopier() {
    return copier;
  }

  /**
   * A scope for the graph of {@code target} that also sees the data of this scope: every lookup of
   * this scope whose key the target does not bind yet is bound there, reading the value of the
   * original item that the given functions return for an item of the target graph.
   */
  @Nonnull
  public Scope translate(@Nonnull Scope target, @Nonnull Function<Node, Node> nodes,
      @Nonnull Function<Edge, Edge> edges, @Nonnull Function<NodeLabel, NodeLabel> ports,
      @Nonnull Function<Label, Label> labels) {
    final Scope result = new Scope(target.graph);
    final DataRegistry targetRegistry = target.registry();
    for (Map.Entry<Object, Object> entry : registry().copy().entrySet()) {
      if (targetRegistry.contains(entry.getKey())) {
        continue;
      }
      final Object value = entry.getValue();
      if (value instanceof ValueMap2) {
        @SuppressWarnings("unchecked")
        final ValueMap2<Object, Object> map = (ValueMap2<Object, Object>) value;
        targetRegistry.set(null, entry.getKey(), Cache.fromFunction(item -> {
          Object original = original(item, nodes, edges, ports, labels);
          return original != null ? map.get2(original) : null;
        }));
      } else {
        targetRegistry.set(null, entry.getKey(), value);
      }
    }
    return result;
  }

  @Nullable
  private static Object original(Object item, Function<Node, Node> nodes, Function<Edge, Edge> edges,
      Function<NodeLabel, NodeLabel> ports, Function<Label, Label> labels) {
    if (item instanceof Node) {
      return nodes.apply((Node) item);
    }
    if (item instanceof Edge) {
      return edges.apply((Edge) item);
    }
    if (item instanceof NodeLabel) {
      return ports.apply((NodeLabel) item);
    }
    if (item instanceof Label) {
      return labels.apply((Label) item);
    }
    return item;
  }
}
