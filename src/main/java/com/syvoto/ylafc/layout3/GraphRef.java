/*
 * Holds one ItemMapper typed on GraphRef, set at construction and readable only within the
 * package.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.util.ApiMarker;

@Deprecated
@ApiMarker
public final class GraphRef {
  private final ItemMapper<GraphRef> ref;

  public GraphRef(ItemMapper<GraphRef> ref) {
    this.ref = ref;
  }

  final ItemMapper<GraphRef> getRef() {
    return ref;
  }
}
