/*
 * Holds a node together with the rectangle given at construction, which getBounds returns as its
 * BoundsProvider bounds, plus a settable value.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;

/* default: */ final class NodeBinding implements BoundsProvider {
  private final Node node;
  private final Rectangle context;
  /**
   * Untyped slot, null until setValue is called.
   */
  private Object value;

  /* default: */ NodeBinding(Node node, @Nonnull Rectangle context) {
    this.node = node;
    this.context = context;
  }

  public final Node getNode() {
    return this.node;
  }

  @Override
  @Nonnull
  public final Rectangle getBounds() {
    return this.context;
  }

  public final Object getValue() {
    return this.value;
  }

  public final void setValue(Object value) {
    this.value = value;
  }
}
