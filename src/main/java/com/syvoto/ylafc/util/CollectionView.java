/*
 * Gives a collection type default versions of the bulk operations of Collection, so implementers
 * supply size and iteration. Membership and mutation in bulk go to AddAllHelper with this
 * collection as the target, and array conversion goes to CollectionUtils using the current size.
 */
package com.syvoto.ylafc.util;

import java.util.Collection;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * A collection of values with default implementations of the bulk operations.
 */
@Deprecated
@ApiMarker
public interface CollectionView<T> extends ElementIterable<T>, Collection<T> {

  /** Returns an empty collection. */
  @Nonnull
  static <T> CollectionView<T> empty() {
    return EmptyCollection.empty();
  }

  @Override
  default boolean containsAll( Collection<? extends Object> collection ) {
    return AddAllHelper.containsAll( this, collection );
  }

  @Override
  default boolean removeAll( Collection<? extends Object> collection ) {
    return AddAllHelper.removeAll( this, collection );
  }

  @Override
  default boolean retainAll( Collection<? extends Object> collection ) {
    return AddAllHelper.retainAll( this, collection );
  }

  @Override
  default boolean addAll( Collection<? extends T> items ) {
    return AddAllHelper.addAll( this, items );
  }

  @Override
  default boolean isEmpty() {
    // Uses less-or-equal rather than equality, so a negative size also counts as empty.
    return size() <= 0;
  }

  @Override
  default Object[] toArray() {
    // Size is read once so the new array's length and the count passed along agree.
    int size = size();
    return CollectionUtils.toArray( this, size, new Object[size] );
  }

  @Override
  default <K> K[] toArray( final K[] a ) {
    return CollectionUtils.toArray( this, size(), a );
  }

  @Override
  default Stream<T> stream() {
    return Collection.super.stream();
  }

  @Override
  default Stream<T> parallelStream() {
    return Collection.super.parallelStream();
  }
}
