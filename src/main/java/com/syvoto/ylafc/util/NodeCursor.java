package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.Node;

/**
 * A NodeCursor is a cursor that allows reading, replacing and inserting back-to-back {@link Node}s
 * during a forward-iteration.
 */
@Deprecated
@ApiMarker
public interface NodeCursor {
   Node current();
   boolean isValid() ;
   /**
    * Moves only forward; nothing in this cursor steps back.
    */
   void advance();

   void insert(Node argument, int count);
   void replace(Node argument, int count);
}
