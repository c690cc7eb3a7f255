/*
 * Holds four final references, an Edge, a source Route, a target Route and a NodeList of edges,
 * and returns each one as stored.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.Route;
import com.syvoto.ylafc.util.NodeList;

final class RoutingContext {
   private final Edge sourceNode;
   private final Route sourceRoute;
   private final Route targetRoute;
   private final NodeList<Edge> routeRequests;

   /**
    * Stores the arguments as passed, with no null checks or copying, so changes made to the list
    * through getRouteRequests are visible to every holder of this context.
    */
   RoutingContext(Edge sourceNode, Route sourceRoute, Route targetRoute, NodeList<Edge> routeRequests) {
      this.sourceNode = sourceNode;
      this.sourceRoute = sourceRoute;
      this.targetRoute = targetRoute;
      this.routeRequests = routeRequests;
   }

   final Edge getSourceNode() {
      return this.sourceNode;
   }

   final Route getSourceRoute() {
      return this.sourceRoute;
   }

   final Route getTargetRoute() {
      return this.targetRoute;
   }

   final NodeList<Edge> getRouteRequests() {
      return this.routeRequests;
   }
}
