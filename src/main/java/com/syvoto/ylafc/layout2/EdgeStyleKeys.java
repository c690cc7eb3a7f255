package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/** Computes and applies slots for edge labels and node labels. */
@Deprecated @ApiMarker
public class EdgeStyleKeys extends AbstractLayouter {
	private boolean flipNodeLabels;
	private boolean flipEdgeLabels = true;
	private boolean applyNodeSlots = true;
	private boolean nodeSlotsCentered;
	private boolean applyNodeLabelSlots;
	private boolean nodeLabelSlotsCentered;
	private boolean computeNodeLabelSlots;
	private boolean computeEdgeSlots = true;
	private double maxLabelLength = Double.MAX_VALUE;
	private boolean allowOverlaps = true;
	private ValueMap2<Edge, ChildNode[]> edgeSlotMapping;
	private ValueMap2<Node, ChildNode[]> nodeSlotMapping;

	/** Creates a new instance of EdgeStyleKeys. */
	public EdgeStyleKeys() {
		super((LayoutContext)null);
	}

	/**
	 * Without a listener the method returns before computing, applying or clearing, so the graph
	 * is left untouched.
	 */
	@Override protected void doLayout(@Nonnull Graph graph) {
		if (getListener() == null)
			return;
		// Slots are computed before the listener runs so it can read or replace them. They are
		// applied after it so its changes take effect. Clearing comes last and removes only
		// mappings this instance registered.
		if (isComputeEdgeSlots() || isComputeNodeLabelSlots())
			computeSlots(graph);
		notifyListener(graph);
		applySlots(graph);
		clearSlots(graph);
	}

	/** Determines whether computed node label slots get the up vector (0, -1), keeping their center. */
	public final boolean isFlipNodeLabels() {
		return flipNodeLabels;
	}

	public final void setFlipNodeLabels(boolean value) {
		flipNodeLabels = value;
	}

	/** Determines whether computed edge label slots get the up vector (0, -1), keeping their center. */
	public final boolean isFlipEdgeLabels() {
		return flipEdgeLabels;
	}

	public final void setFlipEdgeLabels(boolean value) {
		flipEdgeLabels = value;
	}

	/** Computes the edge-label and node-label slots, relative to the center of the owning node. */
	private void computeSlots(Graph graph) {
		ValueMap2<Edge, ChildNode[]> edgeSlotKeys = graph.getDataProvider().getMapping(EDGE_SLOTS_KEY);
		ValueMap2<Label, Boolean> ignoredEdgeLabels = graph.getDataProvider().getMapping(IGNORED_EDGE_LABELS_KEY);
		ValueMap2<Node, ChildNode[]> nodeSlotKeys = graph.getDataProvider().getMapping(NODE_SLOTS_KEY);
		// Slots are computed only when no mapping is registered under the key yet. A mapping
		// supplied from outside is used as is, and clearSlots leaves it in place because the field
		// stays null.
		if (edgeSlotKeys == null && isComputeEdgeSlots()) {
			edgeSlotMapping = graph.createEdgeMapping(ChildNode[].class, null);
			graph.getDataProvider().setEdgeMapping(ChildNode[].class, EDGE_SLOTS_KEY, edgeSlotMapping);
			ValueMap2<Label, LabelParameters> labelParameters = graph.getDataProvider().getMapping(LabelParameters.LABEL_PARAMETERS_KEY);
			for (Edge e : graph.getEdges()) {
				BoundsRect srcBounds = e.getSource().getBounds();
				Label[] labels = CollectionUtils2.toArray(Label.class, CollectionUtils2.collectIterable(Label.class, e.getLabels()));
				ArrayList<ChildNode> slots = new ArrayList<ChildNode>(labels.length);
				for (Label l : labels) {
					if (ignoredEdgeLabels != null && Boolean.TRUE.equals(ignoredEdgeLabels.get2(l)))
						continue;
					if (!isSlotted(graph, l))
						continue;
					OrientedRectangle labelBox = new OrientedRectangle(l.getBox());
					// Drops any rotation by resetting the up vector. The center is restored
					// afterwards because setUp alone may move the box.
					if (isFlipEdgeLabels()) {
						Point center = OrientedRectangles.center(labelBox);
						labelBox.setUp(0, -1);
						labelBox.setCenter(center);
					}
					// Stores the slot relative to the source node's center. For example, with
					// bounds x=10, y=20, w=40, h=30 the center is (30, 35), so a label centered at
					// (50, 60) becomes a slot centered at (20, 25).
					OrientedRectangle slot = Geometry.translate(labelBox, -(srcBounds.getX() + srcBounds.getWidth() * 0.5), -(srcBounds.getY() + srcBounds
							.getHeight() * 0.5));
					slots.add(new ChildNode(slot, l, labelParameters != null ? labelParameters.get2(l) : null));
				}
				// Every edge gets an array, which is empty when it has no labels or all of them
				// are ignored.
				edgeSlotMapping.put2(e, slots.toArray(new ChildNode[slots.size()]));
			}
		}
		ValueMap2<NodeLabel, Boolean> ignoredNodeLabels = graph.getDataProvider().getMapping(IGNORED_NODE_LABELS_KEY);
		if (nodeSlotKeys == null && isComputeNodeLabelSlots()) {
			nodeSlotMapping = graph.createNodeMapping(ChildNode[].class, null);
			graph.getDataProvider().setNodeMapping(ChildNode[].class, NODE_SLOTS_KEY, nodeSlotMapping);
			for (Node n : graph.getNodes()) {
				BoundsRect nBounds = n.getBounds();
				NodeLabel[] labels = CollectionUtils2.toArray(NodeLabel.class, CollectionUtils2.collectIterable(NodeLabel.class, n.getLabels()));
				ArrayList<ChildNode> slots = new ArrayList<ChildNode>(labels.length);
				for (int i = 0; i < labels.length; i++) {
					if (ignoredNodeLabels != null && Boolean.TRUE.equals(ignoredNodeLabels.get2(labels[i])))
						continue;
					OrientedRectangle layoutBox = new OrientedRectangle(labels[i].getLayoutBox());
					if (isFlipNodeLabels()) {
						Point center = layoutBox.getCenter();
						layoutBox.setUp(0, -1);
						layoutBox.setCenter(center);
					}
					// Same translation as for edge labels, but by the center of the label's own
					// node.
					OrientedRectangle slot = Geometry.translate(layoutBox, -(nBounds.getX() + nBounds.getWidth() * 0.5), -(nBounds.getY() + nBounds
							.getHeight() * 0.5));
					slots.add(new ChildNode(slot, labels[i], (LabelParameters)null));
				}
				// Every node gets an array, possibly empty. Ignored labels have no entry in it.
				nodeSlotMapping.put2(n, slots.toArray(new ChildNode[slots.size()]));
			}
		}
	}

	/** Clears the edge- and node-label slots. */
	private void clearSlots(Graph graph) {
		// Only mappings created in computeSlots are removed and disposed. Resetting the fields
		// keeps the next run from disposing them again.
		if (edgeSlotMapping != null) {
			graph.getDataProvider().removeMapping(EDGE_SLOTS_KEY);
			graph.disposeEdgeMapping(edgeSlotMapping);
			edgeSlotMapping = null;
		}
		if (nodeSlotMapping != null) {
			graph.getDataProvider().removeMapping(NODE_SLOTS_KEY);
			graph.disposeNodeMapping(nodeSlotMapping);
			nodeSlotMapping = null;
		}
	}

	/** Applies each slot to the label it belongs to, skipping ignored labels. */
	private void applySlots(Graph graph) {
		ValueMap2<Edge, ChildNode[]> edgeSlotKeys = graph.getDataProvider().getMapping(EDGE_SLOTS_KEY);
		ValueMap2<Node, ChildNode[]> nodeSlotKeys = graph.getDataProvider().getMapping(NODE_SLOTS_KEY);
		// Nothing is applied unless at least one slot mapping is registered and at least one apply
		// flag is set.
		if (edgeSlotKeys == null && nodeSlotKeys == null)
			return;
		if (!isApplyNodeSlots() && !isApplyNodeLabelSlots())
			return;
		ValueMap2<Label, Boolean> ignoredEdgeLabels = graph.getDataProvider().getMapping(IGNORED_EDGE_LABELS_KEY);
		ValueMap2<NodeLabel, Boolean> ignoredNodeLabels = graph.getDataProvider().getMapping(IGNORED_NODE_LABELS_KEY);
		for (Node n : graph.getNodes()) {
			if (nodeSlotKeys != null && isApplyNodeLabelSlots()) {
				ChildNode[] slotKeys = nodeSlotKeys.get2(n);
				if (slotKeys != null)
				for (ChildNode slot : slotKeys) {
					Object owner = slot.getOwner();
					NodeLabel nl = owner instanceof NodeLabel ? (NodeLabel)owner : null;
					// Skips slots whose owner is not a NodeLabel of this node, so a slot never
					// moves another node's label.
					if ((nl != null ? nl.getOwner() : null) != n)
						continue;
					Boolean ole = (ignoredNodeLabels != null ? ignoredNodeLabels.get2(nl) : null);
					if (ole != null && ole.booleanValue())
						continue;
					applyNodeLabelSlot(n, nl, slot);
				}
			}
			if (edgeSlotKeys != null && isApplyNodeSlots()) {
				// If an edge is reached from more than one node, it gets the same box each time,
				// because the translation always uses its source node.
				Edge e = n.getFirstEdge();
				while (e != null) {
					ChildNode[] slotKeys = edgeSlotKeys.get2(e);
					if (slotKeys != null)
					for (ChildNode slot : slotKeys) {
						Object owner = slot.getOwner();
						Label l = owner instanceof Label ? (Label)owner : null;
						// Skips slots whose owner is not a label of this edge.
						if ((l != null ? l.getEdge() : null) != e)
							continue;
						Boolean ole = (ignoredEdgeLabels != null ? ignoredEdgeLabels.get2(l) : null);
						if (ole != null && ole.booleanValue())
							continue;
						applyEdgeSlot(e, l, slot);
					}
					e = e.getNextEdge();
				}
			}
		}
	}

	/**
	 * Gives an edge label the corresponding slot's bounds. In case isNodeSlotsCentered() is true, the slot is translated
	 * by the center of the edge's source node.
	 */
	private void applyEdgeSlot(Edge e, Label l, ChildNode slot) {
		OrientedRectangle slotBox = slot.getBox();
		BoundsRect bb = e.getSource().getBounds();
		// Without this flag the stored box is set unchanged. A computed slot then stays relative
		// to the node center rather than being placed in graph coordinates.
		if (isNodeSlotsCentered())
			slotBox = Geometry.translate(slotBox, bb.getX() + bb.getWidth() * 0.5, bb.getY() + bb.getHeight() * 0.5);
		l.setBox(slotBox);
	}

	/**
	 * Gives a node label its corresponding slot's bounds. In case isNodeLabelSlotsCentered() is true, the slot is
	 * translated by the center of the owning node.
	 */
	private void applyNodeLabelSlot(Node n, NodeLabel nl, ChildNode slot) {
		BoundsRect bb = n.getBounds();
		OrientedRectangle slotBox = slot.getBox();
		if (isNodeLabelSlotsCentered())
			slotBox = Geometry.translate(slotBox, bb.getX() + bb.getWidth() * 0.5, bb.getY() + bb.getHeight() * 0.5);
		nl.setLayoutBox(slotBox);
	}

	/** Specifies whether edge label slots are applied to their labels. */
	public final boolean isApplyNodeSlots() {
		return applyNodeSlots;
	}

	public final void setApplyNodeSlots(boolean value) {
		applyNodeSlots = value;
	}

	/** Specifies whether edge label slots are translated by the center of the edge's source node when applied. */
	public final boolean isNodeSlotsCentered() {
		return nodeSlotsCentered;
	}

	public final void setNodeSlotsCentered(boolean value) {
		nodeSlotsCentered = value;
	}

	/** Specifies whether node label slots are applied to their labels. */
	public final boolean isApplyNodeLabelSlots() {
		return applyNodeLabelSlots;
	}

	public final void setApplyNodeLabelSlots(boolean value) {
		applyNodeLabelSlots = value;
	}

	/** Specifies whether node label slots are translated by the center of the label's owner node when applied. */
	public final boolean isNodeLabelSlotsCentered() {
		return nodeLabelSlotsCentered;
	}

	public final void setNodeLabelSlotsCentered(boolean value) {
		nodeLabelSlotsCentered = value;
	}

	/** Specifies whether slots for node labels should be generated. */
	public final boolean isComputeNodeLabelSlots() {
		return computeNodeLabelSlots;
	}

	public final void setComputeNodeLabelSlots(boolean value) {
		computeNodeLabelSlots = value;
	}

	/** Specifies whether slots for edge labels should be generated. */
	public final boolean isComputeEdgeSlots() {
		return computeEdgeSlots;
	}

	public final void setComputeEdgeSlots(boolean value) {
		computeEdgeSlots = value;
	}

	/** DefaultValueProperty key that specifies edge label slots. */
	@Nonnull @Deprecated @ApiMarker public static final DefaultValueProperty<ChildNode[]> EDGE_SLOTS_KEY = LayoutDataKeys.edgeLabelLayout;

	/** Key that specifies node label slots. */
	@Nonnull @Deprecated @ApiMarker public static final NamedKey<ChildNode[]> NODE_SLOTS_KEY = LayoutDataKeys.nodeLabelLayout;

	/** The label layouts of the edges and of the nodes, under the names the orientation stage uses. */
	@Nonnull public static final DefaultValueProperty<ChildNode[]> EDGE_BENDS = EDGE_SLOTS_KEY;
	@Nonnull public static final NamedKey<ChildNode[]> NODE_CHILD_NODES = NODE_SLOTS_KEY;
	/** The label layouts of the edges and of the nodes under the names their other callers use. */
	@Nonnull public static final DefaultValueProperty<ChildNode[]> EDGE_LABEL_LAYOUTS_KEY = EDGE_SLOTS_KEY;
	@Nonnull public static final DefaultValueProperty<ChildNode[]> EDGE_LABELS = EDGE_SLOTS_KEY;
	@Nonnull public static final DefaultValueProperty<ChildNode[]> EDGE_LABELS_KEY = EDGE_SLOTS_KEY;
	@Nonnull public static final NamedKey<ChildNode[]> NODE_LABELS = NODE_SLOTS_KEY;
	@Nonnull public static final DefaultValueProperty<ChildNode[]> BENDS = EDGE_SLOTS_KEY;
	@Nonnull public static final DefaultValueProperty<ChildNode[]> BUNDLES = EDGE_SLOTS_KEY;
	@Nonnull public static final DefaultValueProperty<ChildNode[]> LABEL_CHILDREN = EDGE_SLOTS_KEY;
	@Nonnull public static final NamedKey<ChildNode[]> CHILD_NODES = NODE_SLOTS_KEY;

	/** Declares node labels as ignored. */
	@Nonnull @Deprecated @ApiMarker public static final OptionalProperty<Boolean> IGNORED_NODE_LABELS_KEY = LayoutDataKeys.ignoredNodeLabels;
	@Nonnull public static final OptionalProperty<Boolean> HIDDEN_KEY = IGNORED_NODE_LABELS_KEY;

	/** Declares edge labels as ignored. */
	@Nonnull @Deprecated @ApiMarker public static final NamedKey<Boolean> IGNORED_EDGE_LABELS_KEY = LayoutDataKeys.ignoredEdgeLabels;

	/**
	 * Whether the edge labels get slots, so that they are put back after the core layout (the
	 * edge-slot flags of {@link #configure}). The slots are put back around the source node's
	 * center, so a label keeps its place relative to that node.
	 */
	public final void setLabelAware(boolean value) {
		setComputeEdgeSlots(value);
		setApplyNodeSlots(value);
		setNodeSlotsCentered(value);
	}

	/** Whether the node labels get slots computed (the node-label flag of {@link #configure}). */
	public final void setSplitEdges(boolean value) {
		setComputeNodeLabelSlots(value);
	}

	/**
	 * Edge labels whose box is longer than this get no slot, so the core layout may place them
	 * anew. No limit by default.
	 */
	public final double getMaxLabelLength() {
		return maxLabelLength;
	}

	public final void setMaxLabelLength(double value) {
		maxLabelLength = value;
	}

	/**
	 * If false, edge labels whose box overlaps a node get no slot, so the core layout may place
	 * them anew. True by default.
	 */
	public final boolean isAllowOverlaps() {
		return allowOverlaps;
	}

	public final void setAllowOverlaps(boolean value) {
		allowOverlaps = value;
	}

	/** Whether an edge label gets a slot under getMaxLabelLength and isAllowOverlaps. */
	private boolean isSlotted(Graph graph, Label l) {
		if (l.getBox().getWidth() > getMaxLabelLength())
			return false;
		if (!isAllowOverlaps()) {
			for (Node n : graph.getNodes()) {
				BoundsRect b = n.getBounds();
				if (OrientedRectangles.intersects(l.getBox(), new OrientedRectangle(b.getX(), b.getY() + b.getHeight(), b.getWidth(), b.getHeight()), 0))
					return false;
			}
		}
		return true;
	}

	/** The edge label layouts (the edge slots), under the name curve routing checks. */
	@Nonnull public static final DefaultValueProperty<ChildNode[]> SOURCE_LABEL_KEY = EDGE_SLOTS_KEY;
	/** The node label layouts (the node label slots), under the name curve routing checks. */
	@Nonnull public static final NamedKey<ChildNode[]> TARGET_LABEL_KEY = NODE_SLOTS_KEY;
	/** The ignored edge labels: curve routing marks the labels of curved edges here. */
	@Nonnull public static final NamedKey<Boolean> CURVED_LABEL_KEY = IGNORED_EDGE_LABELS_KEY;

	/** Enables the layouter for the requested kinds of slots, or disables it if none is requested. */
	@Deprecated @ApiMarker public static void configure(EdgeStyleKeys layouter, boolean edgeSlots, boolean nodeLabelSlots) {
		// Requesting neither kind only disables the layouter and leaves every other flag
		// unchanged.
		if (!edgeSlots && !nodeLabelSlots) {
			layouter.setEnabled(false);
			return;
		}
		layouter.setEnabled(true);
		// The node-label apply flag and both centering flags are not touched here.
		layouter.setComputeEdgeSlots(edgeSlots);
		layouter.setApplyNodeSlots(edgeSlots);
		layouter.setComputeNodeLabelSlots(nodeLabelSlots);
	}
}
