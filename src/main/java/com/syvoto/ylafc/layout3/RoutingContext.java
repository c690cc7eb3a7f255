package com.syvoto.ylafc.layout3;

/**
 * A stage of the force engine: applied to an engine, it configures it (adds its forces and
 * steps). Subclasses add their parts in configure after calling super.
 */
abstract class RoutingContext implements Callback {
  /** The engine this stage was last applied to. */
  protected LayoutEngine engine;

  @Override
  public final void apply(LayoutEngine le) {
    configure(le);
  }

  public void configure(LayoutEngine engine) {
    this.engine = engine;
  }
}
