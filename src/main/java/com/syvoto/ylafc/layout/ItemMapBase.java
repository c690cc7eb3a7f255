package com.syvoto.ylafc.layout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Records actions on items: an action on a set of items, or an action between two sets (an edge
 * action between two single items, a split action between a left and a right set). The records
 * can be carried over to another mapper whose items stand for these items.
 *
 * @param <TItem> the item type
 * @param <TAction> the action type
 */
public class ItemMapBase<TItem, TAction> {

  /** One recorded action with the items on its first and its second side. */
  private static final class Entry<TItem, TAction> {
    final List<TItem> first;
    final TAction action;
    final List<TItem> second;

    Entry(List<TItem> first, TAction action, List<TItem> second) {
      this.first = first;
      this.action = action;
      this.second = second;
    }
  }

  private final Class<TAction> actionType;
  private final ArrayList<Entry<TItem, TAction>> entries = new ArrayList<>();
  private final LinkedHashSet<TItem> items = new LinkedHashSet<>();

  protected ItemMapBase(Class<TAction> actionType) {
    this.actionType = actionType;
  }

  private List<TItem> collect(Iterable<? extends TItem> source) {
    ArrayList<TItem> list = new ArrayList<>();
    if (source != null) {
      for (TItem item : source) {
        list.add(item);
        items.add(item);
      }
    }
    return list;
  }

  private List<TItem> single(TItem item) {
    ArrayList<TItem> list = new ArrayList<>();
    list.add(item);
    items.add(item);
    return list;
  }

  /** Records an action on the given items. */
  public final void addAction(Iterable<? extends TItem> targets, TAction action) {
    entries.add(new Entry<>(collect(targets), actionType.cast(action), new ArrayList<>()));
  }

  /** Records an action between two items. */
  public final void addEdgeAction(TItem source, TAction action, TItem target) {
    entries.add(new Entry<>(single(source), actionType.cast(action), single(target)));
  }

  /** Records an action between a left and a right set of items. */
  public final void addSplitAction(Iterable<? extends TItem> left, TAction action,
      Iterable<? extends TItem> right) {
    entries.add(new Entry<>(collect(left), actionType.cast(action), collect(right)));
  }

  /** The recorded actions in order, each with the items on its first and its second side. */
  public final List<Triple<List<TItem>, TAction, List<TItem>>> getEntries() {
    List<Triple<List<TItem>, TAction, List<TItem>>> result = new ArrayList<>();
    for (Entry<TItem, TAction> entry : entries) {
      result.add(new Triple<>(entry.first, entry.action, entry.second));
    }
    return result;
  }

  /**
   * Gives each of the items a new value from the factory, carries every record over to the target
   * with the items replaced by their values, and returns the item-to-value map.
   */
  protected final <V> ValueMap2<TItem, V> createMap(Class<V> type, Iterable<TItem> mapped,
      Supplier<V> factory, ItemMapBase<V, TAction> target) {
    ValueMap2<TItem, V> map = ValueMaps.withDefault(type, null);
    for (TItem item : mapped) {
      map.put2(item, factory.get());
    }
    carryOver(target, map::get2);
    return map;
  }

  /**
   * Gives each recorded item a new value from the function and carries every record over to the
   * target with the items replaced by their values.
   */
  protected final <V> void populate(ItemMapBase<V, TAction> target, Function<TItem, V> factory) {
    ValueMap2<TItem, V> map = ValueMaps.withDefault((Class<V>) (Class<?>) Object.class, null);
    for (TItem item : items) {
      map.put2(item, factory.apply(item));
    }
    carryOver(target, map::get2);
  }

  private <V> void carryOver(ItemMapBase<V, TAction> target, Function<TItem, V> valueOf) {
    for (Entry<TItem, TAction> entry : entries) {
      List<V> first = target.mapAll(entry.first, valueOf);
      List<V> second = target.mapAll(entry.second, valueOf);
      if (first != null && second != null) {
        target.entries.add(new Entry<>(first, entry.action, second));
      }
    }
  }

  /** The values of the items, or null where an item has no value. */
  private <S> List<TItem> mapAll(List<S> source, Function<S, TItem> valueOf) {
    ArrayList<TItem> list = new ArrayList<>();
    for (S s : source) {
      TItem value = valueOf.apply(s);
      if (value == null) {
        return null;
      }
      list.add(value);
      items.add(value);
    }
    return list;
  }
}
