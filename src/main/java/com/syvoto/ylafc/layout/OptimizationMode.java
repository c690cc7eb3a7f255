package com.syvoto.ylafc.layout;

/**
 * Whether a clustering run favours speed or the quality of the result.
 */
public enum OptimizationMode {
  /** Fast: clusters out of range are repaired without neighbourhood information. */
  PERFORMANCE,

  /** Thorough: neighbourhoods are taken into account when repairing clusters. */
  QUALITY
}
