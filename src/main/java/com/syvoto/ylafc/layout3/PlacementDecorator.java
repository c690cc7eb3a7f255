/*
 * Wraps another OrderingStage so that the first node of the output graph is laid out separately.
 * That node is taken out with its edges while the delegate builds the rest, then placed on the
 * rectangle the Router computes around the remaining nodes. prepare, build and finish must run in
 * that order, because finish removes the node remembered by build. Optional per-node data is
 * exposed on the output graph under LayoutDefaults.NODE_TYPE_KEY only while build runs.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Router;
import com.syvoto.ylafc.layout3.LayoutContext2.Flags;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

class PlacementDecorator extends OrderingStage {
    private final OrderingStage delegate;
    /**
     * When null, build registers no data provider.
     */
    private ValueMap2<Node, Object> nodeData;
    private Node currentNode;
    private final Router placer;

    PlacementDecorator(OrderingStage delegate, Router placer) {
        this.delegate = delegate;
        this.placer = placer;
    }

    final void setNodeData(ValueMap2<Node, Object> nodeData) {
        this.nodeData = nodeData;
    }

    @Override
    void prepare(ProxyNodeLayouter layouter, Graph input) {
        delegate.prepare(layouter, input);
        super.prepare(layouter, input);
    }

    @Override
    void finish(ProxyNodeLayouter layouter, Graph input, Graph output) {
        // The node remembered by build is taken out again, so the delegate's finish sees the graph
        // without it, as in build.
        final GraphEditor removal = new GraphEditor(output);
        removal.removeNodeWithEdges(this.currentNode);
        delegate.finish(layouter, input, output);
        removal.clear();
        super.finish(layouter, input, output);
    }

    @Override
    protected void build(Graph output) {
        if (this.nodeData != null) applyNodeData(output);
        final GraphEditor removal = new GraphEditor(output);
        // The first output node is removed before delegate.build, so both the delegate and the
        // node list given to route see the graph without it.
        this.currentNode = output.getNodes().first2();
        removal.removeNodeWithEdges(this.currentNode);
        delegate.build(output);
        final Rectangle box = this.placer.route(output, this.currentNode, CollectionUtils2.collect(Node.class, output.getNodes()));
        removal.clear();
        this.currentNode.getLayout().setLocation(box.x, box.y);
        this.currentNode.getLayout().setSize(Geometry.width(box), Geometry.height(box));
        if (this.nodeData != null) clearNodeData(output);
    }

    private void applyNodeData(final Graph output) {
        // Each entry is looked up through originalOf(node), so an output node gets the value of
        // its origin node, or null by default.
        final ValueMap2<Node, Object> stored = ValueMaps.withDefault(Object.class, null);
        output.getDataRegistry().addDataProvider(Object.class, LayoutDefaults.NODE_TYPE_KEY, stored);
        for (Node node : output.getNodes()) {
            final Node origin = originalOf(node);
            stored.put2(node, this.nodeData.get2(origin));
            if (Flags.DEBUG) break;
        }
    }

    private void clearNodeData(Graph output) {
        output.getDataRegistry().removeDataProvider((TypedKey) LayoutDefaults.NODE_TYPE_KEY);
    }
}
