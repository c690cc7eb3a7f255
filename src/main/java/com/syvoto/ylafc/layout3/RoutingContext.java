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

  /**
   * Adds a new stage of the given class, made with its constructor without arguments, to the
   * engine; the engine applies it at once (see {@link LayoutEngine#addStage(Callback)}).
   */
  protected final void install(LayoutEngine engine, Class<? extends Callback> stageType) {
    try {
      java.lang.reflect.Constructor<? extends Callback> constructor = stageType.getDeclaredConstructor();
      constructor.setAccessible(true);
      engine.addStage(constructor.newInstance());
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException(stageType.getName(), e);
    }
  }
}
