/*
 * Computes the oriented rectangle for an edge label from the edge's polyline route, its source and
 * target boxes and an EdgeKeys placement key. place() builds the polyline, handles routes with no
 * usable segment, picks the first, middle or last segment by key, and optionally turns the label
 * to follow that segment. Keys SOURCE_START, SOURCE_ANY, SOURCE_END and their TARGET counterparts
 * go through placeNearSource or placeNearTarget, then placeSegment and computeLabelPosition, when
 * the segment endpoint lies within MARGIN of the node box. All other cases use placeAt, which
 * pushes the label sideways off a point on the segment. The five configuration fields are final
 * and set only by the constructors.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.LayoutModel;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class EdgeLabelPlacer {
    public final boolean getMirrored() {
        return this.mirrored;
    }

    public final boolean getReversed() {
        return this.reversed;
    }

    public final boolean getSnapToGrid() {
        return this.snapToGrid;
    }

    public final double getAngle() {
        return this.angle;
    }

    public final double getOffset() {
        return this.offset;
    }

    /**
     * Stores the settings as given; the angle is expected in radians, as used by place() and
     * normalizeAngle.
     */
    EdgeLabelPlacer(boolean mirrored, boolean reversed, boolean snapToGrid, double angle, double offset) {
        super();
        this.mirrored = mirrored;
        this.reversed = reversed;
        this.snapToGrid = snapToGrid;
        this.angle = angle;
        this.offset = offset;
    }

    /**
     * Derives the angle from a normal (nx, ny) as atan2(-nx, -ny), normalized into [0, 2π], and
     * always disables grid snapping; e.g. nx = -1, ny = 0 gives atan2(1, -0) = π/2.
     */
    EdgeLabelPlacer(boolean mirrored, boolean reversed, double nx, double ny, double offset) {
        super();
        this.mirrored = mirrored;
        this.reversed = reversed;
        this.snapToGrid = false;
        this.angle = normalizeAngle(Math.atan2(-nx, -ny));
        this.offset = offset;
    }

    @Nonnull
    final OrientedRectangle place(@Nonnull PointView position, @Nonnull LayoutModel g, @Nonnull BoundsRect sourceBox, @Nonnull BoundsRect targetBox, @Nonnull EdgeKeys key) {
        // The result is built at the given position and repositioned below; its angle is the
        // configured one shifted by a full turn, which points the same way.
        final OrientedRectangle result = new OrientedRectangle(0.0, 0.0, position.getX(), position.getY(), 0.0, -1.0);
        result.setAngle(this.getAngle() - 6.283185307179586);
        Point[] polyline = EdgeRouteUtils.buildPolyline(g.snapshot(), sourceBox, targetBox, 0.0);
        // With no segment, the label is set left-aligned with the source box and sitting on its
        // top edge: center x = box left + half width, center y = box top - half height.
        if (polyline.length < 2) {
            Rectangle lr = result.toRectangle();
            result.setCenter(sourceBox.getX() + lr.width * 0.5, sourceBox.getY() - lr.height * 0.5);
            if (this.getSnapToGrid()) {
                EdgeRouteUtils.flipEdge(result);
            }
            return result;
        }
        {
            // A two-point route whose points coincide has no direction, so the label is simply
            // centered on that point.
            if (polyline.length == 2 && Point.distance(polyline[0], polyline[1]) < EPSILON) {
                result.setCenter(polyline[0].x, polyline[0].y);
                if (this.getSnapToGrid()) {
                    EdgeRouteUtils.flipEdge(result);
                }
                return result;
            }
        }
        int longest = 0;
        // find the segment that contains the middle of the polyline
        {
            // Sums the segment lengths and picks the first segment whose running total passes
            // half; e.g. lengths 10, 30, 20 give half 30 and running totals 10 then 40, so index
            // 1. If every segment has zero length, no total passes half and index 0 remains.
            double total = 0.0;
            for (int i = 0; i < polyline.length - 1; i++) {
                total += Point.distance(polyline[i], polyline[i + 1]);
            }
            double halfLength = total / 2.0;
            total = 0.0;
            for (int i = 0; i < polyline.length - 1; i++) {
                total += Point.distance(polyline[i], polyline[i + 1]);
                if (total > halfLength) {
                    longest = i;
                    break;
                }
            }
        }
        int closest = 0;
        Point endPoint = null;
        Point startPoint = null;
        // SOURCE_MIDDLE, MIDDLE_START and MIDDLE_END use the middle segment, the TARGET keys use
        // the last segment, and every other key keeps the first segment.
        boolean atEnd = EdgeKeys.SOURCE_MIDDLE.equals(key);
        if (atEnd || EdgeKeys.MIDDLE_START.equals(key) || EdgeKeys.MIDDLE_END.equals(key)) {
            closest = longest;
        }
        else if (EdgeKeys.TARGET_START.equals(key) || EdgeKeys.TARGET_ANY.equals(key) || EdgeKeys.TARGET_END.equals(key)) {
            closest = polyline.length - 2;
        }
        startPoint = polyline[closest];
        endPoint = polyline[closest + 1];
        // degenerate segment: derive a tiny direction from the node centers
        if (startPoint.equals(endPoint)) {
            // The replacement direction runs from the target box center to the source box center,
            // each shifted by the model's source and target points. It is scaled to length
            // EPSILON; e.g. (3, 4) has length 5 and becomes (0.6E-4, 0.8E-4). Identical centers
            // fall back to (EPSILON, 0). This keeps the segment non-degenerate, which
            // distanceToSegment needs to avoid dividing by zero.
            double xDistance = sourceBox.getX() + sourceBox.getWidth() * 0.5 + g.sourcePoint.x - (targetBox.getX() + targetBox.getWidth() * 0.5 + g.targetPoint.x);
            double yDistance = sourceBox.getY() + sourceBox.getHeight() * 0.5 + g.sourcePoint.y - (targetBox.getY() + targetBox.getHeight() * 0.5 + g.targetPoint.y);
            if (xDistance == 0 && yDistance == 0) {
                xDistance = EPSILON;
            }
            else {
                double length = Math.sqrt(xDistance * xDistance + yDistance * yDistance);
                xDistance = EPSILON * xDistance / length;
                yDistance = EPSILON * yDistance / length;
            }
            endPoint = new Point(startPoint.x + xDistance, startPoint.y + yDistance);
        }
        if (this.getReversed()) {
            // Rotates the label by the angle between the segment vector and the x axis, less the
            // configured angle, so the label follows the chosen segment.
            double theta = normalizeAngle(Vector2D.angle(new Vector2D(endPoint, startPoint), new Vector2D(1, 0)) - this.getAngle());
            result.setAngle(-theta);
        }
        Segment segment = new Segment(startPoint, endPoint);
        if (EdgeKeys.SOURCE_START.equals(key) || EdgeKeys.SOURCE_ANY.equals(key) || EdgeKeys.SOURCE_END.equals(key)) {
            // isSingle is true only when the chosen segment is also the middle segment;
            // computeLabelPosition uses it to fall back to the midpoint.
            if (isNearBox(sourceBox, startPoint, MARGIN)) {
                this.placeNearSource(result, segment, sourceBox, key, closest == longest);
            }
            else {
                this.placeAt(result, segment, startPoint, key);
            }
        }
        else if (EdgeKeys.TARGET_START.equals(key) || EdgeKeys.TARGET_ANY.equals(key) || EdgeKeys.TARGET_END.equals(key)) {
            if (isNearBox(targetBox, endPoint, MARGIN)) {
                this.placeNearTarget(result, segment, targetBox, key, closest == longest);
            }
            else {
                this.placeAt(result, segment, endPoint, key);
            }
        }
        else {
            // Every remaining key centers the placement on the midpoint of the chosen segment.
            this.placeAt(result, segment, new Point((startPoint.x + endPoint.x) / 2.0, (startPoint.y + endPoint.y) / 2.0), key);
        }
        if (this.getSnapToGrid()) {
            EdgeRouteUtils.flipEdge(result);
        }
        return result;
    }

    /**
     * Strict containment test against the box grown by margin on all four sides; a point exactly
     * on the grown border counts as outside.
     */
    private static boolean isNearBox(BoundsRect sourceBox, @Nonnull Point pos, double margin) {
        return sourceBox.getX() - margin < pos.x && sourceBox.getX() + sourceBox.getWidth() + margin > pos.x && sourceBox.getY() - margin < pos.y && sourceBox.getY() + sourceBox.getHeight() + margin > pos.y;
    }

    /**
     * Adds at most one full turn to negative input, then subtracts full turns while above 2π.
     * Input from -2π upward ends in [0, 2π], and exactly 2π is kept; e.g. -π/2 becomes 3π/2 and 5π
     * becomes π.
     */
    private static double normalizeAngle(double theta) {
        if (theta < 0) {
            theta += 6.283185307179586;
        }
        while (theta > 6.283185307179586) {
            theta -= 6.283185307179586;
        }
        return theta;
    }

    @Nonnull
    private static Side2 sideOf(Segment segment) {
        // Splits the direction angle into four 90° quarters centered on the axes: [45°, 135°)
        // gives TOP, [135°, 225°) gives LEFT, [225°, 315°) gives BOTTOM, and anything else gives
        // RIGHT.
        double angle = Vector2D.angle(segment.getDirection(), UNIT_X);
        if (angle >= 0.7853981633974483 && angle < 2.356194490192345) {
            return Side2.TOP;
        }
        else if (angle >= 2.356194490192345 && angle < 3.9269908169872414) {
            return Side2.LEFT;
        }
        else if (angle >= 3.9269908169872414 && angle < 5.497787143782138) {
            return Side2.BOTTOM;
        }
        else {
            return Side2.RIGHT;
        }
    }

    @Nonnull
    private static Side2 preferredSide(Segment segment) {
        // Uses the same quarters as sideOf but returns a neighbouring side chosen by which half of
        // the quarter the angle falls in. In the last branch, angles below 45° give TOP and angles
        // from 315° give BOTTOM.
        double angle = Vector2D.angle(segment.getDirection(), UNIT_X);
        if (angle >= 0.7853981633974483 && angle < 2.356194490192345) {
            return angle <= 1.5707963267948966 ? Side2.RIGHT : Side2.LEFT;
        }
        else if (angle >= 2.356194490192345 && angle < 3.9269908169872414) {
            return angle <= 3.141592653589793 ? Side2.TOP : Side2.BOTTOM;
        }
        else if (angle >= 3.9269908169872414 && angle < 5.497787143782138) {
            return angle <= 4.71238898038469 ? Side2.LEFT : Side2.RIGHT;
        }
        else {
            return angle <= 3.141592653589793 ? Side2.TOP : Side2.BOTTOM;
        }
    }

    private void placeAt(OrientedRectangle outputLabel, Segment segment, @Nonnull Point endPoint, @Nonnull EdgeKeys key) {
        // These three keys put the label's center exactly on the point, with no sideways offset.
        if (EdgeKeys.MIDDLE_START.equals(key) || EdgeKeys.TARGET_ANY.equals(key) || EdgeKeys.SOURCE_ANY.equals(key)) {
            outputLabel.setCenter(endPoint.x, endPoint.y);
            return;
        }
        // The normal's sign selects the side of the segment. When mirrored, only the END keys flip
        // it. Otherwise the flip also depends on whether the normal's angle from the x axis is at
        // least π.
        Vector2D nd = Vector2D.perpendicular(segment.getDirection());
        if (this.getMirrored()) {
            if (EdgeKeys.MIDDLE_END.equals(key) || EdgeKeys.SOURCE_END.equals(key) || EdgeKeys.TARGET_END.equals(key)) {
                nd = new Vector2D(-nd.getX(), -nd.getY());
            }
        }
        else {
            double alp = Vector2D.angle(UNIT_X, nd);
            if (alp >= 3.141592653589793 && (EdgeKeys.MIDDLE_END.equals(key) || EdgeKeys.TARGET_END.equals(key) || EdgeKeys.SOURCE_END.equals(key)) || alp < 3.141592653589793 && (EdgeKeys.SOURCE_MIDDLE.equals(key) || EdgeKeys.SOURCE_START.equals(key) || EdgeKeys.TARGET_START.equals(key))) {
                nd = new Vector2D(-nd.getX(), -nd.getY());
            }
        }
        // Deliberately overshoots by the offset plus the label's width and height, so the label
        // starts clear of the line; it is pulled back next.
        nd.scale(this.getOffset() + outputLabel.getWidth() + outputLabel.getHeight());
        Point anchorPoint = Vector2D.offsetPoint(endPoint, nd);
        outputLabel.setCenter(anchorPoint.x, anchorPoint.y);
        Point[] corners = Geometry.corners(outputLabel);
        // pull the label back so its nearest corner keeps the offset to the segment
        double dist = Double.MAX_VALUE;
        for (Point c : corners) {
            dist = Math.min(dist, distanceToSegment(segment, c));
        }
        Vector2D vct = new Vector2D(-nd.getX(), -nd.getY());
        vct.normalize();
        vct.scale((dist - this.getOffset()));
        anchorPoint = Vector2D.offsetPoint(anchorPoint, vct);
        outputLabel.setCenter(anchorPoint.x, anchorPoint.y);
    }

    private void placeNearTarget(OrientedRectangle label, Segment segment, BoundsRect targetBounds, EdgeKeys key, boolean isSingle) {
        // Passes the segment reversed, so placeSegment always receives the point at the node
        // first, here the target end.
        placeSegment(label, segment.getEnd(), segment.getStart(), targetBounds, key, false, isSingle);
    }

    private void placeNearSource(OrientedRectangle label, Segment segment, BoundsRect sourceBox, EdgeKeys key, boolean isSingle) {
        placeSegment(label, segment.getStart(), segment.getEnd(), sourceBox, key, true, isSingle);
    }

    private void placeSegment(OrientedRectangle outputLabel, @Nonnull Point startPoint, @Nonnull Point endPoint, BoundsRect endPointBox, @Nonnull EdgeKeys edgeStyle, boolean isSource, boolean isSingleSegment) {
        // The start point is the one at the node box and the end point the far one. The label is
        // placed for the default side; then, for slanted segments, the preferred side is tried.
        Rectangle e = new Rectangle(endPointBox.getX(), endPointBox.getY(), endPointBox.getWidth(), endPointBox.getHeight());
        Segment lineSegment = new Segment(startPoint, endPoint);
        Side2 defaultSide = sideOf(lineSegment);
        PointLike anchorPoint = computeLabelPosition(defaultSide, lineSegment, outputLabel, endPointBox, edgeStyle, isSource, isSingleSegment);
        outputLabel.setAnchor(anchorPoint);
        double dist = Geometry.distanceToRect(e, outputLabel.toRectangle());
        {
            Rectangle lr = outputLabel.toRectangle();
            // try the preferred side for slanted segments whose label ends up too close or too far from the node
            boolean needRecompute = Math.abs(startPoint.x - endPoint.x) > EPSILON
                && Math.abs(startPoint.y - endPoint.y) > EPSILON
                && (dist < MARGIN * 0.5 || dist > 6.0)
                && ((defaultSide == Side2.TOP || defaultSide == Side2.BOTTOM) && (endPoint.x < e.x - MARGIN - lr.width * 0.5 || endPoint.x > e.x + e.width + MARGIN + lr.width * 0.5)
                || (defaultSide == Side2.LEFT || defaultSide == Side2.RIGHT) && (endPoint.y < e.y - MARGIN - lr.height * 0.5 || endPoint.y > e.y + e.height + MARGIN + lr.height * 0.5));
            if (needRecompute) {
                outputLabel.setAnchor(computeLabelPosition(preferredSide(lineSegment), lineSegment, outputLabel, endPointBox, edgeStyle, isSource, isSingleSegment));
                double preferredDist = Geometry.distanceToRect(e, outputLabel.toRectangle());
                // Reverts to the first anchor if the preferred side gets closer than MARGIN / 2,
                // or is farther than an original that already kept MARGIN / 2.
                if (preferredDist < MARGIN * 0.5 || preferredDist > dist && dist > MARGIN * 0.5) {
                    outputLabel.setAnchor(anchorPoint);
                }
            }
        }
    }

    private PointLike computeLabelPosition(@Nonnull Side2 side, Segment lineSegment, OrientedRectangle outputLabel, BoundsRect nodeBox, @Nonnull EdgeKeys edgeStyle, boolean isSource, boolean isSingleSegment) {
        // Works on a copy, so the caller's label is changed only when it applies the returned
        // anchor.
        OrientedRectangle l = new OrientedRectangle(outputLabel);
        Point startPoint = lineSegment.getStart();
        Point endPoint = lineSegment.getEnd();
        double theta = Vector2D.angle(lineSegment.getDirection(), UNIT_X);
        Rectangle lr = l.toRectangle();
        if (side == Side2.TOP) {
            boolean atEnd;
            if (this.getMirrored()) {
                atEnd = isSource && EdgeKeys.SOURCE_START.equals(edgeStyle) || !isSource && EdgeKeys.TARGET_START.equals(edgeStyle);
            }
            else {
                atEnd = ((EdgeKeys.SOURCE_START.equals(edgeStyle) || EdgeKeys.TARGET_START.equals(edgeStyle)) && theta <= 1.5707963267948966) || ((EdgeKeys.SOURCE_END.equals(edgeStyle) || EdgeKeys.TARGET_END.equals(edgeStyle)) && theta > 1.5707963267948966);
            }
            // Puts the label row above the node box, clearing it by MARGIN, but never higher than
            // the far endpoint. E.g. box top 100 and label height 10 give 90; if the far endpoint
            // has y 120, 120 is used instead.
            double ty = nodeBox.getY() - MARGIN - lr.height * 0.5;
            if (ty < endPoint.y) {
                ty = endPoint.y;
            }
            // Starts one label width left of the segment, or to its right, then slides
            // horizontally until the reference point lies on the segment's line. The reference
            // point is the center for ANY keys, otherwise the nearest corner. Finally the label is
            // shifted by the offset away from the segment.
            l.setCenter(atEnd ? Math.min(startPoint.x, endPoint.x) - lr.width : Math.max(startPoint.x, endPoint.x) + lr.width, ty);
            Point l2Center = EdgeKeys.SOURCE_ANY.equals(edgeStyle) || EdgeKeys.TARGET_ANY.equals(edgeStyle) ? l.getCenter() : nearestPoint(Geometry.corners(l), lineSegment);
            Point l2p = projectPoint(lineSegment, l2Center, 1, 0);
            l.translate(l2p.x - l2Center.x, 0);
            if (!EdgeKeys.SOURCE_ANY.equals(edgeStyle) && !EdgeKeys.TARGET_ANY.equals(edgeStyle)) {
                l.translate(atEnd ? -this.getOffset() : this.getOffset(), 0);
            }
        }
        if (side == Side2.BOTTOM) {
            boolean atEnd;
            if (this.getMirrored()) {
                atEnd = isSource && EdgeKeys.SOURCE_END.equals(edgeStyle) || !isSource && EdgeKeys.TARGET_END.equals(edgeStyle);
            }
            else {
                atEnd = ((EdgeKeys.SOURCE_END.equals(edgeStyle) || EdgeKeys.TARGET_END.equals(edgeStyle)) && theta > 4.71238898038469) || ((EdgeKeys.SOURCE_START.equals(edgeStyle) || EdgeKeys.TARGET_START.equals(edgeStyle)) && theta <= 4.71238898038469);
            }
            // Mirror image of the TOP case: the row lies below the box, and it is clamped so it
            // never goes below the far endpoint.
            double ty = nodeBox.getY() + nodeBox.getHeight() + MARGIN + lr.height * 0.5;
            if (ty > endPoint.y) {
                ty = endPoint.y;
            }
            l.setCenter(atEnd ? Math.min(startPoint.x, endPoint.x) - lr.width : Math.max(startPoint.x, endPoint.x) + lr.width, ty);
            Point l2Center = EdgeKeys.SOURCE_ANY.equals(edgeStyle) || EdgeKeys.TARGET_ANY.equals(edgeStyle) ? l.getCenter() : nearestPoint(Geometry.corners(l), lineSegment);
            Point l2p = projectPoint(lineSegment, l2Center, 1, 0);
            l.translate(l2p.x - l2Center.x, 0);
            if (!EdgeKeys.SOURCE_ANY.equals(edgeStyle) && !EdgeKeys.TARGET_ANY.equals(edgeStyle)) {
                l.translate(atEnd ? -this.getOffset() : this.getOffset(), 0);
            }
        }
        if (side == Side2.LEFT) {
            boolean atEnd;
            if (this.getMirrored()) {
                atEnd = isSource && EdgeKeys.SOURCE_START.equals(edgeStyle) || !isSource && EdgeKeys.TARGET_START.equals(edgeStyle);
            }
            else {
                atEnd = EdgeKeys.SOURCE_END.equals(edgeStyle) || EdgeKeys.TARGET_END.equals(edgeStyle);
            }
            // Same scheme turned by 90°: the column lies left of the box and is clamped to the far
            // endpoint's x. The label is then slid vertically onto the line and shifted up or down
            // by the offset.
            double tx = nodeBox.getX() - MARGIN - lr.width * 0.5;
            if (tx < endPoint.x) {
                tx = endPoint.x;
            }
            l.setCenter(tx, atEnd ? Math.max(startPoint.y, endPoint.y) + lr.height : Math.min(startPoint.y, endPoint.y) - lr.height);
            Point l2Center = EdgeKeys.SOURCE_ANY.equals(edgeStyle) || EdgeKeys.TARGET_ANY.equals(edgeStyle) ? l.getCenter() : nearestPoint(Geometry.corners(l), lineSegment);
            Point l2p = projectPoint(lineSegment, l2Center, 0, 1);
            l.translate(0, l2p.y - l2Center.y);
            if (!EdgeKeys.SOURCE_ANY.equals(edgeStyle) && !EdgeKeys.TARGET_ANY.equals(edgeStyle)) {
                l.translate(0, atEnd ? this.getOffset() : -this.getOffset());
            }
        }
        if (side == Side2.RIGHT) {
            boolean atEnd;
            if (this.getMirrored()) {
                atEnd = isSource && EdgeKeys.SOURCE_END.equals(edgeStyle) || !isSource && EdgeKeys.TARGET_END.equals(edgeStyle);
            }
            else {
                atEnd = EdgeKeys.SOURCE_END.equals(edgeStyle) || EdgeKeys.TARGET_END.equals(edgeStyle);
            }
            // The column lies right of the box and never goes past the far endpoint's x, mirroring
            // the LEFT case.
            double tx = nodeBox.getX() + nodeBox.getWidth() + MARGIN + lr.width * 0.5;
            if (tx > endPoint.x) {
                tx = endPoint.x;
            }
            l.setCenter(tx, atEnd ? Math.max(startPoint.y, endPoint.y) + lr.height : Math.min(startPoint.y, endPoint.y) - lr.height);
            Point l2Center = EdgeKeys.SOURCE_ANY.equals(edgeStyle) || EdgeKeys.TARGET_ANY.equals(edgeStyle) ? l.getCenter() : nearestPoint(Geometry.corners(l), lineSegment);
            Point l2p = projectPoint(lineSegment, l2Center, 0, 1);
            l.translate(0, l2p.y - l2Center.y);
            if (!EdgeKeys.SOURCE_ANY.equals(edgeStyle) && !EdgeKeys.TARGET_ANY.equals(edgeStyle)) {
                l.translate(0, atEnd ? this.getOffset() : -this.getOffset());
            }
        }
        // label drifted towards the far end: place it at the middle of the segment instead
        if (isSingleSegment && Point.distance(l.getCenter(), startPoint) > Point.distance(l.getCenter(), endPoint)) {
            EdgeKeys adjustedEdgeStyle = EdgeKeys.MIDDLE_START;
            if (edgeStyle.getLevel() <= 4) {
                adjustedEdgeStyle = EdgeKeys.SOURCE_MIDDLE;
            }
            else if (edgeStyle.getLevel() <= 32) {
                adjustedEdgeStyle = EdgeKeys.MIDDLE_END;
            }
            placeAt(l, lineSegment, new Point((startPoint.x + endPoint.x) / 2.0, (startPoint.y + endPoint.y) / 2.0), adjustedEdgeStyle);
        }
        return l.getAnchor();
    }

    @Nonnull
    private static Point nearestPoint(Point[] corners, Segment lineSegment) {
        Point nearestPoint = corners[0];
        double minDist = distanceToSegment(lineSegment, corners[0]);
        for (int i = 1; i < corners.length; i++) {
            Point c = corners[i];
            double dist = distanceToSegment(lineSegment, c);
            if (dist < minDist) {
                minDist = dist;
                nearestPoint = c;
            }
        }
        return nearestPoint;
    }

    // distance from the point to the infinite line through the segment
    private static double distanceToSegment(Segment lineSegment, @Nonnull Point pt) {
        Point a = lineSegment.getStart();
        Point b = lineSegment.getEnd();
        double ax = b.x - a.x;
        double ay = b.y - a.y;
        double dx = pt.x - a.x;
        double dy = pt.y - a.y;
        double ab_dot_ap = ax * dx + ay * dy;
        double distToA2 = dx * dx + dy * dy;
        double ab_length2 = ax * ax + ay * ay;
        // Pythagoras: squared distance to A minus the squared projection on AB. E.g. A (0,0), B
        // (4,0), P (1,3): 10 - 4·4/16 = 9, so 3. Rounding below zero is clamped.
        double dist2 = distToA2 - ab_dot_ap * ab_dot_ap / ab_length2;
        if (dist2 < 0) {
            dist2 = 0;
        }
        return Math.sqrt(dist2);
    }

    @Nullable
    private static Point projectPoint(Segment lineSegment, @Nonnull Point pt, double dx, double dy) {
        // Intersects the segment's line with the line through pt in direction (dx, dy). Callers
        // pass (1, 0) for a horizontal slide or (0, 1) for a vertical one.
        return LineGeometry.lineIntersection(lineSegment.getEnd(), lineSegment.getStart(), pt, Point.translate(pt, new Point(dx, dy)));
    }

    private final boolean mirrored;
    private final boolean reversed;
    private final boolean snapToGrid;
    private final double angle;
    private final double offset;
    /**
     * Clearance kept between labels and node boxes; also the threshold for treating a segment
     * endpoint as near a box.
     */
    private static final double MARGIN = 5;
    /**
     * Tolerance for coincident points and axis-parallel segments, and the length of the direction
     * made up for a degenerate segment.
     */
    private static final double EPSILON = 1.0E-4;
    private static final Vector2D UNIT_X = new Vector2D(1, 0);
}
