/*
 * Wraps one edge label as a placement unit. The label and its edge come from the stored host.
 * update() writes a layout box back into that label. It uses the first candidate if there is one;
 * otherwise one RotatingLabelPlacer, shared by every instance, computes the box. getSource()
 * prefers the label's own style over the owner.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Label;

/**
 * Places an edge label, either at its first candidate or at a position computed by a shared placer.
 */
class PlacementStage extends LabelModelBase {
  final Label host;

  public PlacementStage(int costClass, Label host, PlacementStrategy source) {
    super(costClass, source);

    this.host = host;

    // The index is set from the cost class passed in.
    index = costClass;
  }

  public final Edge getGraph() {
    return host.getEdge();
    
  }

  public final Edge getEdge() {
    return getGraph();
  }
  
  public final LabelParameters getContext() {
    return host.getParameters();
  }
  
  @Override
  public void update() {
    if (getCandidates().size == 0) {
      // With no candidates, the shared placer derives a new box from the edge and the label's
      // current box.
      host.setLayoutBox(getSharedState().computePlacement(host.getEdge(), host.getLayoutBox()));
      return;
    }

    apply((LabelCandidate)getCandidates().first());
  }
  
  /**
   * One static placer serves all instances, so anything it keeps is shared between them.
   */
  private static final RotatingLabelPlacer SHARED_STATE = new RotatingLabelPlacer();
  
  private static RotatingLabelPlacer getSharedState() {
    return SHARED_STATE;
  }

  @Override
  public void apply(Candidate candidate) {
    host.setLayoutBox(candidate.getPlacement());
  }

  @Override
  public String toString() {
    return host.toString();
  }

  @Override
  PlacementStrategy getSource() {
    // A style stored on the label under EDGE_LABEL_STYLE wins; the owner is used only when that
    // value is null.
    PlacementStrategy s = host.getValue(PortConfig.EDGE_LABEL_STYLE);
    return s != null ? s : owner;
  }
}
