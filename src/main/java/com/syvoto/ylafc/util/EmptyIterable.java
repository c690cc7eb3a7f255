/*
 * Supplies one shared, stateless empty ElementIterable whose iterator yields nothing.
 */
package com.syvoto.ylafc.util;

import java.util.Collections;
import java.util.Iterator;

import javax.annotation.Nonnull;

final class EmptyIterable<T> implements ElementIterable<T> {
  @SuppressWarnings("rawtypes")
  private static final ElementIterable EMPTY = new EmptyIterable();

  @Nonnull
  @SuppressWarnings("unchecked")
  public static final <T> ElementIterable<T> empty() {
    // The same raw instance serves every T; the unchecked cast holds because it never produces an
    // element.
    return EMPTY;
  }

  @Override
  @Nonnull
  public Iterator<T> iterator() {
    return Collections.emptyIterator();
  }

}
