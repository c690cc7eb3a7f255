/*
 * Three options for splitting; the constants hold no data, so their effect lies in the code that
 * reads them.
 */
package com.syvoto.ylafc.util;

/**
 * Options for splitting.
 */
@Deprecated
@ApiMarker
public enum SplitOption {
  NONE,

  REMOVE_EMPTY_ENTRIES,

  REPORT_EMPTY_ENTRIES
}
