/*
 * Holds the settings and shared state of one edge routing run on a layout graph: a fixed root edge
 * style and a replaceable current style, the edge ends to route, a timeout, an axis mode, spacing
 * and three flags. The current style starts as the root. getGraph and getEdgeStyle only forward to
 * getLayoutGraph and getCurrent. getScope rebuilds the set of routed edges from the edge ends on
 * every call.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.routing4.AxisMode;
import com.syvoto.ylafc.util.DurationUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

final class RoutingContext {
  private final Graph layoutGraph;
  private final EdgeStyle root;
  private EdgeStyle current;
  private boolean enabled;
  private ArrayList<EdgeEnds> edgeEnds;
  private Duration timeout = DurationUtils.zero();
  private AxisMode mode = AxisMode.NONE;
  private boolean quick;
  private boolean animated;
  private boolean verbose;
  private double spacing;

  /**
   * The current style starts out as the root. This constructor leaves enabled, quick, animated and
   * verbose false and spacing at 0.
   */
  RoutingContext(Graph layoutGraph, @Nonnull EdgeStyle root) {
    this.layoutGraph = layoutGraph;
    this.root = root;
    setCurrent(root);
  }

  RoutingContext(Graph layoutGraph, @Nonnull EdgeStyle root, boolean enabled) {
    this(layoutGraph, root);
    this.enabled = enabled;
  }

  /**
   * This constructor leaves enabled false, so isEnabled is true only for contexts built by the
   * constructor that takes enabled.
   */
  RoutingContext(Graph layoutGraph, @Nonnull EdgeStyle root, boolean quick, boolean animated, boolean verbose) {
    this(layoutGraph, root);
    this.quick = quick;
    this.animated = animated;
    this.verbose = verbose;
  }
  
  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * The original edge style.
   */
  @Nonnull
  public final EdgeStyle getRoot() {
    return root;
  }

  /**
   * The current edge style.
   */
  @Nonnull
  public final EdgeStyle getCurrent() {
    return current;
  }

  /**
   * Replacing the current style leaves root unchanged, so getRoot still returns the style the
   * context was built with.
   */
  public final void setCurrent(@Nonnull EdgeStyle current) {
    this.current = current;
  }

  /**
   * Returns the list of edge ends to route.
   */
  public final ArrayList<EdgeEnds> getEdgeEnds() {
    return edgeEnds;
  }

  /**
   * The list itself is stored, so later changes to it show up in the next getScope result.
   */
  public final void setEdgeEnds(ArrayList<EdgeEnds> edgeEnds) {
    this.edgeEnds = edgeEnds;
  }

  @Nonnull
  public final Duration getTimeout() {
    return timeout;
  }

  public final void setTimeout(@Nonnull Duration timeout) {
    this.timeout = timeout;
  }

  @Nonnull
  public final AxisMode getMode() {
    return mode;
  }

  public final void setMode(@Nonnull AxisMode mode) {
    this.mode = mode;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  public final Graph getLayoutGraph() {
    return layoutGraph;
  }

  /** Same as {@link #getLayoutGraph()}. */
  public final Graph getGraph() {
    return getLayoutGraph();
  }

  /** Same as {@link #getCurrent()}. */
  @Nonnull
  public final EdgeStyle getEdgeStyle() {
    return getCurrent();
  }

  /**
   * Whether the mode includes the vertical axis (VERTICAL or BOTH).
   */
  public final boolean isVertical() {
    return mode.includes(AxisMode.VERTICAL);
  }

  /**
   * The edges of the edge ends, that is the edges this run routes; null while no edge ends are
   * set.
   */
  public final Set<Edge> getScope() {
    // With no edge ends set this returns null, not an empty set. Edges are collected in a new
    // HashSet, so two EdgeEnds for the same edge give a set of size one.
    if (edgeEnds == null) {
      return null;
    }
    Set<Edge> scope = new HashSet<>();
    for (EdgeEnds ends : edgeEnds) {
      scope.add(ends.getEdge());
    }
    return scope;
  }
  
  public final boolean isQuick() {
    return quick;
  }

  public final boolean isAnimated() {
    return animated;
  }

  public final boolean isVerbose() {
    return verbose;
  }
}
