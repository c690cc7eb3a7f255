package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

/**
 * Sets the edge label position to source or target according to the visited parameters.
 */
@ApiMarker
@Deprecated
public class LabelRestorer extends LabelVisitor {

  /**
   * Remembers the placements of the graph's edge labels (and applies this restorer to them), so
   * that {@link #restore(Graph)} puts them back.
   */
  public void capture(@Nonnull Graph graph) {
    setGraph(graph);
  }

  @Override
  protected LabelParameters visit(LabelParameters param ) {
    LabelParameters lst = super.visit(param);
    // The source flag is checked first, so when both flags are set the position becomes AT_SOURCE.
    if (lst.isAtSource()) {
      lst.setPosition(EdgeLabelPosition.AT_SOURCE);
      return lst;
    }
    if (lst.isAtTarget()) {
      lst.setPosition(EdgeLabelPosition.AT_TARGET);
    }
    return lst;
  }
}
