package com.syvoto.ylafc.layout3;

/**
 * Integer powers for the force formulas, by repeated squaring.
 */
final class PowerMath {
  private PowerMath() {
  }

  /**
   * base raised to exponent; a negative exponent gives the reciprocal of the positive power.
   */
  static double pow(double base, int exponent) {
    if (exponent < 0) {
      return 1.0 / pow(base, -exponent);
    }
    double result = 1.0;
    double factor = base;
    int e = exponent;
    while (e > 0) {
      if ((e & 1) != 0) {
        result *= factor;
      }
      factor *= factor;
      e >>= 1;
    }
    return result;
  }

  static double power(double base, int exponent) {
    return pow(base, exponent);
  }
}
