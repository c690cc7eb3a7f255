package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Rectangle;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A graph access that answers area queries with a list of its own, which the caller may keep and
 * change.
 */
interface NodeQueryContext extends GraphAccess {
  /**
   * The cells inside the area, as a new list.
   */
  @Nonnull
  ArrayList<NodeBounds> getNodeListInside(@Nonnull Rectangle area);
}
