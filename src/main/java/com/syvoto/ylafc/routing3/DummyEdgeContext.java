package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

/** The layout context for dummy edges. */
class DummyEdgeContext extends EdgeLayoutData {

   private final boolean recursive;
   private final boolean wasReversed;

   /**
    * The dummy context has no node. Bending, port alignment, hidden flag and offsets are copied
    * from the original context r.
    */
   private DummyEdgeContext(Edge edge, EdgeLayoutData r, boolean isRecursive) {
      super(edge, (Node) null);
      // The original bent state is recorded first, because setBent uses it to decide whether to
      // swap the ends.
      this.wasReversed = r.isBent();
      recursive = isRecursive;

      this.setEdgeKind(EdgeKind.REGULAR);
      // super.setBent is called because the overriding setBent throws for non-recursive contexts.
      super.setBent(r.isBent());
      this.setPortAlignment(r.getPortAlignment());
      this.setHidden(r.isHidden());
      this.setSourceOffset(r.getSourceOffset());
      this.setTargetOffset(r.getTargetOffset());
      this.setBendOffset(r.getBendOffset());
   }

   /**
    * Creates a copy of the original edge context.
    * @param edge the underlying edge of the dummy edges
    * @param r the edge context of the original edge
    */
   public static DummyEdgeContext createCopy( Edge edge, EdgeLayoutData r ) {
      return new DummyEdgeContext( edge, r, false );
   }

   /**
    * Creates a copy of the original edge context that also takes over its source side settings.
    * @param edge the underlying edge of the dummy edges
    * @param r the edge context of the original edge
    */
   public static DummyEdgeContext createReversedCopy( Edge edge, EdgeLayoutData r ) {
      // This takes the same settings as createRecursiveCopy, but setBent on the result throws
      // because recursive is false.
      final DummyEdgeContext d = new DummyEdgeContext( edge, r, false );
      d.setSourceArrow( r.getSourceArrow() );
      d.setSourceStyle( r.getSourceStyle() );
      d.setSourceData( r.getSourceData() );
      d.setSourcePortIndex( r.getSourcePortIndex() );
      d.setSourceLabel( r.getSourceLabel() );
      d.setBends( r.getBends() );
      return d;
   }

   /**
    * Creates a copy of the original edge context that also takes over its target side settings.
    * @param edge the underlying edge of the dummy edges
    * @param r the edge context of the original edge
    */
   public static DummyEdgeContext createSwappedCopy( Edge edge, EdgeLayoutData r ) {
      final DummyEdgeContext d = new DummyEdgeContext( edge, r, false );
      d.setTargetArrow( r.getTargetArrow() );
      d.setTargetStyle( r.getTargetStyle() );
      d.setTargetData( r.getTargetData() );
      d.setTargetPortIndex( r.getTargetPortIndex() );
      d.setSourceLocation( r.getSourceLocation() );
      d.setTargetLocation( r.getTargetLocation() );
      return d;
   }

   /**
    * Creates a copy that also takes over the source side settings.
    * This is used for recursive edges.
    * @param edge the underlying edge of the dummy edge
    * @param r the edge context of the original edge
    */
   public static DummyEdgeContext createRecursiveCopy( Edge edge, EdgeLayoutData r ) {
      final DummyEdgeContext d = new DummyEdgeContext( edge, r, true );
      d.setSourceArrow( r.getSourceArrow() );
      d.setSourceStyle( r.getSourceStyle() );
      d.setSourceData( r.getSourceData() );
      d.setSourcePortIndex( r.getSourcePortIndex() );
      d.setSourceLabel( r.getSourceLabel() );
      d.setBends( r.getBends() );
      return d;
   }

   /**
    * Creates a copy that also takes over the target side settings.
    * This is used for recursive edges.
    * @param edge the underlying edge of the dummy edge
    * @param r the edge context of the original edge
    */
   public static DummyEdgeContext createRecursiveSwappedCopy( Edge edge, EdgeLayoutData r ) {
      final DummyEdgeContext d = new DummyEdgeContext( edge, r, true );
      d.setTargetArrow( r.getTargetArrow() );
      d.setTargetStyle( r.getTargetStyle() );
      d.setTargetData( r.getTargetData() );
      d.setTargetPortIndex( r.getTargetPortIndex() );
      d.setSourceLocation( r.getSourceLocation() );
      d.setTargetLocation( r.getTargetLocation() );
      return d;
   }

   /**
    * Creates a negated copy whose source side takes the target side settings of the original edge context.
    * @param edge the underlying edge of the dummy edges
    * @param r the edge context of the original edge
    */
   public static DummyEdgeContext createNegatedCopy( Edge edge, EdgeLayoutData r ) {
      // The source side takes the target arrow, style, data and port index of r. The bent flag is
      // inverted through setBentRaw, which bypasses the recursive check in setBent.
      final DummyEdgeContext d = new DummyEdgeContext( edge, r, false );
      d.setSourceArrow( r.getTargetArrow() );
      d.setSourceStyle( r.getTargetStyle() );
      d.setSourceData( r.getTargetData() );
      d.setSourcePortIndex( r.getTargetPortIndex() );
      d.setSourceLabel( r.getSourceLocation() );
      d.setBends( r.getTargetLocation() );
      d.setBentRaw( !r.isBent() );
      return d;
   }

   /**
    * Creates a negated copy whose target side takes the source side settings of the original edge context.
    * @param edge the underlying edge of the dummy edge
    * @param r the edge context of the original edge
    */
   public static DummyEdgeContext createNegatedRecursiveCopy( Edge edge, EdgeLayoutData r ) {
      // Despite the name, this is created with recursive false, so setBent on the result throws.
      final DummyEdgeContext d = new DummyEdgeContext( edge, r, false );
      d.setTargetArrow( r.getSourceArrow() );
      d.setTargetStyle( r.getSourceStyle() );
      d.setTargetData( r.getSourceData() );
      d.setTargetPortIndex( r.getSourcePortIndex() );
      d.setSourceLocation( r.getSourceLabel() );
      d.setTargetLocation( r.getBends() );
      d.setBentRaw( !r.isBent() );
      return d;
   }

   /**
    * Returns whether this edge is reversed, as given by the source or target arrow, or else by the hidden flag.
    */
   @Override
   public boolean isReversed() {
      // The source arrow decides when it is enabled or disabled. Otherwise the target arrow
      // decides. If neither decides, including when both are null, the hidden flag is returned.
      final LabelSet sourceArrow = getSourceArrow();
      final LabelSet targetArrow = getTargetArrow();
      if ( sourceArrow != null ) {
         if ( sourceArrow.isEnabled() )
            return true;
         else if ( sourceArrow.isDisabled() )
            return false;
      }
      if ( targetArrow != null ) {
         if ( targetArrow.isEnabled() )
            return true;
         else if ( targetArrow.isDisabled() )
            return false;
      }

      return isHidden();
   }

   @Override
   void setBent( boolean b ) {
      // Only recursive copies may change their bent state.
      if ( !recursive )
         throw new IllegalStateException( "Reversing dummy edge context is only supported for recursive edges" );

      // A no-op when the state does not change, so a repeated call never swaps the ends back.
      if ( isBent() == b )
         return;

      // The ends are swapped only if the original was not bent. Otherwise only the flag changes.
      if ( !wasReversed ) {
         // flip the recursive copy
         final LabelSet a1 = getSourceArrow();
         final ElementList s1 = getSourceStyle();
         final Object d1 = getSourceData();
         final int p1 = getSourcePortIndex();
         final Object g1 = getSourceLabel();
         final Object b1 = getBends();
         setSourceArrow( getTargetArrow() );
         setSourceStyle( getTargetStyle() );
         setSourceData( getTargetData() );
         setSourcePortIndex( getTargetPortIndex() );
         setSourceLabel( getSourceLocation() );
         setBends( getTargetLocation() );
         setTargetArrow( a1 );
         setTargetStyle( s1 );
         setTargetData( d1 );
         setTargetPortIndex( p1 );
         setSourceLocation( g1 );
         setTargetLocation( b1 );
      }
      super.setBent( b );
   }
}
