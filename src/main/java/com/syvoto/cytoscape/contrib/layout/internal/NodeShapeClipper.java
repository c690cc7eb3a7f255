/*
 * Computes where a line toward a node meets the outline of its shape, for ellipse, diamond,
 * hexagon, octagon, trapezoid and triangle nodes. Each shape has one shared IntersectionCalculator
 * instance. The ellipse solves a quadratic directly. The polygon shapes share
 * PolygonClipper.calculate. It turns the point and direction into a segment that starts outside
 * the node bounds, has the subclass intersect that line with each edge, and returns the crossing
 * nearest the start. Results are relative to the node center, and null means no crossing was
 * produced.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.GraphElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Never instantiated: the private constructor leaves only the static calculators below for callers
 * to use.
 */
class NodeShapeClipper {
	/**
	 * Each calculator is created once and shared between calls; the calculator classes hold no
	 * instance fields, so one object can serve every node of its shape.
	 */
	static final DiamondClipper diamondClipper = new DiamondClipper();
	static final EllipseClipper ellipseClipper = new EllipseClipper();
	static final HexagonClipper hexagonClipper = new HexagonClipper();
	static final OctagonClipper octagonClipper = new OctagonClipper();
	static final TrapezoidClipper trapezoidClipper = new TrapezoidClipper();
	static final TriangleClipper triangleClipper = new TriangleClipper();

	private NodeShapeClipper() {
	}

	private static final class EllipseClipper implements IntersectionCalculator {
		// Solves the ray/ellipse equation in coordinates scaled to the unit circle.
		@Override
		public Point calculate(BoundsRect rect, double offsetX,
			double offsetY, double dirX, double dirY) {
			// The rect is used only for its size, so offsetX and offsetY are taken relative to the
			// ellipse center and the returned point is too.
			double halfWidth = rect.getWidth() * 0.5D;
			double halfHeight = rect.getHeight() * 0.5D;
			double scaledDirX = dirX / halfWidth;
			double scaledDirY = dirY / halfHeight;
			double scaledX = offsetX / halfWidth;
			double scaledY = offsetY / halfHeight;
			// After scaling, a point p + t*d on the ray lies on the unit circle when |p + t*d|^2 =
			// 1, which expands to quadA*t^2 + quadB*t + (|p|^2 - 1) = 0.
			double quadA = scaledDirX * scaledDirX + scaledDirY * scaledDirY;
			double quadB = 2.0D * scaledDirX * scaledX + 2.0D * scaledDirY * scaledY;
			double discriminant = quadB * quadB
					- 4.0D * quadA * (scaledX * scaledX + scaledY * scaledY - 1.0D);
			// A negative discriminant means the line through the offset along the direction misses
			// the ellipse entirely.
			if (discriminant < 0.0D) {
				return null;
			} else if (discriminant > 0.0D) {
				// quadA is positive, so this is the smaller root, the point where the line enters
				// the ellipse moving along the direction. Example: a 4x2 rect with offset (0, 0)
				// and direction (1, 0) gives quadA 0.25, quadB 0, discriminant 1 and t = -2, so
				// the point is (-2, 0), the left end.
				double t = (-quadB - Math.sqrt(discriminant))
						/ (2.0D * quadA);
				return new Point(offsetX + t * dirX,
						offsetY + t * dirY);
			} else {
				// A zero discriminant means the line only touches the ellipse, so both roots
				// coincide.
				double t = -quadB / (2.0D * quadA);
				return new Point(offsetX + t * dirX,
						offsetY + t * dirY);
			}
		}
	}

	/**
	 * Diamond whose corners are the midpoints of the four sides of the bounds.
	 */
	private static final class DiamondClipper extends PolygonClipper {
		private DiamondClipper() {
		}

		@Override
		void collectCandidates(BoundsRect rect, double srcX,
				double srcY, double tgtX, double tgtY,
				Collection<Point> result) {
			double rectWidth = rect.getWidth();
			double halfWidth = rectWidth * 0.5D;
			double rectX = rect.getX();
			double rectRight = rectX + rectWidth;
			double centerX = rectX + halfWidth;
			double rectHeight = rect.getHeight();
			double rectY = rect.getY();
			double rectBottom = rectY + rectHeight;
			double centerY = rectY + rectHeight * 0.5D;
			byte sign = -1;
			// lineIntersection works on infinite lines. Each hit is therefore kept only if its x
			// lies within the edge's horizontal extent, measured from rectX or rectRight, up to
			// half the width. The range is widened by 1e-10 at both ends so that hits exactly on a
			// corner survive rounding.
			Point hit = lineIntersection(srcX, srcY, tgtX,
					tgtY, centerX, rectY, rectX, centerY);
			double lowerBound = (double) sign * 1.0E-10D;
			double upperBound = halfWidth + 1.0E-10D;
			double offset;
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			// Edge from the left corner to the corner at rectBottom.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectX, centerY, centerX, rectBottom);
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			// The right-hand edges measure their offset back from rectRight, so the same 0 to
			// halfWidth range applies. A line through a corner can be added by two edges;
			// calculate keeps only the first of equally near hits.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					centerX, rectBottom, rectRight, centerY);
			if (hit != null) {
				offset = rectRight - hit.getX();
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectRight, centerY, centerX, rectY);
			if (hit != null) {
				offset = rectRight - hit.getX();
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

		}
	}

	/**
	 * Hexagon with vertices at the left and right midpoints and four more on the top and bottom
	 * sides, each inset by 0.33 of the width.
	 */
	private static class HexagonClipper extends PolygonClipper {
		private HexagonClipper() {
		}

		@Override
		void collectCandidates(BoundsRect rect, double srcX,
				double srcY, double tgtX, double tgtY,
				Collection<Point> result) {
			double rectWidth = rect.getWidth();
			double xOff33 = rectWidth * 0.33D;
			double rectX = rect.getX();
			double rectRight = rectX + rectWidth;
			double centerX = rectX + xOff33;
			double rightInsetX = rectRight - xOff33;
			double rectHeight = rect.getHeight();
			double rectY = rect.getY();
			double rectBottom = rectY + rectHeight;
			double middleY = rectY + rectHeight * 0.5D;
			byte sign = -1;
			Point hit = lineIntersection(srcX, srcY, tgtX,
					tgtY, centerX, rectY, rectX, middleY);
			double lowerBound = (double) sign * 1.0E-10D;
			double xOffEpsilon = xOff33 + 1.0E-10D;
			double offset;
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < xOffEpsilon) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectX, middleY, centerX, rectBottom);
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < xOffEpsilon) {
					result.add(hit);
				}
			}

			// Horizontal bottom edge: its offset is measured back from rightInsetX.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					centerX, rectBottom, rightInsetX, rectBottom);
			if (hit != null) {
				offset = rightInsetX - hit.getX();
				if (lowerBound < offset && offset < xOffEpsilon) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rightInsetX, rectBottom, rectRight, middleY);
			if (hit != null) {
				offset = rectRight - hit.getX();
				if (lowerBound < offset && offset < xOffEpsilon) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectRight, middleY, rightInsetX, rectY);
			if (hit != null) {
				offset = rectRight - hit.getX();
				if (lowerBound < offset && offset < xOffEpsilon) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rightInsetX, rectY, centerX, rectY);
			if (hit != null) {
				offset = rightInsetX - hit.getX();
				if (lowerBound < offset && offset < xOffEpsilon) {
					result.add(hit);
				}
			}

		}
	}

	/**
	 * Octagon made by cutting each corner of the bounds at 0.33 of the width horizontally and 0.33
	 * of the height vertically.
	 */
	private static class OctagonClipper extends PolygonClipper {
		private OctagonClipper() {
		}

		@Override
		void collectCandidates(BoundsRect rect, double srcX,
				double srcY, double tgtX, double tgtY,
				Collection<Point> result) {
			int guard = CyActivator.guard;
			double rectWidth = rect.getWidth();
			double insetX = rectWidth * 0.33D;
			double rectX = rect.getX();
			double rectRight = rectX + rectWidth;
			double leftInsetX = rectX + insetX;
			double rightInsetX = rectRight - insetX;
			double rectHeight = rect.getHeight();
			double insetY = rectHeight * 0.33D;
			double rectY = rect.getY();
			double rectBottom = rectY + rectHeight;
			double topInsetY = rectY + insetY;
			double bottomInsetY = rectBottom - insetY;
			byte sign = -1;
			Point hit = lineIntersection(srcX, srcY, tgtX,
					tgtY, leftInsetX, rectY, rectX, topInsetY);
			double lowerBound = (double) sign * 1.0E-10D;
			double upperBound = insetX + 1.0E-10D;
			double offset;
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			// On this vertical edge x is constant, so the hit is filtered by its y offset from
			// bottomInsetY instead. A vertical input line is parallel to it and gets null from
			// lineIntersection.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectX, topInsetY, rectX, bottomInsetY);
			if (hit != null) {
				offset = bottomInsetY - hit.getY();
				if (lowerBound < offset && offset < insetY + 1.0E-10D) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectX, bottomInsetY, leftInsetX, rectBottom);
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			// Bottom horizontal edge between the two horizontal insets.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					leftInsetX, rectBottom, rightInsetX, rectBottom);
			if (hit != null) {
				offset = rightInsetX - hit.getX();
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rightInsetX, rectBottom, rectRight, bottomInsetY);
			if (hit != null) {
				offset = rectRight - hit.getX();
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			// The right vertical edge is filtered by y for the same reason as the left one.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectRight, bottomInsetY, rectRight, topInsetY);
			if (hit != null) {
				offset = bottomInsetY - hit.getY();
				if (lowerBound < offset && offset < insetY + 1.0E-10D) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectRight, topInsetY, rightInsetX, rectY);
			if (hit != null) {
				offset = rectRight - hit.getX();
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rightInsetX, rectY, leftInsetX, rectY);
			if (hit != null) {
				offset = rightInsetX - hit.getX();
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			if (guard != 0) {
				GraphElement.enabled = !GraphElement.enabled;
			}
		}
	}

	private static abstract class PolygonClipper implements IntersectionCalculator {
		static final double EPSILON = 1.0E-10D;

		// Returns the border point, relative to the node center, that a ray in the
		// given direction hits on its way to the given offset from the center.
		@Override
		public Point calculate(BoundsRect rect, double srcX,
				double srcY, double tgtX, double tgtY) {
			int guard = CyActivator.guard;
			double rectWidth = rect.getWidth();
			double halfWidth = rectWidth * 0.5D;
			double rectX = rect.getX();
			double rectRight = rectX + rectWidth;
			double centerX = rectX + halfWidth;
			double rectHeight = rect.getHeight();
			double halfHeight = rectHeight * 0.5D;
			double rectY = rect.getY();
			double rectBottom = rectY + rectHeight;
			double centerY = rectY + halfHeight;
			// srcX and srcY give the point as an offset from the node center, and tgtX and tgtY
			// give the direction. By default the segment starts one direction length before the
			// point.
			double pointX = centerX + srcX;
			double pointY = centerY + srcY;
			double startX = pointX - tgtX;
			double startY = pointY - tgtY;
			// Moves the start of the segment outside the node bounds so that it crosses the border.
			findStart: {
				if (tgtX > 0.0D) {
					// If the point is already at or left of the bounds, the default start is kept.
					if (!(pointX > rectX)) {
						break findStart;
					}

					// For a rightward direction the start moves 10 units left of the bounds along
					// the ray's slope. Example: with bounds x 0..100, point x 50 and direction (2,
					// 1), the start is x -10 and y = pointY - 30.
					startX = rectX - 10.0D;
					startY = pointY + (startX - pointX) / tgtX * tgtY;
					if (guard == 0) {
						break findStart;
					}
				}

				if (tgtX < 0.0D) {
					if (!(pointX < rectRight)) {
						break findStart;
					}

					startX = rectRight + 10.0D;
					startY = pointY + (startX - pointX) / tgtX * tgtY;
					if (guard == 0) {
						break findStart;
					}
				}

				// The vertical cases keep pointX, which stays on the ray when the direction has no
				// x part.
				if (tgtY > 0.0D) {
					if (!(pointY > rectY)) {
						break findStart;
					}

					startX = pointX;
					startY = rectY - 10.0D;
					if (guard == 0) {
						break findStart;
					}
				}

				// A zero direction (0, 0) matches none of the four tests and ends here with null.
				if (!(tgtY < 0.0D)) {
					return null;
				}

				if (pointY < rectBottom) {
					startX = pointX;
					startY = rectBottom + 10.0D;
					if (guard != 0) {
						return null;
					}
				}
			}

			ArrayList candidates = new ArrayList();
			// Intersects the line through the outside start and the point with every edge; the
			// subclass adds only hits within each edge's span.
			this.collectCandidates(rect, startX, startY, pointX, pointY, candidates);
			if (candidates.isEmpty()) {
				return null;
			} else if (candidates.size() == 1) {
				Point only = (Point) candidates.get(0);
				// A single crossing is simply shifted from absolute coordinates to center-relative
				// ones.
				return new Point(only.getX() - centerX,
						only.getY() - centerY);
			} else {
				// Several border crossings: take the one closest to the start point.
				Iterator iterator = candidates.iterator();
				Point nearest = (Point) iterator.next();
				double deltaX = nearest.getX() - startX;
				double deltaY = nearest.getY() - startY;
				// Squared distances are compared, because they order the candidates the same as
				// true distances and need no square root.
				double nearestDistance = deltaX * deltaX + deltaY * deltaY;

				while (iterator.hasNext()) {
					Point candidate = (Point) iterator.next();
					double candidateDeltaX = candidate.getX() - startX;
					if (guard != 0) {
						return candidate;
					}

					double candidateDeltaY = candidate.getY() - startY;
					double distance = candidateDeltaX * candidateDeltaX
							+ candidateDeltaY * candidateDeltaY;
					// The strict comparison keeps the earlier candidate on a tie, such as a corner
					// added by two adjacent edges.
					if (nearestDistance > distance) {
						nearestDistance = distance;
						nearest = candidate;
					}

					if (guard != 0) {
						break;
					}
				}

				return new Point(nearest.getX() - centerX,
						nearest.getY() - centerY);
			}
		}

		/**
		 * Adds to result each point where the infinite line through (fromX, fromY) and (toX, toY)
		 * crosses one of the shape's edges, limited to that edge's extent.
		 */
		abstract void collectCandidates(BoundsRect rect, double fromX,
				double fromY, double toX, double toY,
				Collection<Point> result);

		// Intersection of the lines through (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4),
		// or null if they are parallel.
		static Point lineIntersection(double x1,
				double y1, double x2, double y2,
				double x3, double y3, double x4,
				double y4) {
			double deltaY1 = y2 - y1;
			double deltaX1 = x1 - x2;
			double deltaY2 = y4 - y3;
			double deltaX2 = x3 - x4;
			// Each line is written as a*x + b*y = c, with a the y difference, b the reversed x
			// difference and c the offset, and the pair is solved by Cramer's rule. Parallel or
			// coincident lines give determinant 0. Example: (0,0)-(2,2) and (0,2)-(2,0) give
			// determinant -8 and offsets 0 and -4, so x = -8/-8 = 1 and y = -8/-8 = 1.
			double determinant = deltaY1 * deltaX2 - deltaY2 * deltaX1;
			if (determinant == 0.0D) {
				return null;
			} else {
				double offset1 = deltaY1 * x1 + deltaX1 * y1;
				double offset2 = deltaY2 * x3 + deltaX2 * y3;
				return new Point((deltaX2 * offset1 - deltaX1 * offset2)
						/ determinant,
						(deltaY1 * offset2 - deltaY2 * offset1)
								/ determinant);
			}
		}
	}

	/**
	 * Trapezoid whose side at rect.getY() spans the full width and whose side at rectBottom is
	 * inset by 0.33 of the width at both ends.
	 */
	private static class TrapezoidClipper extends PolygonClipper {
		private TrapezoidClipper() {
		}

		@Override
		void collectCandidates(BoundsRect rect, double srcX,
				double srcY, double tgtX, double tgtY,
				Collection<Point> result) {
			double rectWidth = rect.getWidth();
			double topInset = rectWidth * 0.33D;
			double rectX = rect.getX();
			double rectRight = rectX + rectWidth;
			double topLeft = rectX + topInset;
			double topRight = rectRight - topInset;
			double rectHeight = rect.getHeight();
			double rectY = rect.getY();
			double rectBottom = rectY + rectHeight;
			byte sign = -1;
			Point hit = lineIntersection(srcX, srcY, tgtX,
					tgtY, rectX, rectY, topLeft, rectBottom);
			double lowerBound = (double) sign * 1.0E-10D;
			double upperBound = rectWidth - topInset + 1.0E-10D;
			double offset;
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			// The two horizontal sides are filtered against the full width, since the longer one
			// spans all of it.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					topLeft, rectBottom, rectRight, rectBottom);
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < rectWidth + 1.0E-10D) {
					result.add(hit);
				}
			}

			// Right slanted side, measured back from rectRight.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectRight, rectBottom, topRight, rectY);
			if (hit != null) {
				offset = rectRight - hit.getX();
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					topRight, rectY, rectX, rectY);
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < rectWidth + 1.0E-10D) {
					result.add(hit);
				}
			}

		}
	}

	/**
	 * Triangle with its apex at the top center (centerX, rectY) and its base along rectBottom.
	 */
	private static class TriangleClipper extends PolygonClipper {
		private TriangleClipper() {
		}

		@Override
		void collectCandidates(BoundsRect rect, double srcX,
				double srcY, double tgtX, double tgtY,
				Collection<Point> result) {
			double rectWidth = rect.getWidth();
			double halfWidth = rectWidth * 0.5D;
			double rectX = rect.getX();
			double rectRight = rectX + rectWidth;
			double centerX = rectX + halfWidth;
			double rectHeight = rect.getHeight();
			double rectY = rect.getY();
			double rectBottom = rectY + rectHeight;
			double thirdY = rectY + rectHeight * 0.5D;
			byte sign = -1;
			Point hit = lineIntersection(srcX, srcY, tgtX,
					tgtY, centerX, rectY, rectX, rectBottom);
			double lowerBound = (double) sign * 1.0E-10D;
			double upperBound = halfWidth + 1.0E-10D;
			double offset;
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectRight, rectBottom, centerX, rectY);
			if (hit != null) {
				offset = rectRight - hit.getX();
				if (lowerBound < offset && offset < upperBound) {
					result.add(hit);
				}
			}

			// The base spans the whole width, so its hit is checked against rectWidth rather than
			// halfWidth.
			hit = lineIntersection(srcX, srcY, tgtX, tgtY,
					rectX, rectBottom, rectRight, rectBottom);
			if (hit != null) {
				offset = hit.getX() - rectX;
				if (lowerBound < offset && offset < rectWidth + 1.0E-10D) {
					result.add(hit);
				}
			}

		}
	}
}
