package com.syvoto.ylafc.util;

import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A decorator for adding additional functionality.
 */
@Deprecated
@ApiMarker
public final class Decorator<TDecoratedType> implements ItemSink {

    /**
     * Exactly one of function and modeFunction is set, depending on the constructor. convert
     * checks function first.
     */
    private BiFunction<TDecoratedType, Class, Object> function;

    private TriFunction<TDecoratedType, Class, Converter, Object> modeFunction;
    /**
     * mode is used only by the modeFunction variant.
     */
    private Converter mode = Converter.DEFAULT;

    /**
     * Initializes a Decorator &lt;TDecoratedType&gt; new instance.
     */
    public Decorator(@Nonnull BiFunction<TDecoratedType, Class, Object> decoratorFunction) {
        this.function = decoratorFunction;
    }

    public Decorator(@Nonnull TriFunction<TDecoratedType, Class, Converter, Object> modeFunction) {
        this.modeFunction = modeFunction;
    }

    /**
     * Returns the result of the decoration for a specified decorator type
     * for a specified item.
     *
     * @param item The item for which the decorator is requested.
     * @param forType The type the decorator needs to provide.
     * @return The decorator of the specified type for the specified item.
     */
    @Override
    public final Object convert(@Nullable Object item, @Nonnull Class forType) {
        if (function != null) {
            // The cast is unchecked; the item is passed on as it is.
            return function.apply((TDecoratedType) item, forType);
        } else {
            return modeFunction.apply((TDecoratedType) item, forType, this.mode);
        }
    }

    @Override
    public final void accept(@Nullable Converter value) {
        // null resets the mode to DEFAULT, so mode is never null.
        this.mode = value != null ? value : Converter.DEFAULT;
    }
}
