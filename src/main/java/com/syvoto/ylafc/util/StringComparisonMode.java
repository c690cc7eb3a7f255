package com.syvoto.ylafc.util;

/**
 * Specifies the mode or culture information to use in a string comparison.
 */
@Deprecated
@ApiMarker
public enum StringComparisonMode {
  /**
   * Compare strings using ordinal (binary) comparison and ignore the case of the strings being compared.
   */
  ORDINAL_IGNORE_CASE,
  /**
   * Compare strings using culture-sensitive sort rules, the invariant culture, and ignoring the case of the strings being compared.
   */
  INVARIANT_CULTURE_IGNORE_CASE,
  /**
   * Compare strings using ordinal (binary) sort rules.
   */
  ORDINAL,
}
