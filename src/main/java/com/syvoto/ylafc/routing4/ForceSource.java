/*
 * Post-processes an edge's polyline by replacing each right-angle corner between two axis-aligned
 * segments with two points pulled back along those segments, which turns the corner into a
 * diagonal cut. The cut offset starts from the spacing setting and shrinks by a factor of 0.8
 * until both segments keep enough length. If the spacing drops to the maxSpacing setting or below
 * first, the original corner is kept. The three settings are plain fields read on each routeEdge
 * call.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Replaces orthogonal corners of an edge path by two bends that cut the corner.
 */
final class ForceSource {
  public final double getSpacing() {
    return this.__spacing;
  }
  public final void setSpacing(double spacing) {
    this.__spacing = spacing;
  }
  public final double getMaxSpacing() {
    return this.__maxSpacing;
  }
  public final void setMaxSpacing(double maxSpacing) {
    this.__maxSpacing = maxSpacing;
  }
  public final double getFactor() {
    return this.__factor;
  }
  public final void setFactor(double factor) {
    this.__factor = factor;
  }

  /**
   * Visits every point that has a neighbour on both sides. It rebuilds the path as the edge's
   * source point, then each kept or replaced interior point in order, then the target point, and
   * writes it back with EdgePaths.setPath.
   */
  final void routeEdge(Edge edge) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    final Point[] path = EdgePaths.toPointArray(edge);
    ArrayList<Point> bendPoints = new ArrayList<>();
    bendPoints.add(edge.getSourcePoint());
    for(int i = 0; i < path.length - 2; i++) {
      Point p1 = path[i];
      Point p2 = path[i+1];
      Point p3 = path[i+2];
      boolean aligned = isNearlyAligned(p1, p2);
      if(debug) {
        EdgePaths.setPath(edge, bendPoints);
        return;
      }
      boolean add = true;
      // Both segments must be horizontal or vertical within TOLERANCE, and the three points must
      // not be collinear; together these select right-angle corners.
      if(aligned && isNearlyAligned(p2, p3) && !LineGeometry.isCollinear(p1, p2, p3)) {
        double minLength1 = p1.distanceTo(p2);
        double minLength2 = p2.distanceTo(p3);
        double limit1 = minLength1 * this.getFactor();
        double limit2 = minLength2 * this.getFactor();

        // shrink the corner offset until both adjacent segments stay long enough
        double spacing = this.getSpacing();
        // Worked example with factor 0.3: segments of 200 and 100 give limits 60 and 30. At
        // spacing 50 the offset is about 35.36, and the shorter segment drops to 29.3, below 30.
        // At spacing 40 the offset is 28.28, giving lengths 143.4 and 43.4, which pass, so two
        // bends are placed 28.28 from the corner.
        while(spacing > this.getMaxSpacing()) {
          double newLength1 = minLength1 - 2 * (spacing / Math.sqrt(2));
          double newLength2 = minLength2 - 2 * (spacing / Math.sqrt(2));
          if (newLength1 > limit1 && newLength2 > limit2) {
            addBendPoints(p1, p2, p3, bendPoints, spacing / Math.sqrt(2));
            add = false;
            if(debug) {
            } else {
              break;
            }
          }
          // Each failed attempt cuts spacing by a fifth: 50, 40, 32, 25.6 and so on.
          spacing *= 0.8;
          if(debug) {
          } else {
            continue;
          }
        }
      }
      // Still true when the corner test failed or no spacing fitted, so the original corner point
      // is kept.
      if(add) {
        bendPoints.add(p2);
      }
      if(debug) {
      } else {
        continue;
      }
    }
    bendPoints.add(edge.getTargetPoint());
    EdgePaths.setPath(edge, bendPoints);
  }
  /**
   * Adds two points, each dx away from p2: the first toward p1 and the second toward p3. Example:
   * p1 (0,0), p2 (0,100), p3 (100,100) and dx 10 give (0,90) then (10,100). The labeled block
   * jumps to the second placement once one case has added its point. A segment counts as vertical
   * under the same 0.1 threshold as TOLERANCE.
   */
  private static void addBendPoints(@Nonnull Point p1, @Nonnull Point p2, @Nonnull Point p3, ArrayList<Point> bendPoints, double dx) {
    boolean debug = AbstractPathSearchExtension.debugMode;
    firstCorner: {
      if(Math.abs(p1.x - p2.x) < 0.1) {
        if(p1.y < p2.y) {
          bendPoints.add(new Point(p2.x, p2.y - dx));
          if(debug) {
          } else {
            break firstCorner;
          }
        }
        bendPoints.add(new Point(p2.x, p2.y + dx));
        if(debug) {
        } else {
          break firstCorner;
        }
      }
      if(p1.x < p2.x) {
        bendPoints.add(new Point(p2.x - dx, p2.y));
        if(debug) {
        } else {
          break firstCorner;
        }
      }
      bendPoints.add(new Point(p2.x + dx, p2.y));
    }
    {
      if(Math.abs(p2.x - p3.x) < 0.1) {
        if(p2.y < p3.y) {
          bendPoints.add(new Point(p2.x, p2.y + dx));
          if(debug) {
          } else {
            return;
          }
        }
        bendPoints.add(new Point(p2.x, p2.y - dx));
        if(debug) {
        } else {
          return;
        }
      }
      if(p2.x < p3.x) {
        bendPoints.add(new Point(p2.x + dx, p2.y));
        if(debug) {
        } else {
          return;
        }
      }
      bendPoints.add(new Point(p2.x - dx, p2.y));
    }
  }

  /**
   * Defaults: the offset search starts at 50 and stops at 5, and each shortened segment must stay
   * above 0.3 times its original length.
   */
  private double __spacing = 50;
  private double __maxSpacing = 5;
  private double __factor = 0.3;

  private static final double TOLERANCE = 0.1;

  private static boolean isNearlyAligned(@Nonnull Point p1, @Nonnull Point p2) {
    return Math.abs(p1.x - p2.x) < TOLERANCE || Math.abs(p1.y - p2.y) < TOLERANCE;
  }

}
