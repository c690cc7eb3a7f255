/*
 * Runs a wrapped layout step on a graph whose label candidates have first been replaced by
 * transformed copies. doLayout clears the mapping context, rebuilds up to three label mappings
 * through copyLabels, calls the listener, and then resets the mappings. Each copied label passes
 * every one of its LabelSet entries through the current transformer. Without a listener the graph
 * is left as it was.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nullable;

@Deprecated
@ApiMarker
public class LabelPlacementProcessor extends AbstractLayouter {
  /**
   * May be null; it is handed as-is to every LabelSet.transform call.
   */
  private Direction3 transformer;

  public LabelPlacementProcessor(@Nullable Direction3 transformer) {
    super(null);
    setTransformer(transformer);
  }

  @Nullable
  public final Direction3 getTransformer() {
    return this.transformer;
  }

  public final void setTransformer(@Nullable Direction3 value) {
    transformer = value;
  }

  @Override
  protected void doLayout(Graph graph) {
    // Returning before any mapping is touched means no copies are made and reset is not called.
    if (this.getListener() == null) {
      return;
    }

    graph.getMappings().setContext(null);

    // The copies must be in place before the listener runs so that it sees the transformed labels.
    this.copyLabels(graph);
    this.getListener().run(graph);
    graph.getMappings().reset();
  }

  // Replaces the existing edge and node label mappings with transformed copies.
  private void copyLabels(Graph graph) {
    // Both ElementList keys hold per-edge label lists. Each one is handled only if the graph
    // already has a mapping for it, and the copy then covers every edge of the graph.
    ValueMap2<Edge, ElementList> edgeLabels = graph.getMappings().get(ElementList.NODE_TYPE);
    if (edgeLabels != null) {
      DefaultHashMap<Edge, ElementList> edgeLabelCopies = new DefaultHashMap<>(ElementList.class, null);

      for (Edge e : graph.getEdges()) {
        edgeLabelCopies.put(e,
                copyEdgeLabel(edgeLabels != null ? edgeLabels.get2(e) : null));
      }

      // Overwrites the mapping under the same key with the copies.
      graph.getMappings().set(ElementList.class, ElementList.NODE_TYPE, edgeLabelCopies);
    }

    edgeLabels = graph.getMappings().get(ElementList.EDGE_TYPE);
    if (edgeLabels != null) {
      DefaultHashMap<Edge, ElementList> edgeLabelCopies = new DefaultHashMap<>(ElementList.class, null);

      for (Edge e2 : graph.getEdges()) {
        edgeLabelCopies.put(e2, copyEdgeLabel(edgeLabels != null ? edgeLabels.get2(e2) : null));
      }

      graph.getMappings().set(ElementList.class, ElementList.EDGE_TYPE, edgeLabelCopies);
    }

    ValueMap2<Node, NodeLabelValue> nodeLabels = graph.getMappings().get(NodeLabelValue.NODE_LABEL_TYPE);
    if (nodeLabels != null) {
      DefaultHashMap<Node, NodeLabelValue> nodeLabelCopies = new DefaultHashMap<>(NodeLabelValue.class, null);

      for (Node n : graph.getNodes()) {
        nodeLabelCopies.put(n, copyNodeLabel(nodeLabels != null ? nodeLabels.get2(n) : null));
      }

      graph.getMappings().set(NodeLabelValue.class, NodeLabelValue.NODE_LABEL_TYPE, nodeLabelCopies);
    }
  }

  /**
   * Maps each entry through copyPoint, copies the resulting list and wraps it in a new
   * ElementList; a null label stays null.
   */
  private ElementList copyEdgeLabel(@Nullable ElementList label) {
    return label != null ? new ElementList(CollectionUtils.copyOf(CollectionUtils.map(label.entries, this::copyPoint))) : null;
  }

  private NodeLabelValue copyNodeLabel(@Nullable NodeLabelValue label) {
    if (label == null) {
      return null;
    } else {
      NodeLabelValue result = new NodeLabelValue();

      // Candidates are added in their original order, each one transformed.
      for (LabelSet p : label.candidates) {
        result.addItem(copyPoint(p));
      }

      return result;
    }
  }

  private LabelSet copyPoint(LabelSet point) {
    return point.transform(this.getTransformer());
  }
}
