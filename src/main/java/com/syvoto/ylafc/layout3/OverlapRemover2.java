package com.syvoto.ylafc.layout3;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.MovementMode;
import com.syvoto.ylafc.layout2.PositionMode;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Removes overlaps between nodes by moving their boxes along a skyline, optionally combined with
 * horizontal passes.
 */
@Deprecated
@ApiMarker
public final class OverlapRemover2 extends AbstractLayouter
{
	/**
	 * Boxes are indexed by node index (getIndex), while the nodes array is re-sorted and reversed
	 * between passes.
	 */
	private Box[] boxes;
	private Node[] nodes;
	private Comparator<Node> nodeOrder;
	/**
	 * Filled by saveAndSort and consumed and cleared by restoreWidths; indexed by box index, not
	 * sort order.
	 */
	private int[] savedWidths;
	private int[] savedXs;
	private ValueMap2<Node, Boolean> movableNodes;
	private MovementMode movementMode = MovementMode.LESS_MOVEMENT;

	private double minDistance = 5.0d;
	private boolean sweepEnabled;
	private boolean compactEnabled;
	private PositionMode positionMode = PositionMode.SHUFFLE;
	private Duration timeLimit = Durations.MAX_DURATION;

	public OverlapRemover2()
	{
		this(null);
	}

	public OverlapRemover2(@Nullable LayoutContext layoutContext)
	{
		super(layoutContext);
	}

	/**
	 * Default value is {@link PositionMode#SHUFFLE}: the boxes move along the skyline wherever
	 * there is room. With {@link PositionMode#PRESERVE_RELATIVE_LOCATIONS} the left-to-right and
	 * top-to-bottom order of the node centres stays as it was.
	 */
	@Nonnull
	public final PositionMode getPositionMode()
	{
		return positionMode;
	}

	public final void setPositionMode(@Nonnull PositionMode value)
	{
		this.positionMode = value;
	}

	/**
	 * The time after which the optional passes are left out; the overlaps are removed in any case.
	 */
	@Nonnull
	public final Duration getTimeLimit()
	{
		return timeLimit;
	}

	public final void setTimeLimit(@Nonnull Duration value)
	{
		this.timeLimit = value;
	}

	@Override
	protected void doLayout(@Nonnull Graph g)
	{
		notifyListener(g);

		// An empty graph is still reported to the listener before returning.
		if (g.getNodes().size() <= 0)
		{
			return;
		}

		layoutNodes(g);
	}

	/**
	 * Default value is {@link MovementMode#LESS_MOVEMENT}
	 *
	 * @return how the direction of the node movements is determined
	 */
	@Nonnull
	public final MovementMode getMovementMode()
	{
		return movementMode;
	}

	public final void setMovementMode(@Nonnull MovementMode value)
	{
		this.movementMode = value;
	}

	/**
	 * Default value is 5.0
	 * @return the minimum distance of all nodes to each other after the layout
	 */
	public final double getMinDistance()
	{
		return minDistance;
	}

	public final void setMinDistance(double value)
	{
		this.minDistance = value;
	}

	/**
	 * Default value is <kbd>false</kbd>.
	 * @return whether only the vertical sweep is done, without the horizontal passes
	 */
	public final boolean isSweepEnabled()
	{
		return sweepEnabled;
	}

	public final void setSweepEnabled(boolean value)
	{
		this.sweepEnabled = value;
	}

	private void layoutNodes(Graph layoutGraph)
	{
		if (getPositionMode() == PositionMode.PRESERVE_RELATIVE_LOCATIONS)
		{
			keepOrderAndRemoveOverlaps(layoutGraph);
			return;
		}
		long start = System.nanoTime();
		// Box i is built for the node at array position i, and later lookups go through getIndex,
		// so the two must agree.
		nodes = layoutGraph.getNodeArray();
		boxes = new Box[layoutGraph.getNodes().size()];

		//remember the node sizes and positions
		double[] nodeSizes = new double[layoutGraph.getNodes().size() * 2];
		double[] nodePositions = new double[layoutGraph.getNodes().size() * 2];

		movableNodes = layoutGraph.getData().get(LayoutDataKeys.removeOverlapsFixedNode);

		ValueMap2<Node, Double> minDistances = layoutGraph.getData().get(LayoutDataKeys.removeOverlapsMinimumDistance);

		//create boxes that also account for a safety zone around the node boxes
		final double dist = getMinDistance();
		if (dist != 0 || minDistances != null)
		{
			double halfDist = dist * 0.5d;
			for (int i = nodes.length - 1; i >= 0; i--)
			{
				Node node = nodes[i];

				if (minDistances != null)
				{
					// A positive per-node value replaces the global distance for that node; zero
					// or negative falls back to minDistance.
					Double val = minDistances.get2(node);
					if (val.doubleValue() > 0.0)
					{
						halfDist = val.doubleValue() * 0.5d;
					}
					else
					{
						halfDist = dist * 0.5d;
					}
				}

				BoundsRect nl = node.getLayout();
				nodeSizes[2 * i] = nl.getWidth();
				nodeSizes[(2 * i) + 1] = nl.getHeight();

				nodePositions[2 * i] = nl.getX();
				nodePositions[(2 * i) + 1] = nl.getY();

				// Rounding outward keeps the padded node inside the integer box, e.g. x=10.3,
				// width 20, halfDist 2.5 gives x1=7, x2=33, width 26.
				int x1 = (int) Math.floor(nl.getX() - halfDist);
				int y1 = (int) Math.floor(nl.getY() - halfDist);
				double dx2 = nl.getX() + nl.getWidth() + halfDist;
				double dy2 = nl.getY() + nl.getHeight() + halfDist;
				int x2 = (int) Math.ceil(dx2);
				int y2 = (int) Math.ceil(dy2);
				boxes[i] = new Box(x1, y1, x2 - x1, y2 - y1);
			}
		}
		else
		{
			for (int i = nodes.length - 1; i >= 0; i--)
			{
				Node node = nodes[i];
				BoundsRect nl = node.getLayout();
				nodeSizes[2 * i] = nl.getWidth();
				nodeSizes[(2 * i) + 1] = nl.getHeight();

				nodePositions[2 * i] = nl.getX();
				nodePositions[(2 * i) + 1] = nl.getY();

				int x1 = (int) Math.floor(nl.getX());
				int y1 = (int) Math.floor(nl.getY());
				double dx2 = nl.getX() + nl.getWidth();
				double dy2 = nl.getY() + nl.getHeight();
				int x2 = (int) Math.ceil(dx2);
				int y2 = (int) Math.ceil(dy2);
				boxes[i] = new Box(x1, y1, x2 - x1, y2 - y1);
			}
		}

		// The comparator reads the current boxes, so the nodes are re-sorted before each pass that
		// follows a change of box coordinates.
		nodeOrder = new NodeComparator(this);

		//all index arrays must have the same size as the box array

		/*
		 * removeOverlaps only resolves overlaps in one vertical direction, so the
		 * boxes are mirrored and swapped to handle the other directions.
		 */
		boolean compact = isCompactEnabled() && !timeIsUp(start);
		if (isSweepEnabled())
		{
			if (compact)
			{
				int[] bxs = new int[boxes.length]; //box.x
				int[] bys = new int[boxes.length]; //box.y

				int[] bxs2 = new int[boxes.length]; //box.x copy
				int[] bys2 = new int[boxes.length]; //box.y copy

				//1. vertical direction
				copyBoxOrigins(boxes, bxs, bys); //remember the origins before the pass

				Collections2.sort(nodes, nodeOrder);
				removeOverlaps();

				// Each direction starts from the same origins, and the two results are averaged at
				// the end, e.g. y=40 downward and y=20 upward give 30.
				copyBoxOrigins(boxes, bxs2, bys2); //remember the result of the downward pass

				restoreBoxOrigins(bxs, bys, boxes); //undo the downward pass

				//same pass in the opposite direction
				negateY();

				//process the nodes in reverse order
				reverseArray(nodes);

				removeOverlaps();

				negateY(); //reverse negation

				addHalfOffsets(bxs2, bys2, boxes); //average the results of both passes
			}
			else
			{
				Collections2.sort(nodes, nodeOrder);
				removeOverlaps();
			}
		}
		else if (compact)
		{
			int[] bxs = new int[boxes.length]; //box.x
			int[] bys = new int[boxes.length]; //box.y

			int[] bxs2 = new int[boxes.length]; //box.x copy
			int[] bys2 = new int[boxes.length]; //box.y copy

			// Working at a larger scale keeps the halving in addHalfOffsets from losing whole
			// units at the original scale.
			doubleBoxes(boxes); // make box coordinates more precise

			// Saves x and width, then lets the resolver trim horizontally overlapping boxes, so
			// the vertical sweep can place them side by side.
			saveAndSort();

			//1. vertical direction
			copyBoxOrigins(boxes, bxs, bys); //remember the origins before the pass

			Collections2.sort(nodes, nodeOrder);
			removeOverlaps();

			copyBoxOrigins(boxes, bxs2, bys2); //remember the result of the downward pass
			restoreBoxOrigins(bxs, bys, boxes); //undo the downward pass

			//same pass in the opposite direction
			negateY();

			//process the nodes in reverse order
			reverseArray(nodes);

			removeOverlaps();

			negateY(); //reverse negation

			addHalfOffsets(bxs2, bys2, boxes); //average the results of both passes

			// Only x and width return to their saved values; the y from the vertical passes is
			// kept. The saved values are at the doubled scale, matching the boxes.
			restoreWidths();

			// Second doubling, so the boxes are now at four times the original scale.
			doubleBoxes(boxes);

			//2. horizontal direction: swap coordinates and apply the vertical operation
			swapXY();

			copyBoxOrigins(boxes, bxs, bys); //remember the origins before the pass
			Collections2.sort(nodes, nodeOrder);
			removeOverlaps();
			copyBoxOrigins(boxes, bxs2, bys2); //remember the result of the downward pass

			restoreBoxOrigins(bxs, bys, boxes); //undo the downward pass

			//same pass in the opposite direction
			negateY();

			//process the nodes in reverse order
			reverseArray(nodes);

			removeOverlaps();

			negateY(); //reverse negation

			addHalfOffsets(bxs2, bys2, boxes); //average the results of both passes

			//re-swap
			swapXY();

			// Two halvings undo the two doublings, e.g. x=7 becomes 28 and then 7 again.
			halveBoxes(boxes);
			halveBoxes(boxes); //set coordinates down to original scale
		}
		else
		{
			saveAndSort();
			Collections2.sort(nodes, nodeOrder);
			removeOverlaps();

			// removeOverlaps only moves boxes toward larger y, so the mirrored pass adds the other
			// direction around boxes that keep their place.
			boolean fix = movableNodes != null;
			if (fix)
			{
				negateY(); //move objects to negative side in order to fix upper border
				Collections2.sort(nodes, nodeOrder);
				removeOverlaps();
				negateY(); //reverse negation
			}

			restoreWidths(); //reset the saved widths and x coordinates

			swapXY();
			Collections2.sort(nodes, nodeOrder);
			removeOverlaps();

			if (fix)
			{
				negateY(); //move objects to negative side in order to fix upper border
				Collections2.sort(nodes, nodeOrder);
				removeOverlaps();
				negateY(); //reverse negation
			}

			swapXY(); //reverse swap

			// After the swap back, the vertical passes in both directions run once more.
			if (fix)
			{
				//special handling if nodes are fixed

				Collections2.sort(nodes, nodeOrder);
				removeOverlaps();
				negateY(); //move objects to negative side in order to fix upper border
				Collections2.sort(nodes, nodeOrder);
				removeOverlaps();
				negateY(); //reverse negation
			}
		}

		//transfer box coordinates back to nodes
		Node curNode;
		Box curBox;
		// The nodes array is in pass order here, so sizes, positions and boxes are looked up by
		// node index.
		for (int i = nodes.length - 1; i >= 0; i--)
		{
			curNode = nodes[i];
			int index = curNode.getIndex();
			//apply layout
			curNode.getLayout().setSize(nodeSizes[2 * index], nodeSizes[(2 * index) + 1]); //restore size in any case

			if (isMovable(curNode))
			{
				curNode.getLayout().setLocation(nodePositions[2 * index], nodePositions[(2 * index) + 1]);
			}
			else
			{
				curBox = boxes[index];
				// Centering works because the padding is added equally on both sides; the node
				// gets back its own size, not the padded box size.
				curNode.getLayout().setCenterLocation(curBox.x + (curBox.width * 0.5), curBox.y + (curBox.height * 0.5));
			}
		}

		//clean up array for gc
		nodes = null;
		boxes = null;
		movableNodes = null;
	}

	private boolean timeIsUp(long start)
	{
		return Duration.ofNanos(System.nanoTime() - start).compareTo(getTimeLimit()) > 0;
	}

	/**
	 * Removes the overlaps so that the left-to-right and the top-to-bottom order of the node centres
	 * stays. First the nodes are pushed right in the order of their x coordinates, each only as far
	 * as an earlier node requires that overlaps it less vertically than horizontally (optional, left
	 * out once the time limit has passed); then they are pushed down in the order of their y
	 * coordinates as far as any earlier node that still overlaps them requires. No node moves before
	 * the node ahead of it in the pass's order, so the order is kept; nodes that overlap nothing
	 * move only where a node ahead of them was pushed past them. Fixed nodes keep their place.
	 */
	private void keepOrderAndRemoveOverlaps(Graph graph)
	{
		long start = System.nanoTime();
		final Node[] all = graph.getNodeArray();
		int n = all.length;
		if (n == 0)
		{
			return;
		}
		movableNodes = graph.getData().get(LayoutDataKeys.removeOverlapsFixedNode);
		ValueMap2<Node, Double> minDistances = graph.getData().get(LayoutDataKeys.removeOverlapsMinimumDistance);
		final double[] cx = new double[n];
		final double[] cy = new double[n];
		// sizes widened by half the distance the node keeps on each side
		double[] w = new double[n];
		double[] h = new double[n];
		boolean[] fixed = new boolean[n];
		for (int i = 0; i < n; i++)
		{
			BoundsRect nl = all[i].getLayout();
			cx[i] = nl.getX() + nl.getWidth() * 0.5;
			cy[i] = nl.getY() + nl.getHeight() * 0.5;
			double dist = getMinDistance();
			if (minDistances != null)
			{
				Double val = minDistances.get2(all[i]);
				if (val != null && val.doubleValue() > 0.0)
				{
					dist = val.doubleValue();
				}
			}
			w[i] = nl.getWidth() + dist;
			h[i] = nl.getHeight() + dist;
			fixed[i] = isMovable(all[i]);
		}
		Integer[] byX = new Integer[n];
		Integer[] byY = new Integer[n];
		for (int i = 0; i < n; i++)
		{
			byX[i] = i;
			byY[i] = i;
		}
		Arrays.sort(byX, (a, b) -> cx[a] != cx[b] ? Double.compare(cx[a], cx[b]) : Double.compare(cy[a], cy[b]));
		Arrays.sort(byY, (a, b) -> cy[a] != cy[b] ? Double.compare(cy[a], cy[b]) : Double.compare(cx[a], cx[b]));

		double[] nx = cx.clone();
		if (!timeIsUp(start))
		{
			for (int k = 1; k < n; k++)
			{
				int j = byX[k];
				if (fixed[j])
				{
					continue;
				}
				double x = cx[j];
				for (int m = 0; m < k; m++)
				{
					int i = byX[m];
					if (cx[i] < cx[j])
					{
						x = Math.max(x, nx[i] + Math.min(cx[j] - cx[i], 1));
					}
				}
				for (int m = 0; m < k; m++)
				{
					int i = byX[m];
					double xOverlap = (w[i] + w[j]) * 0.5 - Math.abs(nx[i] - x);
					double yOverlap = (h[i] + h[j]) * 0.5 - Math.abs(cy[i] - cy[j]);
					if (xOverlap > 0 && yOverlap > 0 && xOverlap <= yOverlap)
					{
						x = Math.max(x, nx[i] + (w[i] + w[j]) * 0.5);
					}
				}
				nx[j] = x;
			}
		}

		double[] ny = cy.clone();
		for (int k = 1; k < n; k++)
		{
			int j = byY[k];
			if (fixed[j])
			{
				continue;
			}
			double y = cy[j];
			for (int m = 0; m < k; m++)
			{
				int i = byY[m];
				if (cy[i] < cy[j])
				{
					y = Math.max(y, ny[i] + Math.min(cy[j] - cy[i], 1));
				}
				if (Math.abs(nx[i] - nx[j]) < (w[i] + w[j]) * 0.5)
				{
					y = Math.max(y, ny[i] + (h[i] + h[j]) * 0.5);
				}
			}
			ny[j] = y;
		}

		for (int i = 0; i < n; i++)
		{
			if (!fixed[i])
			{
				all[i].getLayout().setCenterLocation(nx[i], ny[i]);
			}
		}
		movableNodes = null;
	}

	private void reverseArray(Object[] ia)
	{
		// For length 5, last=2 and the middle element swaps with itself; for length 4, indices 1/2
		// and 0/3 swap.
		int last = (ia.length - 1) / 2;
		Object tmp;
		for (int i = last; i >= 0; i--)
		{
			tmp = ia[i];
			ia[i] = ia[ia.length - 1 - i];
			ia[ia.length - 1 - i] = tmp;
		}
	}

	/**
	 * Must follow saveAndSort; the arrays are cleared afterward, so each save allows one restore.
	 */
	private void restoreWidths()
	{
		//restore the widths and x coordinates saved by saveAndSort
		for (int i = nodes.length - 1; i >= 0; i--)
		{
			boxes[i].width = savedWidths[i];
			boxes[i].x = savedXs[i];
		}

		savedWidths = null;
		savedXs = null;
	}

	/**
	 * Moves all boxes to a mathematically equivalent layout and enlarges
	 * their extent.
	 * This enhances the precision for recurrent applications of this
	 * algorithm.
	 */
	private void doubleBoxes(Box[] boxes)
	{
		for (int i = boxes.length - 1; i >= 0; i--)
		{ //enlarge the boxes
			boxes[i].x <<= 1;
			boxes[i].y <<= 1;
			boxes[i].width <<= 1;
			boxes[i].height <<= 1;
		}
	}

	/**
	 * Moves all boxes to a mathematically equivalent layout back.
	 */
	private void halveBoxes(Box[] boxes)
	{
		for (int i = boxes.length - 1; i >= 0; i--)
		{ //re-bound the boxes
			// The arithmetic shift rounds toward negative infinity, e.g. -7 becomes -4.
			boxes[i].x >>= 1;
			boxes[i].y >>= 1;
			boxes[i].width >>= 1;
			boxes[i].height >>= 1;
		}
	}

	private void saveAndSort()
	{
		savedWidths = new int[boxes.length];
		savedXs = new int[boxes.length];

		Collections2.sort(nodes, nodeOrder);

		NodeList<BoxItem> list = new NodeList<BoxItem>();
		for (int i = nodes.length - 1; i >= 0; i--)
		{
			savedWidths[i] = boxes[i].width;
			savedXs[i] = boxes[i].x;
			// The item's bounds are copied now, but the resolver writes to the shared Box.
			list.add(new BoxItem(boxes[i]));
		}

		Intersections.intersect(list, new BoxOverlapResolver(this));
	}

	private void swapXY()
	{
		Box b;
		int tmp, tmp2;
		for (int i = boxes.length - 1; i >= 0; i--)
		{ //swap x and y
			b = boxes[i];
			tmp = b.x;
			tmp2 = b.y;
			b.x = tmp2;
			b.y = tmp;
			tmp = b.width;
			tmp2 = b.height;
			b.width = tmp2;
			b.height = tmp;
		}
	}

	private void copyBoxOrigins(Box[] boxes, int[] bxs, int[] bys)
	{
		for (int i = boxes.length - 1; i >= 0; i--)
		{
			bxs[i] = boxes[i].x;
			bys[i] = boxes[i].y;
		}
	}

	private void addHalfOffsets(int[] bxs, int[] bys, Box[] boxes)
	{
		for (int i = boxes.length - 1; i >= 0; i--)
		{
			// + binds tighter than >>, so this is (a + b) >> 1, e.g. 40 + 21 gives 30.
			boxes[i].x = boxes[i].x + bxs[i] >> 1;
			boxes[i].y = boxes[i].y + bys[i] >> 1;
		}
	}

	private void restoreBoxOrigins(int[] bxs, int[] bys, Box[] boxes)
	{
		for (int i = boxes.length - 1; i >= 0; i--)
		{
			boxes[i].x = bxs[i];
			boxes[i].y = bys[i];
		}
	}

	private void negateY()
	{
		Box b;
		for (int i = boxes.length - 1; i >= 0; i--)
		{ //mirror Y
			b = boxes[i];
			// Maps the top edge to the mirrored bottom: y=10, height 5 gives -15, and a second
			// call gives 10 again.
			b.y = -(b.y + b.height);
		}
	}

	/**
	 * Moves the boxes down, in the order of the nodes array, so that each one
	 * lands on the skyline of the boxes placed before it.
	 * Boxes of nodes marked as movable keep their place and only raise the skyline.
	 */
	private void removeOverlaps()
	{
		//calculate overall extent
		int minx = Integer.MAX_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int maxy = Integer.MIN_VALUE;
		for (int i = boxes.length - 1; i >= 0; i--)
		{
			Box b = boxes[i];
			if (b.x < minx)
			{
				minx = b.x;
			}
			if (b.y < miny)
			{
				miny = b.y;
			}
			if (b.x + b.width > maxx)
			{
				maxx = b.x + b.width;
			}
			if (b.y + b.height > maxy)
			{
				maxy = b.y + b.height;
			}
		}

		Box extent = new Box(minx, miny, maxx - minx, maxy - miny);

		//start with one segment spanning the whole extent
		final NodeList<Segment> segments = new NodeList<Segment>();
		// The skyline starts as one segment at the top of all boxes, 10 wider on each side, so
		// every box's x range falls inside the list.
		segments.add(new Segment(extent.y, extent.x - 10, extent.x + extent.width + 10));

		//for all objects
		for (int i = 0; i < nodes.length; i++)
		{
			Box box = boxes[nodes[i].getIndex()];

			int boxMinY = box.y;
			int boxMinX = box.x;
			int boxMaxX = box.x + box.width;

			//find lowest spot with enough room
			int maxY = extent.y;
			//walk the segments from left to right
			Node2 current = segments.firstCell();
			Node2 startNode = null;
			while (current != null)
			{
				Segment currentValue = (Segment) current.getValue();
				int x2 = currentValue.x2;
				if (boxMinX < x2)
				{
					//we hit something
					startNode = current;
					//update floor if this is the current floor.
					if (currentValue.y > maxY)
					{
						maxY = currentValue.y;
					}
					break;
				}
				current = current.getNextLink();
			}

			Node2 endNode = null;
			outer:
			while (current != null)
			{
				Segment currentValue = (Segment) current.getValue();
				if (currentValue.y > maxY)
				{
					maxY = currentValue.y;
				}
				int x2 = currentValue.x2;
				if (boxMaxX <= x2)
				{
					//we hit something
					endNode = current;
					//at this point we have all points on the road -> break
					break;
				}
				current = current.getNextLink();
				while (current != null)
				{
					currentValue = (Segment) current.getValue();
					if (currentValue.y > maxY)
					{
						maxY = currentValue.y;
					}
					x2 = currentValue.x2;
					if (boxMaxX > x2)
					{
						current = current.getNextLink();
					}
					else
					{
						endNode = current;
						break outer;
					}
				}
			}

			//decide whether the box stays in place and only raises the skyline
			boolean stick = isMovable(nodes[i]) && maxY > boxMinY;

			//assign new box location
			Segment startSegment = null;
			Segment endSegment = null;
			if (!stick)
			{
				// Boxes only ever move toward larger y.
				maxY = Math.max(boxMinY, maxY);
				box.y = maxY;
				int boxMaxY = maxY + box.height;

				Segment newSegment = new Segment(boxMaxY, boxMinX, boxMaxX);
				startSegment = (Segment) startNode.getValue();
				endSegment = (Segment) endNode.getValue();

				if (startNode == endNode)
				{
					if (startSegment.x1 == boxMinX && startSegment.x2 == boxMaxX)
					{
						//complete cover, replace segment!!
						startNode.setValue(newSegment);
					}
					else
					{
						//split into three
						endSegment = new Segment(startSegment.y, boxMaxX, startSegment.x2);
						startSegment.x2 = boxMinX;
						// Inserting the right part first and then the new segment right after
						// start yields start, new, end.
						endNode = segments.insertAfter(endSegment, startNode);
						segments.insertAfter(newSegment, startNode);

						if (startSegment.x2 == startSegment.x1)
						{
							//remove from list, zero size
							segments.remove(startNode);
						}

						//same for end
						if (endSegment.x2 == endSegment.x1)
						{
							//remove from list, zero size
							segments.remove(endNode);
						}
					}
				}
				else
				{
					//cut or replace head of list
					startSegment.x2 = boxMinX;
					endSegment.x1 = boxMaxX;

					// The segments between start and end lie fully under the box and are replaced
					// by the new one.
					current = startNode.getNextLink();
					while (current != endNode)
					{
						// remove clears the cell's links, so the next cell is read first
						Node2 following = current.getNextLink();
						segments.remove(current);
						current = following;
					}

					//insert new segment as last of covered set
					segments.insertAfter(newSegment, startNode);

					//remove start if empty
					if (startSegment.x2 == startSegment.x1)
					{
						//remove from list, zero size
						segments.remove(startNode);
					}

					//remove end if empty
					if (endSegment.x2 == endSegment.x1)
					{
						//remove from list, zero size
						segments.remove(endNode);
					}
				}
			}
			else
			{
				//the box keeps its place, raise the covered segments to its bottom
				int boxMaxY = boxMinY + box.height;
				Segment newSegment = new Segment(boxMaxY, boxMinX, boxMaxX);

				//update the segment items
				startSegment = (Segment) startNode.getValue();
				endSegment = (Segment) endNode.getValue();

				if (startNode == endNode)
				{
					// A segment already at or below the box's bottom stays; the skyline is raised
					// here, never lowered.
					if (startSegment.y >= newSegment.y)
					{
						//segment is already high enough
					}
					else if (startSegment.x1 == boxMinX && startSegment.x2 == boxMaxX)
					{
						//complete cover, replace segment!!
						startNode.setValue(newSegment);
					}
					else
					{
						endSegment = new Segment(startSegment.y, boxMaxX, startSegment.x2);
						startSegment.x2 = boxMinX;
						endNode = segments.insertAfter(endSegment, startNode);
						segments.insertAfter(newSegment, startNode);

						if (startSegment.x2 == startSegment.x1)
						{
							//remove from list, zero size
							segments.remove(startNode);
						}

						//same for end
						if (endSegment.x2 == endSegment.x1)
						{
							//remove from list, zero size
							segments.remove(endNode);
						}
					}
				}
				else
				{
					Segment lastSegment = startSegment;
					// next is read before the inserts, so the walk below covers only the original
					// intermediate segments.
					Node2 next = startNode.getNextLink();

					//raise the covered part of the start segment
					if (startSegment.y < newSegment.y)
					{
						lastSegment = new Segment(boxMaxY, boxMinX, startSegment.x2);
						segments.insertAfter(lastSegment, startNode);
						startSegment.x2 = boxMinX;
					}

					//raise the covered part of the end segment
					if (endSegment.y < newSegment.y)
					{
						segments.insertBefore(new Segment(boxMaxY, endSegment.x1, boxMaxX), endNode);
						endSegment.x1 = boxMaxX;
					}

					//raise the intermediate segments and merge neighbours of equal height
					current = next;
					while (current != endNode)
					{
						Node2 following = current.getNextLink();
						Segment currentValue = (Segment) current.getValue();
						// Higher segments stay; lower ones are raised to the box bottom and merged
						// into a preceding segment of the same height.
						if (currentValue.y > boxMaxY)
						{
							lastSegment = currentValue;
						}
						else
						{
							currentValue.y = boxMaxY;
							if (lastSegment.y == boxMaxY)
							{
								segments.remove(current);
								lastSegment.x2 = currentValue.x2;
							}
							else
							{
								lastSegment = currentValue;
							}
						}
						current = following;
					}

					//remove start if empty
					if (startSegment.x2 == startSegment.x1)
					{
						//remove from list, zero size
						segments.remove(startNode);
					}

					//remove end if empty
					if (endSegment.x2 == endSegment.x1)
					{
						//remove from list, zero size
						segments.remove(endNode);
					}
				}
			}
		}
	}

	/**
	 * @return whether the node is marked in the movable data map.
	 * Such nodes keep their original location after the layout.
	 */
	final boolean isMovable(Node n)
	{
		// A node marked true keeps its original location after the layout.
		return movableNodes != null && movableNodes.get2(n).booleanValue();
	}

	/**
	 * Default value is <kbd>false</kbd>
	 * @return if the overlap removal algorithm should make additional
	 * passes in order to achieve a more compact layout
	 */
	public final boolean isCompactEnabled()
	{
		return compactEnabled;
	}

	public final void setCompactEnabled(boolean value)
	{
		this.compactEnabled = value;
	}

	// true if o2 lies completely inside o1 and both are not empty
	static boolean overlaps(Box o1, Box o2)
	{
		return o1.width > 0 && o1.height > 0 && o2.width > 0 && o2.height > 0
			   && o2.x >= o1.x && (o2.x + o2.width) <= (o1.x + o1.width)
			   && o2.y >= o1.y && (o2.y + o2.height) <= (o1.y + o1.height);
	}

	// ~ Inner Classes ========================================================

	static final class Box
	{
		int x, y, width, height;

		Box(int x, int y, int width, int height)
		{
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		final Box intersect(Box other)
		{
			// determine min and max X
			int maxx = Math.max(x, other.x);
			int maxy = Math.max(y, other.y);
			// Width or height is zero when the boxes touch and negative when they are apart.
			int minx = Math.min(x + width, other.x + other.width);
			int miny = Math.min(y + height, other.y + other.height);

			return new Box(maxx, maxy, minx - maxx, miny - maxy);
		}
	}

	static final class BoxItem implements BoundsProvider
	{
		Box box;
		private final Rectangle bounds;

		BoxItem(Box box)
		{
			this.box = box;
			this.bounds = new Rectangle(box.x, box.y, box.width, box.height);
		}

		@Nonnull
		@Override
		public final Rectangle getBounds()
		{
			return bounds;
		}
	}


	/**
	 * Orders nodes by the vertical center of their boxes; a movable-marked node
	 * and an unmarked node that overlap horizontally are ordered by their edges.
	 */
	static final class NodeComparator implements Comparator<Node>
	{
		private final OverlapRemover2 owner;

		@Override
		public final int compare(Node o1, Node o2)
		{
			Box b1 = owner.boxes[o1.getIndex()];
			Box b2 = owner.boxes[o2.getIndex()];

			boolean o1Fix = owner.isMovable(o1);
			boolean o2Fix = owner.isMovable(o2);

			//a fixed node is assumed to touch the top boundaries of all nodes below,
			//unless the non-fixed node is entirely right to or left of the fixed node

			if (o1Fix == o2Fix || b1.x > (b2.x + b2.width) || (b1.x + b1.width) < b2.x)
			{
				double y1 = b1.y + (0.5d * b1.height);
				double y2 = b2.y + (0.5d * b2.height);

				int i = Comparators.compareDoubles(y1, y2);
				if (i != 0)
				{
					return i;
				}
				// Equal centers order by descending node index, so the result is deterministic.
				i = Comparators.compareInts(o2.getIndex(), o1.getIndex());
				return i;
			}
			else
			{
				if (o1Fix)
				{
					return b2.y + b2.height < b1.y ? 1 : -1;
				}
				else
				{
					return b1.y + b1.height < b2.y ? -1 : 1;
				}
			}
		}

		NodeComparator(OverlapRemover2 owner)
		{
			this.owner = owner;
		}
	}

	/**
	 * A segment between two collinear endpoints at y.
	 */
	static class Segment
	{
		int y;
		int x1;
		int x2;

		Segment(int y, int x1, int x2)
		{
			this.y = y;
			this.x1 = x1;
			this.x2 = x2;
		}

		@Override
		public String toString()
		{
			return "y=" + y + " x1=" + x1 + " x2=" + x2;
		}
	}

	private static final class BoxOverlapResolver implements Intersections.IntersectionHandler
	{
		private final OverlapRemover2 owner;

		public BoxOverlapResolver(OverlapRemover2 owner)
		{
			this.owner = owner;
		}

		@Override
		public final void accept(Object o1, Object o2)
		{
			Box hit1 = ((BoxItem) o1).box;
			Box hit2 = ((BoxItem) o2).box;

			Box hit = hit1.intersect(hit2);

			// Only the horizontal outcome below changes the boxes; a vertical decision leaves the
			// pair for the sweep.
			if (hit.width == 0 || hit.height == 0)
			{
				return;
			}

			MovementMode movementMode = owner.getMovementMode();
			boolean horizontal;

			if (movementMode == MovementMode.INTERSECTION_BOX)
			{
				//smallest intersection
				horizontal = hit.width < hit.height;
			}
			else if (movementMode == MovementMode.NODE_CENTER)
			{
				//smallest distance between nodes
				int dx = (hit1.x - hit2.x + ((hit1.width - hit2.width) / 2));
				int dy = (hit1.y - hit2.y + ((hit1.height - hit2.height) / 2));
				horizontal = Math.abs(dx) > Math.abs(dy);
			}
			else if (overlaps(hit1, hit2))
			{
				//horizontal movement needed to remove the overlap
				int distH = Math.min(hit2.x + hit2.width - hit1.x, hit1.x + hit1.width - hit2.x);
				int distV = Math.min(hit2.y + hit2.height - hit1.y, hit1.y + hit1.height - hit2.y);
				horizontal = distH < distV;
			}
			else if (overlaps(hit2, hit1))
			{
				//horizontal movement needed to remove the overlap
				int distH = Math.min(hit1.x + hit1.width - hit2.x, hit2.x + hit2.width - hit1.x);
				int distV = Math.min(hit1.y + hit1.height - hit2.y, hit2.y + hit2.height - hit1.y);
				horizontal = distH < distV;
			}
			else
			{
				//smallest intersection
				horizontal = hit.width < hit.height;
			}

			if (horizontal)
			{
				// do x movement
				if (hit2.x >= hit1.x && hit2.x < hit1.x + hit1.width)
				{
					int shiftL = hit1.x + hit1.width - hit2.x;
					// Each box gives up half the overlap, rounded up, e.g. x=0/w=20 and x=13/w=20
					// overlap by 7, shift 4 gives right edge 16 and left edge 17.
					shiftL = (1 + shiftL) / 2;
					// Skipped when trimming would leave either box with zero or negative width.
					if (shiftL < hit1.width && shiftL < hit2.width)
					{
						hit1.width -= shiftL;
						hit2.x += shiftL;
						hit2.width -= shiftL;
					}
					return;
				}

				if (hit1.x >= hit2.x && hit1.x < hit2.x + hit2.width)
				{
					int shiftL = hit2.x + hit2.width - hit1.x;
					shiftL = (1 + shiftL) / 2;
					if (shiftL < hit1.width && shiftL < hit2.width)
					{
						hit2.width -= shiftL;
						hit1.x += shiftL;
						hit1.width -= shiftL;
					}
				}

			}
		}
	}
}
