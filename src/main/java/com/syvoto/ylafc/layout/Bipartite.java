package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Caches;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Determines whether a given {@link Graph} is a bipartite graph.
 *
 * Graphs are considered bipartite if their {@link Node}s can be split into two sets such that every edge connects
 * nodes of different sets.
 * <br>
 * An <b>important</b> difference between this implementation and the standard definition of a bipartite graph is, that this implementation
 * considers a graph without any nodes as bipartite.
 */
@Deprecated
@ApiMarker
public final class Bipartite {

    /**
     * The markers are compared with ==, so their identity matters, not their text.
     */
    @Nonnull
    private static final Object redMarker = "RED";

    @Nonnull
    private static final Object blueMarker = "BLUE";

    private Bipartite() {
    }

    /**
     * Determines whether or not a {@link Graph} is bipartite.
     *
     * @param graph The {@link Graph} to check.
     * @return {@code true}, if the <code>graph</code> is bipartite, {@code false} otherwise.
     */
    public static boolean isBipartite(@Nonnull final Graph graph) {
        return isBipartiteCollecting(graph, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Determines whether or not a {@link Graph} is bipartite. If it is, the sets of nodes are added to the given parameters,
     * otherwise both collections are cleared.
     *
     * @param graph       The {@link Graph} to check.
     * @param redNodes    receives the nodes of the first set.
     * @param blueNodes   receives the nodes of the second set.
     * @return {@code true}, if the <code>graph</code> is bipartite, {@code false} otherwise.
     */
    public static boolean isBipartiteCollecting(@Nonnull final Graph graph, @Nonnull final Collection<Node> redNodes, @Nonnull final Collection<Node> blueNodes) {
        // The cache starts with null for every node, meaning not yet coloured.
        final BipartiteChecker bc = new BipartiteChecker(Caches.forNodes(Object.class, null), redNodes, blueNodes);
        bc.traverse(graph);

        // This also removes anything the caller put into the collections before the call.
        if (!bc.bipartite) {
            redNodes.clear();
            blueNodes.clear();
        }

        return bc.bipartite;
    }

    static class BipartiteChecker extends Traverser {

        final Cache<Node, Object> marks;
        private final Collection<Node> redNodes;
        private final Collection<Node> blueNodes;
        boolean bipartite = true;

        BipartiteChecker(final Cache<Node, Object> marks, final Collection<Node> redNodes, final Collection<Node> blueNodes) {
            this.marks = marks;
            this.redNodes = redNodes;
            this.blueNodes = blueNodes;
        }

        /**
         * An uncoloured node reached here starts as red. A node already coloured through an edge
         * keeps its colour.
         */
        @Override
        protected void onNodeEntered(final Node node, final int groupId) {
            if (marks.get2(node) == null) {
                marks.put2(node, redMarker);
                redNodes.add(node);
            }
        }

        @Override
        protected void onEdgeChecked(final Edge edge, final Node boundary, final boolean drain) {
            // An uncoloured boundary takes the colour opposite to its neighbour. If the neighbour
            // is blue or uncoloured, it becomes red.
            final Node opposite = edge.opposite(boundary);
            if (marks.get2(boundary) == null) {
                if (marks.get2(opposite) == redMarker) {
                    marks.put2(boundary, blueMarker);
                    blueNodes.add(boundary);
                }
                else {
                    marks.put2(boundary, redMarker);
                    redNodes.add(boundary);
                }
            }

            // A loop edge, whose opposite is the boundary itself, always sets the flag here.
            if (marks.get2(boundary) == marks.get2(opposite)) {
                // Never reset to true. The traversal goes on and keeps filling both collections,
                // which isBipartiteCollecting then clears.
                bipartite = false;
            }
        }
    }

}
