package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.labeling.LabelTarget;
import com.syvoto.ylafc.labeling.PortConfig;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Layouter that places the labels of flagged edges.
 */
class EdgeLabelPlacer extends AbstractLayouter {
  private RoutingContext edgeModel;
  // the label placement algorithm
  private PortConfig labeler;

  /**
   * Creates a new instance using default label placement parameters.
   */
  public EdgeLabelPlacer() {
    // No layout context is passed. This layouter only places labels.
    super((LayoutContext) null);
    final PortConfig ppm = new PortConfig();
    ppm.setEnabled(true);
    ppm.setTarget(LabelTarget.EDGE_LABELS);
    // Labels are placed at distance 1 from their edge.
    ppm.getParameters().setDistance(1);
    setLabeler(ppm);
  }

  /**
   * The model describing the constraints for the edge routing.
   */
  public final RoutingContext getEdgeModel() {
    return edgeModel;
  }

  /**
   * Sets the model describing the constraints for the edge routing.
   *
   * @param edgeModel the model describing the constraints for the edge routing.
   */
  public final void setEdgeModel(RoutingContext edgeModel) {
    this.edgeModel = edgeModel;
  }

  /**
   * The label placement algorithm.
   */
  public final PortConfig getLabeler() {
    return labeler;
  }

  /**
   * Sets the label placement algorithm.
   *
   * @param labeler The label placement algorithm
   */
  public final void setLabeler(PortConfig labeler) {
    this.labeler = labeler;
  }

  @Override
  protected void doLayout(final Graph graph) {
    notifyListener(graph);

    // Labels are placed only when an edge model is set, snaps to grid and supplies edge flags.
    // Otherwise labels stay untouched.
    if (getEdgeModel() != null && getEdgeModel().isSnapToGrid()) {
      final ValueMap2<Edge, Boolean> edgeFlags = getEdgeModel().getEdgeFlags();
      if (edgeFlags != null) {
        applyLabelFilter(graph, edgeFlags);
      }
    }
  }

  /**
   * Applies the label placement algorithm on the edge labels of edges whose boolean value is <code>true</code>
   * in the given edge map.
   *
   * @param graph the graph
   * @param edgeFlags an edge map that holds all edges whose labels have to be placed
   */
  private void applyLabelFilter(final Graph graph, ValueMap2<Edge, Boolean> edgeFlags) {
    if (getLabeler() == null) {
      return;
    }

    // Labels not listed read as false, so only labels of flagged edges are selected.
    final ValueMap2<Label, Boolean> flags =
        ValueMaps.withDefault(Boolean.class, false);

    // Stays false when no flagged edge has a label, so the labeler is then skipped entirely.
    boolean hasEdges = false;
    //collect all edge labels of flagged edges
    for (final Edge edge : graph.getEdges()) {
      if (edgeFlags.get2(edge)) {
        for (final Label label : edge.getLabels()) {
          flags.put2(label, true);
          hasEdges = true;
        }
      }
    }

    if (hasEdges) {
      // The flag mapper is created on the graph only while the labeler runs. It is closed
      // afterwards, even if apply throws.
      try (final ReplacementMapper<Label, Boolean> mapper = graph
          .getDataRegistry().createMapper(Boolean.class, LayoutDefaults.PLACE_EDGE_LABELS_KEY, flags)) {
        getLabeler().apply(graph);
      }
    }
  }
}
