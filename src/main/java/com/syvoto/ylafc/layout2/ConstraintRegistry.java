package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.BiMap;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.Triple;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Generic helper to support adding constraints expressed as an element, predicate, items triplet.
 Each item is mapped to one constraint element, on which the relations are stored.
 */
@ApiMarker
@Deprecated
public final class ConstraintRegistry<TItem, TConstraintElement, TPredicate> {
  /**
   * Relations are stored between constraint elements, never between items; itemToElement
   * translates both ways.
   */
  final ConstraintStore<TConstraintElement, TPredicate> store;

  /** Mapping TItem ↔ TConstraintElement, each TConstraintElement occurs exactly once */
  final BiMap<TItem, TConstraintElement> itemToElement;
  private final java.lang.Class<TItem> itemClass;
  private final java.lang.Class<TConstraintElement> constraintClass;
  private final java.lang.Class<TPredicate> predicateClass;
  final ConstraintFactory<TItem, TConstraintElement, TPredicate> factory;


  /**
   * Returns all relation entries, translated back to items.
   * @return triples of left items, predicate and right items
   */
  @ApiMarker
  @Deprecated
  public final Iterable<Triple<java.util.Collection<TItem>, TPredicate, java.util.Collection<TItem>>> entries() {
    // Entries are stored on elements, so each one is translated back to items before it is
    // returned.
    Iterable<Triple<java.util.Collection<TConstraintElement>, TPredicate, java.util.Collection<TConstraintElement>>> src = this.store.getEntries();
    Iterable<Triple<java.util.Collection<TItem>, TPredicate, java.util.Collection<TItem>>> mapped = com.syvoto.ylafc.util.CollectionUtils.map(src, this::toItemTriple);
    // toItemTriple returns null when one side has no registered item left; such entries are
    // dropped here.
    return com.syvoto.ylafc.util.CollectionUtils.filter(mapped, (Function<Triple<java.util.Collection<TItem>, TPredicate, java.util.Collection<TItem>>, Boolean>)(a -> a != null));
  }

  /**
   * Returns null if the left side maps to no item, or if a non-null right side maps to no item.
   * For example, left {e1, e2} with only e2 registered yields a one-item left list.
   */
  private Triple<java.util.Collection<TItem>, TPredicate, java.util.Collection<TItem>> toItemTriple(Triple<java.util.Collection<TConstraintElement>, TPredicate, java.util.Collection<TConstraintElement>> src) {
    Collection<TConstraintElement> left = src.getFirst();
    TPredicate predicate = src.getSecond();
    ArrayList<TItem> items = new ArrayList<TItem>();
    for (TConstraintElement e : left) {
      TItem item = itemToElement.inverse().get(e);
      if (item != null){
        items.add(item);
      }
    }
    if (items.size() == 0){
      return null;
    }
    Collection<TConstraintElement> other = src.getThird();
    // A null right side is kept as null, so one-sided relations survive translation.
    if (other == null) {
      return Triple.of(items, predicate, (Collection<TItem>) null);
    }
    ArrayList<TItem> otherItems = new ArrayList<TItem>();
    for (TConstraintElement e : other) {
      TItem item = itemToElement.inverse().get(e);
      if (item != null){
        otherItems.add(item);
      }
    }
    if (otherItems.size() == 0){
      return null;
    }
    return Triple.of(items, predicate, otherItems);
  }

  /**
   * Returns null if a non-null target collection maps to no registered item; a null collection is
   * passed through.
   */
  private Pair<TPredicate, Collection<TItem>> toItemPair(Pair<TPredicate, Collection<TConstraintElement>> src) {
    TPredicate predicate = src.getFirst();
    Collection<TConstraintElement> other = src.getSecond();
    if (other == null) {
      return Pair.of(predicate,(Collection<TItem>) null);
    }
    ArrayList<TItem> items = new ArrayList<TItem>();
    for (TConstraintElement e : other) {
      TItem target = itemToElement.inverse().get(e);
      if (target != null) {
        items.add(target);
      }
    }
    if (items.size() == 0) {
      return null;
    }
    return Pair.of(predicate, items);
  }

  @ApiMarker
  @Deprecated
  public interface ConstraintFactory<TItem, TConstraintElement, TPredicate> {
    /**
     * Is called when the first constraint is attached to an item.
     */
    TConstraintElement create(ConstraintStore<TConstraintElement, TPredicate> elementConstraintStore);
  }

  /**
   * Creates a registry; a missing store or item mapping is replaced by a new one.
   */
  @ApiMarker
  @Deprecated
  public ConstraintRegistry(Class<TItem> itemClass,
                            Class<TConstraintElement> constraintElementClass,
                            Class<TPredicate> predicateClass,
                            ConstraintStore<TConstraintElement, TPredicate> store,
                            BiMap<TItem, TConstraintElement> itemToElement,
                            ConstraintFactory<TItem, TConstraintElement, TPredicate> factory){
    this.itemClass = itemClass;
    this.constraintClass = constraintElementClass;
    this.predicateClass = predicateClass;
    // A null store or mapping is replaced by an empty one, so both fields are non-null after
    // construction.
    this.store = (store != null ? store : new ConstraintStore<>(this.predicateClass));
    this.itemToElement = (itemToElement != null ? itemToElement : new BiMap<>(this.itemClass, this.constraintClass));
    this.factory = factory;
  }

  /**
   * Returns `true` if this registry is empty.
   * @return `true` if this registry is empty.
   */
  @ApiMarker
  @Deprecated
  public final boolean isEmpty(){
    return this.store.isEmpty();
  }

  /**
   * 	Returns the relation element for `item`, creating and registering a new one
   * 	if the item has none yet.
   * @param item The current item
   * @return A unique relation element for `item`.
   */
  private TConstraintElement elementFor(TItem item) {
    // The element is created lazily, so the factory runs only for an item's first relation.
    TConstraintElement element = itemToElement.getForward(item);
    if (element == null) {
      element = factory.create(this.store);
      // Registering both directions makes later calls for the same item return the same element.
      itemToElement.putBoth(item, element);
    }
    return element;
  }

  /**
   * Returns all unique relation elements for our relation items `items`.
   * @param items enumeration of relation items for which the relation elements are requested.
   * @return enumeration of unique relation elements for `items`.
   */
  private ArrayList<TConstraintElement> toElements(@Nullable Iterable<TItem> items){
    // Every item passed in gets an element, creating and registering one if needed.
    ArrayList<TConstraintElement> result = new ArrayList<>();
    com.syvoto.ylafc.util.AddAllHelper.addAll(result, com.syvoto.ylafc.util.CollectionUtils.map(items, this::elementFor));
    return result;
  }

  /**
   * Adds a relation `item1, predicate, item2` to this registry.
   * @param item1 The first args of the relation.
   * @param predicate The relation itself.
   * @param item2 The second args of the relation.
   */
  @ApiMarker
  @Deprecated
  @SuppressWarnings("unchecked")
  public final void addRelation(@Nonnull TItem item1, TPredicate predicate, @Nullable TItem item2) {
    addRelations(com.syvoto.ylafc.util.Adapters.asIterable((TItem[]) new Object[]{item1}), predicate, item2 != null ? com.syvoto.ylafc.util.Adapters.asIterable((TItem[]) new Object[]{item2}) : null);
  }

  @ApiMarker
  @Deprecated
  public final void addRelations(@Nonnull Iterable<TItem> left, TPredicate predicate, @Nullable Iterable<TItem> right) {
    // Left items are given elements before the right side is inspected, so even an unlink
    // registers them.
    ArrayList<TConstraintElement> lefteles = toElements(left);
    // A null right side removes the left elements' links for the predicate instead of adding a
    // link.
    if (right == null) {
      this.store.unlink(lefteles, predicate);
      return;
    }
    ArrayList<TConstraintElement> righteles = (right != null ? toElements(right) : null);
    this.store.link(lefteles, predicate, righteles);
  }

  final Iterable<Pair<TPredicate, java.util.Collection<TItem>>> constraintsOf(TItem item) {
    TConstraintElement element = itemToElement.get(item);
    if (element != null) {
      Iterable<Pair<TPredicate, Collection<TConstraintElement>>> lst = this.store.pairsOf(element);
      // Mapped pairs are not filtered here, so the result can hold null where no registered item
      // remains; itemConstraintsOf drops those.
      return com.syvoto.ylafc.util.CollectionUtils.map(lst, this::toItemPair);
    }
    return com.syvoto.ylafc.util.EmptyList.empty();
  }

  final Iterable<Pair<TPredicate, java.util.Collection<TItem>>> itemConstraintsOf(TItem item) {
    TConstraintElement element = itemToElement.get(item);
    if (element != null) {
      Iterable<Pair<TPredicate, Collection<TConstraintElement>>> lst = this.store.pairsOf(element);
      Iterable<Pair<TPredicate, Collection<TItem>>> mp = com.syvoto.ylafc.util.CollectionUtils.map(lst, this::toItemPair);
      // Pairs whose targets map to no registered item come back as null and are removed here.
      return com.syvoto.ylafc.util.CollectionUtils.filter(mp, (Function<Pair<TPredicate, Collection<TItem>>, Boolean>)(a -> a != null));
    }
    return com.syvoto.ylafc.util.EmptyList.empty();
  }

  final Iterable<TPredicate> predicatesBetween(TItem item1, TItem item2) {
    TConstraintElement ele1 = itemToElement.get(item1);
    TConstraintElement ele2 = itemToElement.get(item2);
    // Both items need an element; if either has never been used in a relation, the result is
    // empty.
    if (ele1 != null && ele2 != null) {
      return store.predicatesBetween(ele1, ele2);
    }
    return com.syvoto.ylafc.util.EmptyList.empty();
  }

  final Iterable<TPredicate> predicatesOf(TItem item) {
    TConstraintElement element = itemToElement.get(item);
    if (element != null) {
      return this.store.predicatesOf(element);
    }
    return com.syvoto.ylafc.util.EmptyList.empty();
  }

  /**
   * Returns whether there are relation instructions referring to `item`.
   * @param item The item under request
   * @return Returns whether there are relation instructions referring to `item`.
   */
  @ApiMarker
  @Deprecated
  public final boolean hasConstraints(TItem item) {
    TConstraintElement element = this.itemToElement.get(item);
    // An item keeps its element after removeItem, but the element is no longer in the store, so
    // this then returns false.
    return element != null && this.store.contains(element);
  }

  /**
   * Removes the relation element of `item` from the store.
   * @param item The item under request.
   */
  final void removeItem(TItem item) {
    TConstraintElement element = itemToElement.get(item);
    if (element != null) {
      // Only the store is changed; the item-to-element mapping stays, so a later relation for the
      // item reuses the same element.
      this.store.removeElement(element);
    }
  }

  /**
   * Sets the relation `item, predicate, item2`.
   * @param item The item under request.
   * @param predicate The relation itself.
   * @param item2 second item of the relation.
   */
  final void setRelation(@Nonnull TItem item, @Nonnull TPredicate predicate, @Nullable TItem item2) {
    TConstraintElement ele1 = this.itemToElement.get(item);
    TConstraintElement ele2 = item2 != null ? this.itemToElement.get(item2) : null;
    this.store.set(ele1, predicate, ele2);
  }

  /**
   * Removes the given `predicate` from the relations of `item`.
   * @param item The item under request.
   * @param predicate The relation type.
   */
  @ApiMarker
  @Deprecated
  public final void removeRelation(TItem item, TPredicate predicate) {
    TConstraintElement element = this.itemToElement.get(item);
    this.store.unlinkPredicate(element, predicate);
  }


  /**
   * Removes the given `predicate` from this registry.
   * @param predicate the constraint type
   */
  @ApiMarker
  @Deprecated
  public final void removePredicate(TPredicate predicate) {
    this.store.removePredicate(predicate);
  }

  /**
   * Looks up the constraint element of each of the `items`, registers it in `itemToElement`
   * and returns the conversion of the last element found.
   * @param items            The items for which relation elements are requested.
   * @param itemToPartition  The mapping from items to their constraint elements.
   * @param itemToElement    The mapping from items to an element.
   * @param convertConstraints Function used to convert a constraint element to type TLocalConstraint.
   */
  @Nullable
  @ApiMarker
  @Deprecated
  public static <TLocalItem extends TItem, TLocalConstraints, TItem, TConstraintElement> TLocalConstraints collect(Iterable<TLocalItem> items,
                                                                                                                  ValueMap2<TLocalItem, TConstraintElement> itemToPartition,
                                                                                                                  BiMap<TItem, TConstraintElement> itemToElement,
                                                                                                                  Function<TConstraintElement, TLocalConstraints> convertConstraints) {
    // A null items argument returns null without touching the maps.
    if (items != null) {
      TLocalConstraints last = null;
      for (TLocalItem item : items) {
        // Items with no element in itemToPartition are skipped and not registered.
        TConstraintElement element = itemToPartition.get(item);
        if (element != null) {
          // Each found element overwrites the previous result, so only the last item with an
          // element decides the return value.
          last = convertConstraints.apply(element);
          itemToElement.putBoth(item, element);
        }
      }
      return last;
    }
    return null;
  }
}
