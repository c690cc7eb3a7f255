package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds a layout context, a parent state and the current modes, style and rectangle of a layout state.
 */
public final class LayoutState {

    /**
     * Optional; stays null unless a context is passed to the constructor or set later.
     */
    private LayoutContext context;

    /**
     * A null parent marks a root state. Nothing here checks for cycles in the parent chain.
     */
    private LayoutState parent;


    private InsetsD firstMode;

    private SizeD style;

    private InsetsD secondMode;

    private Rectangle mode;

    /**
     * Constructor of a layout state.
     * @param parent The parent state.
     */
    public LayoutState(@Nullable final LayoutState parent) {
        this(parent, null);
    }

    /**
     * Creates an empty layout state.
     */
    public LayoutState() {
        this(null, null);
    }

    public LayoutState(@Nullable final LayoutState parent, @Nullable final LayoutContext context) {
        this.firstMode = InsetsD.EMPTY;
        this.style = SizeD.INVALID_SIZE;
        this.secondMode = InsetsD.EMPTY;
        this.mode = Rectangle.EMPTY_RECT;
        setParent(parent);
        setContext(context);
    }

    /**
     * The context of this state.
     */
    @Nullable
    public final LayoutContext getContext() {
        return context;
    }

    public final void setContext(@Nullable final LayoutContext value) {
        context = value;
    }

    /**
     * Gets the parent state.
     * @return The parent state or {@code null}.
     */
    @Nullable
    public final LayoutState getParent() {
        return parent;
    }

    /**
     * Sets the parent state.
     * @param value The parent state.
     */
    public final void setParent(@Nullable final LayoutState value) {
        parent = value;
    }

    /**
     * The current first layout mode.
     */
    @Nonnull
    public final InsetsD getFirstMode() {
        return firstMode;
    }

    public final void setFirstMode(@Nonnull final InsetsD value) {
        this.firstMode = value;
    }

    /**
     * The current style.
     */
    @Nonnull
    public final SizeD getStyle() {
        return style;
    }

    public final void setStyle(@Nonnull final SizeD value) {
        this.style = value;
    }

    /**
     * The current second layout mode.
     */
    @Nonnull
    public final InsetsD getSecondMode() {
        return secondMode;
    }

    public final void setSecondMode(@Nonnull final InsetsD value) {
        secondMode = value;
    }

    /**
     * The current layout mode.
     */
    @Nonnull
    public final Rectangle getMode() {
        return mode;
    }

    /**
     * Package-private, so only classes in this package can replace the rectangle. Other callers
     * can only read it.
     */
    final void setMode(@Nonnull final Rectangle value) {
        mode = value;
    }
}
