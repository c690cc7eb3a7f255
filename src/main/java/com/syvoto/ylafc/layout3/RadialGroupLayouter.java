package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.LineGeometry;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Places each node at a candidate point on a circle around the center, then spaces the placed
 * nodes evenly around the circle in the order of their candidate points.
 */
final class RadialGroupLayouter implements com.syvoto.ylafc.layout2.LayoutContext
{
	private ValueMap2<Node,Boolean> markedNodes;
	private Point center;

	boolean autoRadius = true;
	boolean repeatPass;

	double radiusOffset;
	private double baseRadius;
	private NodeList<Node> placedNodes;
	double radius;
	/**
	 * Fixed cost for a node at right angles to the line from the candidate point to the center, so
	 * such a node is only chosen when no other node is cheaper.
	 */
	private static final double INVALID_COST = 65537;

	/** Central property getter for the center of the layout */
	@Nonnull 
	public final Point getCenter()
	{
		return this.center;
	}

	/** Central property setter for the center of the layout */
	public final void setCenter( @Nonnull Point value )
	{
		this.center = value;
	}

	/**
	 * Central property indicating whether the radius is determined automatically.
	 */
	final boolean isAutoRadius()
	{
		return this.autoRadius;
	}

	/**
	 * Central property indicating whether the radius is determined automatically.
	 */
	final void setAutoRadius(boolean value)
	{
		this.autoRadius = value;
	}

	/** Central property getter for the difference between BaseRadius and Radius */
	public final double getRadiusOffset()
	{
		return this.radiusOffset;
	}

	/** Central property setter for the difference between BaseRadius and Radius */
	public final void setRadiusOffset( double value )
	{
		this.radiusOffset = value;
	}

	/** Central property setter for the Radius used when AutoRadius is not set */
	final void setBaseRadius( double value )
	{
		this.baseRadius = value;
	}

	/** Central property getter for the list of placed nodes */
	public final NodeList<Node> getPlacedNodes()
	{
		return this.placedNodes;
	}

	/** Central property setter for the list of placed nodes */
	private void setPlacedNodes( NodeList<Node> value )
	{
		this.placedNodes = value;
	}

	/**
	 * Computes candidate positions on the circle around (xc, yc).
	 */
	private NodeList<Point> computeCandidatePositions(final Graph graph, final double radius, final double xc, final double yc)
	{
		boolean flag = LayoutContext2.Flags.flag;
		final NodeList<Point> candidatePoints = new NodeList<Point>();

		// add the point at angle 0 first
		candidatePoints.add(pointOnCircle(xc, yc, radius, 0, 0));

		final Node[] array = graph.nodeArray();
		final int numberOfNodes = array.length;

		
		// Each pass halves the angular gaps: n=1 adds pi, n=2 adds pi/2 and 3pi/2, n=4 adds the
		// odd quarters, and so on. Odd i over n never repeats an earlier angle. With 3 nodes, n
		// runs 1, 2, 4, giving 8 points in all. With no nodes only the angle-0 point is produced.
		int n = 1;
		while (n < 2 * numberOfNodes)
		{
			for(int i = 1; i < 2*n; i += 2)
			{
				candidatePoints.add(pointOnCircle(xc, yc, radius, i, n));
				if (flag) 
				{
					break;
				}
			}   
			n <<= 1;
		}
		return candidatePoints;
	}

	/**
	 * Computes the cosine of the angle at (xc, yc) between the points (x1, y1) and (x2, y2).
	 */
	private double cosineBetween(final double xc, final double yc, final double x1, final double y1, final double x2, final double y2)
	{
		// compute cos of angle

		final double dx1 = x1 - xc;
		final double dy1 = y1 - yc;

		final double dx2 = x2 - xc;
		final double dy2 = y2 - yc;

		// If either point equals (xc, yc) the denominator is zero and the result is NaN.
		return (dx1 * dx2 + dy1 * dy2) / (Math.sqrt(dx1*dx1 + dy1*dy1) * Math.sqrt(dx2*dx2 + dy2*dy2));
	}

	/**
	 * Finds the node nearest to the given point, penalizing nodes that lie off the line from the point to the center.
	 */
	private Node findNearestNode(@Nonnull final Point p, final Node[] candidates, final double xc, final double yc)
	{
		boolean flag = LayoutContext2.Flags.flag;

		Node nearest = null;
		double length = Double.MAX_VALUE;

		// Ties keep the earlier candidate because of the strict comparison. A NaN cost never
		// compares less, so such a node is never chosen. Returns null only when no cost is below
		// Double.MAX_VALUE, for example when the array is empty.
		for(int i = 0; i < candidates.length; i++)
		{
			final Node candidate = candidates[i];
			final double x2 = candidate.layout().getX();
			final double y2 = candidate.layout().getY();
			// The cosine is taken at the candidate point p, between the node and the center. A
			// value of 1 means the node lies on the ray from p toward the center.
			final double cosinus = cosineBetween(p.x, p.y, x2, y2, xc, yc);

			final double dist = adjustedCost(p.x, p.y, x2, y2, cosinus);
			if (dist < length)
			{
				length = dist ;
				nearest = candidate;
			}
			if (flag) 
			{
				break;
			}
		}

		return nearest;
	}

	/**
	 * Computes the cost for the candidate point.
	 */
	final double adjustedCost(final double x1, final double y1, final double x2, final double y2, final double cos)
	{
		final double distance = Point.distance(x1, y1, x2, y2);

		// Checked before the cosine, which is NaN when the node sits exactly on the point.
		if (distance == 0)
		{
			return distance; // node lies directly in candidate position
		}

		if (cos == 0)
		{
			return INVALID_COST;
		}

		if (cos != 1 && cos != -1)
		{
			// (0.04/cos)^8 is even in cos, so nodes behind the point are penalized like those in
			// front. cos=0.5 adds about 1.7e-9, cos=0.04 doubles the cost, and cos=0.02 multiplies
			// it by 257.
			final double penaltyCost = Math.pow(4.0 / (100.0 * cos), 8.0);
			return distance * (1 + penaltyCost);
		}

		return distance;
	}

	/**
	 * Determines a point on the circle for the given radial i / n
	 */
	@Nonnull 
	private Point pointOnCircle(final double xc, final double yc, final double radius, final int i, final int n)
	{
		// The i == 0 case avoids 0/0, which would give NaN for the first call where n is 0.
		final double angle = i == 0 ? 0 : Math.PI * i / n;
		final double cos = Math.cos(angle);
		final double sin = Math.sin(angle);
		return new Point(xc + cos * radius, yc + sin * radius);
	}

	/** Central property getter for the radius of the circle candidate positions are computed for */
	public final double getRadius()
	{
		return this.radius;
	}

	/**
	 * Central property to indicate whether the candidate computation should be repeated in the placement phase
	 */
	public final boolean isRepeatPass()
	{
		return this.repeatPass;
	}

	/**
	 * Central property to indicate whether the candidate computation should be repeated in the placement phase
	 */
	public final void setRepeatPass( boolean value )
	{
		this.repeatPass = value;
	}

	@Override
	public final void apply( @Nonnull final Graph graph)
	{
		boolean flag = LayoutContext2.Flags.flag;

		final double xc = this.center.x;
		final double yc = this.center.y;
		if (this.autoRadius)
		{
			// Radius reaching the farthest node from the center; the candidate circle adds
			// radiusOffset to it.
			this.radius = computeRadius(graph, xc, yc);
			if (flag)
			{
				this.radius = this.baseRadius;
			}
		}
		else {
			this.radius = this.baseRadius;
		}

		final NodeList<Point> candidatePoints = computeCandidatePositions(graph, this.radius + this.radiusOffset, xc, yc);
		final ValueMap2<Node,Boolean> marked = graph.createNodeMap(Boolean.class,false);
		final ValueMap2<Node,Point> placements = graph.createNodeMap(Point.class,null);

		final Node[] unplaced = graph.nodeArray();
		int placed = 0;

		this.setPlacedNodes(new NodeList<Node>());
		final GraphHelper helper = graph.getDataRegistry().helper();

		// A node is placed only at the first candidate for which it is nearest. Later candidates
		// that pick an already marked node are dropped, so fewer nodes than candidates may be
		// placed.
		for (Point p : candidatePoints)
		{
			helper.checkCancelled();
			if (placed > unplaced.length && !flag)
			{
				break;
			}
			Node nearestNode = findNearestNode(p, unplaced, xc, yc);
			if (nearestNode != null && !marked.get2(nearestNode))
			{
				placements.put2(nearestNode,p);
				this.getPlacedNodes().add(nearestNode);
				if (this.markedNodes != null)
				{
					this.markedNodes.put2(nearestNode,true);
				}
				placed++;
				marked.put2(nearestNode,true);
			}
		}

		// With repeatPass set, no positions are written, and placedNodes keeps the nodes in
		// candidate order, unsorted.
		boolean finalPass = !this.repeatPass;
		if (finalPass)
		{
			for(Node n : graph.nodes())
			{
				Point p = placements.get2(n);
				if (flag)
				{
					return;
				}
				if (p != null)
				{
					n.layout().setPosition(p.x, p.y);
				}
				if (flag)
				{
					break;
				}
			}

			// order the placed nodes around the circle, starting at its leftmost point
			final double xdiff = xc-(this.radius+this.radiusOffset);
			this.getPlacedNodes().sort((ra,rb) -> {
				Point a = placements.get2(ra);
				Point b = placements.get2(rb);
				// Points with y <= yc come first, ordered by growing distance from the leftmost
				// point; then the others by shrinking distance. This sweeps the circle once, away
				// from the leftmost point and back to it.
				if (a.y <= yc && b.y > yc)
					return -1;
				if (a.y > yc && b.y <= yc)
					return 1;

				double distOfA = Point.distance(a.x, a.y, xdiff, yc);
				double distOfB = Point.distance(b.x, b.y, xdiff, yc);

				if (a.y > yc) // both are below
				{
					return distOfA > distOfB ? -1 : distOfA < distOfB ? 1 : 0;
				}
				else
				{
					return distOfA > distOfB ? 1 : distOfA < distOfB ? -1 : 0;
				}
			});

			// create circular layout
			Node last = this.getPlacedNodes().size() == 0 ? null : this.getPlacedNodes().last();

			final NodeList<Node> orderedNodes = this.getPlacedNodes();
			double startAngle = last == null ? 0 : Math.atan2(last.layout().getDy() - yc, last.layout().getDx() - xc);
			// Equal spacing: 4 nodes give 90 degrees, that is pi/2, between neighbours.
			double deltaAngle = LineGeometry.toRadians((360.0 / orderedNodes.size()));

			double angle = startAngle;
			for (Node n : orderedNodes)
			{
				double x = xc + Math.cos(angle) * radius;
				double y = yc + Math.sin(angle) * radius;

				n.layout().setPosition(x, y);
				angle += deltaAngle;
				if (flag)
				{
					return;
				}
			}
		}

		graph.disposeMap(placements);
		graph.disposeMap(marked);
	}

	private double computeRadius(Graph graph, double xc, double yc)
	{
		boolean flag = LayoutContext2.Flags.flag;
		double maxDist = 0.0;
		// Largest distance from any node to the center; 0.0 for a graph without nodes.
		for (final Node node : graph.nodes())
		{
			maxDist = Math.max(maxDist, Point.distance(node.layout().getCenterX(), node.layout().getCenterY(), xc, yc));
			if (flag)
			{
				break;
			}
		}
		return maxDist;
	}

	/**
	 * Optional extra map that also receives true for every placed node; null leaves only the
	 * internal map.
	 */
	public final void setMarkedNodes(ValueMap2<Node,Boolean> value)
	{
		this.markedNodes = value;
	}

	/** Same as {@link #setBaseRadius(double)}. */
	final void setRadius( double value )
	{
		setBaseRadius(value);
	}

	/** Same as {@link #apply(Graph)}. */
	final void layoutOn( @Nonnull final Graph graph )
	{
		apply(graph);
	}

	public RadialGroupLayouter()
	{
		center = new Point();
	}
}
