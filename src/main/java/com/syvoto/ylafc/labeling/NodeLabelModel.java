/*
 * Deprecated contract that turns a node plus either a bounds value or a point view into an
 * oriented rectangle for a label.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;

@Deprecated
@ApiMarker
public interface NodeLabelModel {
  OrientedRectangle placementFor(Node node, Bounds bounds);
  
  OrientedRectangle placementFor(Node node, PointView point);
}
