/*
 * Builds a Cytoscape edge Bend by adding handles in call order. create looks up the BendFactory
 * and HandleFactory from the locator and wraps a newly created Bend. Each addHandle call inserts a
 * handle made from the network view, the edge view and the given coordinates. getBend hands back
 * that same Bend instance for the caller to apply.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import org.cytoscape.model.CyEdge;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.view.presentation.property.values.BendFactory;
import org.cytoscape.view.presentation.property.values.HandleFactory;

class BendHandleEditor {
    private final CyNetworkView networkView;
    private final View<CyEdge> edgeView;
    private final Bend bend;
    private final HandleFactory handleFactory;
    /**
     * Position for the next handle. It starts at 0 and grows by one per addHandle call, so each
     * new handle lands after the ones added before it.
     */
    private int nextIndex;

    private BendHandleEditor(final CyNetworkView networkView, final View<CyEdge> edgeView, final Bend bend, final HandleFactory handleFactory) {
        this.networkView = networkView;
        this.edgeView = edgeView;
        this.bend = bend;
        this.handleFactory = handleFactory;
    }

    void addHandle(final double x, final double y) {
        bend.insertHandleAt(nextIndex, handleFactory.createHandle(networkView, edgeView, x, y));
        nextIndex++;
    }

    Bend getBend() {
        return bend;
    }
    
    static BendHandleEditor create(final CyNetworkView networkView, final View<CyEdge> edgeView, final ServiceLocator registry) {
        final BendFactory bendFactory = registry.getService(BendFactory.class);
        final HandleFactory handleFactory = registry.getService(HandleFactory.class);
        return new BendHandleEditor(networkView, edgeView, bendFactory.createBend(), handleFactory);
    }
}
