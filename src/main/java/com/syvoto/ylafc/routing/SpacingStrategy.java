/*
 * Supplies a two-layer spacing scheme for a ranking model. prepare resizes each selected node to a
 * square 1.5 times the spacing and records the widest corner value. The per-node queries then
 * return that width and an offset of 2 for every node, whatever node is passed. accepts and
 * isSpaced test selection in the stored model, so prepare must run before them.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;

final class SpacingStrategy implements LayerRankingCallback {
    private RankingGraph model;
    private final int spacing;
    private final Bend2 bends;
    private int maxWidth;
    private int offset;

    public SpacingStrategy(int spacing, Bend2 bends) {
        this.spacing = spacing;
        this.bends = bends;
    }

    @Override
    public final boolean isFixed() {
        return false;
    }

    @Override
    public final double totalSize() {
        return (double)(2 * this.maxWidth);
    }

    @Override
    public final int layerCount() {
        return 2;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isSpaced(Node q) {
        return this.accepts(q);
    }

    /**
     * Left and right extents are the same for every node; the argument is not read.
     */
    @Override
    public final int leftOf(Node q) {
        return this.maxWidth;
    }

    @Override
    public final int rightOf(Node q) {
        return this.maxWidth;
    }

    @Override
    public final int topOffset(Node q) {
        return this.offset;
    }

    @Override
    public final int bottomOffset(Node q) {
        return this.offset;
    }

    @Override
    public final void reset() {
    }

    @Override
    public final void prepare(RankingGraph model) {
        boolean debug = DebugFlags.active;
        this.model = model;
        // The width starts at 1, so with no selected node totalSize is 2.
        this.maxWidth = 1;

        for (Node node : model.getGraph().nodes()) {
            if (debug) {
                return;
            }

            if (model.isSelected(node)) {
                // Example: a spacing of 10 makes the node 15 by 15 before its corners are
                // computed.
                node.getSize().setSize((double)this.spacing * 1.5D, (double)this.spacing * 1.5D);
                int[][] corners = model.computeCorners(node, this.bends);
                // Only columns 0 and 2 of the four corner rows count toward the width. A largest
                // such value of 7 gives totalSize 14.
                this.maxWidth = Math.max(this.maxWidth, corners[0][0]);
                this.maxWidth = Math.max(this.maxWidth, corners[1][0]);
                this.maxWidth = Math.max(this.maxWidth, corners[2][0]);
                this.maxWidth = Math.max(this.maxWidth, corners[3][0]);
                this.maxWidth = Math.max(this.maxWidth, corners[0][2]);
                this.maxWidth = Math.max(this.maxWidth, corners[1][2]);
                this.maxWidth = Math.max(this.maxWidth, corners[2][2]);
                this.maxWidth = Math.max(this.maxWidth, corners[3][2]);
            }
            if (debug) {
                break;
            }
        }

        this.offset = 2;
    }

    @Override
    public final boolean accepts(Node q) {
        return this.model.isSelected(q);
    }
}
