/*
 * Callbacks for a path's nodes, indices and bends, plus reset and finish.
 */
package com.syvoto.ylafc.routing;

public interface PathVisitor {
    void onNode(LayoutContext node);

    void onIndex(int index);

    LayoutContext getEdge();

    void onBend(Bend2 bend);

    void reset();

    void finish();

}
