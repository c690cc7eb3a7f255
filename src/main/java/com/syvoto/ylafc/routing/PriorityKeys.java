package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.NamedKey;

/**
 * The priority key of the compaction: the same key as {@link LayoutRunner#DEFAULT_PRIORITY}, under
 * which the grouped layout registers its default for the run.
 */
final class PriorityKeys {
  static final NamedKey<Integer> DEFAULT_PRIORITY = LayoutRunner.DEFAULT_PRIORITY;

  private PriorityKeys() {
  }
}
