/*
 * Generates candidate placements for an edge label as oriented rectangles, each paired with a
 * score of 1.0 or 0.0 from offsetMatch. computePortCandidates picks a route and two end boxes,
 * then emits candidates at the start of the first segment and the end of the last one through
 * shared EdgeLabelPlacer2 presets fed with a freshly built connector edge, and finally samples
 * positions along every segment, keeping those close enough to the requested ends. For each
 * segment, buildCandidates derives up to five CandidateSpec entries, candidateAnchors turns each
 * into rotated rectangles at the origin, and positionCandidate moves them next to the segment. The
 * two static presets are mutated before every placement, so their distance, snapping and angle
 * must be set on each use.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.EdgePathSnapshot;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.Side;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

final class PortCandidates {
   private static final double EPSILON = 0.001;
   private static final byte FLAG_OFF = 0;
   private static final byte FLAG_ON = 1;
   /**
    * Reference direction with negative y, used for absolute label angles and as the segment
    * direction when a segment has zero length.
    */
   private static final Vector2D UP_VECTOR = new Vector2D(0.0, -1.0);
   /**
    * createPort builds every rectangle here; positionCandidate later moves its anchor onto the
    * route.
    */
   private static final Point ORIGIN = new Point(0.0, 0.0);
   /**
    * Index 0 places labels at the source end and index 1 at the target end (see selectPreset); the
    * instances are shared, and their distance, snapping and angle are overwritten before each
    * place call in this class.
    */
   private static final EdgeLabelPlacer2[] SIDE_PRESETS = new EdgeLabelPlacer2[]{
      new EdgeLabelPlacer2(EdgeKeys.SOURCE_SIDE.with(EdgeKeys.SOURCE_END).with(EdgeKeys.SOURCE_ANCHOR)),
      new EdgeLabelPlacer2(EdgeKeys.TARGET_SIDE.with(EdgeKeys.TARGET_END).with(EdgeKeys.TARGET_ANCHOR))
   };

   private PortCandidates() {
   }

   /** Builds a standalone two-node graph whose single edge follows the given route between the given boxes. */
   private static Edge buildConnector(EdgePathSnapshot snapshot, BoundsRect sourceBounds, BoundsRect targetBounds) {
      int guard = Switches.mode;
      // Each call builds a new throwaway graph, so the placers work on a copy of the route rather
      // than on the real edge; node boxes copy size and center from the given rectangles.
      Graph g = new Graph();
      Node src = g.createNode((Node)null, (Rectangle)null);
      Node tgt = g.createNode((Node)null, (Rectangle)null);
      src.getLayout().setSize(sourceBounds.getWidth(), sourceBounds.getHeight());
      tgt.getLayout().setSize(targetBounds.getWidth(), targetBounds.getHeight());
      src.getLayout().setCenter(sourceBounds.getCenterX(), sourceBounds.getCenterY());
      tgt.getLayout().setCenter(targetBounds.getCenterX(), targetBounds.getCenterY());
      Edge edge = g.createEdge(src, tgt, (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
      // Copied from the snapshot, which computePortCandidates may have set to Point.UNDEFINED at
      // one end.
      edge.setSourcePoint(snapshot.sourcePoint);
      edge.setTargetPoint(snapshot.targetPoint);

      for (Point p : snapshot.bendPoints) {
         if (guard != 0) {
            break;
         }

         edge.addBend(p.x, p.y, (BendPoint)null, Side.AFTER);
      }

      return edge;
   }

   /**
    * true selects the source-end preset, false the target-end preset.
    */
   private static EdgeLabelPlacer2 selectPreset(boolean even) {
      return SIDE_PRESETS[even ? 0 : 1];
   }

   /**
    * Returns an empty list when the route has fewer than two points, and the label's current
    * bounds with score 1.0 when its width or height is zero; otherwise it returns candidates from
    * both ends and from sampling every segment. cache is passed through to NodeKind.maxDistance
    * for the distance threshold.
    */
   static List<LabelCandidate> computePortCandidates(Graph graph, Edge edge, Label label, boolean isSelfLoop, ValueMap2<Edge, double[]> cache) {
      int guard = Switches.mode;
      BoundsRect sourceBox = edge.getSourceNode().getLayout();
      BoundsRect targetBox = edge.getTargetNode().getLayout();
      // Taken before choosePath so its end points can be cleared there; every connector built
      // later reuses this snapshot.
      EdgePathSnapshot snapshot = edge.path.snapshot();
      BoundsRect sourceRect;
      Rectangle sourceCorridor;
      BoundsRect targetRect;
      Rectangle targetCorridor;
      Point[] path;
      // Decides the route and the end rectangles: sourceRect and targetRect feed the connectors,
      // while the corridors are the boxes used by the distance filter.
      choosePath: {
         // the source box encloses the target box and the whole route: use a tiny box at the source point
         if (overlapsRect(sourceBox, targetBox) && fitsAlongEdge(sourceBox, edge)) {
            Point sourcePoint = edge.getSourcePoint();
            // A 0.001 square centered on the port: for a source point (100, 50) it spans 99.9995
            // to 100.0005 in x and 49.9995 to 50.0005 in y.
            sourceRect = new BoundsRect(sourcePoint.x - 5.0E-4, sourcePoint.y - 5.0E-4, 0.001, 0.001);
            sourceCorridor = new Rectangle(sourceRect.getX(), sourceRect.getY(), sourceRect.getWidth(), sourceRect.getHeight());
            targetRect = edge.getTargetNode().getLayout();
            targetCorridor = LabelInsetsCalculator.nodeBounds(graph, edge.getTargetNode());
            // Clearing this end makes every connector built from the snapshot carry
            // Point.UNDEFINED there.
            snapshot.sourcePoint = Point.UNDEFINED;
            // Uses the edge's own path points, unlike the default case, which computes the route
            // against both boxes.
            path = EdgePaths.getPathPoints(edge);
            if (guard == 0) {
               break choosePath;
            }
         }

         // the target box encloses the source box and the whole route: use a tiny box at the target point
         if (overlapsRect(targetBox, sourceBox) && fitsAlongEdge(targetBox, edge)) {
            sourceRect = edge.getSourceNode().getLayout();
            sourceCorridor = LabelInsetsCalculator.nodeBounds(graph, edge.getSourceNode());
            Point targetPoint = edge.getTargetPoint();
            targetRect = new BoundsRect(targetPoint.x - 5.0E-4, targetPoint.y - 5.0E-4, 0.001, 0.001);
            targetCorridor = new Rectangle(targetRect.getX(), targetRect.getY(), targetRect.getWidth(), targetRect.getHeight());
            snapshot.targetPoint = Point.UNDEFINED;
            path = EdgePaths.getPathPoints(edge);
            if (guard == 0) {
               break choosePath;
            }
         }

         sourceRect = edge.getSourceNode().getLayout();
         sourceCorridor = LabelInsetsCalculator.nodeBounds(graph, edge.getSourceNode());
         targetRect = edge.getTargetNode().getLayout();
         targetCorridor = LabelInsetsCalculator.nodeBounds(graph, edge.getTargetNode());
         // Default case: both real node boxes, with the route computed from the snapshot against
         // them.
         path = EdgeRouteUtils.computePath(snapshot, sourceRect, targetRect, 0.0);
      }

      ArrayList<LabelCandidate> output = new ArrayList<>();
      // Fewer than two points form no segment, so nothing can be placed.
      if (path.length < 2) {
         return output;
      } else {
         Bounds labelBounds = label.getBounds();
         if (labelBounds.getWidth() != 0.0 && labelBounds.getHeight() != 0.0) {
            LabelParameters attributes = label.getParameters();
            // Computed once and used as the upper bound for the sample count of every segment.
            int samplesPerSegment = sampleCount(graph, path);
            // First segment of the route; source-end candidates are only made when it has length
            // and the label asks for the source or source port.
            Segment anchorSegment = EdgePaths.segmentAt(path, 0);
            if (anchorSegment.length() > 0.0 && (attributes.isAtSource() || attributes.isAtSourcePort())) {
               CandidateSpec[] specs = buildCandidates(attributes, anchorSegment);

               for (CandidateSpec spec : specs) {
                  // The shared source preset gets this spec's distance and no snapping before each
                  // use.
                  EdgeLabelPlacer2 placer = selectPreset(true);
                  placer.setDistance(spec.offset);
                  placer.setSnapping(false);
                  OrientedRectangle[] anchors = candidateAnchors(label, attributes, anchorSegment, spec);

                  for (OrientedRectangle anchor : anchors) {
                     // Source-end candidates are anchored at the first route point and pushed
                     // sideways by the spec.
                     positionCandidate(anchor, anchorSegment, anchorSegment.getStart(), spec);
                     if (isSelfLoop) {
                        EdgeRouteUtils.adjustLabel(anchor);
                     }

                     // Adding a full turn of 2π leaves the direction unchanged.
                     placer.setAngle(6.283185307179586 + anchor.getAngle());
                     // A new connector is built for every anchor from the same snapshot and end
                     // rectangles.
                     OrientedRectangle placed = placer.place(buildConnector(snapshot, sourceRect, targetRect), anchor);
                     output.add(new LabelCandidate(placed, offsetMatch(attributes, spec)));
                  }
               }
            }

            // path.length - 2 indexes the last segment, from the second-to-last to the last point;
            // for a two-point route it is the same segment as the first.
            Segment endSegment = EdgePaths.segmentAt(path, path.length - 2);
            if (endSegment.length() > 0.0 && (attributes.isAtTarget() || attributes.isAtTargetPort())) {
               CandidateSpec[] specs = buildCandidates(attributes, endSegment);

               for (CandidateSpec spec : specs) {
                  EdgeLabelPlacer2 placer = selectPreset(false);
                  placer.setDistance(spec.offset);
                  placer.setSnapping(false);
                  OrientedRectangle[] anchors = candidateAnchors(label, attributes, endSegment, spec);

                  for (OrientedRectangle anchor : anchors) {
                     // Target-end candidates are anchored at the last route point.
                     positionCandidate(anchor, endSegment, endSegment.getEnd(), spec);
                     if (isSelfLoop) {
                        EdgeRouteUtils.adjustLabel(anchor);
                     }

                     placer.setAngle(6.283185307179586 + anchor.getAngle());
                     OrientedRectangle placed = placer.place(buildConnector(snapshot, sourceRect, targetRect), anchor);
                     output.add(new LabelCandidate(placed, offsetMatch(attributes, spec)));
                  }
               }
            }

            // First and last route points serve as port positions for the at-port distance checks.
            Point a = path[0];
            Point b = path[path.length - 1];
            // A straight two-point route with no end candidates gets a higher minimum: 5 samples
            // when its segment has a single spec, else 3.
            boolean pointAligned = path.length == 2 && ListUtils.isEmpty(output);
            Iterator iterator = EdgePaths.segments(path).iterator();

            while (iterator.hasNext()) {
               Segment segment = (Segment)iterator.next();
               // Zero-length segments give no direction and are skipped.
               if (!(segment.length() > 0.0) && guard == 0) {
                  continue;
               }

               CandidateSpec[] specs = buildCandidates(attributes, segment);

               for (CandidateSpec spec : specs) {
                  OrientedRectangle[] anchors = candidateAnchors(label, attributes, segment, spec);

                  for (OrientedRectangle anchor : anchors) {
                     // Relative positions from 0 to 1, bounded below by the minimum chosen here
                     // and above by samplesPerSegment.
                     double[] offsets = sampleOffsets(anchor, segment, spec, pointAligned && specs.length == 1 ? 5 : 3, samplesPerSegment);

                     for (double offset : offsets) {
                        // Copied because the same anchor rectangle is reused for every offset.
                        OrientedRectangle rect = new OrientedRectangle(anchor);
                        // Scaling the segment vector by the relative offset gives the point:
                        // offset 0.25 on a segment from (0,0) to (100,0) yields (25,0).
                        Vector2D shift = segment.toVector();
                        shift.scale(offset);
                        positionCandidate(rect, segment, Vector2D.add(segment.getStart(), shift), spec);
                        if (isSelfLoop) {
                           EdgeRouteUtils.adjustLabel(rect);
                        }

                        boolean accepted;
                        acceptance: {
                           // With isAnywhere every sampled position is accepted without a distance
                           // check.
                           if (attributes.isAnywhere()) {
                              accepted = true;
                              if (guard == 0) {
                                 break acceptance;
                              }
                           }

                           // Distance to the nearest requested reference: node corridors for
                           // at-source and at-target, route end points for the port variants. If
                           // none is requested the value stays Double.MAX_VALUE and the candidate
                           // fails unless the threshold is larger.
                           double minDist = Double.MAX_VALUE;
                           if (attributes.isAtSource()) {
                              minDist = Math.min(minDist, distanceToRect(sourceCorridor, rect));
                           }

                           if (attributes.isAtTarget()) {
                              minDist = Math.min(minDist, distanceToRect(targetCorridor, rect));
                           }

                           if (attributes.isAtSourcePort()) {
                              minDist = Math.min(minDist, Geometry.pointDistance(rect, a));
                           }

                           if (attributes.isAtTargetPort()) {
                              minDist = Math.min(minDist, Geometry.pointDistance(rect, b));
                           }

                           // Candidates must lie strictly closer than the threshold from
                           // NodeKind.maxDistance.
                           accepted = minDist < NodeKind.maxDistance(graph, edge, attributes, cache);
                        }

                        if (accepted) {
                           output.add(new LabelCandidate(rect, offsetMatch(attributes, spec)));
                        }
                     }
                  }
               }
            }

            return output;
         } else {
            // Zero-sized labels keep their current bounds as the only candidate.
            output.add(new LabelCandidate(labelBounds, 1.0));
            return output;
         }
      }
   }

   /**
    * True when both the top-left and bottom-right corners of b lie within a, as judged by
    * Geometry.containsPoint; used to detect one end box holding the other.
    */
   private static boolean overlapsRect(BoundsRect a, BoundsRect b) {
      return Geometry.containsPoint(a.getX(), a.getY(), a.getWidth(), a.getHeight(), b.getX(), b.getY()) && Geometry.containsPoint(a.getX(), a.getY(), a.getWidth(), a.getHeight(), b.getX() + b.getWidth(), b.getY() + b.getHeight());
   }

   private static boolean fitsAlongEdge(BoundsRect bounds, Edge edge) {
      int guard = Switches.mode;
      // Grown by 0.001 on each side so segments ending exactly on the border still count as
      // enclosed.
      Rectangle rect = new Rectangle(bounds.getX() - 0.001, bounds.getY() - 0.001, bounds.getWidth() + 0.002, bounds.getHeight() + 0.002);

      // Every segment's bounding box must fit; a route with no segments yields true.
      for (Segment segment : EdgePaths.segments(EdgePaths.getPathPoints(edge))) {
         boolean inside = Geometry.encloses(rect, segment.getBounds());
         if (guard != 0) {
            return inside;
         }

         if (!inside) {
            return false;
         }
      }

      return true;
   }

   /** Fewer samples per segment for larger graphs, but never less than five. */
   private static int sampleCount(Graph graph, Point[] points) {
      // A budget of 30 samples (15 above 100 edges, 10 above 500) spread over the segments: a
      // four-point route in a 50-edge graph gets floor(30 / 3) = 10, while above 500 edges
      // floor(10 / 3) = 3 is raised to 5.
      int max = (int)Math.floor(30.0 / (points.length - 1));
      if (graph.getEdges().size() > 500) {
         max = (int)Math.floor(10.0 / (points.length - 1));
      } else if (graph.getEdges().size() > 100) {
         max = (int)Math.floor(15.0 / (points.length - 1));
      }

      return Math.max(max, 5);
   }

   /**
    * Specs must exist before the assign steps, and each assign step picks its pattern from the
    * array length, which is why createCandidateSpecs trims the array to its real count.
    */
   private static CandidateSpec[] buildCandidates(LabelParameters params, Segment segment) {
      CandidateSpec[] specs = createCandidateSpecs(params, segment);
      assignWeights(specs);
      assignSideIndices(specs);
      assignOffsets(specs, params);
      return specs;
   }

   /**
    * Produces at most five specs: an optional center spec, then at most one pair for the left side
    * and one pair for the right, each pair holding two equal specs that later receive different
    * offsets, weights and side indices.
    */
   private static CandidateSpec[] createCandidateSpecs(LabelParameters params, Segment segment) {
      int guard = Switches.mode;
      // Segment direction classes; a vertical change within 0.001 either way counts as horizontal.
      boolean leftFacing = segment.getDeltaX() < 0.0;
      boolean rightFacing = segment.getDeltaX() > 0.0;
      boolean descending = segment.getDeltaY() < -0.001;
      boolean ascending = segment.getDeltaY() > 0.001;
      boolean horizontal = !descending && !ascending;
      boolean allowRight = params.allowsRight();
      boolean allowLeft = params.allowsLeft();
      boolean allowCenter = params.allowsCenter();
      boolean preferLeft = params.prefersLeft();
      boolean horizontalPreferLeft = params.prefersLeftWhenHorizontal();
      boolean horizontalPreferRight = params.prefersRightWhenHorizontal();
      CandidateSpec[] specs = new CandidateSpec[5];
      int count = 0;
      if (allowCenter) {
         specs[count++] = new CandidateSpec(EdgeSide.ON_EDGE, false);
      }

      // sideMode is 0 here, so only the sideMode == 0 alternatives of the conditions below decide.
      int sideMode = 0;
      leftSide: {
         // Example: a segment with positive x change and no vertical change, with left allowed and
         // prefersRightWhenHorizontal set, adds an inverted left pair and skips the non-inverted
         // test.
         if (allowLeft && (sideMode != 0 && (ascending || horizontal) || sideMode == 0 && (ascending && (horizontalPreferLeft || horizontalPreferRight) || rightFacing && horizontal && horizontalPreferRight || leftFacing && horizontal && horizontalPreferLeft))) {
            specs[count++] = new CandidateSpec(EdgeSide.LEFT_OF_EDGE, true);
            specs[count++] = new CandidateSpec(EdgeSide.LEFT_OF_EDGE, true);
            if (guard == 0) {
               break leftSide;
            }
         }

         if (allowRight && (sideMode != 0 && descending || sideMode == 0 && (preferLeft || descending && (horizontalPreferLeft || horizontalPreferRight) || rightFacing && horizontal && horizontalPreferLeft || leftFacing && horizontal && horizontalPreferRight))) {
            specs[count++] = new CandidateSpec(EdgeSide.LEFT_OF_EDGE, false);
            specs[count++] = new CandidateSpec(EdgeSide.LEFT_OF_EDGE, false);
         }
      }

      // Both tests reuse the left block's predicates with the allow flags swapped: the first
      // matches the non-inverted left test, the second the inverted one.
      rightSide: {
         if (allowLeft && (sideMode != 0 && descending || sideMode == 0 && (preferLeft || descending && (horizontalPreferLeft || horizontalPreferRight) || rightFacing && horizontal && horizontalPreferLeft || leftFacing && horizontal && horizontalPreferRight))) {
            specs[count++] = new CandidateSpec(EdgeSide.RIGHT_OF_EDGE, false);
            specs[count++] = new CandidateSpec(EdgeSide.RIGHT_OF_EDGE, false);
            if (guard == 0) {
               break rightSide;
            }
         }

         if (allowRight && (sideMode != 0 && (ascending || horizontal) || sideMode == 0 && (ascending && (horizontalPreferLeft || horizontalPreferRight) || rightFacing && horizontal && horizontalPreferRight || leftFacing && horizontal && horizontalPreferLeft))) {
            specs[count++] = new CandidateSpec(EdgeSide.RIGHT_OF_EDGE, true);
            specs[count++] = new CandidateSpec(EdgeSide.RIGHT_OF_EDGE, true);
         }
      }

      // nothing selected: fall back to every side
      if (count == 0) {
         specs[count++] = new CandidateSpec(EdgeSide.ON_EDGE, false);
         specs[count++] = new CandidateSpec(EdgeSide.LEFT_OF_EDGE, false);
         specs[count++] = new CandidateSpec(EdgeSide.LEFT_OF_EDGE, false);
         specs[count++] = new CandidateSpec(EdgeSide.RIGHT_OF_EDGE, false);
         specs[count++] = new CandidateSpec(EdgeSide.RIGHT_OF_EDGE, false);
         if (guard == 0) {
            return specs;
         }
      }

      // Trimmed copy so later steps see the real count through the array length.
      if (count < specs.length) {
         CandidateSpec[] trimmed = new CandidateSpec[count];

         for (int idx = 0; idx < count; ++idx) {
            trimmed[idx] = specs[idx];
            if (guard != 0) {
               return specs;
            }
         }

         return trimmed;
      } else {
         return specs;
      }
   }

   private static void assignOffsets(CandidateSpec[] specs, LabelParameters params) {
      int guard = Switches.mode;
      // Offset for the second spec of each pair: a positive distance is rounded up (12.3 becomes
      // 13), and a zero or negative distance falls back to 40.
      int steppedOffset = params.getDistance() <= 0.0 ? 40 : (int)Math.ceil(params.getDistance());
      // Possible shapes are center alone, one pair, center plus pair, two pairs, or center plus
      // two pairs; the center spec and the first of each pair stay at offset 0.
      if (specs.length == 1) {
         specs[0].offset = 0;
         if (guard == 0) {
            return;
         }
      }

      if (specs.length == 2) {
         specs[0].offset = 0;
         specs[1].offset = steppedOffset;
         if (guard == 0) {
            return;
         }
      }

      if (specs.length == 3) {
         specs[0].offset = 0;
         specs[1].offset = 0;
         specs[2].offset = steppedOffset;
         if (guard == 0) {
            return;
         }
      }

      if (specs.length == 4) {
         specs[0].offset = 0;
         specs[1].offset = steppedOffset;
         specs[2].offset = 0;
         specs[3].offset = steppedOffset;
         if (guard == 0) {
            return;
         }
      }

      if (specs.length == 5) {
         specs[0].offset = 0;
         specs[1].offset = 0;
         specs[2].offset = steppedOffset;
         specs[3].offset = 0;
         specs[4].offset = steppedOffset;
      }

   }

   /**
    * With five specs the second spec of each pair gets weight 2.0, which halves the sample count
    * sampleOffsets derives for it; smaller arrays use 1.0 throughout.
    */
   private static void assignWeights(CandidateSpec[] specs) {
      int guard = Switches.mode;
      if (specs.length < 5) {
         for (int idx = 0; idx < specs.length; ++idx) {
            specs[idx].weight = 1.0;
            if (guard != 0) {
               return;
            }
         }

         if (guard == 0) {
            return;
         }
      }

      if (specs.length == 5) {
         specs[0].weight = 1.0;
         specs[1].weight = 1.0;
         specs[2].weight = 2.0;
         specs[3].weight = 1.0;
         specs[4].weight = 2.0;
      }

   }

   /**
    * With five specs the first spec of each pair gets side index 1, which makes sampleOffsets skip
    * the segment end points; smaller arrays use 0 throughout.
    */
   private static void assignSideIndices(CandidateSpec[] specs) {
      int guard = Switches.mode;
      if (specs.length < 5) {
         for (int idx = 0; idx < specs.length; ++idx) {
            specs[idx].sideIndex = 0;
            if (guard != 0) {
               return;
            }
         }

         if (guard == 0) {
            return;
         }
      }

      if (specs.length == 5) {
         specs[0].sideIndex = 0;
         specs[1].sideIndex = 1;
         specs[2].sideIndex = 0;
         specs[3].sideIndex = 1;
         specs[4].sideIndex = 0;
      }

   }

   private static double distanceToRect(@Nonnull Rectangle first, OrientedRectangle second) {
      return Geometry.rectangleDistance(first, second);
   }

   /**
    * Score 1.0 when the spec's offset matches the requested distance within 0.001, else 0.0; a
    * negative requested distance scores every spec 1.0, and center specs are compared against 0
    * when center is allowed. Example: distance 13 gives 1.0 to a pair's second spec (offset 13)
    * and 0.0 to its first, while distance 12.3 matches neither 0 nor the rounded 13.
    */
   private static double offsetMatch(LabelParameters params, CandidateSpec spec) {
      if (params.getDistance() < 0.0) {
         return 1.0;
      } else {
         double target;
         if (spec.side == EdgeSide.ON_EDGE && params.allowsCenter()) {
            target = 0.0;
            if (Switches.mode != 0) {
               target = params.getDistance();
            }
         } else {
            target = params.getDistance();
         }

         if (Math.abs(target - (double)spec.offset) < 0.001) {
            return 1.0;
         } else {
            return 0.0;
         }
      }
   }

   /**
    * offset is an angle in radians passed to rotate; zero keeps the direction as given.
    */
   private static OrientedRectangle createPort(@Nonnull SizeD size, Vector2D direction, double offset) {
      Vector2D rotated = direction;
      if (offset != 0.0) {
         rotated = direction.rotate(offset);
      }

      return Geometry.createOrientedRectangle(ORIGIN, size, rotated);
   }

   /**
    * Returns rectangles located at ORIGIN. Center specs, non-inverted left specs and inverted
    * right specs get one rectangle from the reference direction turned by the label angle; the
    * other side specs get one per rotation setting, turned by the angle or its negative and by
    * another π when flipped. If nothing was produced, the up vector turned by the label angle is
    * used.
    */
   private static OrientedRectangle[] candidateAnchors(Label label, LabelParameters params, Segment segment, CandidateSpec spec) {
      int guard = Switches.mode;
      List<OrientedRectangle> result = new ArrayList<>();
      SizeD size = label.getSize();
      Vector2D segmentVector = segment.toVector();
      if (segmentVector.length() == 0.0) {
         segmentVector = UP_VECTOR;
      }

      double unit = params.getAngle();
      // The segment direction turned by -π/2 and normalized is the reference for edge-relative
      // angles.
      Vector2D perpendicular = segmentVector.rotate(-1.5707963267948966);
      perpendicular.normalize();
      EdgeSide side = spec.side;
      anchors: {
         if (side == EdgeSide.ON_EDGE || side == EdgeSide.LEFT_OF_EDGE && !spec.inverted || side == EdgeSide.RIGHT_OF_EDGE && spec.inverted) {
            Vector2D anchor = null;
            switch (params.getAngleReference()) {
               case ABSOLUTE:
                  anchor = UP_VECTOR;
                  break;
               case RELATIVE_TO_EDGE_FLOW:
                  anchor = perpendicular;
                  break;
               default:
                  break;
            }

            result.add(createPort(size, anchor, unit));
            if (guard == 0) {
               break anchors;
            }
         }

         // Absolute references use UP_VECTOR and finish here; edge-relative ones fall through to
         // the rotation switch below with the perpendicular; any other reference leaves the list
         // empty.
         switch (params.getAngleReference()) {
            case ABSOLUTE:
               switch (params.getRotation()) {
                  case CLOCKWISE:
                     result.add(createPort(size, UP_VECTOR, params.isFlipped() ? unit + Math.PI : unit));
                     if (guard != 0) {
                        result.add(createPort(size, UP_VECTOR, params.isFlipped() ? -unit + Math.PI : -unit));
                     }
                     break;
                  case COUNTER_CLOCKWISE:
                     result.add(createPort(size, UP_VECTOR, params.isFlipped() ? -unit + Math.PI : -unit));
                     break;
                  default:
                     break;
               }

               if (guard != 0) {
                  break;
               }

               break anchors;
            case RELATIVE_TO_EDGE_FLOW:
               break;
            default:
               break anchors;
         }

         switch (params.getRotation()) {
            case CLOCKWISE:
               result.add(createPort(size, perpendicular, params.isFlipped() ? unit + Math.PI : unit));
               if (guard != 0) {
                  result.add(createPort(size, perpendicular, params.isFlipped() ? -unit + Math.PI : -unit));
               }
               break;
            case COUNTER_CLOCKWISE:
               result.add(createPort(size, perpendicular, params.isFlipped() ? -unit + Math.PI : -unit));
               break;
            default:
               break;
         }
      }

      if (result.size() == 0) {
         return new OrientedRectangle[]{createPort(size, UP_VECTOR, unit)};
      }

      return CollectionUtils.toArray(OrientedRectangle.class, result);
   }

   /** Moves the candidate to the projection point, then pushes it sideways so that it keeps the spec's offset from the segment. */
   private static void positionCandidate(OrientedRectangle candidate, Segment segment, @Nonnull Point projection, CandidateSpec spec) {
      // Center specs sit directly on the projection point with no sideways shift.
      if (spec.side == EdgeSide.ON_EDGE) {
         candidate.setAnchor(projection.x, projection.y);
         if (Switches.mode == 0) {
            return;
         }
      }

      // Right specs use the orthogonal as returned, left specs its reverse.
      Vector2D dir = Vector2D.orthogonal(segment.toVector());
      if (spec.side == EdgeSide.LEFT_OF_EDGE) {
         dir = new Vector2D(-dir.getX(), -dir.getY());
      }

      // Pushing out by offset plus width plus height, which is at least the rectangle's diagonal,
      // first moves the rectangle onto that side; the nearest corner is then pulled back to
      // exactly the offset. Example: offset 10 and nearest corner at 35 give a pull-back of 25.
      dir.scale(spec.offset + candidate.getWidth() + candidate.getHeight());
      Point adjusted = Vector2D.add(projection, dir);
      candidate.setAnchor(adjusted.x, adjusted.y);
      double distance = minDistanceToPath(segment, Geometry.corners(candidate));
      Vector2D backoff = new Vector2D(-dir.getX(), -dir.getY());
      backoff.normalize();
      backoff.scale(distance - Math.abs(spec.offset));
      Point finalPoint = Vector2D.add(adjusted, backoff);
      candidate.setAnchor(finalPoint.x, finalPoint.y);
   }

   /**
    * Smallest distance from the given corners to the line through the segment; an empty array
    * gives Double.MAX_VALUE.
    */
   private static double minDistanceToPath(Segment segment, Point[] path) {
      int guard = Switches.mode;
      double min = Double.MAX_VALUE;

      for (int idx = 0; idx < path.length; ++idx) {
         Point point = path[idx];
         double candidate = distanceToSegment(segment, point);
         if (guard != 0) {
            return candidate;
         }

         if (candidate < min) {
            min = candidate;
         }
      }

      return min;
   }

   /** Relative positions along the segment (0..1) at which candidates are sampled; always an odd count. */
   private static double[] sampleOffsets(OrientedRectangle candidate, Segment segment, CandidateSpec spec, int min, int max) {
      int guard = Switches.mode;
      Point center = candidate.getCenter();
      Vector2D probeVector = segment.toVector();
      probeVector.normalize();
      // A probe of length max(width, height) exceeds half the diagonal, so from the center it
      // reaches the border; twice the distance to that hit is the label's extent along the
      // segment, with 1.0 when no hit is found.
      probeVector.scale(Math.max(candidate.getWidth(), candidate.getHeight()));
      Point tip = Vector2D.add(center, probeVector);
      Segment probeSegment = new Segment(center, tip);
      Point intersection = OrientedRectangles.intersection(candidate, probeSegment.getStart(), probeSegment.getEnd(), 0.0);
      double travelLimit = 1.0;
      if (intersection != null) {
         travelLimit = 2.0 * Point.distance(center, intersection);
      }

      // Example: a 200-long segment, extent 40 and weight 1 give floor(200 / 40) = 5 samples;
      // clamping to min and max comes before making the count odd, so an even max can be exceeded
      // by one.
      int samples = (int)Math.floor(segment.length() / (travelLimit * spec.weight));
      samples = Math.max(samples, min);
      samples = Math.min(samples, max);
      if (samples % 2 == 0) {
         ++samples;
      }

      // Side index 0 spreads samples from 0 to 1 (five samples: 0, 0.25, 0.5, 0.75, 1.0); side
      // index 1 leaves one step free at both ends (five samples: 1/6 up to 5/6).
      double delta = 1.0 / (samples - 1 + 2 * spec.sideIndex);
      double[] result = new double[samples];
      int idx = 0;

      for (int m = spec.sideIndex; m < samples + spec.sideIndex; ++m) {
         result[idx++] = delta * (double)m;
         if (guard != 0) {
            return result;
         }
      }

      if (spec.sideIndex == 0) {
         // Set to exactly 1.0 so rounding cannot leave the last sample short of the segment end.
         result[samples - 1] = 1.0;
      }

      return result;
   }

   /** Perpendicular distance from the point to the infinite line through the segment. */
   private static double distanceToSegment(Segment segment, @Nonnull Point point) {
      Point start = segment.getStart();
      Point end = segment.getEnd();
      double dx = end.x - start.x;
      double dy = end.y - start.y;
      double px = point.x - start.x;
      double py = point.y - start.y;
      // Uses |p|² minus (p·d)²/|d|²: for segment (0,0)-(10,0) and point (3,4) this is 25 - 900/100
      // = 16, giving 4.
      double dot = px * dx + py * dy;
      double squared = px * px + py * py - dot * dot / (dx * dx + dy * dy);
      // Rounding can make the difference slightly negative for points on the line.
      if (squared < 0.0) {
         squared = 0.0;
      }

      return Math.sqrt(squared);
   }

   /**
    * One candidate family for a segment: side and inverted are fixed at construction, while
    * weight, sideIndex and offset are filled in by buildCandidates.
    */
   private static final class CandidateSpec {
      final EdgeSide side;
      /**
       * Selects which anchor family candidateAnchors builds for a side spec.
       */
      final boolean inverted;
      double weight;
      int sideIndex;
      int offset;

      CandidateSpec(@Nonnull EdgeSide side, boolean inverted) {
         this.side = side;
         this.inverted = inverted;
      }
   }
}
