/*
 * Reports whether a DefaultValueMap has size 0, and rejects a null map with
 * IllegalArgumentException instead of returning a result.
 */
package com.syvoto.ylafc.util;

@ApiMarker
@Deprecated
public class MapperChecks {

    private MapperChecks() {

    }

    public static boolean isMapperEmpty(final DefaultValueMap m) {
        if (m == null) {
            throw new IllegalArgumentException("Mapper may not be null!");
        }
        return m.size() == 0;
    }

}
