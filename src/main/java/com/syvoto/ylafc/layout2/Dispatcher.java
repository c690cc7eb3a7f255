package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;

/**
 * Receives routing styles and reports an order.
 */
@Deprecated
@ApiMarker
public interface Dispatcher {

    /**
     * Dispatches the given style.
     */
    void dispatch(RoutingStyle2 style);

    /**
     * Reports this dispatcher's order. The interface does not say how the values are compared.
     */
    int getOrder();
}
