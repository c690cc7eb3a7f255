/*
 * Gets a key's value through MapLookup.tryGet with a holder as out parameter, returning null when
 * tryGet reports no entry.
 */
package com.syvoto.ylafc.util;

import java.util.Map;

import javax.annotation.Nullable;

@Deprecated
@ApiMarker
public final class OptionalMaps
{
    private OptionalMaps ()
    {
    }

    @Nullable
    public static <K, V> V getOrNull (Map<K, V> map, K key)
    {
        ValueHolder2<V> holder = new ValueHolder2<V>();
        return MapLookup.tryGet(map, key, holder) ? holder.value : null;
    }
}
