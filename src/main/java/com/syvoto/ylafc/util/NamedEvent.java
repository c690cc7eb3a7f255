package com.syvoto.ylafc.util;

import java.util.EventObject;

/**
 * An event that carries an additional name as a string.
 */
public class NamedEvent extends EventObject {

  private final String name;

  /**
   * EventObject rejects a null source. The name is stored as given.
   */
  public NamedEvent(Object source, String name) {
    super(source);
    this.name = name;
  }


  public String getName() {
    return name;
  }
}
