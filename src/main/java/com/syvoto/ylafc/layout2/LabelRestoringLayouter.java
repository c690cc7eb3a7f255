/*
 * Runs the listener's layout on a graph whose node-type and edge-type label providers have been
 * swapped for rewritten lists. createRestoreAction builds, per edge, a new ElementList in which
 * each LabelSet in FIXED_FROM_SKETCH mode is recreated at an edge end point, installs these maps
 * with replaceDataProvider and gathers what that returns in a CompoundAction. doLayout keeps that
 * action in try-with-resources around listener.apply, so it is closed even when the layout throws.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.CompoundAction;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.RunnableAction;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Runs the listener with edge label sets in which entries with
 * {@link LabelOffsetMode#FIXED_FROM_SKETCH} are anchored at an edge end point.
 * The original data providers are restored afterwards.
 */
@ApiMarker
@Deprecated
public class LabelRestoringLayouter extends AbstractLayouter {

  public LabelRestoringLayouter() {
    super((LayoutContext) null);
  }

  @Override
  protected void doLayout(Graph graph) {
    // With no listener nothing is run and the providers are not touched.
    if (getListener() == null) {
      return;
    }
    try (RunnableAction restore = createRestoreAction(graph)) {
      LayoutContext listener = getListener();
      if (listener != null) {
        listener.apply(graph);
      }
    }
  }

  @ApiMarker
  @Deprecated
  public static RunnableAction createRestoreAction(Graph graph) {
    CompoundAction restoreAction = new CompoundAction();
    // The node-type provider is also read per Edge; its lists are rewritten with sourceLabels set
    // to true.
    ValueMap2<Edge, ElementList> nodeLabels = graph.getDataProviders().get2(ElementList.NODE_TYPE);

    if (nodeLabels != null) {
      // A map is only built for a provider that exists, so a missing provider gets no replacement
      // and adds nothing to the compound action.
      DefaultHashMap<Edge, ElementList> labelsMap = new DefaultHashMap<>(ElementList.class, null);
      for (Edge edge : graph.getEdges()) {
        // An edge without a list maps to null, since restoreLabelList returns null for null input.
        labelsMap.put(edge, restoreLabelList(nodeLabels != null ? nodeLabels.get2(edge) : null, edge, true));
      }
      restoreAction.addAll(graph.getDataProviders().replaceDataProvider(ElementList.class, ElementList.NODE_TYPE, labelsMap));
    }
    ValueMap2<Edge, ElementList> edgeLabels = graph.getDataProviders().get2(ElementList.EDGE_TYPE);
    if (edgeLabels != null) {
      DefaultHashMap<Edge, ElementList> labelsMap = new DefaultHashMap<>(ElementList.class, null);
      for (Edge edge : graph.getEdges()) {
        labelsMap.put(edge, restoreLabelList(edgeLabels != null ? edgeLabels.get2(edge) : null, edge, false));
      }
      restoreAction.addAll(graph.getDataProviders().replaceDataProvider(ElementList.class, ElementList.EDGE_TYPE, labelsMap));
    }
    return restoreAction;
  }

  /**
   * Builds a new ElementList instead of editing the existing one, so the provider's own lists stay
   * as they were.
   */
  private static ElementList restoreLabelList(ElementList labelList, Edge edge, boolean sourceLabels) {
    return labelList != null ? new ElementList(CollectionUtils.toList(CollectionUtils.transform(labelList.entries,
      label -> restoreLabel(label, edge, sourceLabels)))) : null;
  }

  static LabelSet restoreLabel(LabelSet label, Edge edge, boolean sourceLabels) {
    // A label in any other offset mode is returned as the same object, unchanged.
    if (label.getOffsetMode() != LabelOffsetMode.FIXED_FROM_SKETCH) {
      return label;
    }
    // Node-type labels anchor at the target point and edge-type labels at the source point; for an
    // edge from (0,0) to (10,0), a node-type label goes to (10,0).
    Point point = sourceLabels ? edge.getTargetPoint() : edge.getSourcePoint();
    // Keeps the content and distance and places the new set at the chosen end point.
    return LabelSet.create(label.getContent(), point, label.getDistance(), 1, null);
  }

}
