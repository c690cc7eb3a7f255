package com.syvoto.ylafc.layout.placement;

import javax.annotation.Nonnull;

/**
 * The tree layout with a {@link PlacementPreset} as the placer of every node for which the graph
 * names none: a balloon drawing of each tree around its root.
 */
public class PlacementLayout extends Flags {

  private PlacementPreset preset = new PlacementPreset(null);

  public PlacementLayout() {
    setDefaultPlacer(preset);
  }

  @Nonnull
  public PlacementPreset getPreset() {
    return preset;
  }

  public void setPreset(@Nonnull PlacementPreset preset) {
    setDefaultPlacer(preset);
    this.preset = preset;
  }
}
