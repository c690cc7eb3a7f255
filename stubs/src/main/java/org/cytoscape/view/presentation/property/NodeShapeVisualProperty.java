// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.presentation.property;

import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.values.NodeShape;

/** The node shape property and the shapes it can take. */
public class NodeShapeVisualProperty extends VisualProperty<NodeShape> {

  public static final NodeShape RECTANGLE = new NodeShape("Rectangle");
  public static final NodeShape ELLIPSE = new NodeShape("Ellipse");
  public static final NodeShape DIAMOND = new NodeShape("Diamond");
  public static final NodeShape HEXAGON = new NodeShape("Hexagon");
  public static final NodeShape OCTAGON = new NodeShape("Octagon");
  public static final NodeShape PARALLELOGRAM = new NodeShape("Parallelogram");
  public static final NodeShape TRIANGLE = new NodeShape("Triangle");

  public NodeShapeVisualProperty(String id, NodeShape defaultValue) {
    super(id, defaultValue);
  }
}
