/*
 * Lays out nodes by merging the bounds of each out-edge target into the node's bounds and then
 * marking the node's label cell according to the requested side and the port side of its labels.
 * createStep returns a traverser whose configure walks the tree and registers this placer for
 * every descendant of the root. Its run does nothing. A non-zero Flags.FLAG shortens the loops in
 * layoutNode and visitChildren, and makes the side cases in applyFlow run on into later ones.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class OrientedPlacer extends AbstractNodePlacer implements Placer {

	public OrientedPlacer() {
		// The identity transform is handed to the base class.
		super(AbstractNodePlacer.Transform.IDENTITY);
	}

	@Override
	@Nonnull protected Side defaultSide(@Nonnull Node node) {
		// If Side.NONE reaches applyFlow, it takes the default branch: the bounds are finished and
		// no label cell is marked.
		return Side.NONE;
	}

	@Override
	@Nonnull protected NodeBounds layoutNode(@Nonnull Node node, @Nonnull Side side) {
		// While Flags.FLAG is non-zero, only the first out-edge is handled and applyFlow is never
		// reached for nodes with edges.
		int flag = Flags.FLAG;
		NodeBounds b = newBounds(node);
		// A node with no children has nothing to merge, so only its labels are handled.
		if (node.outDegree() == 0) {
			applyFlow(node, side, b);
			return b;
		}
		for (Edge edge : node.getOutEdges()) {
			// For each child the order is: include its bounds in b, create a span at level 0,
			// finish the child bounds, then close the span.
			NodeBounds childBounds = boundsOf(edge.getTarget());
			b.include(childBounds);
			LayoutInfo.EdgeInfo span = createSpan(edge, childBounds);
			span.setLevel(0);

			childBounds.finish();

			span.close();
			if (flag != 0) {
				return b;
			}
		}
		applyFlow(node, side, b);
		return b;
	}

	/**
	 * Marks the label cell of the node depending on the given side and the port side of its labels.
	 * While the flag is set, the port side checks are not exclusive and the cases run on into the following ones.
	 */
	private void applyFlow(Node n, @Nonnull Side side, NodeBounds b) {
		int flag = Flags.FLAG;
		// With no labels the method returns before b.finish().
		if (n.getLabels() == null) {
			return;
		}
		LabelSet labelSet = labelSetOf(n);

		LayoutInfo.NodeInfo c = createCell(n, b);

		// With the flag zero, each side runs one block: UP runs upSides then spanRows, RIGHT runs
		// rightSides then spanCells, DOWN runs downSides then spanColumns, and LEFT runs leftSides
		// then finish(1). With the flag non-zero, a side runs its own block and every later one,
		// in the order UP, RIGHT, DOWN, LEFT.
		leftCase:
		{
			downCase:
			{
				switch (side) {
					case UP:
						upSides:
						{
							// For example, UP with port side BOTTOM marks bottom and left at index
							// 0, then spans one row.
							if (PortSide.RIGHT.equals(labelSet.getPortSide())) {
								c.markRight(0, true);
								if (flag == 0) {
									break upSides;
								}
							}
							if (PortSide.BOTTOM.equals(labelSet.getPortSide())) {
								c.markBottom(0, true);
								c.markLeft(0, true);
								if (flag == 0) {
									break upSides;
								}
							}
							if (PortSide.LEFT.equals(labelSet.getPortSide())) {
								c.markLeft(0, true);
							}
						}
						c.spanRows(1);
						if (flag != 0) {
							break;
						}
						b.finish();
						return;
					case RIGHT:
						break;
					case DOWN:
						break downCase;
					case LEFT:
						break leftCase;
					// This branch covers NONE and any other side not listed.
					default:
						b.finish();
						return;
				}
				rightSides:
				{
					if (PortSide.TOP.equals(labelSet.getPortSide())) {
						c.markTop(1, true);
						if (flag == 0) {
							break rightSides;
						}
					}
					if (PortSide.BOTTOM.equals(labelSet.getPortSide())) {
						c.markBottom(0, true);
						if (flag == 0) {
							break rightSides;
						}
					}
					if (PortSide.LEFT.equals(labelSet.getPortSide())) {
						c.markLeft(0, true);
						c.markTop(1, true);
					}
				}
				c.spanCells(1);
				if (flag == 0) {
					b.finish();
					return;
				}
			}
			downSides:
			{
				if (PortSide.TOP.equals(labelSet.getPortSide())) {
					c.markTop(0, true);
					c.markLeft(1, true);
					if (flag == 0) {
						break downSides;
					}
				}
				if (PortSide.RIGHT.equals(labelSet.getPortSide())) {
					c.markRight(0, true);
					if (flag == 0) {
						break downSides;
					}
				}
				if (PortSide.LEFT.equals(labelSet.getPortSide())) {
					c.markLeft(1, true);
				}
			}
			c.spanColumns(1);
			if (flag == 0) {
				b.finish();
				return;
			}
		}
		leftSides:
		{
			if (PortSide.TOP.equals(labelSet.getPortSide())) {
				c.markTop(0, true);
				if (flag == 0) {
					break leftSides;
				}
			}
			if (PortSide.RIGHT.equals(labelSet.getPortSide())) {
				c.markRight(0, true);
				c.markTop(1, true);
				if (flag == 0) {
					break leftSides;
				}
			}
			if (PortSide.BOTTOM.equals(labelSet.getPortSide())) {
				c.markBottom(0, true);
			}
		}
		// The cell is finished before the bounds.
		c.finish(1);
		b.finish();
	}

	@Override
	@Nullable public LayoutStep createStep(@Nonnull Flags config, @Nonnull Graph graph, @Nonnull Node root) {
		// A new traverser is created on each call; config and graph are not used.
		return new ChildTraverser(this, root);
	}


	private static final class ChildTraverser implements LayoutStep {
		private final Node root;
		private final OrientedPlacer placer;

		public ChildTraverser(OrientedPlacer placer, Node root) {
			this.placer = placer;
			this.root = root;
		}

		@Override
		public final void configure(Cache<Node, Placer> placers, Cache<Node, NodeVisitor> visitors, Cache<Node, Comparator<Edge>> comparators) {
			// Only the placer cache is written; the visitor and comparator caches are left
			// unchanged.
			visitChildren(root, placers);
		}

		// Assigns the placer to the descendants of the given node.
		final void visitChildren(Node node, Cache<Node, Placer> placers) {
			int flag = Flags.FLAG;
			// Children are visited depth first through the first-edge and next-edge links. The
			// root itself gets no entry, and recursion depth grows with tree depth.
			Edge edge = node.getFirstEdge();
			while (edge != null) {
				placers.put(edge.getTarget(), placer);
				visitChildren(edge.getTarget(), placers);
				edge = edge.getNextEdge();
				if (flag != 0) {
					break;
				}
			}
		}

		@Override
		public final void run() {
			// no-op
		}
	}
}
