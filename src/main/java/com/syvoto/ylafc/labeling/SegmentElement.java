package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Label;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A part of a {@link SegmentChain} that gives the candidates of an edge label at one point of the
 * edge's path: on the path, on both sides of it or on its left side.
 */
class SegmentElement extends SegmentChain {
  private final LabelSide side;
  private double position;
  private double length = 5.0;
  private boolean shouldPlace = true;
  private boolean pathStartOnSegment = true;
  private double distanceFactor = 1.0;

  SegmentElement(@Nonnull LabelSide side) {
    this.side = side;
  }

  /** The point on the path, as a ratio (0 to 1) of its length. */
  final void setPosition(double position) {
    this.position = position;
  }

  /** The gap between the label and the path. */
  final void setLength(double length) {
    this.length = length;
  }

  /** Whether this part gives candidates at all. */
  final void setShouldPlace(boolean shouldPlace) {
    this.shouldPlace = shouldPlace;
  }

  /** Whether the position is measured from the start of the path (else from its end). */
  final void setPathStartOnSegment(boolean pathStartOnSegment) {
    this.pathStartOnSegment = pathStartOnSegment;
  }

  /** The weight of the candidates of this part. */
  final void setDistanceFactor(double distanceFactor) {
    this.distanceFactor = distanceFactor;
  }

  @Nonnull
  @Override
  public Iterable<LabelCandidate> collectSegments(@Nonnull Label label) {
    ArrayList<LabelCandidate> result = new ArrayList<>();
    Edge edge = label.getEdge();
    if (!shouldPlace || edge == null) {
      return result;
    }
    Point[] path = edge.getPath();
    if (path.length < 2) {
      return result;
    }
    double total = 0;
    for (int i = 0; i + 1 < path.length; i++) {
      total += path[i].distance(path[i + 1]);
    }
    double ratio = Math.max(0.0, Math.min(1.0, position));
    double rest = (pathStartOnSegment ? ratio : 1.0 - ratio) * total;
    // the point at the position and the direction of its segment
    double px = path[0].x;
    double py = path[0].y;
    double dx = path[1].x - path[0].x;
    double dy = path[1].y - path[0].y;
    for (int i = 0; i + 1 < path.length; i++) {
      double d = path[i].distance(path[i + 1]);
      if (d == 0) {
        continue;
      }
      dx = path[i + 1].x - path[i].x;
      dy = path[i + 1].y - path[i].y;
      if (rest <= d || i + 2 == path.length) {
        double t = Math.min(1.0, rest / d);
        px = path[i].x + dx * t;
        py = path[i].y + dy * t;
        break;
      }
      rest -= d;
    }
    double norm = Math.sqrt(dx * dx + dy * dy);
    double nx = norm > 0 ? dy / norm : 0.0;
    double ny = norm > 0 ? -dx / norm : -1.0;
    SizeD size = OrientedRectangles.size(label.getLayoutBox());
    double width = size.getX();
    double height = size.getY();
    // distance from the path to the center of an axis-parallel box lying next to it
    double offset = length + Math.abs(nx) * width / 2 + Math.abs(ny) * height / 2;
    if (side == LabelSide.CENTER) {
      result.add(candidateAt(px, py, width, height));
    } else {
      result.add(candidateAt(px + nx * offset, py + ny * offset, width, height));
      if (side == LabelSide.SIDE) {
        result.add(candidateAt(px - nx * offset, py - ny * offset, width, height));
      }
    }
    return result;
  }

  private LabelCandidate candidateAt(double centerX, double centerY, double width, double height) {
    OrientedRectangle box = new OrientedRectangle(0.0, 0.0, width, height, 0.0, -1.0);
    box.setCenter(centerX, centerY);
    return new LabelCandidate(box, distanceFactor);
  }
}
