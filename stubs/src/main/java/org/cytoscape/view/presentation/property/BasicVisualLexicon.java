// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.presentation.property;

import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.values.Bend;
import org.cytoscape.view.presentation.property.values.NodeShape;

/** The visual properties of nodes and edges. A node's location is the location of its center. */
public final class BasicVisualLexicon {

  public static final VisualProperty<Double> NODE_X_LOCATION =
      new VisualProperty<>("NODE_X_LOCATION", 0.0);
  public static final VisualProperty<Double> NODE_Y_LOCATION =
      new VisualProperty<>("NODE_Y_LOCATION", 0.0);
  public static final VisualProperty<Double> NODE_WIDTH =
      new VisualProperty<>("NODE_WIDTH", 60.0);
  public static final VisualProperty<Double> NODE_HEIGHT =
      new VisualProperty<>("NODE_HEIGHT", 40.0);
  public static final VisualProperty<NodeShape> NODE_SHAPE =
      new NodeShapeVisualProperty("NODE_SHAPE", NodeShapeVisualProperty.RECTANGLE);
  public static final VisualProperty<Boolean> NODE_SELECTED =
      new VisualProperty<>("NODE_SELECTED", Boolean.FALSE);
  public static final VisualProperty<Boolean> NODE_VISIBLE =
      new VisualProperty<>("NODE_VISIBLE", Boolean.TRUE);

  /** The bends of an edge; null (the default) is a straight edge. */
  public static final VisualProperty<Bend> EDGE_BEND = new VisualProperty<>("EDGE_BEND", null);
  public static final VisualProperty<Boolean> EDGE_SELECTED =
      new VisualProperty<>("EDGE_SELECTED", Boolean.FALSE);
  public static final VisualProperty<Boolean> EDGE_VISIBLE =
      new VisualProperty<>("EDGE_VISIBLE", Boolean.TRUE);

  private BasicVisualLexicon() {
  }
}
