package com.syvoto.ylafc.graph;

import javax.annotation.Nullable;

/** Predefined {@link TypedKey} with dedicated type. */
public final class NamedKey<TValue> extends TypedKey<TValue> {
  /** Anonymous key constructor. */
  public NamedKey() {
    // An anonymous key is one whose name is null.
    this(null);
  }

  /** Named key constructor. */
  public NamedKey(@Nullable String name) {
    super(name, null);
  }

  /** Named key constructor with a default value; the default value is not part of equality. */
  public NamedKey(@Nullable String name, @Nullable TValue defaultValue) {
    super(name, defaultValue);
  }
}
