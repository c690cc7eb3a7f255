package com.syvoto.ylafc.routing4;

import javax.annotation.Nonnull;

/**
 * Callbacks that receive a {@link PathListener}.
 */
interface PathSearchListener {
    /**
     * Both callbacks receive a non-null PathListener.
     */
    void onStart(@Nonnull PathListener settings);

    void onFinish(@Nonnull PathListener listenerPathSearch);
}
