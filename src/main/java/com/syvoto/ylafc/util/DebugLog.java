package com.syvoto.ylafc.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug output of consistency checks, written to the library's debug log.
 */
public final class DebugLog {
  private static final Logger LOG = LoggerFactory.getLogger(DebugLog.class);

  private DebugLog() {
  }

  public static void log(String message) {
    LOG.debug(message);
  }

  public static void warn(String message) {
    LOG.warn(message);
  }
}
