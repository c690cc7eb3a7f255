package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Graph;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The stages of a layout, one per stage class, in the order they were first asked for or put. A
 * stage asked for with {@link #get(Class)} that is not there yet is created with its default
 * settings. {@link #of(List, LayoutContext)} chains the stages around a core layout: the first
 * stage runs first and hands the graph on to the next, the last one to the core layout.
 */
public class LayoutContext2 implements LayoutLookup {

  private final Map<Class<?>, Object> stages = new LinkedHashMap<>();

  /** The stage of the given class, created with default settings when there is none yet. */
  @Nonnull
  public <T> T get(@Nonnull Class<T> type) {
    Object stage = stages.get(type);
    if (stage == null) {
      stage = create(type);
      stages.put(type, stage);
    }
    return type.cast(stage);
  }

  /** Same as {@link #get(Class)}. */
  @Nonnull
  public <T> T find(@Nonnull Class<T> type) {
    return get(type);
  }

  @Nonnull
  public <T> T getInstance(@Nonnull Class<T> type) {
    return get(type);
  }

  /** The stage of the given class that is already there, or null; nothing is created. */
  @Nullable
  @Override
  public <T> T asLayouter(@Nonnull Class<T> type) {
    Object stage = stages.get(type);
    return type.isInstance(stage) ? type.cast(stage) : null;
  }

  /** Sets the stage for the given class; it keeps the place of the stage it replaces. */
  public <T> void put(@Nonnull Class<T> type, @Nonnull T stage) {
    stages.put(type, stage);
  }

  /** Replaces every stage by a new one of the same class with default settings. */
  public void reset() {
    for (Map.Entry<Class<?>, Object> entry : stages.entrySet()) {
      entry.setValue(create(entry.getKey()));
    }
  }

  public void initialize() {
    reset();
  }

  /** The stages that take part in a layout run, in order. */
  @Nonnull
  public List<LayoutContext> getSteps() {
    List<LayoutContext> steps = new ArrayList<>();
    for (Object stage : stages.values()) {
      if (stage instanceof LayoutContext) {
        steps.add((LayoutContext) stage);
      }
    }
    return Collections.unmodifiableList(steps);
  }

  @Nonnull
  public List<LayoutContext> getPhases() {
    return getSteps();
  }

  @Nonnull
  public List<LayoutContext> getStages() {
    return getSteps();
  }

  @Nonnull
  public List<LayoutContext> getGraphs() {
    return getSteps();
  }

  /**
   * A layout that runs the core layout wrapped by the given stages. Stages that can take a core
   * layout ({@link ConfigurableLayouter}) are chained for the run and get their former core layout
   * back afterwards; other stages run one after the other before the chain.
   */
  @Nonnull
  public static LayoutContext of(@Nonnull List<? extends LayoutContext> steps, @Nonnull LayoutContext core) {
    final List<LayoutContext> copy = new ArrayList<>(steps);
    return graph -> run(copy, core, graph);
  }

  @Nonnull
  public static LayoutContext wrap(@Nonnull List<? extends LayoutContext> steps, @Nonnull LayoutContext core) {
    return of(steps, core);
  }

  @Nonnull
  public static LayoutContext bind(@Nonnull List<? extends LayoutContext> steps, @Nonnull LayoutContext core) {
    return of(steps, core);
  }

  @Nonnull
  public static LayoutContext forEachGraph(@Nonnull List<? extends LayoutContext> steps, @Nonnull LayoutContext core) {
    return of(steps, core);
  }

  private static void run(List<LayoutContext> steps, LayoutContext core, Graph graph) {
    List<ConfigurableLayouter> chained = new ArrayList<>();
    List<LayoutContext> previous = new ArrayList<>();
    for (LayoutContext step : steps) {
      if (step instanceof ConfigurableLayouter) {
        ConfigurableLayouter layouter = (ConfigurableLayouter) step;
        chained.add(layouter);
        previous.add(layouter.getListener());
      } else {
        step.apply(graph);
      }
    }
    try {
      for (int i = 0; i < chained.size(); i++) {
        chained.get(i).setListener(i + 1 < chained.size() ? chained.get(i + 1) : core);
      }
      if (chained.isEmpty()) {
        core.apply(graph);
      } else {
        chained.get(0).apply(graph);
      }
    } finally {
      for (int i = 0; i < chained.size(); i++) {
        chained.get(i).setListener(previous.get(i));
      }
    }
  }

  /** A new stage with default settings: its constructor without arguments or with a null core layout. */
  private static Object create(Class<?> type) {
    try {
      Constructor<?> withCore = null;
      for (Constructor<?> constructor : type.getDeclaredConstructors()) {
        Class<?>[] parameters = constructor.getParameterTypes();
        if (parameters.length == 0) {
          constructor.setAccessible(true);
          return constructor.newInstance();
        }
        if (parameters.length == 1 && !parameters[0].isPrimitive()) {
          withCore = constructor;
        }
      }
      if (withCore != null) {
        withCore.setAccessible(true);
        return withCore.newInstance(new Object[] {null});
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create the stage " + type.getName(), e);
    }
    throw new IllegalArgumentException("No default constructor for the stage " + type.getName());
  }
}
