/*
 * Hook applying a LayoutContext given at construction to the layout graph on entry; exit does
 * nothing.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.layout2.LayoutContext;

final class DelegatingListener implements LayoutHook {

    private final LayoutContext label;

    DelegatingListener(LayoutContext inner) {
        label = inner;
    }

    @Override
    public final void onExit(RoutingContext context) {

    }

    @Override
    public final void onEnter(RoutingContext context) {
        // A null context is allowed and makes onEnter a no-op.
        if (label != null)
            label.apply(context.getLayoutGraph());
    }

    @Override
    public final LayoutContext getLabel() {
        return label;
    }
}
