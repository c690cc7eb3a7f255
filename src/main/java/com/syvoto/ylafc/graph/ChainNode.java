/*
 * Chain node base: next and prev links used by the linked chain, plus one freely settable attached
 * value.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ValueHolder;

abstract class ChainNode implements ValueHolder {
  ChainNode next;
  ChainNode prev;

  private Object value;

  @Override
  public final Object getValue() {
    return value;
  }

  @Override
  public final void setValue(Object val) {
    value = val;
  }
}
