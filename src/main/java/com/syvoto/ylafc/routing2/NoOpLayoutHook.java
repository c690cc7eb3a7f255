/*
 * A layout hook whose begin and end do nothing and whose context is null.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.layout2.LayoutContext;

final class NoOpLayoutHook implements LayoutHook {
   @Override
   public final void begin(RoutingContext context) {
   }

   @Override
   public final void end(RoutingContext context) {
   }

   @Override
   public final LayoutContext getContext() {
      return null;
   }
}
