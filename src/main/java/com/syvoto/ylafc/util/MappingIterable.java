package com.syvoto.ylafc.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * An Iterable that allows to transform the elements of another iterable.
 * If the <CODE>map</CODE> function returns <CODE>null</CODE>, that result is filtered out.
 */
@Deprecated
@ApiMarker
public final class MappingIterable<TIn, TOut> implements ElementIterable<TOut> {
  private final Iterable<TIn> source;
  private final Function<TIn, TOut> mapper;

  @Override
  public final Iterator<TOut> iterator() {
    return new MappingIterator<>(source.iterator(), mapper);
  }

  /**
   * An Iterator that transforms another Iterator into something new.
   * Null results will be filtered.
   */
  static class MappingIterator<TIn, TOut> implements Iterator<TOut> {

    private final Iterator<TIn> source;
    private final Function<TIn, TOut> mapper;
    private TOut nextValue;
    private boolean started;

    private boolean hasValue;

    @Override
    public TOut next() {
      // While a looked-ahead value is pending, advance() does nothing, so hasNext then next return
      // the same element.
      advance();

      if (hasValue) {
        // Clearing started lets the next call look ahead again.
        started = false;
        return nextValue;
      }

      throw new NoSuchElementException();
    }

    /**
     * Creates an instance.
     */
    public MappingIterator(Iterator<TIn> source, Function<TIn, TOut> mapper) {
      this.source = source;
      this.mapper = mapper;
    }

    @Override
    public boolean hasNext() {
      advance();

      return hasValue;
    }

    private void advance() {
      if (started) {
        return;
      }

      started = true;

      while (source.hasNext()) {
        TOut mappedValue = mapper.apply(source.next());
        // Null results are skipped, so the output may be shorter than the source; an all-null
        // source yields nothing.
        if (mappedValue != null) {
          nextValue = mappedValue;
          hasValue = true;
          return;
        }
      }

      nextValue = null;
      hasValue = false;
    }
  }

  /**
   * Creates a new instance.
   */
  public MappingIterable(Iterable<TIn> source, Function<TIn, TOut> mapper) {
    this.source = source;
    this.mapper = mapper;
  }
}
