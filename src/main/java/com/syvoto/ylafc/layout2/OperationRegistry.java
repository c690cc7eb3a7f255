package com.syvoto.ylafc.layout2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout.ItemMapBase;
import com.syvoto.ylafc.util.BiMap;
import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Records operations on items. Each item is given a reference the first time an operation names
 * it, and the operations are recorded on the references in a mapper, so that they outlive the
 * items: a mapper restored from the references stored for another graph gives the same
 * operations for that graph's items.
 *
 * @param <TItem> the item type
 * @param <TRef> the reference type
 * @param <TAction> the operation type
 */
public final class OperationRegistry<TItem, TRef, TAction> {

  private final Class<TItem> itemType;
  private final Class<TRef> refType;
  private final Class<TAction> actionType;
  private final ItemMapBase<TRef, TAction> mapper;
  private final BiMap<TItem, TRef> refs;
  private final Function<TItem, TRef> refFactory;

  /**
   * @param mapper records the operations on the references
   * @param refs the reference of each item named so far; new references are added to it
   * @param refFactory creates the reference of an item that has none yet
   */
  public OperationRegistry(@Nonnull Class<TItem> itemType, @Nonnull Class<TRef> refType,
      @Nonnull Class<TAction> actionType, @Nonnull ItemMapBase<TRef, TAction> mapper,
      @Nonnull BiMap<TItem, TRef> refs, @Nonnull Function<TItem, TRef> refFactory) {
    this.itemType = itemType;
    this.refType = refType;
    this.actionType = actionType;
    this.mapper = mapper;
    this.refs = refs;
    this.refFactory = refFactory;
  }

  /**
   * Restores the references stored in the map for the items into refs and returns the mapper that
   * holds their operations (mapperOf gives it for a reference); null when no item has a reference.
   */
  @Nullable
  public static <TItem, TRef, TMapper> TMapper restoreMapper(@Nonnull Iterable<TItem> items,
      @Nonnull ValueMap2<TItem, TRef> map, @Nonnull BiMap<TItem, TRef> refs,
      @Nonnull Function<TRef, TMapper> mapperOf) {
    TMapper result = null;
    for (TItem item : items) {
      TRef ref = map.get2(item);
      if (ref == null) {
        continue;
      }
      refs.putBoth(item, ref);
      if (result == null) {
        result = mapperOf.apply(ref);
      }
    }
    return result;
  }

  /** The reference of the item, created and stored when the item has none yet. */
  private TRef refOf(TItem item) {
    TRef ref = refs.getForward(item);
    if (ref == null) {
      ref = refType.cast(refFactory.apply(item));
      refs.putBoth(item, ref);
    }
    return ref;
  }

  private List<TRef> refsOf(Iterable<TItem> items) {
    List<TRef> result = new ArrayList<>();
    for (TItem item : items) {
      result.add(refOf(item));
    }
    return result;
  }

  /** The items of the references; references whose item is not known are left out. */
  private Collection<TItem> itemsOf(List<TRef> refList) {
    List<TItem> result = new ArrayList<>();
    for (TRef ref : refList) {
      TItem item = refs.getInverse(ref);
      if (item != null) {
        result.add(itemType.cast(item));
      }
    }
    return result;
  }

  /** Records the operation on the item. */
  public void add(@Nonnull TItem item, @Nonnull TAction action) {
    mapper.addAction(Collections.singletonList(refOf(item)), actionType.cast(action));
  }

  /** Records an operation that names no items. */
  public void addGeneral(@Nonnull TAction action) {
    mapper.addAction(Collections.<TRef>emptyList(), actionType.cast(action));
  }

  /**
   * Records the operation on the items; with others it is recorded between the items and the
   * others.
   */
  public void addGroup(@Nonnull Iterable<TItem> items, @Nonnull TAction action, @Nullable Iterable<TItem> others) {
    if (others == null) {
      mapper.addAction(refsOf(items), actionType.cast(action));
    } else {
      mapper.addSplitAction(refsOf(items), actionType.cast(action), refsOf(others));
    }
  }

  /** Records the operation between the item and the other item. */
  public void addRelative(@Nonnull TItem item, @Nonnull TAction action, @Nonnull TItem other) {
    mapper.addEdgeAction(refOf(item), actionType.cast(action), refOf(other));
  }

  /**
   * The recorded operations in order, each with the items on its first and its second side (empty
   * when the operation has no second side).
   */
  @Nonnull
  public List<Triple<Collection<TItem>, TAction, Collection<TItem>>> entries() {
    List<Triple<Collection<TItem>, TAction, Collection<TItem>>> result = new ArrayList<>();
    for (Triple<List<TRef>, TAction, List<TRef>> entry : mapper.getEntries()) {
      result.add(new Triple<>(itemsOf(entry.getFirst()), entry.getSecond(), itemsOf(entry.getThird())));
    }
    return result;
  }

  /** Whether any operation is recorded. */
  public boolean hasEntries() {
    return !mapper.getEntries().isEmpty();
  }

  /** Whether a recorded operation names the item. */
  public boolean contains(@Nonnull TItem item) {
    TRef ref = refs.getForward(item);
    if (ref == null) {
      return false;
    }
    for (Triple<List<TRef>, TAction, List<TRef>> entry : mapper.getEntries()) {
      if (entry.getFirst().contains(ref) || entry.getThird().contains(ref)) {
        return true;
      }
    }
    return false;
  }
}
