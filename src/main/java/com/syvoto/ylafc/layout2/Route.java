/*
 * Gathers per-node routing settings, a node filter plus lookups for comparables, layout contexts,
 * insets and arbitrary objects, and hands them to a Visitor in apply. Each holder is created
 * lazily by its accessor, and the overloaded setters either swap the whole holder or feed a
 * function, ValueMap2, Map, node set or default into the existing one. apply reads the fields
 * directly, so a holder that no accessor or setter has created is passed as null. Insets go under
 * the same NODE_MARGIN_KEY that LabelInsetsCalculator reads.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds per-node values for edge routing: a node filter, comparables,
 * contexts, insets and arbitrary objects.
 */
public final class Route<TNode, TEdge, TNodeLabel, TEdgeLabel> extends ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {
  private FilterBuilder<TNode> nodeFilter;

  @Nonnull
  public FilterBuilder<TNode> nodeFilter() {
    // Creates an empty FilterBuilder on the first call and keeps it, so the matcher, predicate,
    // iterable and item setters all configure the same instance.
    return this.nodeFilter = null != this.nodeFilter ? this.nodeFilter : new FilterBuilder<>();
  }

  /**
   * Replacing the builder leaves whatever the earlier setters configured on the old instance,
   * which apply no longer sees.
   */
  public void setNodeFilter(@Nonnull FilterBuilder<TNode> filter) {
    this.nodeFilter = filter;
  }


  /**
   * Feeds a per-node Boolean map into the filter; like the predicate, iterable and item setters,
   * it edits the shared builder rather than replacing it.
   */
  public void setNodeMatcher(@Nullable ValueMap2<TNode, Boolean> matcher) {
    nodeFilter().setMatcher(matcher);
  }

  /**
   * Selects the nodes of the node filter by a predicate.
   * @param nodePredicate node predicate
   */
  public void setNodePredicate(@Nullable Predicate<TNode> nodePredicate) {
    nodeFilter().setPredicate(nodePredicate);
  }

  /**
   * Selects the given nodes in the node filter.
   * @param nodes iterable of nodes to set
   */
  public void setNodeItems(@Nullable Iterable<TNode> nodes) {
    nodeFilter().setIterable(nodes);
  }

  /**
   * Selects the given node in the node filter.
   * @param node node to set
   */
  public void setNodeItem(@Nullable TNode node) {
    nodeFilter().setItem(node);
  }

  private Lookup<TNode, Comparable> nodeComparables;

  @Nonnull
  public Lookup<TNode, Comparable> nodeComparables() {
    // Same lazy pattern as nodeFilter: an empty Lookup with a null default is made once and then
    // reused.
    return this.nodeComparables = this.nodeComparables != null ? this.nodeComparables : new Lookup<>((Comparable) null);
  }

  public void setNodeComparables(@Nonnull Lookup<TNode, Comparable> nodeComparables) {
    this.nodeComparables = nodeComparables;
  }

  public void setNodeComparables(@Nullable Function<TNode, ? extends Comparable> getter) {
    // The unchecked cast lets a getter returning any Comparable subtype feed a Lookup typed on raw
    // Comparable.
    nodeComparables().setFunction((Function<TNode, Comparable>) getter);
  }

  public void setNodeComparables(@Nonnull ValueMap2<TNode, ? extends Comparable> nodeComparables) {
    this.nodeComparables().setMapping((ValueMap2<TNode, Comparable>) nodeComparables);
  }

  public void setNodeComparables(@Nullable Map<TNode, ? extends Comparable> map) {
    nodeComparables().setDictionary((Map<TNode, Comparable>) map);
  }

  public void setDefaultNodeComparable(@Nullable Comparable comparable) {
    this.nodeComparables().setValue(comparable);
  }


  private Lookup<TNode, LayoutContext> nodeContexts;

  @Nonnull
  public Lookup<TNode, LayoutContext> nodeContexts() {
    // Created on first use like the other lookups, so the context setters below always have an
    // instance to configure.
    return this.nodeContexts = this.nodeContexts != null ? this.nodeContexts : new Lookup<>((LayoutContext) null);
  }

  public void setNodeContexts(@Nonnull Lookup<TNode, LayoutContext> nodeContexts) {
    this.nodeContexts = nodeContexts;
  }

  public void setNodeContexts(@Nullable Function<TNode, ? extends LayoutContext> getter) {
    nodeContexts().setFunction((Function<TNode, LayoutContext>) getter);
  }

  public void setNodeContexts(@Nonnull ValueMap2<TNode, ? extends LayoutContext> nodeContexts) {
    this.nodeContexts().setMapping((ValueMap2<TNode, LayoutContext>) nodeContexts);
  }

  public void setNodeContexts(@Nullable Map<TNode, ? extends LayoutContext> map) {
    nodeContexts().setDictionary((Map<TNode, LayoutContext>) map);
  }

  public void setDefaultNodeContext(@Nullable LayoutContext layoutContext) {
    this.nodeContexts().setValue(layoutContext);
  }

  private Lookup<TNode, InsetsD> nodeInsets;

  @Nonnull
  public Lookup<TNode, InsetsD> nodeInsets() {
    return this.nodeInsets = this.nodeInsets != null ? this.nodeInsets : new Lookup<>((InsetsD) null);
  }

  /**
   * Swaps in the given Lookup; sources configured on the previous one are no longer used by apply.
   */
  public void setNodeInsets(@Nonnull Lookup<TNode, InsetsD> insets) {
    this.nodeInsets = insets;
  }

  public void setNodeInsets(@Nullable Function<TNode, InsetsD> getter) {
    // Unlike the other lookups, these insets overloads take InsetsD exactly, so no cast is needed
    // and a getter typed on a subtype does not compile here.
    nodeInsets().setFunction(getter);
  }

  public void setNodeInsets(@Nonnull ValueMap2<TNode, InsetsD> insets) {
    nodeInsets().setMapping(insets);
  }

  public void setNodeInsets(@Nullable Map<TNode, InsetsD> map) {
    nodeInsets().setDictionary(map);
  }

  public void setDefaultNodeInsets(@Nullable InsetsD insets) {
    nodeInsets().setValue(insets);
  }


  private Lookup<TNode, Object> nodeObjects;

  @Nonnull
  public Lookup<TNode, Object> nodeObjects() {
    // No cast is needed for the null default because the value type is Object.
    return this.nodeObjects = this.nodeObjects != null ? this.nodeObjects : new Lookup<>(null);
  }

  public void setNodeObjects(@Nonnull Lookup<TNode, Object> nodeObjects) {
    this.nodeObjects = nodeObjects;
  }

  public void setNodeObjects(@Nullable Function<TNode, ? extends Object> getter) {
    nodeObjects().setFunction((Function<TNode, Object>) getter);
  }

  public void setNodeObjects(@Nonnull ValueMap2<TNode, ? extends Object> nodeObjects) {
    this.nodeObjects().setMapping((ValueMap2<TNode, Object>) nodeObjects);
  }

  public void setNodeObjects(@Nullable Map<TNode, ? extends Object> map) {
    nodeObjects().setDictionary((Map<TNode, Object>) map);
  }

  public void setDefaultNodeObject(@Nullable Object object) {
    this.nodeObjects().setValue(object);
  }

  @ApiMarker
  @Deprecated
  @Override
  public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> mapper) {
    // The filter is handed over as a flag under NODE_FILTER, not as a value lookup like the other
    // four.
    setNodeFlag(mapper,EdgeRoutingConfig.NODE_FILTER, nodeFilter );
    setNodeValue(Comparable.class, mapper, EdgeRoutingConfig.NODE_COMPARABLE, nodeComparables );
    // Insets go under NODE_MARGIN_KEY, the same key LabelInsetsCalculator reads to enlarge
    // node bounds.
    setNodeValue(InsetsD.class, mapper, LayoutDefaults.NODE_MARGIN_KEY, nodeInsets );
    // Arbitrary node objects are published under NODE_TYPE_KEY, separately from the
    // comparables and contexts.
    setNodeValue(Object.class, mapper, LayoutDefaults.NODE_TYPE_KEY, nodeObjects );
    setNodeValue(LayoutContext.class, mapper, EdgeRoutingConfig.NODE_CONTEXT, nodeContexts );
  }
}
