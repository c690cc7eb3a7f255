/*
 * Lays out a tree as a balloon around an anchor node using a placement layout, as the stage
 * returned by newStep. CircleStage.build finds the anchor through the owning stage and saves each
 * node's size in a temporary node map. It then enlarges every node to a square that holds it in
 * any rotation, runs the layout and shrinks the nodes back around their new centers. The map must
 * outlive the restore step, which reads it, and is disposed only afterwards.
 */
package com.syvoto.ylafc.layout3;

import java.util.Comparator;
import java.util.Iterator;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.LayoutUtils;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.placement.GraphDataConfigurator;
import com.syvoto.ylafc.layout.placement.PlacementLayout;
import com.syvoto.ylafc.layout.placement.PlacementPreset;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Tree substructure stage of the remaining tree styles: a balloon drawing around the anchor node.
 * Lays out the tree with a placement layout while treating every node as a rotation-proof
 * square.
 */
class DefaultPlacementStage extends PlacementStageBase {
    private static final double SQRT_2 = Math.sqrt(2.0);

    DefaultPlacementStage(NodeList<Node> rootNodes, Graph rootGraph, double spacing, double spacing2, boolean hasBuckets) {
        super(rootNodes, rootGraph, spacing, spacing2, hasBuckets);
    }

    @Override
    OrderingStage newStep() {
        return new CircleStage(this);
    }

    static class CircleStage extends OrderingStage {
        private final DefaultPlacementStage owner;

        @Override
        protected void build(Graph graph) {
            Node root = this.owner.findAnchor(graph, this);
            ValueMap2<Node, SizeD> originalSizes = graph.createNodeMap(SizeD.class, new SizeD());
            this.inflateNodes(graph, originalSizes);
            PlacementPreset preset = new PlacementPreset(null);
            // The owner's minimum horizontal gap becomes the preset spacing and its minimum
            // vertical gap the preset distance.
            preset.setSpacing(this.owner.minGapHorizontal);
            preset.setDistance(this.owner.minGapVertical);
            PlacementLayout layout = new PlacementLayout();
            layout.setPreset(preset);
            GraphDataConfigurator dataConfig = LayoutUtils.createDataConfigurator(layout, graph);
            // The anchor is handed to the layout through the configurator's dummy-node items.
            dataConfig.getDummyNodes().getItems().add(root);
            // Edges at a node are ordered by ascending weight.
            dataConfig.getSorter().getNodeEdgeComparator().setValue((Comparator<Edge>) (first, second) -> Comparators.compareDoubles(first.getWeight(), second.getWeight()));
            LayoutUtils.runLayoutScoped(graph, layout, dataConfig);
            // Restoring has to come before disposeNodeMap, since it reads the saved sizes from the
            // map.
            this.restoreNodes(graph, originalSizes);
            graph.disposeNodeMap(originalSizes);
        }

        // turns each node into a square large enough to hold it in any rotation, keeping its center
        private void inflateNodes(Graph graph, ValueMap2<Node, SizeD> originalSizes) {
            boolean skip = LayoutContext2.Flags.skip;
            Iterator it = graph.getNodes().iterator();

            while(it.hasNext()) {
                Node n = (Node)it.next();
                originalSizes.put2(n, new SizeD(n.getLayout().getWidth(), n.getLayout().getHeight()));
                // The center is read before resizing so that setCenter keeps the node in place
                // while it grows.
                Point nCenter = n.getLayout().getCenter();
                // A 30 by 40 node becomes a square of side 40·√2 ≈ 56.6, which is larger than its
                // diagonal of 50, so the node fits inside the square at any angle.
                double r = Math.max(n.getLayout().getWidth(), n.getLayout().getHeight()) * DefaultPlacementStage.SQRT_2;
                n.getLayout().setSize(r, r);
                n.getLayout().setCenter(nCenter.x, nCenter.y);
                if (skip) {
                    break;
                }
            }

        }

        private void restoreNodes(Graph graph, ValueMap2<Node, SizeD> originalSizes) {
            boolean skip = LayoutContext2.Flags.skip;
            Iterator it = graph.getNodes().iterator();

            while(it.hasNext()) {
                Node n = (Node)it.next();
                // The center comes from the layout result, so each node shrinks back around the
                // spot where the layout placed it.
                Point nCenter = n.getLayout().getCenter();
                SizeD d = originalSizes.get2(n);
                n.getLayout().setSize(d.width, d.height);
                n.getLayout().setCenter(nCenter.x, nCenter.y);
                if (skip) {
                    break;
                }
            }

        }

        CircleStage(DefaultPlacementStage owner) {
            this.owner = owner;
        }
    }
}
