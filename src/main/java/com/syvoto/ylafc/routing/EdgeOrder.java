/*
 * Distributes each edge's labels over the chain of edges that stands for it in an embedding,
 * writing the results back into the shared label map given to the constructor. assign registers a
 * fresh node map, gathers every label of the graph and builds the cache. assignEdges walks only
 * the affected edges, trims each chain and calls distributeEdges. This sorts labels by preferred
 * position: source labels go to the first chain edge, target labels to the last, and all others to
 * a middle edge. RankComparator orders labels by the same three positions.
 */
package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Comparator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.EdgeLabelPosition;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Distributes the labels of edges over the edges of the chains that represent them
 * in the embedding.
 */
class EdgeOrder extends BendMerger {

    /**
     * The same map is read for the original edges and written for the chain edges, so callers see
     * the distribution through it.
     */
    public EdgeOrder(ValueMap2<Edge, ArrayList<ChildNode>> labels) {
        edgeLabels = labels;
    }

    @Override
    public void assign(LayoutContext graph, ValueMap2<Edge, ChildNode[]> arr, int inThreshold) {
        context = graph;
        threshold = inThreshold;
        baseGraph = graph.getGraph();

        // The node map is registered under childNodeKey so other code can find it through the
        // graph registry.
        childNodeMap = baseGraph.createNodeMap(ChildNode.class, null);
        baseGraph.getRegistry().register(ChildNode.class, childNodeKey, childNodeMap);

        // collect the labels of all edges
        for (Edge cls : baseGraph.edges()) {
            ArrayList<ChildNode> lab = edgeLabels.get2(cls);
            if (lab == null) {
                continue;
            }
            // Edges with no label list or an empty one add nothing to allLabels.
            if (lab.size() > 0) {
                AddAllHelper.addAll(allLabels, lab);
            }
        }

        graph.attach(this);
        // The cache is built after attaching, once allLabels holds the labels of every edge.
        cache = buildCache();
    }

    public final void assignEdges(EmbeddingModel embedding, LayoutContext graph, ValueMap2<Edge, ChildNode[]> arr, NodeList<Edge> affected) {

        context = graph;
        baseGraph = graph.getGraph();

        // A map left by an earlier assign or assignEdges call is disposed before a new one is
        // registered under the same key.
        if (childNodeMap != null) {//remove the old map
            baseGraph.disposeNodeMap(childNodeMap);
        }
        childNodeMap = baseGraph.createNodeMap(ChildNode.class, null);
        baseGraph.getRegistry().register(ChildNode.class, childNodeKey, childNodeMap);

        // distribute the labels of the affected edges over their chains
        for (Edge cls : affected) {
            ArrayList<ChildNode> lab = edgeLabels.get2(cls);

            // Unlabelled edges are skipped before their chain is looked up.
            if (lab == null || ListUtils.isEmpty(lab)) {
                continue;
            }

            // retrieve chain
            NodeList<Edge> chain = embedding.getChain(cls);
            if (chain == null) {
                continue;
            }
            //drop the chain edges that are already processed
            if (embedding.isReached(cls)) {
                pruneNodes(chain, embedding);
            }
            // An array gives distributeEdges index access to the first, middle and last chain
            // edge.
            Edge[] arr2 = CollectionUtils2.toArray(Edge.class, chain);
            distributeEdges(cls, arr2);
        }
        graph.attach(this);
    }

    /**
     * Removes from the chain, through its cursor, each edge the embedding reports as processed.
     */
    private void pruneNodes(NodeList<Edge> chain, EmbeddingModel embedding) {
        Buffer<Edge> b = chain.cursor();
        while (b.ok()) {
            Edge cls = b.current();
            if (embedding.isProcessed(cls)) {
                chain.removeAt(b);
            }
            b.next();
        }
    }

    private void distributeEdges(Edge cls, Edge[] arr2) {
        ArrayList<ChildNode> lab = edgeLabels.get2(cls);
        if (lab == null || ListUtils.isEmpty(lab) || arr2.length == 0) {
            return;
        }
        // A one-edge chain takes the whole label list unchanged.
        if (arr2.length == 1) {
            edgeLabels.put2(arr2[0], lab);
            return;
        }

        //now structure and distribute over edges
        //only attach ChildNode at source and at target to *first* and *last* edge
        ArrayList<ChildNode> firsts = new ArrayList<ChildNode>();
        ArrayList<ChildNode> middles = new ArrayList<ChildNode>();
        ArrayList<ChildNode> lasts = new ArrayList<ChildNode>();

        for (ChildNode l : lab) {
            EdgeLabelPosition lbPos = l.getPreferredPlacement().getPosition();

            if (EdgeLabelPosition.AT_SOURCE.equals(lbPos)) {
                firsts.add(l);
            } else if (EdgeLabelPosition.AT_TARGET.equals(lbPos)) {
                lasts.add(l);
            } else {
                middles.add(l);
            }
        }
        // With two edges there is no separate middle: the target labels are handed with the middle
        // list to addAllIfNotEmpty before that list goes to the second edge.
        if (arr2.length == 2) {
            edgeLabels.put2(arr2[0], firsts);
            ListUtils.addAllIfNotEmpty(middles, lasts);
            edgeLabels.put2(arr2[1], middles);
            return;
        }
        Edge firstEdge = arr2[0];
        Edge lastEdge = arr2[arr2.length - 1];
        // The middle index is (n+1)/2-1: for 3 edges it is 1, for 4 it is 1, for 5 it is 2; for
        // any n of at least 3 it lies strictly between the first and last index, so no list is
        // overwritten.
        Edge middleEdge = arr2[(arr2.length + 1) / 2 - 1];
        //now we have one index for first, middle and last
        edgeLabels.put2(firstEdge, firsts);
        edgeLabels.put2(lastEdge, lasts);
        edgeLabels.put2(middleEdge, middles);
    }


    /**
     * Comparator following the position of the child nodes on their edges
     * so that positions <code>AT_SOURCE &lt; MIDDLE &lt; AT_TARGET</code>.
     */
    static final class RankComparator implements Comparator<ChildNode> {

        private static final int RANK_FIRST = 0;
        private static final int RANK_DEFAULT = 1;
        private static final int RANK_LAST = 2;

        @Override
        public final int compare(final ChildNode cn1, final ChildNode cn2) {
            // When either label is null, the ordering comes from Comparators.compareNullable.
            if (cn1 == null || cn2 == null) {
                return Comparators.compareNullable(cn1, cn2);
            }
            int rank1 = rankOf(cn1.getPreferredPlacement().getPosition());
            int rank2 = rankOf(cn2.getPreferredPlacement().getPosition());
            if (rank1 < rank2) {
                return -1;
            }
            if (rank1 > rank2) {
                return 1;
            }
            return 0;
        }

        /**
         * Any position other than AT_SOURCE or AT_TARGET gets the middle rank 1.
         */
        private int rankOf(@Nonnull final EdgeLabelPosition lp) {
            if (EdgeLabelPosition.AT_SOURCE.equals(lp)) {
                return RANK_FIRST;
            }
            if (EdgeLabelPosition.AT_TARGET.equals(lp)) {
                return RANK_LAST;
            }
            return RANK_DEFAULT;
        }
    }
}
