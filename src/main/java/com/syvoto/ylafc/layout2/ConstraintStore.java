package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The relations of a {@link ConstraintRegistry} between constraint elements: each entry links a
 * group of elements (left) by a predicate to another group (right); the right group may be
 * missing for one-sided relations. Entries are kept in the order they were added.
 */
public final class ConstraintStore<TElement, TPredicate> {

  private final Class<TPredicate> predicateClass;

  private final List<Entry<TElement, TPredicate>> entries = new ArrayList<>();

  /** Every element that takes part in some relation, or was linked and not removed since. */
  private final Set<TElement> elements = new LinkedHashSet<>();

  public ConstraintStore(@Nonnull Class<TPredicate> predicateClass) {
    this.predicateClass = predicateClass;
  }

  /** The type of the predicates stored. */
  @Nonnull
  public Class<TPredicate> getPredicateClass() {
    return predicateClass;
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /** Whether the element takes part in this store. */
  public boolean contains(@Nullable TElement element) {
    return element != null && elements.contains(element);
  }

  /** All relations as (left elements, predicate, right elements); the right side may be null. */
  @Nonnull
  public Iterable<Triple<Collection<TElement>, TPredicate, Collection<TElement>>> getEntries() {
    List<Triple<Collection<TElement>, TPredicate, Collection<TElement>>> result = new ArrayList<>(entries.size());
    for (Entry<TElement, TPredicate> entry : entries) {
      result.add(Triple.of(Collections.unmodifiableCollection(entry.left), entry.predicate,
          entry.right != null ? Collections.unmodifiableCollection(entry.right) : null));
    }
    return result;
  }

  /** Adds the relation {@code left predicate right}; a null right side makes a one-sided relation. */
  public void link(@Nonnull Collection<TElement> left, TPredicate predicate, @Nullable Collection<TElement> right) {
    if (left.isEmpty()) {
      return;
    }
    Entry<TElement, TPredicate> entry = new Entry<>(new ArrayList<>(left), predicate,
        right != null ? new ArrayList<>(right) : null);
    entries.add(entry);
    elements.addAll(left);
    if (right != null) {
      elements.addAll(right);
    }
  }

  /** Takes the elements out of the left side of every relation with the predicate. */
  public void unlink(@Nonnull Collection<TElement> left, TPredicate predicate) {
    for (Iterator<Entry<TElement, TPredicate>> it = entries.iterator(); it.hasNext(); ) {
      Entry<TElement, TPredicate> entry = it.next();
      if (Objects.equals(entry.predicate, predicate)) {
        entry.left.removeAll(left);
        if (entry.left.isEmpty()) {
          it.remove();
        }
      }
    }
  }

  /** Takes the element out of the left side of every relation with the predicate. */
  public void unlinkPredicate(@Nullable TElement element, TPredicate predicate) {
    if (element != null) {
      unlink(Collections.singletonList(element), predicate);
    }
  }

  /** Replaces the element's relations of that predicate by the single relation to the other element. */
  public void set(@Nullable TElement element, TPredicate predicate, @Nullable TElement other) {
    if (element == null) {
      return;
    }
    unlinkPredicate(element, predicate);
    link(Collections.singletonList(element), predicate, other != null ? Collections.singletonList(other) : null);
  }

  /** The relations in which the element stands on the left: (predicate, right elements). */
  @Nonnull
  public Iterable<Pair<TPredicate, Collection<TElement>>> pairsOf(@Nullable TElement element) {
    List<Pair<TPredicate, Collection<TElement>>> result = new ArrayList<>();
    for (Entry<TElement, TPredicate> entry : entries) {
      if (entry.left.contains(element)) {
        result.add(Pair.of(entry.predicate, entry.right != null ? Collections.unmodifiableCollection(entry.right) : null));
      }
    }
    return result;
  }

  /** The predicates of the relations from the first element to the second, each once. */
  @Nonnull
  public Iterable<TPredicate> predicatesBetween(@Nullable TElement element, @Nullable TElement other) {
    Set<TPredicate> result = new LinkedHashSet<>();
    for (Entry<TElement, TPredicate> entry : entries) {
      if (entry.right != null && entry.left.contains(element) && entry.right.contains(other)) {
        result.add(entry.predicate);
      }
    }
    return result;
  }

  /** The predicates of the relations in which the element stands on the left, each once. */
  @Nonnull
  public Iterable<TPredicate> predicatesOf(@Nullable TElement element) {
    Set<TPredicate> result = new LinkedHashSet<>();
    for (Entry<TElement, TPredicate> entry : entries) {
      if (entry.left.contains(element)) {
        result.add(entry.predicate);
      }
    }
    return result;
  }

  /** Takes the element out of every relation, on either side; relations left without a side go. */
  public void removeElement(@Nullable TElement element) {
    if (element == null) {
      return;
    }
    elements.remove(element);
    for (Iterator<Entry<TElement, TPredicate>> it = entries.iterator(); it.hasNext(); ) {
      Entry<TElement, TPredicate> entry = it.next();
      entry.left.remove(element);
      boolean rightGone = false;
      if (entry.right != null) {
        entry.right.remove(element);
        rightGone = entry.right.isEmpty();
      }
      if (entry.left.isEmpty() || rightGone) {
        it.remove();
      }
    }
  }

  /** Removes every relation with the predicate. */
  public void removePredicate(TPredicate predicate) {
    entries.removeIf(entry -> Objects.equals(entry.predicate, predicate));
  }

  private static final class Entry<TElement, TPredicate> {
    final List<TElement> left;
    final TPredicate predicate;
    final List<TElement> right;

    Entry(List<TElement> left, TPredicate predicate, List<TElement> right) {
      this.left = left;
      this.predicate = predicate;
      this.right = right;
    }
  }
}
