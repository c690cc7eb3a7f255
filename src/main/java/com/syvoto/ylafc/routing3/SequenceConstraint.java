package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Support of the hierarchic layout for grid components: the children of a root that are placed in a grid below it.
 * The instance of a layout run is registered on the graph under {@link LayoutDataKeys#gridComponentSupportInstance}.
 */
public final class SequenceConstraint {

  /**
   * Gives the instance registered on the graph, or null if the graph has none.
   */
  @Nullable
  public static SequenceConstraint fromGraph(@Nonnull Graph graph) {
    ValueMap2<Object, SequenceConstraint> registered = graph.getDataProvider().get(LayoutDataKeys.gridComponentSupportInstance);
    return registered != null ? registered.get2(graph) : null;
  }
}
