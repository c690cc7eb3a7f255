package com.syvoto.ylafc.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Bulk operations on collections, iterables and cursors.
 */
public final class AddAllHelper {
  private AddAllHelper() {
  }

  /** Adds all items to the target; returns whether the target changed. */
  public static <T> boolean addAll(@Nonnull Collection<T> target, @Nonnull Iterable<? extends T> items) {
    if (items instanceof Collection) {
      return target.addAll((Collection<? extends T>) items);
    }
    boolean changed = false;
    for (T item : items) {
      changed |= target.add(item);
    }
    return changed;
  }

  /** Returns whether self contains every item. */
  public static boolean containsAll(@Nonnull Iterable<?> self, @Nonnull Iterable<?> items) {
    for (Object item : items) {
      if (!contains(self, item)) {
        return false;
      }
    }
    return true;
  }

  /** Removes every element of self that is contained in items; returns whether self changed. */
  public static boolean removeAll(@Nonnull Iterable<?> self, @Nonnull Iterable<?> items) {
    final HashSet<Object> lookup = new HashSet<>();
    for (Object item : items) {
      lookup.add(item);
    }
    boolean changed = false;
    for (Iterator<?> it = self.iterator(); it.hasNext(); ) {
      if (lookup.contains(it.next())) {
        it.remove();
        changed = true;
      }
    }
    return changed;
  }

  /** Removes every element of self that is not contained in items; returns whether self changed. */
  public static boolean retainAll(@Nonnull Iterable<?> self, @Nonnull Iterable<?> items) {
    final HashSet<Object> lookup = new HashSet<>();
    for (Object item : items) {
      lookup.add(item);
    }
    boolean changed = false;
    for (Iterator<?> it = self.iterator(); it.hasNext(); ) {
      if (!lookup.contains(it.next())) {
        it.remove();
        changed = true;
      }
    }
    return changed;
  }

  private static boolean contains(Iterable<?> self, Object item) {
    if (self instanceof Collection) {
      return ((Collection<?>) self).contains(item);
    }
    for (Object o : self) {
      if (Objects.equals(o, item)) {
        return true;
      }
    }
    return false;
  }

  /** Copies the values of the cursor, from its next position on, into a new array of the given size. */
  @Nonnull
  public static Object[] toArray(@Nonnull Cursor3<?> cursor, int size) {
    return toArray(cursor, size, new Object[size]);
  }

  /**
   * Copies at most size values of the cursor into the array, or into a new array of its type when
   * it is too short.
   */
  @SuppressWarnings("unchecked")
  @Nonnull
  public static <E> E[] toArray(@Nonnull Cursor3<?> cursor, int size, @Nonnull E[] result) {
    final E[] array = result.length >= size
        ? result : (E[]) Array.newInstance(result.getClass().getComponentType(), size);
    int i = 0;
    while (i < size && cursor.advance()) {
      array[i++] = (E) cursor.current();
    }
    return array;
  }

  /** Returns a cursor over the items; {@link Cursor#reset()} starts a new pass. */
  @Nonnull
  public static <T> Cursor<T> toCursor(@Nonnull Iterable<T> items) {
    return new IterableCursor<>(items);
  }

  @Nonnull
  public static <T> Cursor<T> cursorOf(@Nonnull Iterable<T> items) {
    return toCursor(items);
  }

  @Nonnull
  public static <T> Cursor<T> cursor(@Nonnull Iterable<T> items) {
    return toCursor(items);
  }

  @Nonnull
  public static <T> Cursor<T> fromIterable(@Nonnull Iterable<T> items) {
    return toCursor(items);
  }

  /** Returns a new list with count elements of the list starting at index from. */
  @Nonnull
  public static <T> ArrayList<T> subList(@Nonnull List<T> list, int from, int count) {
    return new ArrayList<>(list.subList(from, from + count));
  }

  /** Returns a new list with the elements of the list from index from (inclusive) to to (exclusive). */
  @Nonnull
  public static <T> ArrayList<T> copyRange(@Nonnull List<T> list, int from, int to) {
    return new ArrayList<>(list.subList(from, to));
  }

  /** Copies all of source into target, starting at the given index of target. */
  public static void copyInto(@Nonnull int[] source, @Nonnull int[] target, int offset) {
    System.arraycopy(source, 0, target, offset, source.length);
  }

  /** Returns a new empty hash set sized for the expected number of elements. */
  @Nonnull
  public static <T> HashSet<T> createSet(int expectedSize) {
    return new HashSet<>(Math.max(16, (int) (expectedSize / 0.75f) + 1));
  }

  /**
   * A cursor over an iterable: advance and next both step, reset starts again with a new
   * iterator.
   */
  private static final class IterableCursor<T> implements Cursor<T> {
    private final Iterable<T> source;
    private Iterator<T> iterator;
    private T current;
    private boolean valid;

    IterableCursor(Iterable<T> source) {
      this.source = source;
      this.iterator = source.iterator();
    }

    @Override
    public T current() {
      if (!valid) {
        throw new NoSuchElementException();
      }
      return current;
    }

    @Override
    public boolean advance() {
      if (iterator.hasNext()) {
        current = iterator.next();
        valid = true;
      } else {
        current = null;
        valid = false;
      }
      return valid;
    }

    @Override
    public void reset() {
      iterator = source.iterator();
      current = null;
      valid = false;
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public T next() {
      if (!advance()) {
        throw new NoSuchElementException();
      }
      return current;
    }

    @Override
    public void remove() {
      iterator.remove();
      valid = false;
    }
  }
}
