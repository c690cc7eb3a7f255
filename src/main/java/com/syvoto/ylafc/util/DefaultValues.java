package com.syvoto.ylafc.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility methods for creating "default" values for types.
 * <p>
 * Primitive and wrapper types, enums, bit-flag types and duplicable types are handled; any other type yields null.
 *
 */
@ApiMarker
@Deprecated
@SuppressWarnings("all")
public class DefaultValues {

    private DefaultValues() {
    }

    public static <T> T nullValue() {
        return null;
    }

    /**
     * The default of a type that is not known at run time (a type variable): the default of every
     * reference type, null.
     */
    public static <T> T defaultValue() {
        return nullValue();
    }

    /**
     * Primitive and wrapper classes give the same boxed zero, so int.class and Integer.class both
     * yield Integer 0.
     */
    @SuppressWarnings("unchecked")
    public static <T> T defaultFor(Class<T> clazz) {
        T result;

        if (clazz == Integer.class || clazz == int.class)
            result = (T) Integer.valueOf(0);
        else if (clazz == Float.class || clazz == float.class)
            result = (T) Float.valueOf(0);
        else if (clazz == Double.class || clazz == double.class)
            result = (T) Double.valueOf(0);
        else if (clazz == Short.class || clazz == short.class)
            result = (T) Short.valueOf((short) 0);
        else if (clazz == Boolean.class || clazz == boolean.class)
            result = (T) Boolean.FALSE;
        else if (clazz == Byte.class || clazz == byte.class)
            result = (T) Byte.valueOf((byte) 0);
        else if (clazz == Long.class || clazz == long.class)
            result = (T) Long.valueOf(0);
        else if (clazz == Character.class || clazz == char.class)
            result = (T) (Character) '\0';
        else if (clazz.isEnum()) {
            // An enum with no constants has an empty array here, so this index throws.
            return clazz.getEnumConstants()[0]; // The first declared constant is the default
        }
        else if (BitFlags.class.isAssignableFrom(clazz)) {
            Method method = null;
            try {
                // bit-flag types may offer a static fromOrdinal(Integer) factory
                method = clazz.getMethod("fromOrdinal", Integer.class);
                if (method != null)
                    return (T) method.invoke(null, 0);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
            }

            return null;
        } else if (Duplicable.class.isAssignableFrom(clazz)) {
            try {
                // Duplicable types are built with their no-argument constructor. Null is returned
                // when the class cannot be instantiated or accessed.
                return clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
            }
            return null;
        } else {
            // For any other class return null.
            result = null;
        }
        return result;
    }

}
