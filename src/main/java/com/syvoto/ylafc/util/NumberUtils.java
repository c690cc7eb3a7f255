package com.syvoto.ylafc.util;

import java.math.RoundingMode;
import java.util.Locale;

/**
 * Utility class for handling {@link Number}s.
 */
@Deprecated
@ApiMarker
public class NumberUtils {
  /**
   * Returns a uniform 32-bit hash code for the passed double precision floating point value.
   * <p>
   * This can be used to implement a Java Object's <code>hashCode</code> function.
   * </p>
   */
  @ApiMarker
  public static int hashDouble(double value) {
    // doubleToLongBits maps every NaN bit pattern to one canonical NaN, so all NaNs hash alike,
    // while 0.0 and -0.0 keep different bits and hash differently.
    long hc = Double.doubleToLongBits(value);

    // XOR-folding the high 32 bits onto the low 32 keeps both halves in the hash; 1.0 has bits
    // 0x3FF0000000000000 and hashes to 0x3FF00000.
    return (int) (hc ^ (hc >>> 32));
  }

  /**
   * Returns a uniform 32-bit hash code for the passed single precision floating point value.
   * <p>
   * This can be used to implement a Java Object's <code>hashCode</code> function.
   * </p>
   */
  @ApiMarker
  public static int hashFloat(float value) {
    // floatToIntBits also canonicalises NaN; 0.0f and -0.0f still give different hash codes.
    return Float.floatToIntBits(value);
  }

  /**
   * Returns a uniform 32-bit hash code for the passed 64-bit value.
   * <p>
   * This can be used to implement a Java Object's <code>hashCode</code> function.
   * </p>
   */
  @ApiMarker
  public static int hashLong(long value) {
    // Same fold as hashDouble, so small non-negative values hash to themselves and -1L hashes to
    // 0.
    return (int) (value ^ (value >>> 32));
  }

  /**
   * Returns a uniform 32-bit hash code for the passed 8-bit value.
   * <p>
   * This can be used to implement a Java Object's <code>hashCode</code> function.
   * </p>
   */
  @ApiMarker
  public static int hashByte(byte value) {
    // The byte is sign-extended, so (byte) -1 hashes to -1.
    return value;
  }

  /**
   * Returns a uniform 32-bit hash code for the passed 32-bit value.
   * <p>
   * This can be used to implement a Java Object's <code>hashCode</code> function.
   * </p>
   */
  @ApiMarker
  public static int hashInt(int value) {
    return value;
  }

  /**
   * Converts a {@link Number} to a <code>double</code>.
   */
  @ApiMarker
  public static double toDouble(Number number, Locale formatLocale) {
    // The locale is ignored here and in the other toXxx methods; the result follows the Number
    // subclass's own narrowing, so a Double 3.9 gives 3 as an int.
    return number.doubleValue();
  }

  /**
   * Converts a {@link Number} to a <code>long</code>.
   */
  @ApiMarker
  public static long toLong(Number number, Locale formatLocale) {
    return number.longValue();
  }

  /**
   * Converts a {@link Number} to a <code>int</code>.
   */
  @ApiMarker
  public static int toInt(Number number, Locale formatLocale) {
    return number.intValue();
  }

  /**
   * Converts a {@link Number} to a <code>short</code>.
   */
  @ApiMarker
  public static short toShort(Number number, Locale formatLocale) {
    // Narrowing can wrap around: an Integer 40000 becomes -25536.
    return number.shortValue();
  }

  /**
   * Converts a {@link Number} to a <code>float</code>.
   */
  @ApiMarker
  public static float toFloat(Number number, Locale formatLocale) {
    return number.floatValue();
  }

  /**
   * Parse a decimal integer from a <code>String</code>.
   */
  @ApiMarker
  public static int parseInt(String intString) {
    // Throws NumberFormatException on null, empty or out-of-range input; a leading sign is
    // accepted.
    return Integer.parseInt(intString);
  }

  /**
   * Parse an integer from a <code>String</code> which is interpreted as hexadecimal if
   * <code>mode</code> is {@link NumberInputMode#HEX_NUMBER} and as decimal otherwise.
   */
  @ApiMarker
  public static int parseIntWithRadix(String intString, NumberInputMode mode) {
    if (mode == NumberInputMode.HEX_NUMBER) {
      // A leading sign is accepted but a "0x" prefix is not, and values above 7FFFFFFF throw
      // instead of wrapping, so "FFFFFFFF" fails.
      return Integer.parseInt(intString, 16);
    } else {
      return Integer.parseInt(intString);
    }
  }

  /**
   * Parse a <code>double</code> from a <code>String</code>. The locale is not used.
   */
  @ApiMarker
  public static double parseDouble(String doubleString, Locale formatLocale) {
    return Double.parseDouble(doubleString);
  }

  /**
   * Compare the magnitudes of two given <code>number</code>s in a java.lang.Comparable
   * compatible way.
   */
  @ApiMarker
  public static int compare(int number1, int number2) {
    return (number1 < number2) ? -1 : ((number1 == number2) ? 0 : 1);
  }

  /**
   * Compare the magnitudes of two given <code>doubles</code>s in a java.lang.Comparable compatible
   * way.
   */
  @ApiMarker
  public static int compare(double number1, double number2) {
    // NaN is neither equal to nor greater than anything, so any call involving NaN returns -1; 0.0
    // and -0.0 compare as equal.
    if (number1 == number2) {
      return 0;
    } else if (number1 > number2) {
      return 1;
    } else {
      return -1;
    }
  }

  /** Whether the value is positive or negative infinity. */
  public static boolean isInfinite(double value) {
    return Double.isInfinite(value);
  }

  /**
   * Check whether a <code>double</code> value is positive infinity.
   */
  @ApiMarker
  public static boolean isPositiveInfinite(double value) {
    return (value == Double.POSITIVE_INFINITY);
  }

  /**
   * Check whether a <code>double</code> value is negative infinity.
   */
  @ApiMarker
  public static boolean isNegativeInfinite(double value) {
    return (value == Double.NEGATIVE_INFINITY);
  }

  /**
   * Calculate the signum function of the <code>argument</code>.
   */
  @ApiMarker
  public static int signum(double d) {
    // Math.signum keeps NaN and -0.0, and both cast to 0.
    return (int) Math.signum(d);
  }

  /**
   * Round a number to the given number of digits to the right of the decimal separator using the
   * {@link RoundingMode#HALF_EVEN} rounding mode.
   * <p>
   * See {@link #roundToScale(double, int, RoundingMode)}.
   * </p>
   */
  public static double roundToScale(double value, int digits) {
    return roundToScale(value, digits, RoundingMode.HALF_EVEN);
  }

  /**
   * Round a given number to the closest integer using the specified rounding mode.
   * <p>
   * See {@link #roundToScale(double, int, RoundingMode)}.
   * </p>
   */
  public static double roundToScale(double value, RoundingMode roundingMode) {
    return roundToScale(value, 0, roundingMode);
  }

  /**
   * Round a number to the given number of digits to the right of the decimal separator using the
   * specified rounding mode.
   * <p>
   * Note that ties are solved depending on the rounding mode specified and may result in loss of
   * information. Moreover, due to the internal representation of floating point numbers, the result
   * may be slightly different from an exact, arbitrary precision computation with
   * {@link java.math.BigDecimal}.
   * </p>
   *
   * @param value        the value to round.
   * @param digits       the number of digits to the right of the decimal separator. If
   *                     <code>digits</code> is zero, the method returns the rounded integer within
   *                     <code>double</code> precision.
   * @param roundingMode one of {@link RoundingMode#HALF_EVEN}, {@link RoundingMode#HALF_UP},
   *                     {@link RoundingMode#DOWN}, {@link RoundingMode#FLOOR} or
   *                     {@link RoundingMode#CEILING}; any other mode causes an
   *                     <code>IllegalArgumentException</code> if rounding is needed.
   * @return the result of the rounding. For <code>NaN, positive or negative infinity, negative zero</code>,
   * and <code>zero</code>, the method returns its first argument.
   */
  public static double roundToScale(double value, int digits, RoundingMode roundingMode) {
    // NaN and infinities come back unchanged for every mode and digit count.
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return value;
    } else if (digits == 0) {
      return roundToIntegral(value, roundingMode);
    } else {
      //Adjust the number to the correct order of magnitude
      double shift = Math.pow(10, digits);
      // If 10^digits or the scaled value overflows, e.g. digits = 400, the value is returned
      // unrounded.
      if (Double.isInfinite(shift) || Double.isInfinite(value * shift)) {
        // Number too large to deal with, ignore digits and return value
        return value;
      } else {
        // Example: 1.25 with one digit scales to exactly 12.5; HALF_EVEN rounds that to 12, giving
        // 1.2, and HALF_UP rounds it to 13, giving 1.3.
        double temp = roundToIntegral(value * shift, roundingMode);
        return temp / shift;
      }
    }
  }

  private static double roundToIntegral(double value, RoundingMode roundingMode) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      return value;
    } else if (value == Math.floor(value)) {
      return value;
    }

    double floor = Math.floor(value);
    double ceil = Math.ceil(value);
    // deltaFloor lies in (0, 1) here; for -2.5 the floor is -3 and the delta is 0.5.
    double deltaFloor = value - floor;

    switch (roundingMode) {
    case HALF_EVEN: {
      if (deltaFloor < 0.5) {
        return floor;
      } else if (deltaFloor > 0.5) {
        return ceil;
      } else {
        // Ties go to the even neighbour: 2.5 gives 2, 3.5 gives 4, -2.5 gives -2. A negative odd
        // floor yields -1 from %, so the == 0 test still works.
        return (floor % 2 == 0) ? floor : ceil;
      }
    }
    case HALF_UP: {
      if (deltaFloor < 0.5) {
        return floor;
      } else if (deltaFloor > 0.5) {
        return ceil;
      } else {
        // Ties go away from zero: 2.5 gives 3, -2.5 gives -3.
        return (value >= 0) ? ceil : floor;
      }
    }
    case DOWN:
      // Truncates toward zero, so -2.7 gives -2.
      return (value >= 0) ? floor : ceil;
    case FLOOR:
      return floor;
    case CEILING:
      return ceil;
    default:
      // UP, HALF_DOWN and UNNECESSARY end here.
      throw new IllegalArgumentException("Unknown rounding mode: " + roundingMode);
    }
  }

  /**
   * Format a <code>double</code> value and return the result as a <code>String</code>. The locale
   * is not used.
   */
  public static String formatDouble(double d, Locale formatLocale) {
    // Double.toString always uses '.' and switches to exponent form for large or small magnitudes,
    // e.g. 1.0E7.
    return Double.toString(d);
  }
}
