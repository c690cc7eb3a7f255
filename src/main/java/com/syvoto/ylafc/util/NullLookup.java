/*
 * Answers every service lookup and every conversion with null, whatever is asked.
 */
package com.syvoto.ylafc.util;

final class NullLookup implements ServiceLocator, Converter {

  @Override
  public final <TLookup> TLookup lookup(Class<TLookup> service) {
    return null;
  }

  @Override
  public final Object convert(Object source, Class type) {
    return null;
  }
}
