package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.layout2.FlagSet;

import javax.annotation.Nonnull;

/**
 * Edge bundling settings: the flags used for edges without their own edge bundle descriptor and
 * the bundling strength. Per-edge descriptors ({@link FlagSet}) are registered under
 * {@link #EDGE}.
 */
public class Config {

  /** Key of the per-edge bundle descriptors. */
  public static final DefaultValueProperty<FlagSet> EDGE =
      LayoutDataKeys.edgeBundleDescriptor;

  /** Same key as {@link #EDGE}. */
  public static final DefaultValueProperty<FlagSet> DEFAULT = EDGE;

  /** Same key as {@link #EDGE}. */
  public static final DefaultValueProperty<FlagSet> EDGE_FLAG_KEY = EDGE;

  /** Same key as {@link #EDGE}. */
  public static final DefaultValueProperty<FlagSet> EDGE_FLAGS_KEY = EDGE;

  /** Same key as {@link #EDGE}. */
  public static final DefaultValueProperty<FlagSet> EDGE_FLAGS = EDGE;

  /** Same key as {@link #EDGE}. */
  public static final DefaultValueProperty<FlagSet> EDGE_VALUE_KEY = EDGE;

  /** Same key as {@link #EDGE}. */
  public static final DefaultValueProperty<FlagSet> EDGE_CLASS_KEY = EDGE;

  private FlagSet defaultFlags = new FlagSet();

  private double defaultLength = 0.95;

  /** Edges without their own descriptor are not bundled. */
  public Config() {
    defaultFlags.setEnabled(false);
  }

  /** The descriptor for edges that have none of their own. */
  @Nonnull
  public final FlagSet getDefaultFlags() {
    return defaultFlags;
  }

  public final void setDefaultFlags(@Nonnull FlagSet flags) {
    this.defaultFlags = flags;
  }

  /** The bundling strength, from 0 (straight edges) to 1 (strongly bundled). */
  public final double getDefaultLength() {
    return defaultLength;
  }

  public final void setDefaultLength(double strength) {
    if (strength < 0 || strength > 1) {
      throw new IllegalArgumentException("Bundling strength must lie in [0,1]: " + strength);
    }
    this.defaultLength = strength;
  }
}
