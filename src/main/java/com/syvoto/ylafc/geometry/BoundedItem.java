/*
 * Pairs an item of any type with a Rectangle given at construction and returns both through
 * getters, the bounds through BoundsProvider; neither field is reassigned afterwards, and the
 * constructor checks neither argument.
 */
package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

/**
 * Helper class that stores an item together with its bounds.
 */
@Deprecated
@ApiMarker
public final class BoundedItem<TItem> implements BoundsProvider {

    private final TItem item;
    private final Rectangle bounds;

    public final TItem getItem() {
        return item;
    }

    public BoundedItem(TItem item, @Nonnull Rectangle bounds) {
        this.item = item;
        this.bounds = bounds;
    }

    @Override
    @Nonnull
    public final Rectangle getBounds() {
        return bounds;
    }
}
