/*
 * Runnable action that also serves as a keyed map; subclasses supply the get2 and put2 storage.
 */
package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.RunnableAction;

@Deprecated
@ApiMarker
public abstract class KeyedCache<K, T> extends RunnableAction implements ValueMap2<K, T>
{
    @Override
    public abstract T get2 (K key);

    @Override
    public abstract void put2 (K key, T value);
}
