package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.layout2.LayoutContext;

/**
 * Called with the routing context at begin and end. getContext may return null.
 */
interface LayoutHook {
   void begin(RoutingContext context);

   void end(RoutingContext context);

   LayoutContext getContext();
}
