package com.syvoto.ylafc.util;

/**
 * Produces an object for a caller and a class.
 */
public interface Interceptor {
  /**
   * HandlerChain.convert passes its object and requested type here unchanged.
   */
  Object intercept(Object caller, Class coreClass);
}
