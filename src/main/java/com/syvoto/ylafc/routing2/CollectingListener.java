/*
 * Hook that runs its own PortDistributor over the layout graph when routing enters, and does
 * nothing on exit.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.routing4.PortDistributor;

final class CollectingListener implements LayoutHook {

    private final PortDistributor label = new PortDistributor((LayoutContext) null);

    @Override
    public final void onExit(RoutingContext context) {

    }

    @Override
    public final void onEnter(RoutingContext context) {
        label.apply(context.getLayoutGraph());
    }

    @Override
    public final LayoutContext getLabel() {
        // Returns the same distributor instance that onEnter applies.
        return label;
    }
}
