package com.syvoto.ylafc.util;

/**
 * Represents an enumeration of common number input styles.
 */
@Deprecated
@ApiMarker
public enum NumberInputMode {
    /**
     * Allows any number.
     */
    ANY,
    /**
     * Allows only hex numbers.
     */
    HEX_NUMBER
}
