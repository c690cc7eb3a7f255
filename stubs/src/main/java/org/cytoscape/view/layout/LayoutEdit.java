// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.layout;

import java.util.ArrayList;
import java.util.List;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.work.undo.AbstractCyEdit;

/**
 * The undoable edit of a layout. Made before the layout changes the view, it keeps the node
 * locations and sizes and the edge bends as they are then; undo puts them back (and keeps the
 * layout's values for redo).
 */
public class LayoutEdit extends AbstractCyEdit {
  private final CyNetworkView view;
  private Snapshot other;

  public LayoutEdit(String presentationName, CyNetworkView view) {
    super(presentationName);
    this.view = view;
    this.other = new Snapshot(view);
  }

  @Override
  public void undo() {
    swap();
  }

  @Override
  public void redo() {
    swap();
  }

  private void swap() {
    Snapshot current = new Snapshot(view);
    other.restore();
    other = current;
  }

  /** The values of one moment; views added to the network later are not touched. */
  private static final class Snapshot {
    private final List<View<CyNode>> nodes = new ArrayList<>();
    private final List<double[]> bounds = new ArrayList<>();
    private final List<View<CyEdge>> edges = new ArrayList<>();
    private final List<Bend> bends = new ArrayList<>();

    Snapshot(CyNetworkView view) {
      for (View<CyNode> node : view.getNodeViews()) {
        nodes.add(node);
        bounds.add(new double[] {
            node.getVisualProperty(BasicVisualLexicon.NODE_X_LOCATION),
            node.getVisualProperty(BasicVisualLexicon.NODE_Y_LOCATION),
            node.getVisualProperty(BasicVisualLexicon.NODE_WIDTH),
            node.getVisualProperty(BasicVisualLexicon.NODE_HEIGHT)});
      }
      for (View<CyEdge> edge : view.getEdgeViews()) {
        edges.add(edge);
        bends.add(edge.getVisualProperty(BasicVisualLexicon.EDGE_BEND));
      }
    }

    void restore() {
      for (int i = 0; i < nodes.size(); i++) {
        View<CyNode> node = nodes.get(i);
        double[] b = bounds.get(i);
        node.setVisualProperty(BasicVisualLexicon.NODE_X_LOCATION, b[0]);
        node.setVisualProperty(BasicVisualLexicon.NODE_Y_LOCATION, b[1]);
        node.setVisualProperty(BasicVisualLexicon.NODE_WIDTH, b[2]);
        node.setVisualProperty(BasicVisualLexicon.NODE_HEIGHT, b[3]);
      }
      for (int i = 0; i < edges.size(); i++) {
        edges.get(i).setVisualProperty(BasicVisualLexicon.EDGE_BEND, bends.get(i));
      }
    }
  }
}
