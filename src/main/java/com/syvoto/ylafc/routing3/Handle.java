/*
 * Token bound to one SequenceMap; whether it is set and which neighbors it has are both answered
 * by asking that map about this handle.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.util.ApiMarker;
import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public final class Handle {
   private final SequenceMap<Handle> accessor;

   Handle(SequenceMap<Handle> accessor) {
      super();
      this.accessor = accessor;
   }

   final SequenceMap<Handle> getAccessor() {
      return this.accessor;
   }

   public final boolean isSet() {
      return this.getAccessor().contains(this);
   }

   @Nonnull
   public final Iterable<Neighbor> getRelated() {
      return this.getAccessor().getRelated(this);
   }
}
