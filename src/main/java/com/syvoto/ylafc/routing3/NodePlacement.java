/*
 * Records where nodes should be placed. Each placement is an edge of the underlying mapper that
 * runs from the placed node, carries a Neighbor describing the relation, and points to a reference
 * node, or to null for the head or tail. The factories decide how the store relates to the graph's
 * handle attribute. Either existing handles are loaded into a new store, or this object's node map
 * is registered as the attribute's source, and flushPending runs that registration's update.
 */
package com.syvoto.ylafc.routing3;

import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.BiMap;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;

public final class NodePlacement extends EdgeMapper<Node> {
   /**
    * Null when no graph reached the constructor, and then flushPending does nothing.
    */
   private Runnable pendingUpdate;

   private NodePlacement(Graph graph, SequenceMap<Handle> existing, BiMap<Node, Handle> mapping) {
      super(Node.class, existing, mapping);
      if (graph != null) {
         // The attribute reads each node's handle from nodeMap when it is asked, not from a
         // snapshot taken here.
         ReplacementMapper<Node, Handle> destination = graph.getAttributes()
            .registerMapping(Handle.class, Attributes2.HANDLE_KEY, ValueMap2.<Node, Handle>fromFunction(n -> this.nodeMap.get(n), (KeyValueSink) null));
         this.pendingUpdate = () -> destination.run();
      }
   }

   /**
    * Falls back to an empty store when buildStore yields null.
    */
   private static SequenceMap<Handle> createStore(Iterable<Node> iterable, ValueMap2<Node, Handle> handles, BiMap<Node, Handle> mapping) {
      SequenceMap<Handle> result = buildStore(iterable, handles, mapping);
      return result != null ? result : new SequenceMap<>();
   }

   @Nonnull
   public static NodePlacement ofGraphWithMapping(@Nonnull Graph graph) {
      // Without a handle attribute, the result has neither graph nor store. With one, the handles
      // are loaded into a new store, and since no graph is passed, nothing is registered.
      ValueMap2<Node, Handle> handles = graph.getAttributes().getMapping(Attributes2.HANDLE_KEY);
      if (handles == null) {
         return ofOptionalGraph(null);
      } else {
         BiMap<Node, Handle> mapping = new BiMap<>(Node.class, Handle.class);
         SequenceMap<Handle> store = createStore(graph.getNodes(), handles, mapping);
         return new NodePlacement(null, store, mapping);
      }
   }

   @Nonnull
   public static NodePlacement ofOptionalGraph(@Nullable Graph graph) {
      return new NodePlacement(graph, null, null);
   }

   @Nonnull
   public static NodePlacement ofGraphWithSync(@Nonnull Graph graph) {
      // Always registers with the graph. An absent handle attribute gives an empty store, and a
      // present one is loaded and re-mapped through toMappingWith.
      ValueMap2<Node, Handle> handles = graph.getAttributes().getMapping(Attributes2.HANDLE_KEY);
      if (handles == null) {
         return new NodePlacement(graph, new SequenceMap<>(), null);
      } else {
         BiMap<Node, Handle> storeMapping = new BiMap<>(Node.class, Handle.class);
         SequenceMap<Handle> store = createStore(graph.getNodes(), handles, storeMapping);
         BiMap<Node, Handle> nodeMapping = new BiMap<>(Node.class, Handle.class);
         // For each handle pair the callback receives, the node owning the first handle is bound
         // to the second handle in nodeMapping; handles without a node are skipped.
         SequenceMap<Handle> mapped = store.toMappingWith((BiConsumer<Handle, Handle>)((h1, h2) -> {
            Node n1 = storeMapping.inverse().get(h1);
            if (n1 != null) {
               nodeMapping.putBoth(n1, h2);
            }
         }));
         return new NodePlacement(graph, mapped, nodeMapping);
      }
   }

   /** Whether the node takes part in a placement, as the placed node or as its reference. */
   public final boolean hasConstraints(@Nonnull Node node) {
      return this.isConnected(node);
   }

   /** The placements of the node: each with the reference node, or null for the head or tail. */
   @Nonnull
   public final Iterable<Pair<Neighbor, Node>> getConstraints(@Nonnull Node node) {
      return this.getOutgoing(node);
   }

   public final void flushPending() {
      if (this.pendingUpdate != null) {
         this.pendingUpdate.run();
      }
   }

   public final void addToHead(@Nonnull Node item) {
      this.addToHeadBy(item, 1);
   }

   /**
    * A spacing of 1 reuses DEFAULT_AT_HEAD; any other value, say 3, builds a new AT_HEAD neighbor
    * with offset 0, gap 0 and span 3.
    */
   public final void addToHeadBy(@Nonnull Node item, int spacing) {
      this.addPlacement(item, spacing == 1 ? Neighbor.DEFAULT_AT_HEAD : new Neighbor(RelativePosition.AT_HEAD, 0, 0, spacing), null);
   }

   public final void addToTail(@Nonnull Node item) {
      this.addToTailBy(item, 1);
   }

   public final void addToTailBy(@Nonnull Node item, int spacing) {
      this.addPlacement(item, spacing == 1 ? Neighbor.DEFAULT_AT_TAIL : new Neighbor(RelativePosition.AT_TAIL, 0, 0, spacing), null);
   }

   /**
    * DEFAULT_BEFORE is reused only when all three arguments equal its offset, gap and span;
    * otherwise a new BEFORE neighbor is built.
    */
   public final void placeBeforeAt(@Nonnull Node item, @Nullable Node reference, int offset, int relativeOffset, int spacing) {
      this.addPlacement(
         item,
         offset == Neighbor.DEFAULT_BEFORE.getOffset() && relativeOffset == Neighbor.DEFAULT_BEFORE.getGap() && spacing == Neighbor.DEFAULT_BEFORE.getSpan()
            ? Neighbor.DEFAULT_BEFORE
            : new Neighbor(RelativePosition.BEFORE, offset, relativeOffset, spacing),
         reference
      );
   }

   public final void placeBeforeOffset(@Nonnull Node item, @Nullable Node reference, int offset, int relativeOffset) {
      this.placeBeforeAt(item, reference, offset, relativeOffset, 1);
   }

   public final void placeBeforeShift(@Nonnull Node item, @Nullable Node reference, int offset) {
      this.placeBeforeAt(item, reference, offset, 0, 1);
   }

   public final void placeBefore(@Nonnull Node item, @Nullable Node reference) {
      this.placeBeforeAt(item, reference, 1, 0, 1);
   }

   public final void placeAfter(@Nonnull Node item, @Nullable Node reference) {
      this.placeAfterBy(item, reference, 1);
   }

   /**
    * Uses the SAME relation, reusing DEFAULT_SAME for a distance of 1.
    */
   public final void placeAfterBy(@Nonnull Node item, @Nullable Node reference, int distance) {
      this.addPlacement(item, distance == 1 ? Neighbor.DEFAULT_SAME : new Neighbor(RelativePosition.SAME, 0, 0, distance), reference);
   }

   // The item is placed by the given relation to the reference node, or to the head or tail when
   // there is none.
   private void addPlacement(@Nonnull Node item, @Nonnull Neighbor placement, @Nullable Node reference) {
      this.addEdge(item, placement, reference);
   }
}
