/*
 * Adapts an Interceptor to the ItemSink interface: convert forwards to intercept, and accept
 * ignores the converter it is given.
 */
package com.syvoto.ylafc.util;

final class ConverterAdapter implements ItemSink {
  private final Interceptor interceptor;

  public ConverterAdapter(Interceptor interceptor) {
    this.interceptor = interceptor;
  }

  @Override
  public final Object convert(Object o, Class adapter) {
    return interceptor.intercept(o, adapter);
  }

  @Override
  public final void accept(Converter converter) {
  }
}
