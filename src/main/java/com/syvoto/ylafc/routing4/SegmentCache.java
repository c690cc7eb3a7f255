/*
 * Caches a segment chain (ChainedList) per edge, reached either through the EdgePath key recorded
 * for the edge or, failing that, through the edge itself. getSegment is the entry point: it
 * prefers a chain keyed by the edge's path, then one stored via registerSegment, then a pending
 * chain built from the edge and accepted only if its segments connect. Chains that carry a path
 * are also filed under that path, so edges sharing it get the same chain. getLimits, getFinalPath,
 * findEntry and findFallback delegate to getSegment or getKey.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import javax.annotation.Nonnull;

final class SegmentCache {
    private final SearchBudget context;
    /**
     * Path key per edge; an edge with no entry reads as null, which sends getSegment to the
     * per-edge maps.
     */
    private final ValueMap2<Edge, EdgePath> keysByEdge;
    /**
     * One chain per path key, shared by every edge whose key maps to the same EdgePath.
     */
    private final DefaultHashMap<EdgePath, ChainedList> segmentsByKey;
    /**
     * Chains stored through registerSegment; getSegment returns these unchanged before building
     * anything.
     */
    private final ValueMap2<Edge, ChainedList> segmentsByEdge;
    /**
     * Chains that getSegment built on its own from an edge and that passed segmentsConnect; kept
     * apart from registered ones.
     */
    private final ValueMap2<Edge, ChainedList> pendingSegmentsByEdge;
    /**
     * Only set and read through setUpdated and getUpdated; nothing in this class changes it.
     */
    private boolean updated;

    public SegmentCache(SearchBudget context) {

        this.context = context;
        this.keysByEdge = ValueMaps.<Edge, EdgePath>withDefault(EdgePath.class, null);
        this.segmentsByKey = new DefaultHashMap<EdgePath, ChainedList>(ChainedList.class, null);
        this.segmentsByEdge = ValueMaps.<Edge, ChainedList>withDefault(ChainedList.class, null);
        this.pendingSegmentsByEdge = ValueMaps.<Edge, ChainedList>withDefault(ChainedList.class, null);
    }

    /**
     * Returns null when the edge has no key and no registered chain and is excluded, or when its
     * freshly built chain is empty or fails segmentsConnect; such failures are not cached, so a
     * later call builds the chain again.
     */
    public final ChainedList getSegment(@Nonnull Edge currentEdge) {
        final EdgePath key = getKey(currentEdge);
        ChainedList currentSegments = null;
        final EdgeStyleProvider styleProvider = context.getStyleProvider();

        // A known key wins: the chain is looked up by path and, on first use, created from edge
        // and key, but it is not put into the per-edge maps.
        if (key != null) {
            currentSegments = segmentsByKey.get(key);
            if (currentSegments == null) {
                currentSegments = new ChainedList(currentEdge, key, context);

                segmentsByKey.put(key, currentSegments);
            }
        } else {
            // Registered chains take precedence over pending ones and skip the exclusion check.
            if (segmentsByEdge.get(currentEdge) != null) {
                return this.segmentsByEdge.get(currentEdge);
            }

            if (!styleProvider.isEdgeExcluded(currentEdge)) {
                currentSegments = this.pendingSegmentsByEdge.get(currentEdge);
                if (currentSegments == null) {

                    final ChainedList currentChainedList = new ChainedList(currentEdge, this.context);

                    // An empty chain is dropped, leaving the result null.
                    if (currentChainedList.size() > 0) {
                        if (SegmentCache.segmentsConnect(currentEdge, currentChainedList)) {
                            currentSegments = currentChainedList;

                            this.pendingSegmentsByEdge.put(currentEdge, currentSegments);
                            // A chain with a path is also keyed, so the next call for this edge,
                            // or for another edge given the same path, takes the keyed branch
                            // above.
                            if (currentSegments.path != null) {
                                this.keysByEdge.put(currentEdge, currentSegments.path);
                                this.segmentsByKey.put(currentSegments.path, currentSegments);
                            }
                        }
                    }
                }
            }
        }

        return currentSegments;
    }

    public final EdgePath getKey(Edge edge) {
        return keysByEdge.get(edge);
    }

    public final void putKey(Edge edge, EdgePath path) {
        keysByEdge.put(edge, path);
    }

    /**
     * Records a chain for the edge; if the chain has a path, the edge's key and the keyed entry
     * are overwritten too, replacing any chain stored earlier for that path.
     */
    final void registerSegment(Edge edge, ChainedList chain) {

        this.segmentsByEdge.put(edge, chain);

        final EdgePath path = chain.path;

        if (path != null) {
            this.keysByEdge.put(edge, path);
            this.segmentsByKey.put(path, chain);
        }
    }

    final boolean getUpdated() {
        return this.updated;
    }

    final void setUpdated(boolean value) {
        this.updated = value;
    }

    // A chain whose segment count differs from the edge's bend count + 1 must consist of
    // consecutive segments that connect to each other.
    private static boolean segmentsConnect(Edge edge, ChainedList chainedList) {
        // Example: an edge with 2 bends expects 3 segments; a chain of 3, or of 0 or 1, passes
        // unchecked, while a chain of 4 has the pairs (0,1), (1,2) and (2,3) checked in order
        // until next returns null.
        final int expectedSegmentsCount = edge.getBends().size() + 1;

        final int currentSegmentsCount = chainedList.size();

        if (currentSegmentsCount != expectedSegmentsCount && currentSegmentsCount > 1) {
            // The walk starts with element 1 against element 0, and each step compares a segment
            // with the one before it.
            GroupNode currentNode = chainedList.get(1);
            GroupNode nextNode = chainedList.get(0);

            while (currentNode != null) {
                final boolean connected = SegmentCache.canChain(nextNode, currentNode);
                // The first broken link rejects the whole chain.
                if (!connected) {
                    return false;
                }

                nextNode = currentNode;
                currentNode = chainedList.next(currentNode);
            }
        }

        return true;
    }

    /**
     * Decides whether segment B may directly follow segment A, comparing nodes and span ends by
     * reference. Parallel segments, of the same or opposite direction, must share a node and have
     * matching span ends; perpendicular segments must each have their node equal to an end of the
     * other's span.
     */
    private static boolean canChain(GroupNode nodeA, GroupNode nodeB) {
        // Example for UP then RIGHT: with A = node n, span (a1, a2) and B = node m, span (b1, b2),
        // they link only if n == b2 and m == a2.
        if (nodeA.getDirection() == Direction3.UP) {
            if (nodeB.getDirection() == Direction3.UP) {
                if (!(nodeA.getNode() == nodeB.getNode() && nodeA.getSpan().getEnd() == nodeB.getSpan().getStart()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.RIGHT) {
                if (!(nodeA.getNode() == nodeB.getSpan().getEnd() && nodeB.getNode() == nodeA.getSpan().getEnd()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.DOWN) {
                if (!(nodeA.getNode() == nodeB.getNode() && nodeA.getSpan().getEnd() == nodeB.getSpan().getEnd()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.LEFT) {
                if (!(nodeA.getNode() == nodeB.getSpan().getStart() && nodeB.getNode() == nodeA.getSpan().getEnd()))
                    return false;

                return true;
            }

            throw new IllegalStateException("Illegal Segment Direction!");
        }

        // For DOWN, A's span start is used where UP uses its end; for instance, DOWN then DOWN
        // needs A's start to equal B's end.
        if (nodeA.getDirection() == Direction3.DOWN) {
            if (nodeB.getDirection() == Direction3.UP) {
                if (!(nodeA.getNode() == nodeB.getNode() && nodeA.getSpan().getStart() == nodeB.getSpan().getStart()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.RIGHT) {
                if (!(nodeA.getNode() == nodeB.getSpan().getEnd() && nodeB.getNode() == nodeA.getSpan().getStart()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.DOWN) {
                if (!(nodeA.getNode() == nodeB.getNode() && nodeA.getSpan().getStart() == nodeB.getSpan().getEnd()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.LEFT) {
                if (!(nodeA.getNode() == nodeB.getSpan().getStart() && nodeB.getNode() == nodeA.getSpan().getStart()))
                    return false;

                return true;
            }

            throw new IllegalStateException("Illegal Segment Direction!");
        }

        // For RIGHT, a following RIGHT needs A's start to equal B's end, and a following LEFT
        // needs the two starts to be equal.
        if (nodeA.getDirection() == Direction3.RIGHT) {
            if (nodeB.getDirection() == Direction3.UP) {
                if (!(nodeA.getNode() == nodeB.getSpan().getStart() && nodeB.getNode() == nodeA.getSpan().getStart()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.RIGHT) {
                if (!(nodeA.getNode() == nodeB.getNode() && nodeA.getSpan().getStart() == nodeB.getSpan().getEnd()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.DOWN) {
                if (!(nodeA.getNode() == nodeB.getSpan().getEnd() && nodeB.getNode() == nodeA.getSpan().getStart()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.LEFT) {
                if (!(nodeA.getNode() == nodeB.getNode() && nodeA.getSpan().getStart() == nodeB.getSpan().getStart()))
                    return false;

                return true;
            }

            throw new IllegalStateException("Illegal Segment Direction!");
        }

        // For LEFT, a following LEFT needs A's end to equal B's start, and a following UP or DOWN
        // needs B's node to equal A's span end.
        if (nodeA.getDirection() == Direction3.LEFT) {
            if (nodeB.getDirection() == Direction3.UP) {
                if (!(nodeA.getNode() == nodeB.getSpan().getStart() && nodeB.getNode() == nodeA.getSpan().getEnd()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.RIGHT) {
                if (!(nodeA.getNode() == nodeB.getNode() && nodeA.getSpan().getEnd() == nodeB.getSpan().getEnd()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.DOWN) {
                if (!(nodeA.getNode() == nodeB.getSpan().getEnd() && nodeB.getNode() == nodeA.getSpan().getEnd()))
                    return false;

                return true;
            }

            if (nodeB.getDirection() == Direction3.LEFT) {
                if (!(nodeA.getNode() == nodeB.getNode() && nodeA.getSpan().getEnd() == nodeB.getSpan().getStart()))
                    return false;

                return true;
            }

            throw new IllegalStateException("Illegal Segment Direction!");
        }

        // A direction of A outside the four handled values, like an unhandled direction of B
        // above, throws IllegalStateException instead of returning false.
        throw new IllegalStateException("Illegal Segment Direction!");
    }

    /**
     * The segment chain of the edge (see getSegment).
     */
    final ChainedList getLimits(@Nonnull Edge edge) {
        return getSegment(edge);
    }

    /**
     * The final path of the edge: the path that its chain was built from, or null.
     */
    final EdgePath getFinalPath(Edge edge) {
        return getKey(edge);
    }

    /**
     * The segment chain of the edge (see getSegment), under the name the grouping of edges uses.
     */
    final ChainedList findEntry(@Nonnull Edge edge) {
        return getSegment(edge);
    }

    /**
     * The path that the segment chain of the edge was built from, or null if it has none.
     */
    final EdgePath findFallback(@Nonnull Edge edge) {
        ChainedList chain = getSegment(edge);
        // Null both when getSegment yields no chain and when the chain has no path.
        return chain != null ? chain.path : null;
    }
}
