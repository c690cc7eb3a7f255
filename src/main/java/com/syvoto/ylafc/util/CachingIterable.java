/*
 * Wraps an Iterable so each of its iterators pulls elements from a cursor over the source at most
 * once and keeps them in a list, letting reset replay them without asking the source again.
 * iterator() builds a fresh CachingIterator with its own empty cache on every call, and that
 * object's hasNext and next are built on advance through a one-step peek.
 */
package com.syvoto.ylafc.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An Iterable that fully in-memory caches another (maybe lazy) Iterable.
 * This does not work well when the source Iterable is changing frequently,
 * since no invalidation is done.
 *
 * @see AddAllHelper#toCursor
 */
@Deprecated
@ApiMarker
public final class CachingIterable<T> implements ElementIterable<T> {
  private final Iterable<T> source;

  public CachingIterable(Iterable<T> source) {
    this.source = source;
  }

  @Override
  public final Iterator<T> iterator() {
    return new CachingIterator<>(AddAllHelper.toCursor(source));
  }

  /**
   * An iterator with in-memory cache.
   */
  private static final class CachingIterator<T> implements Cursor<T>, Iterator<T> {
    private final ArrayList<T> cache = new ArrayList<>();
    private final Cursor<T> upstream;
    private boolean exhausted;
    /**
     * Starts at Integer.MAX_VALUE so the first advance skips the replay branch and goes upstream;
     * reset sets it to -1 so replay starts at index 0.
     */
    private int position = Integer.MAX_VALUE;

    // interactively managed peek
    private boolean peeked;
    private boolean peekResult;

    @Override
    public final void clear() {
      cache.clear();
      upstream.clear();
    }

    @Override
    public final boolean advance() {
      // Replay path: with upstream yielding a and b, the cache is [a, b]; after reset, position
      // goes -1, 0, 1 returning cached items, and only past index 1 is upstream asked again.
      if (position < cache.size() - 1) {
        position++;
        return true;
      }

      // Once the upstream has reported no more elements, it is not asked again.
      if (exhausted) {
        return false;
      }

      if (upstream.advance()) {
        cache.add(upstream.current());
        position = cache.size() - 1;
        return true;
      }

      exhausted = true;
      return false;
    }

    @Override
    public final void reset() {
      position = -1;
      peeked = false;
    }

    @Override
    public final T current() {
      if (position < cache.size()) {
        return cache.get(position);
      }

      throw new IllegalStateException();
    }

    @Override
    public boolean hasNext() {
      // hasNext consumes an element by advancing; the peeked flag keeps a later hasNext or next
      // from advancing a second time.
      if (!peeked) {
        peeked = true;
        peekResult = advance();
      }

      return peekResult;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public T next() {
      if (!peeked) {
        peeked = true;
        peekResult = advance();
      }
      if (peekResult) {
        // Clearing the flag makes the following call advance to the next element.
        peeked = false;
        return current();
      }

      throw new NoSuchElementException();
    }

    /**
     * Creates a new instance.
     */
    public CachingIterator(Cursor<T> source) {
      upstream = source;
    }
  }
}
