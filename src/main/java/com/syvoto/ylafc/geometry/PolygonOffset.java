/*
 * Offsets or shrinks a polygon by moving each vertex along a direction vector, so that at
 * parameter t it sits at point + direction * t. Construction computes the edges and one direction
 * per vertex, from per-edge radii or from explicit targets. clipEdges then finds where paths of
 * neighbouring vertices meet, retires each pair at that t and inserts a replacement, giving every
 * vertex a validity range [tMin, tMax]. All vertices stay on one nextOut list headed by a fixed
 * tail vertex, and offset and shrink evaluate whichever vertices are valid at the requested t.
 */
package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayUtil;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public final class PolygonOffset {
	/**
	 * Head of the nextOut chain that collect walks; for three or more points it is the tail vertex
	 * made by appendTail.
	 */
	private final OffsetVertex ring;
	/**
	 * Parameter at which the ring has fully collapsed; it stays 0.0 for fewer than three points
	 * and when no vertex paths meet.
	 */
	private double radius;

	public final double getRadius() {
		return radius;
	}

	private final void setRadius(double value) {
		radius = value;
	}

	public PolygonOffset(Point[] points, double[] radii)
	{
		if (points.length < 3) {
			ring = buildSmallRing(points);			return;
		}

		ring = buildWithRadii(points, radii);
	}

	/**
	 * Fewer than three points give one vertex: two give their fixed midpoint, one gives the point
	 * itself, and none gives NaN bounds, which fail every comparison in collect and so yield an
	 * empty array.
	 */
	private OffsetVertex buildSmallRing(Point[] points) {
		if (points.length == 2) {
			OffsetVertex v = new OffsetVertex();
			v.point = Point.scale(Point.add(points[0], points[1]), 0.5);
			v.direction = Point.ZERO;
			return v;
		} else if (points.length == 1) {
			OffsetVertex v = new OffsetVertex();
			v.point = points[0];
			v.direction = Point.ZERO;

			return v;
		} else {
			// return an empty ring
			OffsetVertex v = new OffsetVertex();
			v.tMin = Double.NaN;
			v.tMax = Double.NaN;

			return v;
		}
	}

	/**
	 * Each vertex moves toward its target and reaches it at t = 1 unless it is retired earlier.
	 */
	public PolygonOffset(Point[] points, Point[] targets)
	{
		if (points.length < 3) {
			ring = buildSmallRing(points);			return;
		}

		ring = buildWithTargets(points, targets);
	}

	public final Point[] offset(double delta)
	{
		return collect(ring, delta, false);
	}

	/**
	 * t is counted back from the collapse point: with radius 5, shrink(2) evaluates at t = 3, and
	 * any delta of 5 or more evaluates t = 0 with offset's range rule.
	 */
	public final Point[] shrink(double delta)
	{
		var newDelta = getRadius() - delta;
		if (newDelta > 0) {
			return collect(ring, newDelta, true);
		} else {
			return collect(ring, 0, false);
		}
	}


	/**
	 * Z component of the 2D cross product; clipEdges uses its sign as the turn test between two
	 * edge vectors.
	 */
	private static double cross(@Nonnull Point left, @Nonnull Point right)
	{
		return left.x * right.y - left.y * right.x;
	}

	/**
	 * The radius is range.tMax, which clipEdges sets to the largest collapse parameter.
	 */
	private OffsetVertex buildWithRadii(Point[] points, double[] radii)
	{
		Point[] edges = ArrayUtil.fill(new Point[points.length], new Point());
		Point[] edgeNormals = ArrayUtil.fill(new Point[points.length], new Point());

		computeEdgeNormals(points, edges, edgeNormals);
		OffsetVertex offsetSegments = createBisectors(points, edges, edgeNormals, radii);
		OffsetVertex range = clipEdges(offsetSegments, points, edges);

		setRadius(range.tMax);
		return appendTail(range, offsetSegments);
	}

	/**
	 * Directions come from the targets, so only the edges are kept; clipEdges uses them for the
	 * turn test and to intersect neighbouring edge lines.
	 */
	private OffsetVertex buildWithTargets(Point[] points, Point[] targets)
	{
		Point[] edges = ArrayUtil.fill(new Point[points.length], new Point());
		computeEdgeNormals(points, edges, ArrayUtil.fill(new Point[points.length], new Point()));
		OffsetVertex offsetSegments = createNodes(points, targets);
		OffsetVertex range = clipEdges(offsetSegments, points, edges);

		setRadius(range.tMax);
		return appendTail(range, offsetSegments);
	}

	/**
	 * Edge i runs from point i to point i+1, and the last edge wraps to point 0; its normal is the
	 * edge rotated to (-y, x) and scaled to unit length, so edge (2,0) gives (0,1).
	 */
	private static void computeEdgeNormals(Point[] points, Point[] edges, Point[] edgeNormals)
	{
		for (int i = 0; i < points.length; i++) {
			Point p1 = points[i];
			Point p2 = points[(i + 1) % points.length];
			Point edge = Point.subtract(p2, p1);
			edges[i] = edge;
			edgeNormals[i] = new Point(-edge.y, edge.x).normalize();
		}
	}

	/**
	 * Each direction d satisfies d·prevNormal = radius1 and d·normal = radius2, since each edge is
	 * perpendicular to its own normal. Example with unit radii: prevEdge (1,0) and edge (0,1) have
	 * normals (0,1) and (-1,0), so d = (1,0)/(-1) + (0,1)/1 = (-1,1).
	 */
	private static OffsetVertex createBisectors(Point[] points, Point[] edges, Point[] edgeNormals, double[] radii)
	{
		OffsetVertex first = null;
		OffsetVertex last = null;

		for (int i = 0; i < points.length; ++i) {
			int prevIdx = (i + points.length - 1) % points.length;
			// A zero-length edge has no normal, so the corner is taken between the nearest edges
			// of nonzero length before and after this vertex.
			int p = prevIdx;
			while (edgeNormals[p].length() == 0.0 && p != i) {
				p = (p + points.length - 1) % points.length;
			}
			int n = i;
			while (edgeNormals[n].length() == 0.0 && n != prevIdx) {
				n = (n + 1) % points.length;
			}
			var prevEdge = edges[p];
			var edge = edges[n];
			var prevNormal = edgeNormals[p];
			var normal = edgeNormals[n];
			Point bisector;
			double radius1 = radii != null ? radii[p] : 1.0;
			double radius2 = radii != null ? radii[n] : 1.0;
			if (prevNormal.length() == 0.0) {
				// every edge has length zero
				bisector = new Point(0, 0);
			} else {
				bisector = Point.add(
					Point.scale(prevEdge, radius2 / prevEdge.dot(normal)),
					Point.scale(edge, radius1 / edge.dot(prevNormal)));
			}

			OffsetVertex v = new OffsetVertex();
			v.point = points[i];
			v.direction = bisector;
			// Original vertices are valid for any t below their retirement, negative t included.
			v.tMin = Double.NEGATIVE_INFINITY;
			// These are the vertex's incoming and outgoing edge indices, which clipEdges uses for
			// the turn test and edge intersections.
			v.prevIndex = prevIdx;
			v.index = i;

			if (last != null) {
				last.next = v;
				// nextOut keeps creation order for collect and is never closed into a cycle; the
				// last vertex's nextOut stays null.
				last.nextOut = v;
				v.prev = last;
			}

			last = v;
			first = first != null ? first : v;
		}

		// Closes next and prev into a cycle; this needs at least one point, and the constructors
		// only get here with three or more.
		last.next = first;
		first.prev = last;

		return first;
	}

	private static OffsetVertex createNodes(Point[] points, Point[] targets)
	{
		OffsetVertex first = null;
		OffsetVertex last = null;

		for (int i = 0; i < points.length; ++i) {
			int prevIdx = (i + points.length - 1) % points.length;
			OffsetVertex node = new OffsetVertex();
			node.point = points[i];
			node.direction = Point.subtract(targets[i], points[i]);
			node.tMin = Double.NEGATIVE_INFINITY;
			node.prevIndex = prevIdx;
			node.index = i;

			if (last != null) {
				last.next = node;
				last.nextOut = node;
				node.prev = last;
			}

			last = node;
			first = first != null ? first : node;
		}

		last.next = first;
		first.prev = last;

		return first;
	}

	/**
	 * Each pass scans every adjacent pair in the live ring and keeps the pair whose paths meet at
	 * the smallest t along the first vertex's path, then retires it there. The loop stops when no
	 * pair meets or fewer than three vertices remain.
	 */
	private static OffsetVertex clipEdges(OffsetVertex first, Point[] points, Point[] edges)
	{
		OffsetVertex current = first;
		double tMin = 0.0;

		int vertexCount = points.length;
		// repeatedly collapse the vertex pair whose offset directions meet first
		for (boolean overlap = vertexCount > 2; overlap && vertexCount > 2; ) {
			overlap = false;
			double minIntersectionParam = Double.MAX_VALUE;
			OffsetVertex other = null;
			Point minIntersection = Point.ZERO;

			OffsetVertex other2;
			for (other2 = current; ; other2 = other2.next) {
				OffsetVertex next = other2.next;
				var cross = cross(edges[other2.prevIndex], edges[next.prevIndex]);
				// A pair is skipped when its first vertex's turn has a negative cross product, or
				// when either vertex has a zero direction.
				var concave = Math.signum(cross) < 0.0;

				if (!concave && other2.direction.length() != 0.0 && next.direction.length() != 0.0) {
					
					var isect = LineGeometry.lineIntersection(
						other2.point, Point.add(other2.point, other2.direction),
						next.point, Point.add(next.point, next.direction));
					if (isect != null) {
						// Projects the meeting point onto the path: direction (2,0) with the
						// meeting point 3 units ahead gives t = 6/4 = 1.5.
						double t = Point.subtract(isect, other2.point).dot(other2.direction) / other2.direction.lengthSquared();
						if (t < minIntersectionParam) {
							minIntersectionParam = t;
							other = other2;
							minIntersection = isect;
						}
					}
				}

				if (other2.next == current) {
					break;
				}
			}

			if (other != null) {
				OffsetVertex v1 = other;
				OffsetVertex v2 = other.next;
				// The replacement starts where the edge before v1 meets the edge after v2, because
				// the edge between v1 and v2 vanishes.
				var point = LineGeometry.lineIntersection(points[v1.prevIndex], Point.add(points[v1.prevIndex], edges[v1.prevIndex]), points[v2.index], Point.add(points[v2.index], edges[v2.index]));
				if (point != null) {
					// This makes point + direction * t land on the meeting point exactly at t =
					// minIntersectionParam: point (0,0), meeting point (3,3) and t 1.5 give
					// direction (2,2).
					Point direction = Point.divide(Point.subtract(minIntersection, point), minIntersectionParam);
					v1.tMax = Math.min(v1.tMax, minIntersectionParam);
					v2.tMax = Math.min(v2.tMax, minIntersectionParam);
					var vtx = new OffsetVertex();
					vtx.point = point;
					vtx.direction = direction;
					vtx.tMin = minIntersectionParam;
					vtx.prevIndex = v1.prevIndex;
					vtx.index = v2.index;
					vtx.next = v2.next;
					vtx.prev = v1.prev;
					vtx.nextOut = v1.nextOut;
					// The new vertex is linked right after v1 in the nextOut chain, so it stays
					// reachable from the chain's start.
					v1.nextOut = vtx;
					// When v2 wraps back to v1 the ring held two vertices and becomes the new
					// vertex alone.
					if (v2.next == v1) {
						vtx.next = vtx;
						vtx.prev = vtx;
					} else {
						v1.prev.next = vtx;
						v2.next.prev = vtx;
					}

					tMin = Math.max(tMin, minIntersectionParam);
					current = vtx;
					--vertexCount;
					overlap = true;
				} else {
					// The neighbouring edge lines do not intersect, so both vertices leave the
					// ring without a replacement.
					v1.tMax = Math.min(v1.tMax, minIntersectionParam);
					v2.tMax = Math.min(v2.tMax, minIntersectionParam);
					tMin = Math.max(tMin, minIntersectionParam);
					current = v2.next;
					v1.prev.next = v2.next;
					v2.next.prev = v1.prev;
					--vertexCount;
					overlap = true;
				}
			}
		}

		// Survivors expire at the last collapse; tMin is still 0.0 if nothing collapsed.
		OffsetVertex v = current;
		for (int i = 0; i < vertexCount; ++i) {
			v.tMax = tMin;
			v = v.next;
		}
		return current;
	}

	/**
	 * The tail vertex is fixed at where the last ring ends up, is valid from tMax onward, and
	 * heads the chain so that collect reaches it first.
	 */
	private static OffsetVertex appendTail(OffsetVertex range, OffsetVertex ring)
	{
		var tMax = range.tMax;
		var v = new OffsetVertex();
		v.point = Point.add(range.point, Point.scale(range.direction, tMax));
		v.direction = Point.ZERO;
		v.tMin = tMax;
		v.tMax = Double.POSITIVE_INFINITY;
		v.nextOut = ring;
		return v;
	}

	/**
	 * Makes two passes over nextOut: it counts the vertices valid at t, then fills an array of
	 * that size. Offset uses [tMin, tMax) and shrink uses (tMin, tMax], so at an exact collapse t
	 * offset takes the replacement vertex and shrink takes the retired pair.
	 */
	private static Point[] collect(OffsetVertex first, double t, boolean shrink)
	{
		var polygonSize = 0;
		OffsetVertex v = first;

		while (v != null) {
			if (shrink ? (v.tMin < t && v.tMax >= t) : (v.tMin <= t && v.tMax > t)) {
				++polygonSize;
			}
			v = v.nextOut;
		}

		Point[] result = ArrayUtil.fill(new Point[polygonSize], new Point());
		var cnt = 0;
		v = first;

		while (v != null) {
			if (shrink ? (v.tMin < t && v.tMax >= t) : (v.tMin <= t && v.tMax > t)) {
				result[cnt++] = Point.add(v.point, Point.scale(v.direction, t));
			}
			v = v.nextOut;
		}

		return result;
	}

	/**
	 * One moving vertex of the offset; next and prev link the live ring during clipping, while
	 * nextOut links every vertex ever created for output.
	 */
	private static final class OffsetVertex {
		public Point point = new Point();
		public Point direction = new Point();
		public double tMin = Double.NEGATIVE_INFINITY;
		public double tMax = Double.POSITIVE_INFINITY;
		public OffsetVertex nextOut;
		public int prevIndex;
		public int index;
		public OffsetVertex next = null;
		public OffsetVertex prev = null;
	}
}
