package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.PortFactory;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.CollectionUtils2;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Copies nodes and edges of one graph into another and keeps the mapping
 * between the originals and their copies.
 */
final public class GraphCopier2 {

  private final HashMap<Node, Node> originalNodes;
  private final HashMap<Edge, Edge> originalEdges;
  private final HashMap<NodeLabel, NodeLabel> originalPorts;
  private final HashMap<Label, Label> originalLabels;

  private final HashMap<NodeLabel, LabelPlacement> portValues;
  private final HashMap<NodeLabel, LabelPlacement> copiedPortValues;
  private final HashMap<Label, LabelPlacement> labelValues;
  private final HashMap<Label, LabelPlacement> copiedLabelValues;

  private final HashMap<Node, Node> copiedNodes;
  private final HashMap<Edge, Edge> copiedEdges;

  private final Graph sourceGraph;
  private final Graph targetGraph;
  private final boolean partial;

  /**
   * Creates a new instance of the GraphCopier2 that copies the given nodes and edges,
   * or all of them if none are given, from the source graph to the target graph.
   *
   * @param sourceGraph The given source graph.
   * @param targetGraph The given target graph.
   */
  GraphCopier2(@Nonnull Graph sourceGraph, @Nonnull Graph targetGraph, Iterable<Node> nodes, Iterable<Edge> edges) {

    this.sourceGraph = sourceGraph;
    this.targetGraph = targetGraph;
    // When only one list is given, the other null list means all elements of the source graph.
    // Edges are still copied only when both of their end nodes were copied.
    this.partial = nodes != null || edges != null;

    this.originalNodes = new HashMap<Node, Node>();
    this.originalEdges = new HashMap<Edge, Edge>();
    this.originalPorts = new HashMap<NodeLabel, NodeLabel>();
    this.originalLabels = new HashMap<Label, Label>();
    this.portValues = new HashMap<NodeLabel, LabelPlacement>();
    this.copiedPortValues = new HashMap<NodeLabel, LabelPlacement>();
    this.labelValues = new HashMap<Label, LabelPlacement>();
    this.copiedLabelValues = new HashMap<Label, LabelPlacement>();
    this.copiedNodes = new HashMap<Node, Node>();
    this.copiedEdges = new HashMap<Edge, Edge>();

    // The target scope is replaced by the source scope translated over it. The lookups passed in
    // read this copier's maps, which fill only as the copies below are made.
    final Scope hp = targetGraph.getScope();
    final Scope sp = sourceGraph.getScope();
    final Scope mapped = sp.translate(hp, this::getOriginalNode, this::getOriginalEdge, this::getOriginalPort, this::getOriginalLabel);
    targetGraph.setScope(mapped);
    targetGraph.getScope().register(this);
    // create nodes
    for (Node n : nodes != null ? nodes : sourceGraph.nodes()) {
      copyNode(n);
    }
    for (Edge e : edges != null ? edges : sourceGraph.edges()) {
      copyEdge(e);
    }
  }

  @Nonnull
  public Graph getSourceGraph() {
    return sourceGraph;
  }

  @Nonnull
  public Graph getTargetGraph() {
    return targetGraph;
  }

  @Nonnull
  private void copyNode(@Nonnull Node v) {
    final Node w = targetGraph.createNode((Node) null, (Rectangle) null);
    copiedNodes.put(v, w);
    originalNodes.put(w, v);
    w.setLayout(v.getLayout());
    // A lightweight target gets only the node and its layout, with no bounds or ports. This is why
    // copyStateBack checks the bounds for null.
    if (targetGraph.isLightweight()) {
      return;
    }
    // The copy gets its own BoundsRect, so moving it does not move the original.
    w.setBoundsRect(new BoundsRect(v.getBoundsRect()));
    for (NodeLabel label : v.getPorts()) {
      final NodeLabel portCopy = PortFactory.addLabel(w, label.getLayoutBox(), label);
      originalPorts.put(portCopy, label);
      // The model objects are recorded at copy time. copyStateBack compares against them by
      // identity to tell whether either side was changed.
      portValues.put(label, label.getModel());
      copiedPortValues.put(portCopy, portCopy.getModel());
      portCopy.setPreferredPlacer(label.getPreferredPlacer());
    }
  }

  @Nonnull
  private void copyEdge(@Nonnull Edge e) {
    Node copiedSource = copiedNodes.get(e.getSource());
    Node copiedTarget = copiedNodes.get(e.getTarget());
    // Edges with an end node that was not copied are skipped, and getCopiedEdge returns null for
    // them.
    if (copiedSource != null && copiedTarget != null) {
      final Edge copy = targetGraph.createEdge(copiedSource, copiedTarget, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      copy.setData(e.getData());
      this.originalEdges.put(copy, e);
      this.copiedEdges.put(e, copy);
      if (targetGraph.isLightweight()) {
        return;
      }
      copy.setTargetPort(e.getTargetPort());
      copy.setSourcePoint(e.getSourcePoint());
      for (BendPoint bendPoint : e.getBendPoints()) {
        copy.addBendPoint(bendPoint.getX(), bendPoint.getY(), (BendPoint) null, Side.AFTER);
      }
      for (Label l : e.getLabels()) {
        Label lCopy = copy.addLabel(l.getText());
        lCopy.setData(l.getData());
        lCopy.setPlacer(l.getPlacer());
        this.originalLabels.put(lCopy, l);
        this.labelValues.put(l, l.getLabelData());
        this.copiedLabelValues.put(lCopy, lCopy.getLabelData());
      }
    }
  }

  /**
   * Returns the original Port from the source graph that matches the copied Port.
   *
   * @param copy The copied Port from the target graph.
   * @return The original Port from the source graph.
   */
  @Nullable
  public NodeLabel getOriginalPort(@Nonnull NodeLabel copy) {
    return this.originalPorts.get(copy);
  }


  /**
   * Returns the original Label from the source graph that matches the copied Label.
   *
   * @param copy The copied Label from the target graph.
   * @return The original Label from the source graph.
   */
  @Nullable
  public Label getOriginalLabel(@Nonnull Label copy) {
    return this.originalLabels.get(copy);
  }

  /**
   * Returns the original Node from the source Graph that matches the copied Node.
   *
   * @param copy The copied Node from the target graph.
   * @return The original Node from the source graph.
   */
  @Nullable
  public Node getOriginalNode(@Nonnull Node copy) {
    return this.originalNodes.get(copy);
  }

  /**
   * Returns original Edge from the source Graph that matches the copied Edge.
   *
   * @param copy The copied edge from the target graph.
   * @return The original Edge from the source graph.
   */
  @Nullable
  public Edge getOriginalEdge(@Nonnull Edge copy) {
    return this.originalEdges.get(copy);
  }

  /**
   * Returns the copied Node from the target Graph that matches the original Node.
   *
   * @param original The original Node from the source graph.
   * @return The copied Node from the target graph.
   */
  @Nullable
  public Node getCopiedNode(@Nonnull Node original) {
    return this.copiedNodes.get(original);
  }

  /**
   * Returns copied Edge from the target Graph that matches the original Edge.
   *
   * @param original The original Edge from the source graph.
   * @return The copied Edge from the target graph.
   */
  @Nullable
  public Edge getCopiedEdge(@Nonnull Edge original) {
    return this.copiedEdges.get(original);
  }

  /**
   * Copies node bounds, ports, edge paths and labels of the target graph
   * back to their originals.
   */
  public void copyStateBack() {
    // Originals are looked up through the copier registered in the target scope, while change
    // detection uses this copier's recorded values.
    final GraphCopier2 inv = getTargetGraph().getScope().getCopier();
    for (Node node : getTargetGraph().nodes()) {
      Node original = inv.getOriginalNode(node);
      if (original != null) {
        final BoundsRect copiedBoundsProvider = node.getBoundsRect();
        if (copiedBoundsProvider != null) {
          final BoundsRect originalBoundsProvider = original.getBoundsRect();
          originalBoundsProvider.setSize(copiedBoundsProvider.getWidth(), copiedBoundsProvider.getHeight());
          originalBoundsProvider.setLocation(copiedBoundsProvider.getX(), copiedBoundsProvider.getY());
        }
        for (NodeLabel label : node.getPorts()) {
          NodeLabel originalLabel = inv.getOriginalPort(label);
          if (originalLabel != null) {
            if (originalLabel.getModel() == this.portValues.get(originalLabel) &&
                label.getModel() == this.copiedPortValues.get(label)) {
              // not modified
              continue;
            }
            // An unowned original port is attached to the copied node only while it is updated,
            // then detached again.
            final boolean needsInsert = originalLabel.getOwner() == null;
            if (needsInsert) {
              originalLabel.setOwner(node);
            }
            // If the copy's model is untouched and the floating state matches, the original gets
            // its recorded model back. Otherwise it takes the copy's layout box.
            if (label.getModel() == this.copiedPortValues.get(label) &&
                originalLabel.isFloating() == label.isFloating()) {
              originalLabel.setPlacement(this.portValues.get(originalLabel));
            } else {
              originalLabel.setLayoutBox(label.getLayoutBox());
            }
            if (needsInsert) {
              originalLabel.setOwner((Node) null);
            }
          }
        }
      }
    }
    for (Edge e1 : getTargetGraph().edges()) {
      final Edge e0 = inv.getOriginalEdge(e1);
      if (e0 != null) {
        e0.setTargetPoint(e1.getTargetPoint());
        e0.setSourcePort(e1.getSourcePort());

        // When the bend counts differ, the bends are rebuilt; for example, 3 old bends are all
        // removed and the copy's 2 are added. When the counts are equal, the existing BendPoint
        // objects are moved in place.
        if (e0.getBendPoints().size() != e1.getBendPoints().size()) {
          // remove the old e0 bends
          for(BendPoint o : CollectionUtils2.toArray(BendPoint.class, e0.getBendPoints())){
            e0.removeBendPoint(o);
          }
          // recreate e0 bends
          for (BendPoint point: e1.getBendPoints())  {
            e0.addBendPoint(point.getX(), point.getY(), (BendPoint) null, Side.AFTER);
          }
        } else {
          int index = 0;
          for (BendPoint u1 : e1.getBendPoints()) {
            final BendPoint u0 = e0.getBendPoints().get(index++);
            u0.setX(u1.getX());
            u0.setY(u1.getY());
          }
        }
        for (Label l1 : e1.getLabels()) {
          final Label l0 = inv.getOriginalLabel(l1);
          if (l0 != null) {
            // Labels are compared by identity in the same way as ports: if neither side changed,
            // the label is skipped.
            if (l0.getLabelData() == this.labelValues.get(l0) &&
                l1.getLabelData() == this.copiedLabelValues.get(l1)) {
              // not modified
              continue;
            }
            // An unowned original label is attached to the copied edge only while it is updated.
            final boolean needsInsert = l0.getOwner() == null;
            if (needsInsert) {
              l0.setOwner(e1);
            }
            if (l1.getLabelData() == this.copiedLabelValues.get(l1) &&
                l0.getPosition() == l1.getPosition()) {
              l0.setLabelData(this.labelValues.get(l0));
            } else {
              l0.setText(l1.getText());
            }
            if (needsInsert) {
              l0.setOwner((Edge) null);
            }
          }
        }
      }
    }
  }
}
