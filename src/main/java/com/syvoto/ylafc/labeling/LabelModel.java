/*
 * Deprecated contract that turns an edge plus either a bounds value or a point view into an
 * oriented rectangle for a label.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.ApiMarker;

@Deprecated
@ApiMarker
public interface LabelModel {
  OrientedRectangle placementFor(Edge edge, Bounds bounds);
  
  OrientedRectangle placementFor(Edge edge, PointView point);
}
