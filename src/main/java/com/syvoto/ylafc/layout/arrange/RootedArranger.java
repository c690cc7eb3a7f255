/*
 * Specializes ComponentArranger so that its ordering stage lays out each graph as a rooted tree.
 * The stage gets a root from the owner's prepareGraph and registers ROOT_KEY as a boolean data key
 * that is true only for that node. It then runs RootedTreeLayout with the owner's distance and
 * spacing and unregisters the key, so the root marker exists only while the tree layout runs.
 */
package com.syvoto.ylafc.layout.arrange;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;

class RootedArranger extends ComponentArranger {
    static final NamedKey<Boolean> ROOT_KEY;

    RootedArranger(NodeList<Node> rootNodes, Graph rootGraph, double spacing, double spacing2, boolean hasBuckets) {
        super(rootNodes, rootGraph, spacing, spacing2, hasBuckets);
    }

    @Override
    OrderingStage createStage() {
        return new RootedStage(this);
    }

    static {
        ROOT_KEY = LayoutDataKeys.radialTreeRoot;
    }

    static class RootedStage extends OrderingStage {
        private final RootedArranger owner;

        @Override
        protected void build(Graph graph) {
            Node root = this.owner.prepareGraph(graph, this);
            graph.getData().register(Boolean.class, RootedArranger.ROOT_KEY, (val) -> {
                return val.equals(root);
            }, (KeyValueSink)null);
            RootedTreeLayout treeLayout = new RootedTreeLayout(this.owner.distance, this.owner.spacing);
            treeLayout.apply(graph);
            graph.getData().unregister((TypedKey)RootedArranger.ROOT_KEY);
        }

        RootedStage(RootedArranger owner) {
            this.owner = owner;
        }
    }
}
