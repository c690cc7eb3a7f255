/*
 * Static helpers that read and write Cytoscape visual properties on node and edge views. Boolean
 * reads treat a missing value as false, and node sizes and positions are read as doubles. Node
 * geometry writes and bend resets also clear any lock on the property, so the written value is the
 * one shown. getIntersectionCalculator maps a node's shape to the clipper used for edge end
 * points.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyIdentifiable;
import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.View;
import org.cytoscape.view.model.VisualProperty;
import org.cytoscape.view.presentation.property.BasicVisualLexicon;
import org.cytoscape.view.presentation.property.NodeShapeVisualProperty;

/**
 * Facilitates access to visual properties within a network view.
 */
class VisualPropertyHelper {

  private VisualPropertyHelper() {
  }

  static boolean isEdgeSelected(final View<CyEdge> edgeView) {
    // Boolean.TRUE.equals yields false for null as well as for FALSE.
    return Boolean.TRUE.equals(edgeView.getVisualProperty(BasicVisualLexicon.EDGE_SELECTED));
  }

  static boolean isEdgeVisible(final View<CyEdge> edgeView) {
    return Boolean.TRUE.equals(edgeView.getVisualProperty(BasicVisualLexicon.EDGE_VISIBLE));
  }

  static void resetEdgeBends(final View<CyEdge> edgeView) {
    // Bends are reset by setting null; a lock on the property would otherwise keep overriding that
    // value, so it is cleared too.
    edgeView.setVisualProperty(BasicVisualLexicon.EDGE_BEND, null);
    if (isLocked(edgeView, BasicVisualLexicon.EDGE_BEND)) {
      edgeView.clearValueLock(BasicVisualLexicon.EDGE_BEND);
    }
  }

  static void setEdgeBends(final View<CyEdge> edgeView, final BendHandleEditor bhe) {
    edgeView.setVisualProperty(BasicVisualLexicon.EDGE_BEND, bhe.getBend());
  }

  static boolean isNodeSelected(final View<CyNode> nodeView) {
    return Boolean.TRUE.equals(nodeView.getVisualProperty(BasicVisualLexicon.NODE_SELECTED));
  }

  static boolean isNodeVisible(final View<CyNode> nodeView) {
    return Boolean.TRUE.equals(nodeView.getVisualProperty(BasicVisualLexicon.NODE_VISIBLE));
  }

  static IntersectionCalculator getIntersectionCalculator(final View<CyNode> nodeView) {
    final Object nodeShape = nodeView.getVisualProperty(BasicVisualLexicon.NODE_SHAPE);
    // Shapes are compared by identity against the lexicon constants; any shape not listed here
    // returns null, meaning no calculator.
    if (NodeShapeVisualProperty.ELLIPSE == nodeShape) {
      return NodeShapeClipper.ellipseClipper;
    } else if (NodeShapeVisualProperty.DIAMOND == nodeShape) {
      return NodeShapeClipper.diamondClipper;
    } else if (NodeShapeVisualProperty.HEXAGON == nodeShape) {
      return NodeShapeClipper.hexagonClipper;
    } else if (NodeShapeVisualProperty.OCTAGON == nodeShape) {
      return NodeShapeClipper.octagonClipper;
    } else if (NodeShapeVisualProperty.PARALLELOGRAM == nodeShape) {
      return NodeShapeClipper.trapezoidClipper;
    } else if (NodeShapeVisualProperty.TRIANGLE == nodeShape) {
      return NodeShapeClipper.triangleClipper;
    } else {
      return null;
    }
  }
    
  static double getNodeX(final View<CyNode> nodeView) {
    return getNodeDouble(nodeView, BasicVisualLexicon.NODE_X_LOCATION);
  }

  static double getNodeY(final View<CyNode> nodeView) {
    return getNodeDouble(nodeView, BasicVisualLexicon.NODE_Y_LOCATION);
  }

  static double getNodeWidth(final View<CyNode> nodeView) {
    return getNodeDouble(nodeView, BasicVisualLexicon.NODE_WIDTH);
  }

  static double getNodeHeight(final View<CyNode> nodeView) {
    return getNodeDouble(nodeView, BasicVisualLexicon.NODE_HEIGHT);
  }

  /**
   * x and y are the top-left corner, while the view stores the center, so half the size is added:
   * x=10 with w=40 gives a center x of 30.
   */
  static void setNodeBounds(final View<CyNode> nodeView, final double x, final double y, final double w, final double h) {
    setNodeDouble(nodeView, BasicVisualLexicon.NODE_WIDTH, w);
    setNodeDouble(nodeView, BasicVisualLexicon.NODE_HEIGHT, h);
    setNodeDouble(nodeView, BasicVisualLexicon.NODE_X_LOCATION, x+w*0.5);
    setNodeDouble(nodeView, BasicVisualLexicon.NODE_Y_LOCATION, y+h*0.5);
  }

  private static double getNodeDouble(final View<CyNode> nodeView, final VisualProperty<Double> key) {
    return nodeView.getVisualProperty(key).doubleValue();
  }

  /**
   * The value is set first and any lock is then cleared, since a locked value takes precedence
   * over the one just set.
   */
  private static void setNodeDouble(final View<CyNode> nodeView, final VisualProperty<Double> key, final double value) {
    nodeView.setVisualProperty(key, value);
    if (isLocked(nodeView, key)) {
      nodeView.clearValueLock(key);
    }
  }

  private static boolean isLocked(final View<? extends CyIdentifiable> view, final VisualProperty<?> key) {
    // True when the property is locked directly on this view or value-locked in any way.
    return view.isDirectlyLocked(key) || view.isValueLocked(key);
  }
}
