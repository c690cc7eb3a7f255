/*
 * Lays out marked edges whose target node the graph allows: it flags them in a boolean edge map
 * and runs a label placement stage with that map installed under the stage's key, restoring any
 * earlier mapping afterwards. When constructed with enabled set, it also runs a port configuration
 * pass over those edges' labels and copies each placed label box into the matching child node.
 */
package com.syvoto.ylafc.routing;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing4.LabelPlacementStage;
import com.syvoto.ylafc.labeling.PortConfig;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

class OrientationStage extends AbstractLayouter {
	private final boolean enabled;

	private boolean isParallelLabeling() {
		return this.enabled;
	}

	public OrientationStage(final boolean enabled) {
		super(null);
		this.enabled = enabled;
	}

	@Override
	protected void doLayout(final Graph graph) {

		final NodeList<Edge> markedEdges = new NodeList<Edge>();
		// core defaults to false, so only the collected edges read true during label placement.
		final ValueMap2<Edge, Boolean> core = ValueMaps.forEdges(Boolean.class, false);

		final GraphEditor ge = new GraphEditor(graph);
		for (final Edge e : graph.getEdges()) {
			if (e.isMarked()) {
				// The edge's target is the node checked against isAllowed.
				final Node src = e.getTarget();
				if (graph.isAllowed(src)) {
					markedEdges.add(e);
					core.put2(e, true);

					ge.addEdge(e);
				}
			}
		}

		notifyListener(graph);

		// With no qualifying edges, nothing beyond the listener notification runs.
		if (markedEdges.count != 0) {
			ge.clear();

			// run the label placement with the marked edges as its temporary input mapping
			final ValueMap2<Edge, Boolean> prevCore = graph.getValues().lookup(LabelPlacementStage.KEY);
			graph.getValues().setMapping(Boolean.class, LabelPlacementStage.KEY, core);
			final LabelPlacementStage labelPlacement = new LabelPlacementStage(null);
			labelPlacement.run(graph);

			// The temporary mapping is removed in every case, and a previous mapping is put back
			// only when lookup returned one.
			graph.getValues().removeMapping((TypedKey) LabelPlacementStage.KEY);
			if (prevCore != null) {
				graph.getValues().setMapping(Boolean.class, LabelPlacementStage.KEY, prevCore);
			}

			if (this.isParallelLabeling()) {
				final ValueMap2<Label, Boolean> dummy = ValueMaps.withDefault(Boolean.class, false);

				final Map<Label, ChildNode> children = new HashMap<Label, ChildNode>();
				final ValueMap2<Edge, ChildNode[]> labelChildren = graph.getValues().lookup(EdgeStyleKeys.LABEL_CHILDREN);
				for (final Edge e : markedEdges) {
					Label[] labels = CollectionUtils.toArray(Label.class, e.getLabels());
					ChildNode[] nodes = labelChildren != null ? labelChildren.get2(e) : null;
					// Labels and child nodes are paired by index; labels past the end of the child
					// array get no entry in children.
					for (int i = 0; i < labels.length; i++) {
						dummy.put2(labels[i], true);
						if (nodes != null && nodes.length > i) {
							children.put(labels[i], nodes[i]);
						}
					}
				}

				final PortConfig parallelLabeling = new PortConfig();
				parallelLabeling.setDuration(Duration.ZERO);
				// dummy is true only for labels of the collected edges, and the pass runs with a
				// zero duration setting.
				parallelLabeling.layout(graph, ValueMap2.constant(false), dummy);

				if (labelChildren != null) {
					for (final Map.Entry<Label, ChildNode> entry : children.entrySet()) {
						final Label l = entry.getKey();
						final ChildNode cn = entry.getValue();
						// Bounds are copied after the pass, so each child node takes its label's
						// box as placed.
						cn.setBounds(new OrientedRectangle(l.getBox()));
					}
				}
			}
		}
	}
}
