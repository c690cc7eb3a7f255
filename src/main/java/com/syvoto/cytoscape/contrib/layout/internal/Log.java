/*
 * Thin static wrappers send debug and warn messages, with or without a Throwable, to one SLF4J
 * logger with a fixed name. getLogger looks that logger up again on every call.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Log {
  private static final String loggerName = "com.syvoto.cytoscape.contrib.yfiles-layout-algorithms";

  private Log() {
  }

  static void debug3(String msg){
    getLogger().debug(msg);
  }

  static void debug2(String msg, Throwable t){
    getLogger().debug(msg, t);
  }


  static void warn3(String msg){
    getLogger().warn(msg);
  }

  static void warn2(String msg, Throwable t){
    getLogger().warn(msg, t);
  }

  private static Logger getLogger(){
    return LoggerFactory.getLogger(loggerName);
  }
}
