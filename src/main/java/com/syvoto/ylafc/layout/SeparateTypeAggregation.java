/*
 * Wraps another edge acceptor so that, when a node type map is registered and the policy asks for
 * separation, the wrapped acceptor runs once per distinct node type value. The graph-level accept
 * gathers the distinct values and selects each in turn on a LabelIndex. It then calls the core
 * acceptor and hangs the resulting statistics under one shared fallback ClusterStatistics parent.
 * The index is reset before every return after it is built, including the early false return.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.graph2.SeparationPolicy;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps an acceptor and, where nodes carry type values, runs it separately for each group of nodes with the same
 * type value.
 */
class SeparateTypeAggregation implements EdgeAcceptor {
  /** Stands in for nodes without a type value. */
  private static final Object NULL_KEY = new Object();

  private final EdgeAcceptor core;
  private boolean keepIsolated;
  private boolean separateRoots;
  
  SeparateTypeAggregation(final EdgeAcceptor core) {
    this(core, false);
  }

  SeparateTypeAggregation(EdgeAcceptor core, boolean separateRoots) {
    this.core = core;
    setSeparateRoots(separateRoots);
  }
  
  /**
   * @return the keepIsolated
   */
  public final boolean isKeepIsolated() {
    return keepIsolated;
  }
  /**
   * @param keepIsolated the keepIsolated to set
   */
  public final void setKeepIsolated(boolean keepIsolated) {
    this.keepIsolated = keepIsolated;
  }

  @Override
  public final boolean accept(final SearchConfig allowed) {
    return core.accept(allowed);
  }

  @Override
  public final boolean accept(final Graph graph,
      final Cache<Node, ClusterStatistics> statistics, final SearchConfig allowed) {
    boolean abortFlag = Intersections.abortFlag;
    final Cache<Node, Object> valueMap = graph.registry().getNodeMap(LayoutDefaults.NODE_TYPE_KEY);
    final SeparationPolicy mode = allowed.getMode();
    // Separation happens only when the type map exists, the mode is not IGNORE, and either
    // separateRoots is set or the mode is SEPARATE_AT_ROOT. Otherwise the core acceptor sees the
    // whole graph once.
    if ((valueMap == null) || (mode == SeparationPolicy.IGNORE) || !(isSeparateRoots() || mode == SeparationPolicy.SEPARATE_AT_ROOT)) {
      // Nothing to separate: delegate directly.
      return core.accept(graph, statistics, allowed);
    }
    
    final List<Object> labels = new ArrayList<Object>();
    final Set<Object> occurred = new HashSet<Object>();
    
    for(final Node v:graph.nodes()){
      final Object label = valueMap.get2(v);
      // Nodes without a type value share the NULL_KEY sentinel, so they form one group instead of
      // breaking the set.
      final Object annotation = label != null ? label : NULL_KEY;
      // add returns false for a value already seen, so labels holds each value once, in order of
      // first appearance.
      if(occurred.add(annotation)){
        labels.add(annotation);
      }
      if(abortFlag){
        break;
      }
    }
    
    final ClusterStatistics fallbackCopy = new ClusterStatistics(null, true);
    final LabelIndex<Object> index = new LabelIndex<Object>(graph, valueMap);
    for(final Object label:labels){
      if(abortFlag){
        break;
      }
      // The sentinel is turned back into null here, so untyped nodes are selected by a null label.
      index.select(NULL_KEY.equals(label) ? null : label);
      
      // A single failing group makes the whole call fail, and the groups after it are not run.
      if(!core.accept(graph, statistics, allowed)){
        index.reset();
        return false;
      }
      // With keepIsolated, every member of the root group gets the fallback parent; otherwise only
      // the topmost ancestor of the first node's statistics does.
      if (isKeepIsolated()) {
        final HierarchyBuilder support = new HierarchyBuilder(graph, statistics);
        for(final Node v:support.membersOf(support.rootGroup())){
          support.statisticsOf(v).setParent(fallbackCopy);
          if(abortFlag){
            break;
          }
        }
        support.dispose();
      } else {
        rootOf(statistics.get2(graph.nodes().first())).setParent(fallbackCopy);
      }
    }
    index.reset();
    return true;
  }

  @Override
  public String toString() {
    return "SeparateTypeAggregation{" +
        "core=" + core +
        '}';
  }
  
  /**
   * Follows getParent links until one is null; a statistics object without a parent is returned
   * unchanged.
   */
  private static ClusterStatistics rootOf(ClusterStatistics statistics) {
    boolean abortFlag = Intersections.abortFlag;
    ClusterStatistics last = statistics, parent;
    while ((parent = last.getParent()) != null) {
      last = parent;
      if(abortFlag){
        break;
      }
    }
    return last;
  }

  /**
   * @return the separateRoots
   */
  public final boolean isSeparateRoots() {
    return separateRoots;
  }
  /**
   * @param separateRoots the separateRoots to set
   */
  public final void setSeparateRoots(boolean separateRoots) {
    this.separateRoots = separateRoots;
  }
}
