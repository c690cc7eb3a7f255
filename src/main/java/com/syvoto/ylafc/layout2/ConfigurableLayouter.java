/*
 * Declares a layout context that also exposes a nullable listener context and an enabled flag.
 */
package com.syvoto.ylafc.layout2;

import javax.annotation.Nullable;

public interface ConfigurableLayouter extends LayoutContext {
  @Nullable
  LayoutContext getListener();

  void setListener(@Nullable LayoutContext listener);

  boolean isEnabled();

  void setEnabled(boolean enabled);
}
