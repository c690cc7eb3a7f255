package com.syvoto.ylafc.layout2.routing3;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.routing3.DataKeys;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The setting of a {@link GraphProcessor}: the key under which the graph's registry marks the nodes
 * that keep their place and are put into the existing layers. Without a key, the fixed-node marks
 * of {@link DataKeys#FLAG} are read.
 */
public final class StepConfig {
  @Nullable
  private final DefaultValueProperty<Boolean> key;

  public StepConfig(@Nullable DefaultValueProperty<Boolean> key) {
    this.key = key;
  }

  /** The key of the node marks; {@link DataKeys#FLAG} when none was given. */
  @Nonnull
  public final Object getKey() {
    return key != null ? key : DataKeys.FLAG;
  }
}
