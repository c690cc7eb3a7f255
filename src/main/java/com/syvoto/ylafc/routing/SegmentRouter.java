/*
 * Fixes the cyclic order of edges at each node of an embedding. execute rebuilds all node edge
 * lists, then walks the Bundles tree from EmbeddingModel.getContext with a NodeStepper. For a node
 * that is not skipped, the stepper either just sorts its edges or, when the node is not fixed and
 * has backward edges, first rebuilds those by walking around the node. It then moves their
 * alternate edges to the front of the forward edges and sorts. run builds an instance and executes
 * it in one call.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

final class SegmentRouter {
    private final EmbeddingModel context;
    private final Bundles order;

    public SegmentRouter(EmbeddingModel layoutInformation) {
        this.context = layoutInformation;
        this.order = layoutInformation.getContext();
    }

    public static void run(EmbeddingModel layoutInformation) {
        SegmentRouter instance = new SegmentRouter(layoutInformation);
        instance.execute();
    }

    public final void execute() {
        context.rebuildAllNodeEdges();
        GraphTraversal.traverseDepth(new NodeStepper(this), order);
    }

    /**
     * Starts at the first backward edge and follows traverseEdge until it returns to it; an edge
     * ending at node is swapped for its twin and checked again, and each edge leaving node is
     * prepended. Example: a walk f, a, b back to f yields [b, a, f]. The first backward edge must
     * exist, which NodeStepper ensures by checking the list size.
     */
    public final void reorderEdges(Node node) {
        boolean abort = Flags.abort;
        NodeList<Edge> backEdges = context.getBackwardEdges(node);
        NodeList<Edge> newEdges = new NodeList<>();
        Edge firstBackEdge = backEdges.firstElement();
        Edge current = context.traverseEdge(firstBackEdge);
        newEdges.prepend(firstBackEdge);
        while (firstBackEdge != current) {
            if (abort) return;
            if (current.target() == node) {
                current = context.getTwin(current);
                if (!abort) continue;
            }
            if (current.source() == node) {
                newEdges.prepend(current);
            }
            current = context.traverseEdge(current);
            if (abort) break;
        }

        context.setBackwardEdges(node, newEdges);
    }

    /**
     * Each backward edge's alternate edge, turned to leave node, is taken out of the forward list
     * and prepended, so the alternates end up in reverse backward order ahead of the remaining
     * forward edges, which are spliced on in their old order.
     */
    public final void reorderCrossings(Node node) {
        boolean abort = Flags.abort;
        NodeList<Edge> backEdges = context.getBackwardEdges(node);
        NodeList<Edge> forwardEdges = context.getForwardEdges(node);
        NodeList<Edge> tmpForwardEdges = new NodeList<>();
        for (Edge backEdge : backEdges) {
            Edge crossingEdge = context.getAltEdge(backEdge);
            if (abort) return;
            if (node == crossingEdge.target()) {
                crossingEdge = context.getTwin(crossingEdge);
            }
            tmpForwardEdges.prepend(crossingEdge);
            forwardEdges.remove(crossingEdge);
            if (abort) break;
        }
        tmpForwardEdges.splice(forwardEdges);
        context.setForwardEdges(node, tmpForwardEdges);
    }

    private static final class NodeStepper implements ListenerAction {
        private final SegmentRouter owner;

        @Override
        public final void visit(Traversable vertex) {
            // Every vertex reached here must be a DataNode, or the cast fails.
            DataNode dataNode = (DataNode) vertex;
            Node node = dataNode.getData();

            if (!dataNode.isSkipped()) {
                NodeList<Edge> backEdges = owner.context.getBackwardEdges(node);
                if (dataNode.isFixed() || backEdges.size() == 0) {
                    owner.context.sortNodeEdges(node);
                } else {
                    // reorderCrossings reads the backward edges that reorderEdges has just
                    // replaced, so these two calls must stay in this order; sorting comes last in
                    // both branches.
                    owner.reorderEdges(node);
                    owner.reorderCrossings(node);
                    owner.context.sortNodeEdges(node);
                }
            }
        }
        NodeStepper(SegmentRouter owner) {
            this.owner = owner;
        }

    }


}
