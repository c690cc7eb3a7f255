package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.TypedIterable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A layout step that runs its core layout and then transforms the drawing: mirrors it, rotates it
 * (by an angle or to the angle that best fits a preferred size), scales it or moves it. Node
 * centers, edge end points and bends are transformed; node sizes stay, except when scaling with
 * auto fit.
 */
public class TransformStep extends AbstractLayouter implements RoutingStep {

  private SpringNode operation = SpringNode.TRANSLATE;
  private Double mirrorCoordinate;
  private double rotationAngle;
  private Point rotationOrigin;
  private boolean bestFitRotation;
  private SizeD preferredSize;
  private double translateX;
  private double translateY;
  private TypedIterable<Node> translatedNodes;
  private double scaleX = 1;
  private double scaleY = 1;
  private Point scaleOrigin;
  private boolean autoFit;

  public TransformStep() {
    super((LayoutContext) null);
  }

  @Nonnull
  public SpringNode getOperation() {
    return operation;
  }

  public void setOperation(@Nonnull SpringNode operation) {
    this.operation = operation;
  }

  /** The coordinate of the mirror line; <code>null</code> mirrors at the center of the drawing. */
  @Nullable
  public Double getMirrorCoordinate() {
    return mirrorCoordinate;
  }

  public void setMirrorCoordinate(@Nullable Double mirrorCoordinate) {
    this.mirrorCoordinate = mirrorCoordinate;
  }

  /** The rotation angle in degrees, clockwise on screen. */
  public double getRotationAngle() {
    return rotationAngle;
  }

  public void setRotationAngle(double rotationAngle) {
    this.rotationAngle = rotationAngle;
  }

  /** The rotation center; <code>null</code> rotates about the center of the drawing. */
  @Nullable
  public Point getRotationOrigin() {
    return rotationOrigin;
  }

  public void setRotationOrigin(@Nullable Point rotationOrigin) {
    this.rotationOrigin = rotationOrigin;
  }

  public boolean isBestFitRotation() {
    return bestFitRotation;
  }

  public void setBestFitRotation(boolean bestFitRotation) {
    this.bestFitRotation = bestFitRotation;
  }

  /**
   * The size a best-fit rotation aims at; <code>null</code> makes it choose the smallest bounding
   * box.
   */
  @Nullable
  public SizeD getPreferredSize() {
    return preferredSize;
  }

  public void setPreferredSize(@Nullable SizeD preferredSize) {
    this.preferredSize = preferredSize;
  }

  public double getTranslateX() {
    return translateX;
  }

  public void setTranslateX(double translateX) {
    this.translateX = translateX;
  }

  public double getTranslateY() {
    return translateY;
  }

  public void setTranslateY(double translateY) {
    this.translateY = translateY;
  }

  /** The nodes to move; <code>null</code> moves the whole drawing. */
  @Nullable
  public TypedIterable<Node> getTranslatedNodes() {
    return translatedNodes;
  }

  public void setTranslatedNodes(@Nullable TypedIterable<Node> translatedNodes) {
    this.translatedNodes = translatedNodes;
  }

  public double getScaleX() {
    return scaleX;
  }

  public void setScaleX(double scaleX) {
    this.scaleX = scaleX;
  }

  public double getScaleY() {
    return scaleY;
  }

  public void setScaleY(double scaleY) {
    this.scaleY = scaleY;
  }

  /** The fixed point of scaling; <code>null</code> scales about the coordinate origin. */
  @Nullable
  public Point getScaleOrigin() {
    return scaleOrigin;
  }

  public void setScaleOrigin(@Nullable Point scaleOrigin) {
    this.scaleOrigin = scaleOrigin;
  }

  /** Whether scaling also scales the node sizes. */
  public boolean isAutoFit() {
    return autoFit;
  }

  public void setAutoFit(boolean autoFit) {
    this.autoFit = autoFit;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    switch (operation) {
      case MIRROR_X_AXIS: {
        double c = mirrorCoordinate != null ? mirrorCoordinate : center(graph).y;
        transform(graph, null, p -> new Point(p.x, 2 * c - p.y), false);
        break;
      }
      case MIRROR_Y_AXIS: {
        double c = mirrorCoordinate != null ? mirrorCoordinate : center(graph).x;
        transform(graph, null, p -> new Point(2 * c - p.x, p.y), false);
        break;
      }
      case ROTATE: {
        Point origin = rotationOrigin != null ? rotationOrigin : center(graph);
        double angle = bestFitRotation ? bestFitAngle(graph, origin) : rotationAngle;
        transform(graph, null, rotation(origin, angle), false);
        break;
      }
      case SCALE: {
        Point origin = scaleOrigin != null ? scaleOrigin : Point.ZERO;
        transform(graph, null, p -> new Point(origin.x + (p.x - origin.x) * scaleX, origin.y + (p.y - origin.y) * scaleY),
            autoFit);
        break;
      }
      default:
        transform(graph, translatedNodes, p -> new Point(p.x + translateX, p.y + translateY), false);
        break;
    }
  }

  private static UnaryOperator<Point> rotation(Point origin, double degrees) {
    double rad = Math.toRadians(degrees);
    double cos = Math.cos(rad);
    double sin = Math.sin(rad);
    return p -> {
      double dx = p.x - origin.x;
      double dy = p.y - origin.y;
      return new Point(origin.x + dx * cos - dy * sin, origin.y + dx * sin + dy * cos);
    };
  }

  /**
   * Moves the node centers, edge end points and bends of the given nodes (all nodes when
   * <code>null</code>) and of the edges between them.
   */
  private void transform(Graph graph, @Nullable TypedIterable<Node> nodes, UnaryOperator<Point> f, boolean scaleSizes) {
    Set<Node> moved = new HashSet<>();
    for (Node n : nodes != null ? nodes : graph.getNodes()) {
      moved.add(n);
    }
    // end points are taken before the nodes move, because they are stored relative to them
    List<Edge> edges = new ArrayList<>();
    List<Point[]> ends = new ArrayList<>();
    for (Edge e : graph.getEdges()) {
      if (moved.contains(e.getSource()) || moved.contains(e.getTarget())) {
        edges.add(e);
        ends.add(new Point[] {e.getSourcePoint(), e.getTargetPoint()});
      }
    }
    for (Node n : moved) {
      BoundsRect b = n.getLayout();
      if (scaleSizes) {
        b.setSize(b.getWidth() * Math.abs(scaleX), b.getHeight() * Math.abs(scaleY));
      }
      Point c = f.apply(b.getCenter());
      b.setCenterLocation(c.x, c.y);
    }
    for (int i = 0; i < edges.size(); i++) {
      Edge e = edges.get(i);
      boolean sourceMoves = moved.contains(e.getSource());
      boolean targetMoves = moved.contains(e.getTarget());
      e.setSourcePoint(sourceMoves ? f.apply(ends.get(i)[0]) : ends.get(i)[0]);
      e.setTargetPoint(targetMoves ? f.apply(ends.get(i)[1]) : ends.get(i)[1]);
      if (sourceMoves && targetMoves) {
        for (BendPoint b : e.getBends()) {
          b.setPoint(f.apply(b.getPoint()));
        }
      }
    }
  }

  /** The center of the bounding box of nodes and bends. */
  private static Point center(Graph graph) {
    double[] box = box(graph, p -> p);
    if (box[0] > box[2]) {
      return Point.ZERO;
    }
    return new Point((box[0] + box[2]) * 0.5, (box[1] + box[3]) * 0.5);
  }

  /** minX, minY, maxX, maxY of the transformed node boxes (by their corners) and bends. */
  private static double[] box(Graph graph, UnaryOperator<Point> f) {
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Node n : graph.getNodes()) {
      BoundsRect b = n.getLayout();
      Point c = f.apply(b.getCenter());
      double hw = b.getWidth() * 0.5;
      double hh = b.getHeight() * 0.5;
      include(box, c.x - hw, c.y - hh);
      include(box, c.x + hw, c.y + hh);
    }
    for (Edge e : graph.getEdges()) {
      for (BendPoint p : e.getBends()) {
        Point q = f.apply(p.getPoint());
        include(box, q.x, q.y);
      }
    }
    return box;
  }

  static void include(double[] box, double x, double y) {
    box[0] = Math.min(box[0], x);
    box[1] = Math.min(box[1], y);
    box[2] = Math.max(box[2], x);
    box[3] = Math.max(box[3], y);
  }

  /**
   * Tries the angles 0 to 179 degrees: without a preferred size it takes the one with the smallest
   * bounding box, with one the one that lets the drawing grow most while fitting into it.
   */
  private double bestFitAngle(Graph graph, Point origin) {
    double best = 0;
    double bestValue = Double.MAX_VALUE;
    for (int deg = 0; deg < 180; deg++) {
      double[] box = box(graph, rotation(origin, deg));
      if (box[0] > box[2]) {
        return 0;
      }
      double w = Math.max(box[2] - box[0], 1e-9);
      double h = Math.max(box[3] - box[1], 1e-9);
      double value = preferredSize == null ? w * h : -Math.min(preferredSize.width / w, preferredSize.height / h);
      if (value < bestValue) {
        bestValue = value;
        best = deg;
      }
    }
    return best;
  }
}
