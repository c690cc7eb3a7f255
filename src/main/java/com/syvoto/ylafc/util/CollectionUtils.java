package com.syvoto.ylafc.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers over iterables. {@code map}, {@code filter}, {@code take}, {@code skip} and the
 * other view methods are lazy: they read their source each time they are iterated.
 */
public final class CollectionUtils {
  private CollectionUtils() {
  }

  // ---- arrays

  /** Copies the items into a new array of the given component type. */
  @SuppressWarnings("unchecked")
  @Nonnull
  public static <T> T[] toArray(@Nonnull Class<T> type, @Nonnull Iterable<? extends T> items) {
    final ArrayList<T> list = toArrayList(items);
    return list.toArray((T[]) Array.newInstance(type, list.size()));
  }

  /**
   * Copies size items into the given array, or into a new array of its type when it is too
   * short; a longer array gets a null after the last item.
   */
  @SuppressWarnings("unchecked")
  @Nonnull
  public static <K> K[] toArray(@Nonnull Iterable<?> items, int size, @Nonnull K[] array) {
    final K[] result = array.length >= size
        ? array : (K[]) Array.newInstance(array.getClass().getComponentType(), size);
    int i = 0;
    for (Object item : items) {
      if (i == size) {
        break;
      }
      result[i++] = (K) item;
    }
    if (result.length > i) {
      result[i] = null;
    }
    return result;
  }

  // ---- copies

  @Nonnull
  public static <T> ArrayList<T> toArrayList(@Nonnull Iterable<? extends T> items) {
    if (items instanceof Collection) {
      return new ArrayList<T>((Collection<? extends T>) items);
    }
    final ArrayList<T> result = new ArrayList<>();
    for (T item : items) {
      result.add(item);
    }
    return result;
  }

  @Nonnull
  public static <T> ArrayList<T> toList(@Nonnull Iterable<? extends T> items) {
    return toArrayList(items);
  }

  @Nonnull
  public static <T> ArrayList<T> copyToList(@Nonnull Iterable<? extends T> items) {
    return toArrayList(items);
  }

  /** Copies the items into a new {@link NodeList}. */
  @Nonnull
  public static <T> NodeList<T> toList(@Nonnull Class<T> type, @Nonnull Iterable<? extends T> items) {
    return new NodeList<T>(items);
  }

  @Nonnull
  public static <T> NodeList<T> collect(@Nonnull Class<T> type, @Nonnull Iterable<? extends T> items) {
    return toList(type, items);
  }

  @Nonnull
  public static <T> HashSet<T> toHashSet(@Nonnull Iterable<? extends T> items) {
    if (items instanceof Collection) {
      return new HashSet<T>((Collection<? extends T>) items);
    }
    final HashSet<T> result = new HashSet<>();
    for (T item : items) {
      result.add(item);
    }
    return result;
  }

  @Nonnull
  public static <T> HashSet<T> toSet(@Nonnull Iterable<? extends T> items) {
    return toHashSet(items);
  }

  @Nonnull
  public static <T> HashSet<T> newHashSet(@Nonnull Iterable<? extends T> items) {
    return toHashSet(items);
  }

  /**
   * Returns a collection with fast {@code contains} holding the items: the collection itself if
   * it is a set, otherwise a hash set copy.
   */
  @Nonnull
  public static <T> Collection<T> toLookupSet(@Nonnull Collection<T> items) {
    return items instanceof Set ? items : new HashSet<T>(items);
  }

  @Nonnull
  public static <T> HashSet<T> copyOf(@Nonnull Set<? extends T> items) {
    return new HashSet<T>(items);
  }

  @Nonnull
  public static <T> NodeList<T> copyOf(@Nonnull NodeList<? extends T> items) {
    return new NodeList<T>(items);
  }

  @Nonnull
  public static <T> ArrayList<T> copyOf(@Nonnull Iterable<? extends T> items) {
    return toArrayList(items);
  }

  /** Returns a read-only view of the items: its iterators do not support remove. */
  @Nonnull
  public static <T> ElementIterable<T> unmodifiableView(@Nonnull Iterable<? extends T> items) {
    return () -> new Iterator<T>() {
      private final Iterator<? extends T> it = items.iterator();

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public T next() {
        return it.next();
      }
    };
  }

  /** Adds the items to the target collection; returns whether it changed. */
  public static <T> boolean addAll(@Nonnull Collection<T> target, @Nonnull Iterable<? extends T> items) {
    boolean changed = false;
    for (T item : items) {
      changed |= target.add(item);
    }
    return changed;
  }

  public static <T> void appendItems(@Nonnull Collection<T> target, @Nonnull Iterable<? extends T> items) {
    addAll(target, items);
  }

  // ---- queries

  public static boolean isEmpty(@Nullable Iterable<?> items) {
    if (items == null) {
      return true;
    }
    if (items instanceof Collection) {
      return ((Collection<?>) items).isEmpty();
    }
    return !items.iterator().hasNext();
  }

  public static boolean isNotEmpty(@Nullable Iterable<?> items) {
    return !isEmpty(items);
  }

  public static boolean contains(@Nonnull Iterable<?> items, Object item) {
    if (items instanceof Collection) {
      return ((Collection<?>) items).contains(item);
    }
    for (Object o : items) {
      if (Objects.equals(o, item)) {
        return true;
      }
    }
    return false;
  }

  public static int count(@Nonnull Iterable<?> items) {
    if (items instanceof Collection) {
      return ((Collection<?>) items).size();
    }
    int n = 0;
    for (Iterator<?> it = items.iterator(); it.hasNext(); it.next()) {
      n++;
    }
    return n;
  }

  public static <T> int count(@Nonnull Iterable<T> items, @Nonnull Predicate<? super T> predicate) {
    int n = 0;
    for (T item : items) {
      if (predicate.test(item)) {
        n++;
      }
    }
    return n;
  }

  public static <T> int countMatching(@Nonnull Iterable<T> items, @Nonnull Predicate<? super T> predicate) {
    return count(items, predicate);
  }

  public static <T> boolean anyMatch(@Nonnull Iterable<T> items, @Nonnull Predicate<? super T> predicate) {
    for (T item : items) {
      if (predicate.test(item)) {
        return true;
      }
    }
    return false;
  }

  public static <T> boolean any(@Nonnull Iterable<T> items, @Nonnull Predicate<? super T> predicate) {
    return anyMatch(items, predicate);
  }

  /** Returns the first item matching the predicate, or null. */
  @Nullable
  public static <T> T find(@Nonnull Iterable<T> items, @Nonnull Predicate<? super T> predicate) {
    for (T item : items) {
      if (predicate.test(item)) {
        return item;
      }
    }
    return null;
  }

  /** Returns the first item; throws if there is none. */
  public static <T> T first(@Nonnull Iterable<T> items) {
    final Iterator<T> it = items.iterator();
    if (!it.hasNext()) {
      throw new NoSuchElementException();
    }
    return it.next();
  }

  public static <T> T getFirst(@Nonnull Iterable<T> items) {
    return first(items);
  }

  /** Returns the first item or null if there is none. */
  @Nullable
  public static <T> T firstOf(@Nonnull Iterable<T> items) {
    final Iterator<T> it = items.iterator();
    return it.hasNext() ? it.next() : null;
  }

  /** Returns the last item; throws if there is none. */
  public static <T> T last(@Nonnull Iterable<T> items) {
    if (items instanceof List) {
      final List<T> list = (List<T>) items;
      if (list.isEmpty()) {
        throw new NoSuchElementException();
      }
      return list.get(list.size() - 1);
    }
    if (items instanceof NodeList) {
      return ((NodeList<T>) items).last();
    }
    final Iterator<T> it = items.iterator();
    if (!it.hasNext()) {
      throw new NoSuchElementException();
    }
    T result = it.next();
    while (it.hasNext()) {
      result = it.next();
    }
    return result;
  }

  public static <T> T getLast(@Nonnull Iterable<T> items) {
    return last(items);
  }

  /** Compares two lists element by element. */
  public static boolean equalLists(@Nullable List<?> a, @Nullable List<?> b) {
    return Objects.equals(a, b);
  }

  /** Returns whether the items hold a value, that is a non-null element. */
  public static boolean containsStyledValue(@Nullable Iterable<?> items) {
    if (items != null) {
      for (Object item : items) {
        if (item != null) {
          return true;
        }
      }
    }
    return false;
  }

  public static int toInt(@Nullable Number value) {
    return value != null ? value.intValue() : 0;
  }

  // ---- numbers

  public static double sum(@Nonnull Iterable<? extends Number> values) {
    double sum = 0;
    for (Number v : values) {
      sum += v.doubleValue();
    }
    return sum;
  }

  public static <T> int sum(@Nonnull Iterable<T> items, @Nonnull ToIntFunction<? super T> value) {
    int sum = 0;
    for (T item : items) {
      sum += value.applyAsInt(item);
    }
    return sum;
  }

  public static <T> int sumIntsBy(@Nonnull Iterable<T> items, @Nonnull ToIntFunction<? super T> value) {
    return sum(items, value);
  }

  public static <T> double sumDoublesBy(@Nonnull Iterable<T> items, @Nonnull ToDoubleFunction<? super T> value) {
    double sum = 0;
    for (T item : items) {
      sum += value.applyAsDouble(item);
    }
    return sum;
  }

  /** Returns the largest value; throws if there is none. */
  public static double max(@Nonnull Iterable<? extends Number> values) {
    final Iterator<? extends Number> it = values.iterator();
    if (!it.hasNext()) {
      throw new NoSuchElementException();
    }
    double max = it.next().doubleValue();
    while (it.hasNext()) {
      max = Math.max(max, it.next().doubleValue());
    }
    return max;
  }

  /** Returns the largest value of the items; throws if there is none. */
  public static <T> int max(@Nonnull Iterable<T> items, @Nonnull ToIntFunction<? super T> value) {
    final Iterator<T> it = items.iterator();
    if (!it.hasNext()) {
      throw new NoSuchElementException();
    }
    int max = value.applyAsInt(it.next());
    while (it.hasNext()) {
      max = Math.max(max, value.applyAsInt(it.next()));
    }
    return max;
  }

  /** Returns the largest value of the items; throws if there is none. */
  public static <T> double maxOf(@Nonnull Iterable<T> items, @Nonnull ToDoubleFunction<? super T> value) {
    final Iterator<T> it = items.iterator();
    if (!it.hasNext()) {
      throw new NoSuchElementException();
    }
    double max = value.applyAsDouble(it.next());
    while (it.hasNext()) {
      max = Math.max(max, value.applyAsDouble(it.next()));
    }
    return max;
  }

  // ---- lazy views

  /** Returns a view of the items mapped by the function. */
  @Nonnull
  public static <T, R> ElementIterable<R> map(@Nonnull Iterable<T> items,
      @Nonnull Function<? super T, ? extends R> function) {
    return () -> new Iterator<R>() {
      private final Iterator<T> it = items.iterator();

      @Override
      public boolean hasNext() {
        return it.hasNext();
      }

      @Override
      public R next() {
        return function.apply(it.next());
      }
    };
  }

  @Nonnull
  public static <T, R> ElementIterable<R> transform(@Nonnull Iterable<T> items,
      @Nonnull Function<? super T, ? extends R> function) {
    return map(items, function);
  }

  /** Maps the items into a new list. */
  @Nonnull
  public static <T, R> ArrayList<R> mapList(@Nonnull Iterable<T> items,
      @Nonnull Function<? super T, ? extends R> function) {
    final ArrayList<R> result = new ArrayList<>();
    for (T item : items) {
      result.add(function.apply(item));
    }
    return result;
  }

  /** Returns a view of the items for which the function yields true. */
  @Nonnull
  public static <T> ElementIterable<T> filter(@Nonnull Iterable<T> items,
      @Nonnull Function<? super T, Boolean> condition) {
    return () -> new Iterator<T>() {
      private final Iterator<T> it = items.iterator();
      private T next;
      private boolean ready;

      @Override
      public boolean hasNext() {
        while (!ready && it.hasNext()) {
          final T item = it.next();
          if (Boolean.TRUE.equals(condition.apply(item))) {
            next = item;
            ready = true;
          }
        }
        return ready;
      }

      @Override
      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        ready = false;
        final T item = next;
        next = null;
        return item;
      }
    };
  }

  /** Returns a view of the items of b that are contained in a. */
  @Nonnull
  public static <T> ElementIterable<T> intersect(@Nonnull Iterable<? extends T> a, @Nonnull Iterable<T> b) {
    return filter(b, item -> contains(a, item));
  }

  /** Returns a view of the items of a that are not contained in b. */
  @Nonnull
  public static <T> ElementIterable<T> subtract(@Nonnull Iterable<T> a, @Nonnull Iterable<?> b) {
    return filter(a, item -> !contains(b, item));
  }

  /** Returns a view of the first n items. */
  @Nonnull
  public static <T> ElementIterable<T> take(@Nonnull Iterable<T> items, int n) {
    return () -> new Iterator<T>() {
      private final Iterator<T> it = items.iterator();
      private int left = n;

      @Override
      public boolean hasNext() {
        return left > 0 && it.hasNext();
      }

      @Override
      public T next() {
        if (left <= 0) {
          throw new NoSuchElementException();
        }
        left--;
        return it.next();
      }
    };
  }

  /** Returns a view of the items after the first n. */
  @Nonnull
  public static <T> ElementIterable<T> skip(@Nonnull Iterable<T> items, int n) {
    return () -> {
      final Iterator<T> it = items.iterator();
      for (int i = 0; i < n && it.hasNext(); i++) {
        it.next();
      }
      return it;
    };
  }

  @Nonnull
  public static <T> ElementIterable<T> tail(@Nonnull Iterable<T> items, int n) {
    return skip(items, n);
  }

  @Nonnull
  public static <T> ElementIterable<T> removeRange(@Nonnull Iterable<T> items, int n) {
    return skip(items, n);
  }

  /** Returns a view of the items of a followed by the items of b. */
  @Nonnull
  public static <T> ElementIterable<T> concat(@Nonnull Iterable<? extends T> a, @Nonnull Iterable<? extends T> b) {
    final List<Iterable<? extends T>> parts = new ArrayList<>(2);
    parts.add(a);
    parts.add(b);
    return flatten(parts);
  }

  /** Returns a view of the items of all the given iterables, one after the other. */
  @Nonnull
  public static <T> ElementIterable<T> flatten(@Nonnull Iterable<? extends Iterable<? extends T>> parts) {
    return () -> new Iterator<T>() {
      private final Iterator<? extends Iterable<? extends T>> outer = parts.iterator();
      private Iterator<? extends T> inner = Collections.emptyIterator();

      @Override
      public boolean hasNext() {
        while (!inner.hasNext() && outer.hasNext()) {
          inner = outer.next().iterator();
        }
        return inner.hasNext();
      }

      @Override
      public T next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return inner.next();
      }
    };
  }

  /** Returns a view of the items of the iterables the function gives for each item. */
  @Nonnull
  public static <T, R> ElementIterable<R> flatMap(@Nonnull Iterable<T> items,
      @Nonnull Function<? super T, ? extends Iterable<? extends R>> function) {
    return flatten(map(items, function));
  }
}
