/*
 * Callback that receives an edge bundle paired with a node-bounds interval.
 */
package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;

interface NodeBoundsConsumer {
  void accept(@Nonnull EdgeBundle edge, @Nonnull Interval nodeBounds);
}
