package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A list of labelled relations between items: each entry says that its source item stands in the
 * relation given by its label to its target item (a null target for relations to the layer, such
 * as "at head"). The entries keep the order in which they were added.
 */
abstract class AbstractMapping<TItem, TValue> {

  /**
   * One relation: source, label and target.
   */
  static final class Entry<I, V> extends Triple<I, V, I> {
    Entry(I source, V label, I target) {
      super(source, label, target);
    }

    final I getSource() {
      return getFirst();
    }

    final V getLabel() {
      return getSecond();
    }

    final I getTarget() {
      return getThird();
    }
  }

  /**
   * The other end of an entry as seen from one item: the label and the item at the other end
   * (null for an entry without a target).
   */
  static final class Link<I, V> {
    private final V value;
    private final I handle;

    Link(V value, I handle) {
      this.value = value;
      this.handle = handle;
    }

    final V getValue() {
      return value;
    }

    final I getHandle() {
      return handle;
    }
  }

  private final List<Entry<TItem, TValue>> entries = new ArrayList<Entry<TItem, TValue>>();

  /**
   * Gives a mapping with the same entries.
   */
  @Override
  public abstract AbstractMapping<TItem, TValue> clone();

  @Nonnull
  public final Iterable<Entry<TItem, TValue>> entries() {
    return entries;
  }

  public final boolean isEmpty() {
    return entries.isEmpty();
  }

  public final void clear() {
    entries.clear();
  }

  /**
   * Whether the item is the source or the target of an entry.
   */
  public final boolean contains(@Nullable TItem item) {
    for (Entry<TItem, TValue> entry : entries) {
      if (entry.getSource() == item || (item != null && entry.getTarget() == item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The labels of the entries whose source is the item, in the order they were added.
   */
  @Nonnull
  public final Iterable<TValue> getRelated(@Nullable TItem item) {
    List<TValue> result = new ArrayList<TValue>();
    for (Entry<TItem, TValue> entry : entries) {
      if (entry.getSource() == item) {
        result.add(entry.getLabel());
      }
    }
    return result;
  }

  /**
   * Adds an entry. With <code>replace</code>, the entries that had the same source are removed
   * first.
   */
  public final void putEntry(@Nonnull TItem source, @Nullable TValue label, @Nullable TItem target, boolean replace) {
    if (replace) {
      for (Iterator<Entry<TItem, TValue>> it = entries.iterator(); it.hasNext(); ) {
        if (it.next().getSource() == source) {
          it.remove();
        }
      }
    }
    entries.add(new Entry<TItem, TValue>(source, label, target));
  }

  /** Same as {@link #putEntry}. */
  public final void addEntry(@Nonnull TItem source, @Nullable TValue label, @Nullable TItem target, boolean replace) {
    putEntry(source, label, target, replace);
  }

  /** Same as {@link #putEntry}. */
  public final void update(@Nonnull TItem source, @Nullable TValue label, @Nullable TItem target, boolean replace) {
    putEntry(source, label, target, replace);
  }

  /** Same as {@link #putEntry}. */
  public final void addEdge(@Nonnull TItem source, @Nullable TValue label, @Nullable TItem target, boolean replace) {
    putEntry(source, label, target, replace);
  }

  /** Sets the relation of the item without a target, replacing its earlier one. */
  public final void setLabel(@Nonnull TItem item, @Nullable TValue label) {
    removeEntries(item, null);
    entries.add(new Entry<TItem, TValue>(item, label, null));
  }

  /** Sets the relation between source and target, replacing the earlier ones between them. */
  public final void setEdge(@Nonnull TItem source, @Nullable TValue label, @Nonnull TItem target) {
    removeEntries(source, target);
    entries.add(new Entry<TItem, TValue>(source, label, target));
  }

  private void removeEntries(TItem source, TItem target) {
    for (Iterator<Entry<TItem, TValue>> it = entries.iterator(); it.hasNext(); ) {
      Entry<TItem, TValue> entry = it.next();
      if (entry.getSource() == source && entry.getTarget() == target) {
        it.remove();
      }
    }
  }

  /** The labels of the entries from source to target. */
  @Nonnull
  public final Iterable<TValue> edgesBetween(@Nullable TItem source, @Nullable TItem target) {
    List<TValue> result = new ArrayList<TValue>();
    for (Entry<TItem, TValue> entry : entries) {
      if (entry.getSource() == source && entry.getTarget() == target) {
        result.add(entry.getLabel());
      }
    }
    return result;
  }

  /** The entries whose source is the item, each as its label and target. */
  @Nonnull
  public final Iterable<Link<TItem, TValue>> outgoing(@Nullable TItem item) {
    List<Link<TItem, TValue>> result = new ArrayList<Link<TItem, TValue>>();
    for (Entry<TItem, TValue> entry : entries) {
      if (entry.getSource() == item) {
        result.add(new Link<TItem, TValue>(entry.getLabel(), entry.getTarget()));
      }
    }
    return result;
  }

  /** The entries whose target is the item, each as its label and source. */
  @Nonnull
  public final Iterable<Link<TItem, TValue>> incoming(@Nullable TItem item) {
    List<Link<TItem, TValue>> result = new ArrayList<Link<TItem, TValue>>();
    for (Entry<TItem, TValue> entry : entries) {
      if (item != null && entry.getTarget() == item) {
        result.add(new Link<TItem, TValue>(entry.getLabel(), entry.getSource()));
      }
    }
    return result;
  }

  /** Removes every entry that has the item at either end. */
  public final void removeItem(@Nullable TItem item) {
    for (Iterator<Entry<TItem, TValue>> it = entries.iterator(); it.hasNext(); ) {
      Entry<TItem, TValue> entry = it.next();
      if (entry.getSource() == item || (item != null && entry.getTarget() == item)) {
        it.remove();
      }
    }
  }

  /** Same as {@link #getRelated}. */
  @Nonnull
  public final Iterable<TValue> labels(@Nullable TItem item) {
    return getRelated(item);
  }

  /**
   * Lets the entries of one item refer to another item instead.
   */
  final void moveEdges(@Nonnull TItem from, @Nonnull TItem to) {
    for (int i = 0; i < entries.size(); i++) {
      Entry<TItem, TValue> entry = entries.get(i);
      if (entry.getSource() == from || entry.getTarget() == from) {
        TItem source = entry.getSource() == from ? to : entry.getSource();
        TItem target = entry.getTarget() == from ? to : entry.getTarget();
        entries.set(i, new Entry<TItem, TValue>(source, entry.getLabel(), target));
      }
    }
  }

  /**
   * Creates a value for each of the given items and copies into <code>target</code> the entries
   * between these items, with each item replaced by its value. Entries that refer to other items
   * are not copied.
   *
   * @return the value of each item
   */
  @Nonnull
  protected final <V> ValueMap2<TItem, V> fill(@Nonnull Class<V> type, @Nonnull Iterable<TItem> items,
      @Nonnull Supplier<V> create, @Nonnull AbstractMapping<V, TValue> target) {
    ValueMap2<TItem, V> values = ValueMaps.withDefault(type, null);
    Map<TItem, V> known = new HashMap<TItem, V>();
    for (TItem item : items) {
      V value = create.get();
      values.put2(item, value);
      known.put(item, value);
    }
    copyEntries(known, target);
    return values;
  }

  /**
   * Creates a value for each item of an entry and copies all entries into <code>target</code>, with
   * each item replaced by its value.
   */
  protected final <V> void fill(@Nonnull AbstractMapping<V, TValue> target, @Nonnull Function<TItem, V> create) {
    Map<TItem, V> known = new HashMap<TItem, V>();
    for (Entry<TItem, TValue> entry : entries) {
      known.computeIfAbsent(entry.getSource(), create);
      if (entry.getTarget() != null) {
        known.computeIfAbsent(entry.getTarget(), create);
      }
    }
    copyEntries(known, target);
  }

  private <V> void copyEntries(Map<TItem, V> known, AbstractMapping<V, TValue> target) {
    for (Entry<TItem, TValue> entry : entries) {
      V source = known.get(entry.getSource());
      V other = entry.getTarget() != null ? known.get(entry.getTarget()) : null;
      if (source != null && (entry.getTarget() == null || other != null)) {
        target.putEntry(source, entry.getLabel(), other, false);
      }
    }
  }
}
