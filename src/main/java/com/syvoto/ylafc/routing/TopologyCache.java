/*
 * Maps tree nodes to Traversable objects made by a Provider the caller supplies. traverse() walks
 * the Bundles graph in post order and stores a newly provided object under each visited element.
 * Objects that are AbstractDualElements are linked back to that element and to this cache.
 * getRouting() then looks up the object stored for the graph's owner.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.util.DefaultHashMap;

import java.util.Map;

class TopologyCache implements RoutingProvider {
   protected Bundles graph;
   private final Map<DefaultTreeNode, Traversable> cache;

   public TopologyCache(Bundles graph) {
      this.graph = graph;
      this.cache = new DefaultHashMap<>(Traversable.class, null);
   }

   public final void clear() {
      this.cache.clear();
   }

   public final Bundles getGraph() {
      return this.graph;
   }

   @Override
   public final Traversable getRouting() {
      // Gives a stored object only after traverse() or put() has filled the owner's entry; the
      // cast throws if the owner is not a DefaultTreeNode.
      return this.lookup((DefaultTreeNode)this.graph.getOwner());
   }

   public final void traverse(Provider callback) {
      // The visitor writes into this cache through put(), so a repeated traverse() replaces
      // earlier entries for the same elements.
      ListenerAction visitor = new CallbackVisitor(this, callback);
      GraphTraversal.traversePostOrder(visitor, this.graph);
   }

   public final void put(DefaultTreeNode base, Traversable element) {
      this.cache.put(base, element);
   }

   public final Traversable lookup(DefaultTreeNode base) {
      return this.cache.get(base);
   }

   private static final class CallbackVisitor implements ListenerAction {
      private final Provider callback;
      private final TopologyCache owner;

      public CallbackVisitor(TopologyCache owner, Provider callback) {
         this.owner = owner;
         this.callback = callback;
      }

      @Override
      public final void visit(Traversable element) {
         // Each visited element becomes the key, and the Provider is called once per element, so
         // every visit gets its own new object.
         DefaultTreeNode base = (DefaultTreeNode)element;
         Traversable created = this.callback.provide();
         this.owner.put(base, created);
         if (created instanceof AbstractDualElement) {
            ((AbstractDualElement)created).setDual(base);
            ((AbstractDualElement)created).setFactory(this.owner);
         }

      }
   }
}
