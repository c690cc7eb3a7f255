/*
 * Places a node subset in a row with a fixed child spacing through a proxy-node layouter, then
 * rotates it to line up with the edges that join it to the rest of the graph. applyLayout saves
 * the proxy node's centre before the base layout runs. restoreOrientation uses that saved centre
 * when the first and last unmatched edges meet the same outside node.
 */
package com.syvoto.ylafc.layout3;

import java.util.HashSet;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;

class CircularRingLayout extends ProxyNodeLayouter {
  private final double radius;
  private Point lastPosition = new Point();

  CircularRingLayout(
      NodeList<Node> nodes, Graph parent, double radius, boolean changed
      ) {
    super(nodes, parent);
    this.radius = radius;
    this.changed = changed;
  }

  @Override
  OrderingStage getRouter() {
    RowLayouter2 row = new RowLayouter2();
    row.setChildSpacing(radius);
    return row;
  }

  @Override
  public void applyLayout(GraphEditor editor) {
    // Read before super.applyLayout, so it holds the proxy centre from before the subset is
    // placed.
    lastPosition = proxyNode.getLayout().getCenter();
    super.applyLayout(editor);
  }

  @Override
  protected void restoreOrientation(GraphEditor editor, @Nonnull Point ex) {
    // Without edges to the outside there is nothing to align to, so the current orientation is
    // kept.
    if (unmatchedEdges == null) {
      return;
    }
    HashSet<Node> others = CollectionUtils.toHashSet(nodes);
    Edge enter = unmatchedEdges.first();

    // others holds the subset, so for the first unmatched edge innerNode is the endpoint outside
    // the subset; outerNode is found the same way from the last edge.
    Node innerNode = others.contains(enter.source()) ? enter.target() : enter.source();
    Edge exit = unmatchedEdges.last();
    Node outerNode = others.contains(exit.source()) ? exit.target() : exit.source();

    // When both edges meet one outside node, that node alone gives no direction, so the saved
    // proxy centre is used as the second point of both vectors.
    boolean direct = innerNode == outerNode;
    Vector2D oldBase = NodeGeometry.vectorBetween(
        innerNode.getLayout().getCenter(),
        direct
            ? lastPosition
            : outerNode.getLayout().getCenter()
    );
    // opposite() yields the subset-side endpoints, so oldEnd is measured between the inside ends
    // of the same two edges.
    Node startNode = enter.opposite(innerNode);
    Node endNode = exit.opposite(outerNode);
    Vector2D oldEnd = NodeGeometry.vectorBetween(
        startNode.getLayout().getCenter(),
        direct
            ? lastPosition
            : endNode.getLayout().getCenter()
    );
    // The subset is turned by the angle between the inside and outside directions, around the
    // pivot ex.
    double targetAngle = Vector2D.angle(oldEnd, oldBase);
    RotationStep rotation = new RotationStep();
    rotation.setAngle(targetAngle);
    rotation.setOffset(ex);
    rotation.run(this);
  }
}
