package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.layout2.LayoutContext;

/**
 * Called with the routing context at begin and end. getContext may return null.
 */
interface LayoutHook {
   default void begin(RoutingContext context) {
      onEnter(context);
   }

   default void end(RoutingContext context) {
      onExit(context);
   }

   default LayoutContext getContext() {
      return getLabel();
   }

   // The implementations name the three steps differently (begin/onEnter/configure/route,
   // end/onExit/complete/reroute/apply, getContext/getLabel/getInfo/getLayoutContext/getLayout).
   // Each implementation overrides one name of each step; the other names pass the call on along
   // the ring until it reaches the overridden one.

   /** Same as {@link #begin(RoutingContext)}. */
   default void onEnter(RoutingContext context) {
      configure(context);
   }

   /** Same as {@link #begin(RoutingContext)}. */
   default void configure(RoutingContext context) {
      route(context);
   }

   /** Same as {@link #begin(RoutingContext)}. */
   default void route(RoutingContext context) {
      begin(context);
   }

   /** Same as {@link #end(RoutingContext)}. */
   default void onExit(RoutingContext context) {
      complete(context);
   }

   /** Same as {@link #end(RoutingContext)}. */
   default void complete(RoutingContext context) {
      reroute(context);
   }

   /** Same as {@link #end(RoutingContext)}. */
   default void reroute(RoutingContext context) {
      apply(context);
   }

   /** Same as {@link #end(RoutingContext)}. */
   default void apply(RoutingContext context) {
      end(context);
   }

   /** Same as {@link #getContext()}. */
   default LayoutContext getLabel() {
      return getInfo();
   }

   /** Same as {@link #getContext()}. */
   default LayoutContext getInfo() {
      return getLayoutContext();
   }

   /** Same as {@link #getContext()}. */
   default LayoutContext getLayoutContext() {
      return getLayout();
   }

   /** Same as {@link #getContext()}. */
   default LayoutContext getLayout() {
      return getContext();
   }
}
