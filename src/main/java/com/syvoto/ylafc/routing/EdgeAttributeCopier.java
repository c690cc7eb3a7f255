/*
 * Keeps three boolean edge flags and an integer level in step when an edge is split into pieces or
 * pieces are merged back, always handling an edge together with its reverse from
 * LayoutContext.getReverse. copyAttributes gives every piece and its reverse the flagA, flagC and
 * level of the split edge and its reverse, but passes flagB only to the end pieces.
 * mergeAttributes gives the merged edge the first piece's flagA, flagC and level, and an OR of the
 * pieces' flagB. The two segment callbacks do nothing.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.ValueMap2;

final class EdgeAttributeCopier implements EdgeListener {
    private final ValueMap2<Edge, Boolean> flagA;
    private final ValueMap2<Edge, Boolean> flagB;
    private final ValueMap2<Edge, Boolean> flagC;
    private final ValueMap2<Edge, Integer> levels;
    private final LayoutContext graph;

    /**
     * The second argument is stored as flagC and the third as flagB.
     */
    public EdgeAttributeCopier(LayoutContext graph, ValueMap2<Edge, Boolean> flagA, ValueMap2<Edge, Boolean> flagC, ValueMap2<Edge, Boolean> flagB, ValueMap2<Edge, Integer> levels) {
        this.flagA = flagA;
        this.flagC = flagC;
        this.flagB = flagB;
        this.levels = levels;
        this.graph = graph;
    }

    @Override
    public final void copyAttributes(Edge newEdge, Edge[] oldEdge) {
        boolean abort = Flags.abort;
        boolean oldEdgeFlagA = this.flagA.get2(newEdge);
        boolean edgeFlagC = this.flagC.get2(newEdge);
        boolean edgeFlagB = this.flagB.get2(newEdge);
        int level = this.levels.get2(newEdge);
        Edge otherEdge = this.graph.getReverse(newEdge);
        // Without a reverse edge, all reverse-side attributes default to false.
        boolean otherFlagA = otherEdge != null ? this.flagA.get2(otherEdge) : false;
        boolean otherFlagC = otherEdge != null ? this.flagC.get2(otherEdge) : false;
        boolean otherFlagB = otherEdge != null ? this.flagB.get2(this.graph.getReverse(newEdge)) : false;
        int edgeIndex = 0;
        Edge addedEdge;
        Edge addedEdgeOther = null;
        while (true) {
            if (edgeIndex < oldEdge.length) {
                addedEdge = oldEdge[edgeIndex];
            } else {
                // Example: split into p0, p1, p2; if the reverse of newEdge had flagB, only the
                // reverse of p2 receives it.
                if (!otherFlagB) break;
                // the reverse of the last copied edge takes over the flag
                this.flagB.put2(addedEdgeOther, true);
                break;
            }
            addedEdgeOther = this.graph.getReverse(addedEdge);
            // flagA and flagC keep their direction: the piece takes newEdge's value and the
            // piece's reverse takes the reverse's value, while both directions get the same level.
            this.flagA.put2(addedEdge, oldEdgeFlagA);
            this.flagA.put2(addedEdgeOther, otherFlagA);
            this.flagC.put2(addedEdge, edgeFlagC);
            this.flagC.put2(addedEdgeOther, otherFlagC);
            this.levels.put2(addedEdge, level);
            this.levels.put2(addedEdgeOther, level);
            if (abort) break;
            if (abort) continue;
            ++edgeIndex;
        }

        // newEdge's own flagB goes only to the first piece, so oldEdge must hold at least one edge
        // when that flag is set.
        if (!edgeFlagB) {
            return;
        }this.flagB.put2(oldEdge[0], true);
    }

    @Override
    public final void mergeAttributes(Edge[] newEdge, Edge oldEdge) {
        boolean abort = Flags.abort;
        // These collect an OR over all pieces and over all pieces' reverses respectively.
        boolean anyFlagged = false;
        boolean anyReverseFlagged = false;
        int index = 0;
        Edge otherNewEdge = null;
        boolean flagged;
        while (true) {
            if (index < newEdge.length) {
                otherNewEdge = newEdge[index];
                Edge otherNewEdgeOpp = this.graph.getReverse(otherNewEdge);
                flagged = this.flagB.get2(otherNewEdge);
                if (abort) break;
                if (flagged) {
                    anyFlagged = true;
                }
                if (this.flagB.get2(otherNewEdgeOpp)) {
                    anyReverseFlagged = true;
                }
                ++index;
                if (!abort) continue;
            }
            flagged = anyFlagged;
            break;
        }
        // flagB is only set here, never cleared, so if no piece was flagged the merged edge keeps
        // whatever flagB it already had.
        if (flagged) {
            this.flagB.put2(oldEdge, true);
        }
        if (anyReverseFlagged) {
            this.flagB.put2(this.graph.getReverse(oldEdge), true);
        }
        // the merged edge and its reverse take the attributes of the first part
        boolean firstFlagA = this.flagA.get2(newEdge[0]);
        boolean firstFlagC = this.flagC.get2(newEdge[0]);
        int level = this.levels.get2(newEdge[0]);
        otherNewEdge = this.graph.getReverse(newEdge[0]);
        boolean reverseFlagA = this.flagA.get2(otherNewEdge);
        boolean reverseFlagC = this.flagC.get2(otherNewEdge);
        // otherNewEdge is reused to hold the reverse of the merged edge.
        otherNewEdge = this.graph.getReverse(oldEdge);
        this.flagA.put2(oldEdge, firstFlagA);
        this.flagA.put2(otherNewEdge, reverseFlagA);
        this.flagC.put2(oldEdge, firstFlagC);
        this.flagC.put2(otherNewEdge, reverseFlagC);
        this.levels.put2(oldEdge, level);
        this.levels.put2(otherNewEdge, level);
    }

    @Override
    public final void prepareSegments(Edge edge, EdgeList[] sources, EdgeList[] targets) {
    }

    @Override
    public final void applySegments(Edge edge, EdgeList[] sources, EdgeList[] targets) {
    }
}
