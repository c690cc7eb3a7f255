package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.RunnableAction;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factory for clustering algorithms
 */
@Deprecated
@ApiMarker
public final class ClusterFactory {
  /**
   * These keys reuse the layout data keys, so the finders below read node types and edge weights
   * under these names.
   */
  @Nonnull static final DefaultValueProperty<Double> weightKey = LayoutDataKeys.substructuresEdgeDirectedness;
  @Nonnull @ApiMarker @Deprecated public static final NamedKey<Boolean> flagKey = LayoutDataKeys.substructuresIgnoreNode;
  @Nonnull static final NamedKey<Object> objectKey = LayoutDataKeys.substructuresNodeType;
  private ClusterFactory() {}

  /**
   * Computes and returns a clustering for input graph {@code g}
   * using a minimum group size derived from {@code k}.
   */
  @Nonnull
  public static List<NodeEdgeGroups> computeClusters(final @Nonnull Graph g, final int k,
      @Nullable ValueMap2<Node,Object> mappings) {
    // Detaching first keeps any caller registration under objectKey out of the run. The returned
    // action, when not null, puts it back.
    RunnableAction reg = g.getDataRegistry().detach(Object.class, objectKey);
    // With the mapping cleared, the finder sees only the data registered just below.
    g.getDataRegistry().setMapping((ValueMapping) null);
    // With null mappings, no node types are registered at all.
    if (mappings != null) g.getDataRegistry().addNodeData(Object.class, objectKey, mappings);

    CliqueFinder f = new CliqueFinder();
    // The minimum group size is at least 3: k = 1 gives 3, and k = 5 gives 5.
    f.setMinSize(Math.max(3, k));
    List<NodeEdgeGroups> result = f.buildGroups(g);

    // The detached registration is restored only after reset, so the caller's data outlives this
    // call's temporary mappings.
    g.getDataRegistry().reset();
    if (reg!=null) reg.run();
    return result;
  }

  /**
   * Computes and returns a clustering for input graph {@code g}
   * using a minimum group size derived from {@code k}.
   */
  @Nonnull
  public static List<NodeEdgeGroups> computeTrees(final @Nonnull Graph g, final int k,
      @Nullable ValueMap2<Node,Object> mappings, @Nullable ValueMap2<Edge, Double> weights) {
    RunnableAction typeReg = g.getDataRegistry().detach(Object.class, objectKey);
    // Both node types and edge weights are detached here, and both are put back after reset.
    RunnableAction weightReg = g.getDataRegistry().detach(Double.class, weightKey);

    g.getDataRegistry().setMapping((ValueMapping) null);
    if (mappings != null) g.getDataRegistry().addNodeData(Object.class, objectKey, mappings);
    // Null weights leave no edge data under weightKey.
    if (weights != null) g.getDataRegistry().addEdgeData(Double.class, weightKey, weights);

    NodeSequencer f = new NodeSequencer();
    // Same floor of 3 as in computeClusters.
    f.setMinSize(Math.max(3, k));
    List<NodeEdgeGroups> result = f.buildGroups(g);

    g.getDataRegistry().reset();
    if (typeReg!=null) typeReg.run();
    if (weightReg!=null) weightReg.run();
    return result;
  }

  /**
   * Computes and returns a clustering for input graph {@code g}
   * using a minimum group size derived from {@code k}.
   */
  @Nonnull
  public static List<NodeEdgeGroups> computeStars(final @Nonnull Graph g, final int k,
      @Nullable ValueMap2<Node,Object> mappings, @Nullable ValueMap2<Edge, Double> weights) {
    RunnableAction typeReg = g.getDataRegistry().detach(Object.class, objectKey);
    RunnableAction weightReg = g.getDataRegistry().detach(Double.class, weightKey);

    g.getDataRegistry().setMapping((ValueMapping) null);
    if (mappings != null) g.getDataRegistry().addNodeData(Object.class, objectKey, mappings);
    if (weights != null) g.getDataRegistry().addEdgeData(Double.class, weightKey, weights);

    HeapEntry f = new HeapEntry();
    // Tree mode is the only variant here that accepts groups of 2: any k below 2 gives 2.
    f.setMinSize(Math.max(2, k));
    f.setTreeMode(true);

    List<NodeEdgeGroups> result = f.buildGroups(g);

    g.getDataRegistry().reset();
    if (typeReg!=null) typeReg.run();
    if (weightReg!=null) weightReg.run();
    return result;
  }

  /**
   * Computes and returns a clustering for input graph {@code g}
   * using a minimum group size derived from {@code k}.
   */
  @Nonnull
  public static List<NodeEdgeGroups> computeCycles(final @Nonnull Graph g, final int k,
      @Nullable ValueMap2<Node,Object> mappings, @Nullable ValueMap2<Edge, Double> weights) {
    RunnableAction typeReg = g.getDataRegistry().detach(Object.class, objectKey);
    RunnableAction weightReg = g.getDataRegistry().detach(Double.class, weightKey);

    g.getDataRegistry().setMapping((ValueMapping) null);
    if (mappings != null) g.getDataRegistry().addNodeData(Object.class, objectKey, mappings);
    if (weights != null) g.getDataRegistry().addEdgeData(Double.class, weightKey, weights);

    ChainFinder f = new ChainFinder();
    // Same steps as computeTrees, with ChainFinder and a floor of 3.
    f.setMinSize(Math.max(3, k));
    List<NodeEdgeGroups> result = f.buildGroups(g);

    g.getDataRegistry().reset();
    if (typeReg!=null) typeReg.run();
    if (weightReg!=null) weightReg.run();
    return result;
  }

  /**
   * Computes and returns a clustering for input graph {@code g}
   * using a minimum group size derived from {@code k}.
   */
  @Nonnull
  public static List<NodeEdgeGroups> computeChains(final @Nonnull Graph g, final int k,
      @Nullable ValueMap2<Node,Object> mappings, @Nullable ValueMap2<Edge, Double> weights) {
    RunnableAction typeReg = g.getDataRegistry().detach(Object.class, objectKey);
    RunnableAction weightReg = g.getDataRegistry().detach(Double.class, weightKey);

    g.getDataRegistry().setMapping((ValueMapping) null);
    if (mappings != null) g.getDataRegistry().addNodeData(Object.class, objectKey, mappings);
    if (weights != null) g.getDataRegistry().addEdgeData(Double.class, weightKey, weights);

    PathFinder f = new PathFinder();
    // Same steps as computeTrees, with PathFinder and a floor of 3.
    f.setMinSize(Math.max(3, k));
    List<NodeEdgeGroups> result = f.buildGroups(g);

    g.getDataRegistry().reset();
    if (typeReg!=null) typeReg.run();
    if (weightReg!=null) weightReg.run();
    return result;
  }
}
