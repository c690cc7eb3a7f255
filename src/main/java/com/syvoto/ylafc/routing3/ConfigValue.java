package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for group nodes: which nodes are groups, which nodes lie in
 * them and where the group borders run in each layer. The instance of a layout run is registered
 * on the graph under {@link LayoutDataKeys#hierarchicalGroupingSupport}.
 */
public final class ConfigValue {

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static ConfigValue fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, ConfigValue> registered = graph.getDataProvider().get(LayoutDataKeys.hierarchicalGroupingSupport);
    return registered != null ? registered.get2(graph) : null;
  }
}
