/*
 * Temporarily exchanges eight paired edge data providers in the graph's data registry around a
 * layout pass, then restores them. doLayout reads and unregisters the NODE_TYPE and EDGE_TYPE
 * lists and the source and target edge group, port group and port alignment ids. It then registers
 * each one under its partner key: for all edges when no flagKey data exists, otherwise only for
 * flagged edges, using per-edge copies. While the exchanged data is registered, it refreshes the
 * affected edges, calls notifyListener and refreshes them again, keeping label bounds unchanged
 * each time. Finally it clears the eight keys and puts the original providers back under their own
 * keys.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A layouter that processes the edges marked by {@link #flagKey} (or all edges, if no such data is registered)
 * before and after the core layout and exchanges the paired data of these edges while the core layout runs.
 * The label bounds of the processed edges are kept.
 */
public class DataMappingLayouter extends AbstractLayouter {
  /**
   * A boolean key marking the {@link Edge}s to process.
   */
  @Nonnull
  public static final DefaultValueProperty<Boolean> flagKey = LayoutDataKeys.reverseEdgesAffectedEdges;

  /**
   * Creates a new DataMappingLayouter without a layout context.
   */
  public DataMappingLayouter() {
    // The cast to LayoutContext picks the one-argument constructor, so this is the same as passing
    // a null context.
    this((LayoutContext) null);
}

  /**
   * @param layoutContext the layout context, may be {@code null}
   */
  public DataMappingLayouter(@Nullable LayoutContext layoutContext) {
    super(layoutContext);
  }

  /**
   * All eight providers are captured before any is removed. The captured references are needed
   * both to build the exchanged data and to restore the originals at the end. A null reference
   * means the key was unregistered, and it is left unregistered afterwards.
   */
  @Override
  @SuppressWarnings("unchecked")
  protected void doLayout(@Nonnull Graph graph) {
    // nodePredecessorStorage holds whatever is registered under ElementList.NODE_TYPE and
    // nodeSuccessorStorage whatever is under EDGE_TYPE. These two form one pair, exchanged like
    // the source and target id pairs.
    ValueMap2<Edge, ElementList> nodePredecessorStorage = (ValueMap2<Edge, ElementList>) graph.getDataRegistry().getProvider(ElementList.NODE_TYPE);
    ValueMap2<Edge, ElementList> nodeSuccessorStorage = (ValueMap2<Edge, ElementList>) graph.getDataRegistry().getProvider(ElementList.EDGE_TYPE);
    ValueMap2<Edge, Object> sourceGroupIdStorage = (ValueMap2<Edge, Object>) graph.getDataRegistry().getProvider(LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY);
    ValueMap2<Edge, Object> targetGroupIdStorage = (ValueMap2<Edge, Object>) graph.getDataRegistry().getProvider(LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);
    ValueMap2<Edge, Object> sourcePortGroupIdStorage = (ValueMap2<Edge, Object>) graph.getDataRegistry().getProvider(LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
    ValueMap2<Edge, Object> targetPortGroupIdStorage = (ValueMap2<Edge, Object>) graph.getDataRegistry().getProvider(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
    ValueMap2<Edge, Object> sourcePortAlignmentIdStorage = (ValueMap2<Edge, Object>) graph.getDataRegistry().getProvider(LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY);
    ValueMap2<Edge, Object> targetPortAlignmentIdStorage = (ValueMap2<Edge, Object>) graph.getDataRegistry().getProvider(LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY);
    
     // All eight keys are cleared before anything is registered again. Without this, a key whose
     // partner had no data would keep its old provider. For example, with only source group ids
     // registered, SOURCE_EDGE_GROUP_ID_KEY would still hold them while TARGET_EDGE_GROUP_ID_KEY
     // received them as well.
     graph.getDataRegistry().removeProvider((TypedKey) ElementList.NODE_TYPE);
     graph.getDataRegistry().removeProvider((TypedKey) ElementList.EDGE_TYPE);
     graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY);
     graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);
     graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
     graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
     graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY);
     graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY);

    // flagKey is not among the removed keys, so its provider is still visible here. Its presence
    // chooses between per-edge copies and a wholesale swap of the providers.
    ValueMap2<Edge, Boolean> provider = (ValueMap2<Edge, Boolean>) graph.getDataRegistry().getProvider(flagKey);

    if (provider != null) { // only the marked edges get their paired data exchanged
      // Fresh maps are filled instead of editing the captured providers, because those providers
      // are registered back unchanged at the end.
      DefaultHashMap<Edge, ElementList> nodePredecessorStorageCopy = new DefaultHashMap<>(ElementList.class, null);
      DefaultHashMap<Edge, ElementList> nodeSuccessorStorageCopy = new DefaultHashMap<>(ElementList.class, null);
      DefaultHashMap<Edge, Object> sourceGroupIdStorageCopy = new DefaultHashMap<>(Object.class, null);
      DefaultHashMap<Edge, Object> targetGroupIdStorageCopy = new DefaultHashMap<>(Object.class, null);
      DefaultHashMap<Edge, Object> sourcePortGroupIdStorageCopy = new DefaultHashMap<>(Object.class, null);
      DefaultHashMap<Edge, Object> targetPortGroupIdStorageCopy = new DefaultHashMap<>(Object.class, null);
      DefaultHashMap<Edge, Object> sourcePortAlignmentIdStorageCopy = new DefaultHashMap<>(Object.class, null);
      DefaultHashMap<Edge, Object> targetPortAlignmentIdStorageCopy = new DefaultHashMap<>(Object.class, null);
      for (Edge edge : graph.getEdges()) {
        Boolean flag = provider.get2(edge);
        if (flag) {
          // A marked edge has its data moved to the partner key of each pair: node and edge type,
          // source and target edge group id, port group id and port alignment id.
          copyDataIfPresent(edge, nodePredecessorStorage, nodeSuccessorStorageCopy);
          copyDataIfPresent(edge, nodeSuccessorStorage, nodePredecessorStorageCopy);
          copyDataIfPresent(edge, sourceGroupIdStorage, targetGroupIdStorageCopy);
          copyDataIfPresent(edge, targetGroupIdStorage, sourceGroupIdStorageCopy);
          copyDataIfPresent(edge, sourcePortGroupIdStorage, targetPortGroupIdStorageCopy);
          copyDataIfPresent(edge, targetPortGroupIdStorage, sourcePortGroupIdStorageCopy);
          copyDataIfPresent(edge, sourcePortAlignmentIdStorage, targetPortAlignmentIdStorageCopy);
          copyDataIfPresent(edge, targetPortAlignmentIdStorage, sourcePortAlignmentIdStorageCopy);
        } else {
          // Unflagged edges keep each value under its original key, so the copies can hold a mix.
          // For example, flagged edge e with source group id A ends up under
          // TARGET_EDGE_GROUP_ID_KEY, while unflagged edge f with source group id B stays under
          // SOURCE_EDGE_GROUP_ID_KEY.
          copyDataIfPresent(edge, nodePredecessorStorage, nodePredecessorStorageCopy);
          copyDataIfPresent(edge, nodeSuccessorStorage, nodeSuccessorStorageCopy);
          copyDataIfPresent(edge, sourceGroupIdStorage, sourceGroupIdStorageCopy);
          copyDataIfPresent(edge, targetGroupIdStorage, targetGroupIdStorageCopy);
          copyDataIfPresent(edge, sourcePortGroupIdStorage, sourcePortGroupIdStorageCopy);
          copyDataIfPresent(edge, targetPortGroupIdStorage, targetPortGroupIdStorageCopy);
          copyDataIfPresent(edge, sourcePortAlignmentIdStorage, sourcePortAlignmentIdStorageCopy);
          copyDataIfPresent(edge, targetPortAlignmentIdStorage, targetPortAlignmentIdStorageCopy);
        }
      }

      // A copy is registered only if at least one edge put a value into it. An empty copy leaves
      // its key unregistered, as the removals above left it.
      if (!nodePredecessorStorageCopy.isEmpty())
        graph.getDataRegistry().setProvider(ElementList.class, ElementList.NODE_TYPE, nodePredecessorStorageCopy);
      if (!nodeSuccessorStorageCopy.isEmpty())
        graph.getDataRegistry().setProvider(ElementList.class, ElementList.EDGE_TYPE, nodeSuccessorStorageCopy);
      
      if (!sourceGroupIdStorageCopy.isEmpty()) graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, sourceGroupIdStorageCopy);
      if (!targetGroupIdStorageCopy.isEmpty()) graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, targetGroupIdStorageCopy);
      if (!sourcePortGroupIdStorageCopy.isEmpty()) graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY, sourcePortGroupIdStorageCopy);
      if (!targetPortGroupIdStorageCopy.isEmpty()) graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_PORT_GROUP_ID_KEY, targetPortGroupIdStorageCopy);
      if (!sourcePortAlignmentIdStorageCopy.isEmpty()) graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY, sourcePortAlignmentIdStorageCopy);
      if (!targetPortAlignmentIdStorageCopy.isEmpty()) graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY, targetPortAlignmentIdStorageCopy);
    } else {
      // Without flag data every edge is affected, so each captured provider is registered directly
      // under the partner key without copying. For example, the storage read from
      // SOURCE_PORT_GROUP_ID_KEY is now served under TARGET_PORT_GROUP_ID_KEY. A null provider
      // registers nothing, so the partner key stays empty.
      if (nodePredecessorStorage != null) {
        graph.getDataRegistry().setProvider(ElementList.class, ElementList.EDGE_TYPE, nodePredecessorStorage);
      }
      if (nodeSuccessorStorage != null) {
        graph.getDataRegistry().setProvider(ElementList.class, ElementList.NODE_TYPE, nodeSuccessorStorage);
      }
      if (sourceGroupIdStorage != null) {
        graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, sourceGroupIdStorage);
      }
      if (targetGroupIdStorage != null) {
        graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, targetGroupIdStorage);
      }
      if (sourcePortGroupIdStorage != null) {
        graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_PORT_GROUP_ID_KEY, sourcePortGroupIdStorage);
      }
      if (targetPortGroupIdStorage != null) {
        graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY, targetPortGroupIdStorage);
      }
      if (sourcePortAlignmentIdStorage != null) {
        graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY, sourcePortAlignmentIdStorage);
      }
      if (targetPortAlignmentIdStorage != null) {
        graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY, targetPortAlignmentIdStorage);
      }
    }

    // applyToNodes reads flagKey itself, so it refreshes the same set of edges that decided the
    // exchange above. notifyListener runs while the exchanged providers are registered.
    applyToNodes(graph);
    notifyListener(graph);
    applyToNodes(graph); // process the same edges again

    // Drops the copies or swapped providers, so a key whose original provider was null ends up
    // unregistered rather than holding exchanged data.
    graph.getDataRegistry().removeProvider((TypedKey) ElementList.NODE_TYPE);
    graph.getDataRegistry().removeProvider((TypedKey) ElementList.EDGE_TYPE);
    graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY);
    graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);
    graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
    graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
    graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY);
    graph.getDataRegistry().removeProvider((TypedKey) LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY);
    
    // After these calls, each of the eight keys again maps to the provider it had when doLayout
    // started, or to none if it had none.
    if (nodePredecessorStorage != null) {
      graph.getDataRegistry().setProvider(ElementList.class, ElementList.NODE_TYPE, nodePredecessorStorage);
    }
    
    if (nodeSuccessorStorage != null) {
      graph.getDataRegistry().setProvider(ElementList.class, ElementList.EDGE_TYPE, nodeSuccessorStorage);
    }
    if (sourceGroupIdStorage != null) {
      graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY, sourceGroupIdStorage);
    }
    if (targetGroupIdStorage != null) {
      graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY, targetGroupIdStorage);
    }
    if (sourcePortGroupIdStorage != null) {
      graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY, sourcePortGroupIdStorage);
    }
    if (targetPortGroupIdStorage != null) {
      graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_PORT_GROUP_ID_KEY, targetPortGroupIdStorage);
    }
    if (sourcePortAlignmentIdStorage != null) {
      graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.SOURCE_PORT_ALIGNMENT_ID_KEY, sourcePortAlignmentIdStorage);
    }
    if (targetPortAlignmentIdStorage != null) {
      graph.getDataRegistry().setProvider(Object.class, LayoutDefaults.TARGET_PORT_ALIGNMENT_ID_KEY, targetPortAlignmentIdStorage);
    }
  }

  /**
   * Refreshes every edge when no flagKey provider is registered, otherwise only the edges whose
   * flag is true. This test matches the branch choice in doLayout, so the refreshed edges are
   * exactly those whose data was exchanged.
   */
  private void applyToNodes(@Nonnull Graph graph) {
    ValueMap2<Edge, Boolean> provider = (ValueMap2<Edge, Boolean>) graph.getDataRegistry().getProvider(flagKey);
    if (provider == null) {
      for (Edge edge : graph.getEdges()) {
        preserveNodeState(graph, edge);
      }
    } else {
      for (Edge edge : graph.getEdges()) {
        if (provider.get2(edge)) {
          preserveNodeState(graph, edge);
        }
      }
    }

  }

  /**
   * The labels are first copied into an array, so both loops visit the same labels in the same
   * order. Their bounds are saved by index before refreshEdge and written back by the same index
   * afterwards. Any change the refresh makes to these label bounds is therefore undone.
   */
  private static void preserveNodeState(@Nonnull Graph graph, @Nonnull Edge edge) {
    Label[] labels = CollectionUtils2.toArray(Label.class, CollectionUtils2.collectIterable(Label.class, edge.getLabels()));
    Bounds[] newBounds = new Bounds[labels.length];
    for (int i = 0; i < labels.length; i++) {
      newBounds[i] = labels[i].getBounds();
    }
    graph.refreshEdge(edge);
    for (int i = 0; i < labels.length; i++) {
      labels[i].setBounds(newBounds[i]);
    }
  }

  /**
   * A null source stands for an unregistered key and adds nothing. A null value is not stored
   * either, so the target gains entries only for edges that actually have data. This keeps the
   * isEmpty checks in doLayout accurate.
   */
  private static <V> void copyDataIfPresent(Edge edge, ValueMap2<Edge, V> source, Map<Edge, V> target) {
    if (source == null) return;
    V value = source.get2(edge);
    if (value != null) {
      target.put(edge, value);
    }
  }
}
