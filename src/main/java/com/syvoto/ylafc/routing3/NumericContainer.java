package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.util.NodeList;

/**
 * A list that also holds a numeric {@link #value}.
 */
final class NumericContainer extends NodeList<Object> {
    /**
     * Number carried alongside the list contents; 0.0 until set.
     */
    double value;
}
