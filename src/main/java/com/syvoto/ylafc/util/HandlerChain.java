/*
 * Keeps an ordered list of ItemSink handlers in which each handler is given the one added before
 * it and the first is given Converter.DEFAULT; convert calls only the last handler, held in
 * current. Adding or removing a handler relinks its neighbours so the chain stays unbroken, and
 * register and unregister ignore the class argument.
 */
package com.syvoto.ylafc.util;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A chain of handlers; each handler is linked to the one added before it,
 * and the last added handler does the conversion.
 */
@Deprecated
@ApiMarker
public final class HandlerChain implements EventRegistry, Converter {

  private final ArrayList<ItemSink> handlers = new ArrayList<>();
  ItemSink current;

  @Override
  public final void register(Class coreClass, ItemSink handler) {
    addHandler(handler);
  }

  @Override
  public final void unregister(Class coreClass, ItemSink handler) {
    removeHandler(handler);
  }

  public final <TDecoratedType> void addDecorator(TriFunction<TDecoratedType, Class, Converter, Object> func) {
    addHandler(new Decorator(func));
  }

  public final void addHandler(@Nonnull ItemSink handler) {
    if (handlers.size() > 0) {
      ItemSink lastHandler = handlers.get(handlers.size() - 1);
      handler.accept(lastHandler);
    } else { handler.accept(Converter.DEFAULT); }

    handlers.add(handler);
    current = handler;
  }

  public final void removeHandler(@Nonnull ItemSink handler) {
    int idx = handlers.indexOf(handler);
    if (idx >= 0) {
      if (idx == 0) {
        handlers.remove(0);
        if (handlers.size() > 0) { handlers.get(0).accept(Converter.DEFAULT); }
      } else {
        handlers.remove(idx);
        // Removing B from [A, B, C] hands A to C, then B is given DEFAULT and current becomes C.
        if (idx < handlers.size()) { handlers.get(idx).accept(handlers.get(idx - 1)); }
      }

      handler.accept(Converter.DEFAULT);
    }

    current = handlers.size() > 0 ? handlers.get(handlers.size() - 1) : null;
  }

  @Nullable
  @Override
  public final Object convert(Object obj, Class type) {
    // An empty chain converts every object to null.
    return current != null ? current.convert(obj, type) : null;
  }

  public HandlerChain(Interceptor defaultBehavior) {
    if (defaultBehavior != null) { addHandler(new ConverterAdapter(defaultBehavior)); }
  }
}
