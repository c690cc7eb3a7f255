package com.syvoto.ylafc.layout2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Something that holds or is a layout stage: a stage container gives its stage of the asked class,
 * a stage gives itself where it is of that class.
 */
public interface LayoutLookup {

  /** The stage of the given class, or null when there is none. */
  @Nullable
  <T> T asLayouter(@Nonnull Class<T> type);
}
