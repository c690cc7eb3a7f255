package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;

import javax.annotation.Nonnull;

/**
 * Edge bundling settings of a layout: the flags used for edges that bring none of their own under
 * {@link #EDGE_FLAGS}, and the default parameter of the bundled edge paths.
 */
public class Config {

  /** The per-edge bundling flags, under each name its callers use. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final DefaultValueProperty<FlagSet> EDGE_FLAGS = (DefaultValueProperty) LayoutDataKeys.edgeBundleDescriptor;

  public static final DefaultValueProperty<FlagSet> EDGE_FLAGS_KEY = EDGE_FLAGS;

  public static final DefaultValueProperty<FlagSet> EDGE_CLASS_KEY = EDGE_FLAGS;

  private FlagSet defaultFlags = new FlagSet();

  private double defaultLength = 1.0;

  /** The flags of the edges that have none of their own. */
  @Nonnull
  public FlagSet getDefaultFlags() {
    return defaultFlags;
  }

  public void setDefaultFlags(@Nonnull FlagSet defaultFlags) {
    this.defaultFlags = defaultFlags;
  }

  /** The parameter handed to the path computation of bundled edges; between 0 and 1. */
  public double getDefaultLength() {
    return defaultLength;
  }

  public void setDefaultLength(double defaultLength) {
    if (defaultLength < 0 || defaultLength > 1) {
      throw new IllegalArgumentException("Value must be between 0 and 1: " + defaultLength);
    }
    this.defaultLength = defaultLength;
  }
}
