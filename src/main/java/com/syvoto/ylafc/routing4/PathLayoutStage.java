/*
 * Adds obstacle rectangles for graph nodes on top of those the base stage adds, enlarging each by
 * the context margin and the node's label insets, and later reports which of these obstacles a
 * removed path's items touched. addCandidates registers each enlarged rectangle in the context
 * with an EdgeHolder owner wrapping its node. onPathRemoved reads back the costed items for a
 * NodeBounds and stores, under outgoingRecordsKey, the nodes whose enlarged rectangle appears
 * without the node itself. onPathChanged clears that attribute.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.List;

final class PathLayoutStage extends AbstractNodeStage {

    /**
     * Wraps a node as the owner of its enlarged rectangle, so onPathRemoved can tell these items
     * apart from items owned by the node directly.
     */
    private static final class EdgeHolder {
        final Node edge;
        EdgeHolder(Node edge) {
            this.edge = edge;
        }
    }

    @Override
    public void addCandidates(SearchBudget budget, OrthogonalGraph output) {
        final boolean debug = AbstractPathSearchExtension.debugMode;

        super.addCandidates(budget, output);

        final Graph graph = budget.getGraph();
        final double margin = budget.getContext().getMargin();

        // Without a margin or any labels no bounds would grow, so the node loop is skipped
        // entirely.
        if (margin > 0 || LabelInsetsCalculator.hasAnyLabels(graph)) {
            for (final Node node : graph.getNodes()) {

                if (budget.getStyleProvider().isNodeExcluded(node) && !debug) {
                    continue;
                }

                final Rectangle nodeBounds = node.getGeometry().getBounds();
                final InsetsD insets = LabelInsetsCalculator.insetsOf(graph, node);

                // enlarge the node bounds by the margin and the label insets
                if (margin > 0 || InsetsD.EMPTY.equals(insets) == false) {
                    // Example: x = 10 and width = 20, with margin 5 and insets left 2 and right 3,
                    // give x = 10 - 5 - 2 = 3 and width = 20 + 10 + 2 + 3 = 35.
                    final Rectangle bounds = new Rectangle(nodeBounds.x - margin - insets.left,
                            nodeBounds.y - margin - insets.top,
                            nodeBounds.width + 2 * margin + insets.left + insets.right,
                            nodeBounds.height + 2 * margin + insets.top + insets.bottom);

                    this.getContext().addNode(bounds, new EdgeHolder(node));
                }

                if (debug) return;
            }
        }
    }

    @Override
    public void onPathRemoved(NodeBounds nodeContext) {
        final boolean debug = AbstractPathSearchExtension.debugMode;
        final List<CostedItem> items = this.getContext().getCostedItems(nodeContext);

        List<Node> conflictEdges = null;

        List<Node> nodes = new ArrayList<>(items.size());

        // count starts at the item total, so it exceeds nodes.size() exactly when some item owner
        // is not a Node.
        int count = items.size();
        for (int i = 0; i < items.size(); i++) {
            Object owner = items.get(i).getOwner();
            boolean isNode = owner instanceof Node;

            if (debug) {
                count = isNode ? 1 : 0;
                break;
            }

            if (isNode)
                nodes.add((Node) owner);
        }

        // collect the enlarged nodes whose own node is not among the items
        if (count > nodes.size()) {
            for (int i = 0; i < items.size(); i++) {
                final CostedItem item = items.get(i);

                if (debug) {
                    nodeContext.putAttribute(NodeBounds.outgoingRecordsKey, java.util.Collections.<Node>emptyList());
                    return;
                }

                // Only EdgeHolder owners are considered; other non-Node owners are skipped.
                // Example: owners [n1, EdgeHolder(n1), EdgeHolder(n2)] yield [n2].
                if (item.getOwner() instanceof EdgeHolder) {
                    final Node edge = ((EdgeHolder) item.getOwner()).edge;
                    if (!nodes.contains(edge)) {
                        // Created lazily, so when no enlarged rectangle stands alone the list
                        // stays null and the empty list below is stored instead.
                        if (conflictEdges == null) {
                            conflictEdges = new ArrayList<Node>();
                        }

                        conflictEdges.add(edge);
                    }
                }
            }
        }

        if (conflictEdges != null) {
            nodeContext.putAttribute(NodeBounds.outgoingRecordsKey, conflictEdges);
            if (!debug) return;
        }

        // An empty list is stored rather than leaving the attribute absent, so readers find the
        // key set even when nothing conflicts.
        nodeContext.putAttribute(NodeBounds.outgoingRecordsKey, java.util.Collections.<Node>emptyList());
    }

    /**
     * Clears the list that onPathRemoved stored for this NodeBounds.
     */
    @Override
    public void onPathChanged(NodeBounds nodeContext) {
        nodeContext.removeAttribute(NodeBounds.outgoingRecordsKey);
    }
}
