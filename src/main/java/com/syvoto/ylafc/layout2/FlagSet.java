package com.syvoto.ylafc.layout2;

import javax.annotation.Nonnull;

/**
 * A set of three boolean flags for a layout item.
 */
public final class FlagSet {
  /**
   * The enabled flag.
   */
  private boolean enabled;
  /**
   * The visible flag.
   */
  private boolean visible;
  /**
   * The locked flag.
   */
  private boolean locked;

  /**
   * Default values for all flags.
   */
  public FlagSet() {
    // Defaults: not visible, enabled, not locked.
    setVisible(false);
    setEnabled(true);
    setLocked(false);
  }

  /**
   * Creates a snapshot of a flag set.
   *
   * @param flags the item to reflect in its current state in the new instance.
   */
  public FlagSet(@Nonnull final FlagSet flags) {
    // Copies the current values; later changes to either instance do not affect the other.
    setVisible(flags.isVisible());
    setEnabled(flags.isEnabled());
    setLocked(flags.isLocked());
  }

  /**
   * Whether the enabled flag is set.
   *
   * @return true if so.
   */
  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * Sets the enabled flag.
   *
   * @param isEnabled the new value.
   */
  public final void setEnabled(final boolean isEnabled) {
    this.enabled = isEnabled;
  }

  /**
   * Whether the visible flag is set.
   */
  public final boolean isVisible() {
    return visible;
  }

  /**
   * Sets the visible flag.
   *
   * @param isVisible the new value.
   */
  public final void setVisible(final boolean isVisible) {
    this.visible = isVisible;
  }

  /**
   * Whether the locked flag is set.
   * @return true if so.
   */
  public final boolean isLocked() {
    return locked;
  }

  /**
   * Sets the locked flag.
   *
   * @param isLocked the new value.
   */
  public final void setLocked(final boolean isLocked) {
    this.locked = isLocked;
  }
}
