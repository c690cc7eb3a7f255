/*
 * A layout hook that does nothing on begin and on end runs its organic edge router over the
 * context's layout graph; the same router is returned as the hook's context.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.routing4.OrganicEdgeRouter;

final class GraphLayoutHook implements LayoutHook {
   /**
    * A single router, created without a layout context, is reused on every call to end.
    */
   private final OrganicEdgeRouter placer = new OrganicEdgeRouter((LayoutContext)null);

   @Override
   public final void begin(RoutingContext context) {
   }

   @Override
   public final void end(RoutingContext context) {
      Graph graph = context.getLayoutGraph();
      this.placer.apply(graph);
   }

   @Override
   public final LayoutContext getContext() {
      return this.placer;
   }
}
