/*
 * Wraps a node label as a candidate model: apply writes a chosen candidate's bounds as the label's
 * layout box. When update finds no candidates, it places the label directly through one shared
 * NodeLabelPlacer, using the owner node and the label location; otherwise it replaces the
 * candidate list with a copy. The source strategy is the one stored under PortConfig.KEY, falling
 * back to the owner strategy.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.CollectionUtils;

class NodeLabelCandidate extends LabelModelBase {
  NodeLabel labelNode;
  
  private static final NodeLabelPlacer DEFAULT_STRATEGY = new NodeLabelPlacer();
  
  public NodeLabelCandidate(int offset, NodeLabel nodeLabel, PlacementStrategy strategy) {
    super(offset, strategy);
    this.index = 0;
    this.labelNode = nodeLabel;
  }
  
  public final Node getLabelNode() {
    return this.labelNode.getOwner();
  }

  public final Node getVertex() {
    return getLabelNode();
  }
  
  @Override
  public void update() {
    if (getCandidates().size == 0) {
      this.labelNode.setLayoutBox(defaultStrategy().placeLabel(this.labelNode
            .getOwner(), this.labelNode.getLocation()));
      return;
    } 
    setCandidates(CollectionUtils.copyOf(getCandidates()));
  }
  
  private static NodeLabelPlacer defaultStrategy() {
    return DEFAULT_STRATEGY;
  }
  
  @Override
  public void apply(Candidate candidate) {
    this.labelNode.setLayoutBox(candidate.getBounds());
  }
  
  @Override
  public String toString() {
    return this.labelNode.toString();
  }
  
  @Override
  PlacementStrategy getSource() {
    PlacementStrategy s = this.labelNode.getData(PortConfig.KEY);
    return (s != null) ? s : this.owner;
  }
}
