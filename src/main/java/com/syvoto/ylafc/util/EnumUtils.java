package com.syvoto.ylafc.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Parsing/serializing enums.
 */
@Deprecated
@ApiMarker
public class EnumUtils {
  /**
   * Tries to convert the name to one of the enums and returns the result if found. If it cannot be
   * found, an <code>IllegalArgumentException</code> is thrown.
   */
  public static <T extends Enum<T>> T parseEnum(Class<T> clazz, String enumName, boolean trimAndIngnoreCase) {
    try {
      // An exact, case-sensitive match is tried first. A null name also throws here and then falls
      // through to the IllegalArgumentException.
      return Enum.valueOf(clazz, enumName);
    } catch (Exception e) {
      if (trimAndIngnoreCase) {
        for (Enum<T> val : clazz.getEnumConstants()) {
          // Whitespace around the name is removed and case is ignored.
          if (enumName != null && val.name().equalsIgnoreCase(enumName.trim())) {
            return (T) val;
          }
        }
      }
      throw new IllegalArgumentException("Unable to convert enum value " + enumName + " for " + clazz.getName());
    }
  }

  /**
   * Tries to convert the name to one of the enums represented as a bit flags (an ordinal number or
   * a comma separated list of names) and returns the result if found. If it cannot be found, an
   * <code>IllegalArgumentException</code> is thrown.
   */
  public static <T extends BitFlags<T>> T parseFlags(Class<T> clazz, String bitFlagsName) {
    try {
      T result = null;
      try {
        // A string that parses as an integer goes to the static fromOrdinal(int) of the class;
        // anything else takes the name path below.
        int ordinal = Integer.parseInt(bitFlagsName.trim());
        Method fromOrdinal = clazz.getMethod("fromOrdinal", int.class);
        if (fromOrdinal != null) {
          result = (T) fromOrdinal.invoke(null, ordinal);
        }
        return result;
      } catch (NumberFormatException e) {
        // Names are separated by a comma plus optional whitespace and joined with or(), so "A, B"
        // gives fromName("A").or(fromName("B")).
        for (String enumName : bitFlagsName.split(",\\s*")) {
          Method fromName = clazz.getMethod("fromName", String.class);
          if (fromName != null) {
            T val = (T) fromName.invoke(null, enumName);
            if (result == null) {
              result = val;
            } else {
              result = result.or(val);
            }
          }
        }
        if (result != null) {
          return result;
        }
      }
    } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
      // reported by the exception below
    }
    // Reached for unknown names and for reflection failures; an exception thrown by fromOrdinal or
    // fromName arrives wrapped in InvocationTargetException and ends here too.
    throw new IllegalArgumentException(
            "Unable to convert flags enum value " + bitFlagsName + " for " + clazz.getName());
  }

  /**
   * Returns the result of {@link Class#getEnumConstants()} for the passed class.
   */
  public static <T extends Enum<T>> T[] getEnumConstants(Class<T> clazz) {
    return clazz.getEnumConstants();
  }

  /**
   * Returns the name of the given enum constant, see {@link Enum#name()}.
   */
  public static <T extends Enum<T>> String nameOf(Class<T> clazz, T enumInstance) {
    return enumInstance.name();
  }
}
