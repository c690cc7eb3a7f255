package com.syvoto.ylafc.routing;

import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * The edge marks that the routing and bend planning of one planarization pass work with, set on the
 * embedding for the pass (LayoutContext.setConfig) and taken back after it (restoreConfig), which
 * puts back the settings that were set before.
 */
final class Config {
  private final LayoutContext context;
  /** The prioritized edges, routed first. */
  private final ValueMap2<Edge, Boolean> prioritized;
  private final ValueMap2<Edge, Boolean> selection;
  /** The edges that the pass added (and their twins). */
  private final ValueMap2<Edge, Boolean> added;
  private final ValueMap2<Edge, Boolean> marks;
  private final ValueMap2<Edge, Boolean> flags;
  @Nullable
  private Config previous;

  Config(LayoutContext context, ValueMap2<Edge, Boolean> prioritized, ValueMap2<Edge, Boolean> selection,
      ValueMap2<Edge, Boolean> added, ValueMap2<Edge, Boolean> marks, ValueMap2<Edge, Boolean> flags) {
    this.context = context;
    this.prioritized = prioritized;
    this.selection = selection;
    this.added = added;
    this.marks = marks;
    this.flags = flags;
  }

  /** The settings that were set on the embedding before these. */
  @Nullable
  Config getPrevious() {
    return previous;
  }

  void setPrevious(@Nullable Config previous) {
    this.previous = previous != this ? previous : null;
  }
}
