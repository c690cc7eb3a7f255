package com.syvoto.ylafc.routing;

/**
 * A point of the plane in homogeneous coordinates (x/w, y/w) as the geometry kernel sees it.
 * The approximate values are doubles of the exact coordinates; the quotient of the approximate
 * numerator and denominator gives the plane coordinate.
 */
interface Vector2 {
  double getApproxX();

  double getApproxY();

  double getApproxDenominator();
}
