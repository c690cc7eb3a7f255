/*
 * Holds the constant EPSILON of 0.01; the private constructor prevents instances.
 */
package com.syvoto.ylafc.edgerouting;

final class Tolerance {
    public static final double EPSILON = 0.01;

    private Tolerance() {
    }

}
