package com.syvoto.ylafc.util;

/**
 * Interface type for objects that have to release external resources when 
 * they are no longer needed.
 */

public interface Disposable extends AutoCloseable {
    /**
     * Releases any internal resources and references held by that object.
     */
    void dispose();

    /**
     * Calls {@link #dispose()}.
     */
    @Override
    default void close() {
        // Lets try-with-resources dispose the object. Unlike AutoCloseable.close, this declares no
        // checked exception.
        dispose();
    }
}
