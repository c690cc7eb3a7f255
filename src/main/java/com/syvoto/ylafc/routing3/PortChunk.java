/*
 * A group of edges at a port, with a size count, a thickness and an optional fixed size. The
 * factories differ in how they derive size and thickness: either from fixed arguments or from the
 * edges' layout data in a GraphItemContext.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.CollectionUtils;

class PortChunk {
   private final ArrayList<Edge> edges;
   private final int size;
   private final double thickness;
   /**
    * Boxed so that null can mean no fixed size. Only ofEdges and the two single-edge factories
    * that call it set a fixed size.
    */
   private final Double fixedSize;

   private PortChunk(@Nonnull ArrayList<Edge> edges, int size, double thickness, @Nullable Double fixedSize) {
      this.edges = edges;
      this.size = size;
      this.thickness = thickness;
      this.fixedSize = fixedSize;
   }

   @Nonnull
   public final ArrayList<Edge> getEdges() {
      return this.edges;
   }

   public final int getSize() {
      return this.size;
   }

   /**
    * Zero-based index of the last slot; it is -1 for a chunk of size 0, as ofEmpty(0, t) builds.
    */
   public final int getLastIndex() {
      return this.getSize() - 1;
   }

   public final double getThickness() {
      return this.thickness;
   }

   @Nullable
   public final Double getFixedSize() {
      return this.fixedSize;
   }

   public final boolean hasFixedSize() {
      return this.getFixedSize() != null;
   }

   /** Same as {@link #hasFixedSize()}: the chunk stays at the place its fixed size gives. */
   public final boolean isFixed() {
      return hasFixedSize();
   }

   /** Same as {@link #getThickness()}. */
   public final double getExtent() {
      return getThickness();
   }

   /** Whether the chunk's place is given by its fixed size rather than spread by the spacing. */
   public final boolean isDynamic() {
      return hasFixedSize();
   }

   @Override
   public String toString() {
      return "PortChunk (" + (this.hasFixedSize() ? "fixed (" + this.getFixedSize() + "), " : "") + "size=" + this.getSize() + ", thickness=" + this.getThickness() + ", edges=" + this.getEdges().size() + ")";
   }

   /**
    * The thickness is the edge's source offset, taken from its layout data.
    */
   @Nonnull
   public static PortChunk forEdgeLayout(@Nonnull Edge edge, @Nonnull GraphItemContext context, double fixedSize) {
      return forEdgeSize(edge, context.requireEdgeContext(edge).getSourceOffset(), fixedSize);
   }

   @Nonnull
   public static PortChunk forEdgeSize(@Nonnull Edge edge, double thickness, double fixedSize) {
      ArrayList<Edge> list = new ArrayList<>();
      list.add(edge);
      return ofEdges(list, thickness, fixedSize);
   }

   /**
    * The size is 1 whatever the list length, so a list of three edges still gives size 1.
    */
   @Nonnull
   public static PortChunk ofEdges(@Nonnull ArrayList<Edge> edges, double thickness, double fixedSize) {
      return new PortChunk(edges, 1, thickness, fixedSize);
   }

   /**
    * The size is the edge count and the thickness is the largest source offset; offsets 2.0, 5.0
    * and 3.0 give size 3 and thickness 5.0. No fixed size is set.
    */
   @Nonnull
   public static PortChunk ofEdgesLaidOut(@Nonnull ArrayList<Edge> edges, @Nonnull GraphItemContext context) {
      int count = edges.size();
      double max = CollectionUtils.maxOf(edges, edge -> context.requireEdgeContext(edge).getSourceOffset());
      return new PortChunk(edges, count, max, null);
   }

   @Nonnull
   public static PortChunk ofEdgesCounted(@Nonnull ArrayList<Edge> edges, int size, double thickness) {
      return new PortChunk(edges, size, thickness, null);
   }

   @Nonnull
   public static PortChunk ofEmpty(int size, double thickness) {
      return new PortChunk(new ArrayList<>(), size, thickness, null);
   }
}
