/*
 * Builds one oriented box per label of a node, each turned to face straight up and stacked along
 * that direction from the node center. The first box sits farthest out, and each later box moves
 * inward by its own height plus the gap.
 */
package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.util.CollectionUtils;

class RadialLabeler extends CircularLayouterBase {
  RadialLabeler(Graph graph, double gap) {
    super(graph, gap);
  }

  @Override
  OrientedRectangle[] getPlacements(Node node) {
    Point center = node.getLayout().getCenter();
    Vector2D outwardDirection = new Vector2D(0, -1);
    if (isRotated() && outwardDirection.getY() > 0) {
      outwardDirection = outwardDirection.rotate(Math.PI);
    }
    NodeLabel[] labels = CollectionUtils.toArray(NodeLabel.class, node.getLabels());
    // The stack starts half of totalWidth(node) out from the center, so the first label's outer
    // edge lies on that distance.
    double len = totalWidth(node) / 2.0;
    OrientedRectangle[] pl = new OrientedRectangle[labels.length];
    for (int i = 0; i < pl.length; i++) {
      final NodeLabel nl = labels[i];
      OrientedRectangle r = new OrientedRectangle(nl.getLayoutBox());
      Geometry.alignToDirection(r, outwardDirection.getX(), outwardDirection.getY());
      Vector2D outward = new Vector2D(outwardDirection);
      // The center of the box is offset by the remaining length minus half its height, which keeps
      // its outer edge on the current length. For example, len 50 and height 10 put the center 45
      // above the node center.
      double height = len - r.getHeight() / 2;
      // When the offset is exactly zero, the center is set directly and no vector is scaled.
      if (height != 0) {
        outward.scale(height);
        r.setCenter(Vector2D.offsetPoint(center, outward));
      } else {
        r.setCenter(center);
      }
      // The next label starts further in, past this box and one gap. For example, 50 − 10 − 5
      // gives 35 for the next label.
      len = len - r.getHeight() - getGap();
      pl[i] = r;
    }
    return pl;
  }
}
