/*
 * onStart and onFinish default to addListener and removeListener, so an implementation supplies
 * only those two methods and a start/finish pair undoes its own registration.
 */
package com.syvoto.ylafc.routing4;

import javax.annotation.Nonnull;

/**
 * Callbacks that receive a {@link PathListener}.
 */
interface PathSearchListener {
    default void onStart(@Nonnull PathListener settings) {
        addListener(settings);
    }

    default void onFinish(@Nonnull PathListener listenerPathSearch) {
        removeListener(listenerPathSearch);
    }

    void addListener(@Nonnull PathListener listener);

    void removeListener(@Nonnull PathListener listener);
}
