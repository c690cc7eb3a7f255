package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for tabular groups, whose children are placed next to each other in one layer.
 * The instance of a layout run is registered on the graph under {@link LayoutDataKeys#tabularGroupSupportInstance}.
 */
public final class TabularGroupSupport {

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static TabularGroupSupport fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, TabularGroupSupport> registered = graph.getDataProvider().get(LayoutDataKeys.tabularGroupSupportInstance);
    return registered != null ? registered.get2(graph) : null;
  }
}
