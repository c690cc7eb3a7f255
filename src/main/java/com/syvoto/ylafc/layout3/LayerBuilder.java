/*
 * Splits a graph into layers of nodes and wraps each layer in a layout stage chosen by the
 * configured layout style. SEPARATED_RADIAL gets group mergers, RADIAL and RADIAL_NESTED get
 * nested radial layouts, and any other style gets circular layouts. Layer building goes through a
 * NodeFilter, which answers its node, edge and value queries by delegating back to this stage.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Iterator;

import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

class LayerBuilder extends NodeGroupStage {
    LayerBuilder(LayoutContext3 context, ValueMap2<Node, ProxyNodeLayouter> listenerMap) {
        super(context, listenerMap);

        // The level is read once from the context here, and createStages passes level - 1 to layer
        // building.
        level = context.getLevel();
    }

    @Override
    ArrayList<ProxyNodeLayouter> createStages(Graph g) {
        ProxyNodeLayouter node;
        final LayoutStyle style = config.getLayoutStyle();

        final boolean createsSiblings = style == LayoutStyle.SEPARATED_RADIAL;
        // The edge directedness data is looked up only when sibling groups are created; every
        // other style passes null.
        ValueMap2 radiiProvider = createsSiblings ? g.getDataProviders().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY) : null;

        ArrayList<NodeList<Node>> layers = new NodeFilter(this).buildLayers(g, level - 1, radiiProvider, createsSiblings);
        ArrayList<ProxyNodeLayouter> stages = new ArrayList<ProxyNodeLayouter>(layers.size());
        Iterator<NodeList<Node>> it = ListUtils.iterator(layers);
        while (it.hasNext()) {
            NodeList<Node> nl = it.next();
            if (createsSiblings) {
                node = new NodeGroupMerger(nl, g, this.config);
            } else if (style == LayoutStyle.RADIAL || style == LayoutStyle.RADIAL_NESTED) {
                node = new NestedRadialLayout(nl, g, this.config);
            } else {
                node = new CircularLayout(nl, g, this.config);
            }
            stages.add(node);
            if (LayoutContext2.Flags.STOP_EARLY)
                break;
        }
        return stages;
    }

    @Override
    protected Object keyOf(Node r) {
        // With grouping disabled, every node reports the same NO_KEY instead of the key computed
        // by the superclass.
        if (!config.isGroupingEnabled()) {
            return NO_KEY;
        }
        return super.keyOf(r);
    }

    /**
     * Adapts the owning stage to EdgeFeatures. A node is allowed when it is movable, an edge when
     * both its ends are equivalent, and a node's value is its key.
     */
    private final static class NodeFilter extends EdgeFeatures {
        private final NodeGroupStage owner;

        NodeFilter(NodeGroupStage owner) {
            this.owner = owner;
        }

        @Override
        @Deprecated
        @ApiMarker
        protected boolean isNodeAllowed(Node v) {
            return owner.isMovable(v);
        }

        @Override
        boolean isEdgeAllowed(Node u, Node v) {
            return owner.sameEquivalence(u, v);
        }

        @Override
        @Deprecated
        @ApiMarker
        public Object computeNodeValue(Node v) {
            return owner.keyOf(v);
        }
    }
}
