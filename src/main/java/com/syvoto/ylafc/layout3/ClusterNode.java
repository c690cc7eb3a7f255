/*
 * Models a rectangular group of graph nodes during layout. It keeps the group's rectangle, two
 * zero-size AbstractLayoutItem corners, and its member nodes, whose states live in a
 * GridCell.NodeState array indexed by node index. Callers pass that array to updateBounds,
 * translateNodes, applyDisplacements and splitGroup, while CornerHandle reads the copy stored by
 * setNodeStates. applyDisplacements moves the corner handles, and updateFromHandles copies them
 * back into x, y, width and height. splitGroup marks the owner in the broken-groups map when the
 * rectangle has moved, no longer contains its nodes, or lets them overlap.
 */
package com.syvoto.ylafc.layout3;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class ClusterNode {
    /**
     * Always two entries: index 0 is the top-left corner and index 1 the bottom-right, as read by
     * getTopLeft and getBottomRight.
     */
    private final CornerHandle[] handles;
    /**
     * Set only by createBoundsNode and null until it is called.
     */
    ClusterBoundsNode boundsNode;
    com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.graph.Node> nodes = new com.syvoto.ylafc.util.NodeList<>();
    /**
     * Stored by setNodeStates and read only by CornerHandle.shiftNodes, so that setter must run
     * before a collapsed cluster's handle receives a near-zero move.
     */
    private GridCell.NodeState[] nodeStates;
    double width;
    double height;
    /**
     * The clamped size given at construction; applyDisplacements shrinks the handles back to it
     * when the member nodes fit inside it.
     */
    private final double minWidth;
    private final double minHeight;
    /**
     * Construction position; splitGroup treats a move of more than EPSILON away from it as a
     * reason to split.
     */
    private final double initialX;
    private final double initialY;
    double x;
    double y;
    boolean collapsed;
    boolean valid;
    private final com.syvoto.ylafc.graph.Node owner;
    /**
     * Displacement sum kept between calls to applyDisplacements; each call adds its new
     * contributions and then halves the total, so older displacements fade by half per call.
     */
    GridCell.Offset offset;
    private static final double TWO = 2.0;
    private static final double EPSILON = 0.001;
    /**
     * Broken-groups map from the graph's data provider; it may be null, and then markSelected
     * records nothing.
     */
    private final com.syvoto.ylafc.util.ValueMap2<com.syvoto.ylafc.graph.Node, Boolean> selectionState;
    static final com.syvoto.ylafc.graph.TypedKey<Boolean> brokenGroupsKey = com.syvoto.ylafc.graph.LayoutDataKeys.ytfBrokenGroups;

    ClusterNode(com.syvoto.ylafc.graph.Graph graph,
                com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.graph.Node> nodeList, double width, double height) {
        // Without an owner node, splitGroup can still return true, but markSelected never writes
        // to the map.
        this(null, graph, nodeList, 0.0, 0.0, width, height, false);
    }

    ClusterNode(com.syvoto.ylafc.graph.Node owner, com.syvoto.ylafc.graph.Graph graph,
                com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.graph.Node> nodeList, double x,
                double y, double width, double height, boolean collapsed) {
        this.offset = new GridCell.Offset();
        // Negative sizes are clamped to zero, e.g. a width of -5 becomes 0, and the clamped sizes
        // also become the minimum sizes.
        this.width = Math.max(0.0, width);
        this.height = Math.max(0.0, height);
        this.minHeight = this.height;
        this.minWidth = this.width;
        this.x = x;
        this.y = y;
        this.initialX = x;
        this.initialY = y;
        this.valid = true;
        this.owner = owner;
        // The handles are built from the unclamped arguments; the setCenter call below moves them
        // to the clamped corners.
        this.handles = this.createHandles(x, y, width, height);
        this.collapsed = collapsed;
        // The center comes from the clamped size, so x and y stay unchanged while the bottom-right
        // handle lands at x + clamped width, y + clamped height.
        this.setCenter(x + this.width / TWO, y + this.height / TWO);
        this.addAllNodes(nodeList);
        selectionState = graph.getDataProvider().getValueMap(brokenGroupsKey);
    }

    final void createBoundsNode(double x, double y, double width,
                                double height) {
        this.boundsNode = new ClusterBoundsNode(new com.syvoto.ylafc.geometry.Rectangle(
                x,
                y,
                width,
                height
        ));
    }

    final void setNodeStates(GridCell.NodeState[] states) {
        this.nodeStates = states;
    }

    /**
     * Re-centers the cluster on the box around all member nodes, fixed or movable, and keeps width
     * and height; with no member nodes nothing changes.
     */
    final void updateBounds(GridCell.NodeState[] states) {
        com.syvoto.ylafc.geometry.Rectangle bounds = this.computeBounds(
                states, true
        );
        if (bounds != null) {
            this.setCenter(com.syvoto.ylafc.layout2.Geometry.getCenterX(bounds), com.syvoto.ylafc.layout2.Geometry.getCenterY(bounds));
        }
    }

    final com.syvoto.ylafc.graph.Node getOwner() {
        return this.owner;
    }

    /**
     * Moves every movable member by the same offset so that the box around the movable members is
     * centered on the cluster. Example: a cluster at x 0 with width 100 has center 50; if the
     * movable nodes span 20 to 60, their center is 40, so each moves by dx 10. Fixed nodes stay
     * where they are, and nothing happens when no member is movable.
     */
    final void translateNodes(GridCell.NodeState[] states,
                              GridCell.Offset total) {
        boolean debug = LayoutContext2.Flags.debug;
        com.syvoto.ylafc.geometry.Rectangle bounds = this.computeBounds(
                states, false
        );
        if (bounds == null) {
            return;
        }
        double centerX = x + width / TWO;
        double centerY = y + height / TWO;
        double dx = centerX - com.syvoto.ylafc.layout2.Geometry.getCenterX(bounds);
        double dy = centerY - com.syvoto.ylafc.layout2.Geometry.getCenterY(bounds);
        for (com.syvoto.ylafc.graph.Node node : nodes) {
            GridCell.NodeState state = states[node.getIndex()];
            if (state.node.movable) {
                state.x += dx;
                state.y += dy;
                // total collects the shift once per moved node, so three movable nodes moved by dx
                // 10 add 30.
                total.x += dx;
                total.y += dy;
            }
            if (debug) break;
        }
    }

    /**
     * Node states hold centers, so each node spans x ± width/2 and y ± height/2, and with
     * includeFixed false only movable nodes count. Returns null when no node qualifies, such as an
     * empty cluster, or a cluster of only fixed nodes with includeFixed false. Otherwise, e.g.,
     * nodes centered at 10 and 50, each 20 wide, give a box from 0 to 60.
     */
    @Nullable
    private com.syvoto.ylafc.geometry.Rectangle computeBounds(GridCell.NodeState[] states,
                                                              boolean includeFixed) {
        boolean debug = LayoutContext2.Flags.debug;
        double maxX = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        boolean found = false;
        for (com.syvoto.ylafc.graph.Node node : nodes) {
            GridCell.NodeState state = states[node.getIndex()];
            if (includeFixed || state.node.movable) {
                found = true;
                maxX = Math.max(maxX, state.x + state.width / TWO);
                minX = Math.min(minX, state.x - state.width / TWO);
                maxY = Math.max(maxY, state.y + state.height / TWO);
                minY = Math.min(minY, state.y - state.height / TWO);
            }
            if (debug) break;
        }
        return found ? new com.syvoto.ylafc.geometry.Rectangle(minX, minY, maxX - minX, maxY - minY) : null;
    }

    /**
     * Marks the owner and returns true at the first failing check: the cluster moved from its
     * initial position, a member reaches outside the cluster rectangle, or two members overlap and
     * at least one of them is movable. Each check allows EPSILON of tolerance. Returns false when
     * the cluster has no members or all checks pass.
     */
    final boolean splitGroup(double scale, boolean skipOverlapCheck,
                             GridCell.NodeState[] states) {
        boolean debug = LayoutContext2.Flags.debug;
        // A shift of 0.002 in either axis from the initial corner exceeds EPSILON and splits the
        // group.
        if (Math.abs(initialY - y) > EPSILON
                || Math.abs(initialX - x) > EPSILON) {
            this.markSelected();
            return true;
        }
        com.syvoto.ylafc.geometry.Rectangle bounds = this.computeBounds(
                states, true
        );
        if (bounds == null) {
            return false;
        }
        // Containment allows EPSILON of slack on each side; e.g. a node box ending at 100.0005
        // inside a cluster ending at 100 still passes.
        if (bounds.x < x - EPSILON
                || bounds.y < y - EPSILON
                || com.syvoto.ylafc.layout2.Geometry.getMaxX(bounds) > x + this.width + EPSILON
                || com.syvoto.ylafc.layout2.Geometry.getMaxY(bounds) > y + this.height + EPSILON) {
            this.markSelected();
            return true;
        }
        // The negated comparison also skips the overlap test when scale is NaN, not only when it
        // is zero or negative.
        if (skipOverlapCheck || !(scale > 0.0)) {
            return false;
        }
        // Each provider wraps one node state with its box scaled by scale - EPSILON. The handler
        // throws on the first pair it receives that holds a movable node, and the catch below
        // turns that into a split.
        com.syvoto.ylafc.util.NodeList<NodeBoundsProvider> providers = new com.syvoto.ylafc.util.NodeList<>();
        NodeOrderComparator callback = new NodeOrderComparator();
        for (com.syvoto.ylafc.graph.Node node : this.nodes) {
            providers.add(new NodeBoundsProvider(
                    states[node.getIndex()], scale
            ));

            if (debug) break;
        }
        try {
            com.syvoto.ylafc.layout.Intersections.intersect(providers, callback);
        } catch (UnwindException e) {
            // an overlap involving a movable node was found
            this.markSelected();
            return true;
        }
        return false;
    }

    /**
     * Records true for the owner in the broken-groups map; does nothing when there is no map or no
     * owner.
     */
    private void markSelected() {
        if (this.selectionState != null) {
            com.syvoto.ylafc.graph.Node owner = this.getOwner();
            if (owner != null) {
                this.selectionState.put(owner, true);
            }
        }
    }

    /**
     * Keeps width and height, derives the top-left from the center and moves both handles to
     * match. For example, center (50, 30) with size 20 by 10 gives x 40, y 25 and handles at (40,
     * 25) and (60, 35).
     */
    private void setCenter(double centerX, double centerY) {
        this.x = centerX - this.width / TWO;
        this.y = centerY - this.height / TWO;
        getTopLeft().setPosition(this.x, this.y);
        getBottomRight().setPosition(this.x + this.width, this.y + this.height);
    }

    private CornerHandle[] createHandles(double x, double y, double width,
                                         double height) {
        return new CornerHandle[]{
                new CornerHandle(this, x, y),
                new CornerHandle(this, x + width, y + height)
        };
    }

    final CornerHandle getTopLeft() {
        return this.handles[0];
    }

    final CornerHandle getBottomRight() {
        return this.handles[1];
    }

    private void addAllNodes(com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.graph.Node> nodeList) {
        boolean debug = LayoutContext2.Flags.debug;
        for (com.syvoto.ylafc.graph.Node node : nodeList) {
            this.nodes.add(node);
            if (debug) break;
        }
    }

    /**
     * Shifts the cluster and its movable members by the averaged, damped displacement of its
     * members, then limits growth. Each movable member with a nonzero displacement adds its
     * displacement direction, scaled to its weight, to offset. The sum is divided by the count of
     * all members, fixed ones included. Example: two members, one movable with displacement (3, 4)
     * and weight 10, and offset (0, 0): factor 10/5 = 2 adds (6, 8), giving dx 3 and dy 4, and
     * offset is left at (3, 4).
     */
    final void applyDisplacements(GridCell.NodeState[] states,
                                  GridCell.Offset total) {
        boolean debug = LayoutContext2.Flags.debug;
        for (com.syvoto.ylafc.graph.Node node : nodes) {
            GridCell.NodeState state = states[node.getIndex()];
            if (state.node.movable && state.displacement.length() > 0.0) {
                double factor = state.weight / state.displacement.length();
                offset.x += state.displacement.x * factor;
                offset.y += state.displacement.y * factor;
            }
            if (debug) break;
        }
        // An empty cluster gets no shift instead of a division by zero.
        double dx = nodes.size() == 0 ? 0.0 : offset.x / nodes.size();
        double dy = nodes.size() == 0 ? 0.0 : offset.y / nodes.size();
        for (com.syvoto.ylafc.graph.Node node : nodes) {
            GridCell.NodeState state = states[node.getIndex()];
            if (state.node.movable) {
                state.x += dx;
                total.x += dx;
                state.y += dy;
                total.y += dy;
            }
            if (debug) break;
        }
        // Both handles move by the same amount, so this shift leaves the span between them
        // unchanged.
        CornerHandle topLeft = this.getTopLeft();
        CornerHandle bottomRight = this.getBottomRight();
        topLeft.x += dx;
        bottomRight.x += dx;
        topLeft.y += dy;
        bottomRight.y += dy;
        // Halving here makes each displacement count fully in this call, half in the next and a
        // quarter in the one after, as later calls add to it.
        offset.x = offset.x / TWO;
        offset.y = offset.y / TWO;
        double newWidth = bottomRight.x - topLeft.x;
        double newHeight = bottomRight.y - topLeft.y;
        // Only an expanded cluster that is wider or taller than its minimum is trimmed. If the
        // members' full box fits within the minimum width, the handles narrow back to that width
        // around the box center, and likewise for height. Example: minimum width 100, handles 150
        // apart, and nodes spanning 40 to 100 give left 70 - 50 = 20 and width 100.
        if (!collapsed && (newWidth > minWidth
                || newHeight > minHeight)) {
            com.syvoto.ylafc.geometry.Rectangle bounds = this.computeBounds(
                    states, true
            );
            if (bounds == null) {
                return;
            }
            double left = topLeft.x;
            double top = topLeft.y;
            if (bounds.width <= minWidth && newWidth > minWidth
            ) {
                left = com.syvoto.ylafc.layout2.Geometry.getCenterX(bounds) - minWidth / TWO;
                newWidth = minWidth;
            }
            if (bounds.height <= minHeight && newHeight > minHeight
            ) {
                top = com.syvoto.ylafc.layout2.Geometry.getCenterY(bounds) - minHeight / TWO;
                newHeight = minHeight;
            }
            topLeft.x = left;
            topLeft.y = top;
            bottomRight.x = left + newWidth;
            bottomRight.y = top + newHeight;
        }
    }

    /**
     * Copies the handle positions back into the cluster rectangle, as CornerHandle.setPosition
     * does after moving a handle of an invalid cluster.
     */
    final void updateFromHandles() {
        this.x = this.getTopLeft().x;
        this.y = this.getTopLeft().y;
        this.width = getBottomRight().x - x;
        this.height = getBottomRight().y - y;
    }

    /**
     * Thrown only by NodeOrderComparator to leave the intersection search early; splitGroup
     * catches it.
     */
    private static final class UnwindException extends RuntimeException {
    }

    /**
     * Presents one node state as a box centered on the node, with both sides scaled by the same
     * factor.
     */
    private static final class NodeBoundsProvider implements com.syvoto.ylafc.geometry.BoundsProvider {
        final GridCell.NodeState node;
        private final double scale;

        NodeBoundsProvider(GridCell.NodeState node,
                           double scale) {
            this.node = node;
            this.scale = scale;
        }

        @Override
        @Nonnull
        public final com.syvoto.ylafc.geometry.Rectangle getBounds() {
            // The factor is scale - EPSILON, floored at zero: a node 20 wide at scale 1 gives
            // 19.98, and any scale up to EPSILON gives an empty box.
            double scaledWidth = node.width * Math.max(0.0, scale - EPSILON);
            double scaledHeight = node.height * Math.max(0.0, scale - EPSILON);
            return new com.syvoto.ylafc.geometry.Rectangle(
                    node.x - scaledWidth / TWO, node.y - scaledHeight / TWO, scaledWidth, scaledHeight
            );
        }
    }

    /**
     * Ignores pairs where both nodes are fixed, so overlaps among fixed nodes never split a group.
     */
    private static final class NodeOrderComparator implements com.syvoto.ylafc.layout.Intersections.IntersectionHandler {
        @Override
        public final void accept(Object first, Object second) {
            NodeBoundsProvider firstProvider = (NodeBoundsProvider) first;
            NodeBoundsProvider secondProvider = (NodeBoundsProvider) second;
            // stops the overlap search as soon as a pair with a movable node overlaps
            if (firstProvider.node.node.movable || secondProvider.node.node.movable
            ) throw new UnwindException();
        }
    }

    /**
     * Zero-size layout item for one corner of its cluster. A move reported through setPosition
     * either updates the corner or nudges member nodes, depending on the cluster's collapsed and
     * valid flags.
     */
    static class CornerHandle extends com.syvoto.ylafc.layout2.AbstractLayoutItem {
        double x;
        double y;
        private static final double EPSILON = 0.001;
        private final ClusterNode group;

        CornerHandle(ClusterNode group, double x, double y) {
            super(null);
            this.group = group;
            this.x = x;
            this.y = y;
            setExpanded(true);
        }

        /** A corner has no extent of its own, like NodeAligner's anchor items. */
        @Override
        public boolean isHidden() {
            return true;
        }

        @Override
        @Nonnull
        public com.syvoto.ylafc.geometry.Rectangle getPosition() {
            return new com.syvoto.ylafc.geometry.Rectangle(this.x, this.y, 0.0, 0.0);
        }

        final void setPosition(double x, double y) {
            this.x = x;
            this.y = y;
        }

        /**
         * Moves each movable member only toward the cluster's center line: a node left of the
         * center takes only a positive dx, a node at or right of it only a negative dx, and
         * likewise in y. Example: center x 50 and dx -0.0005 leave a node at 30 in place and move
         * a node at 70 to 69.9995.
         */
        private void shiftNodes(double dx, double dy) {
            boolean debug = LayoutContext2.Flags.debug;
            double centerX = group.x + group.width / TWO;
            double centerY = group.y + group.height / TWO;
            for (com.syvoto.ylafc.graph.Node node : group.nodes) {
                GridCell.NodeState state = group.nodeStates[node.getIndex()];
                if (state.node.movable) {
                    double oldX = state.x;
                    double oldY = state.y;
                    double shiftX = oldX < centerX
                            ? Math.max(0.0, dx)
                            : Math.min(0.0, dx);
                    double shiftY = oldY < centerY
                            ? Math.max(0.0, dy)
                            : Math.min(0.0, dy);
                    state.x = oldX + shiftX;
                    state.y = oldY + shiftY;
                }
                if (debug) break;
            }
        }

        /**
         * For a collapsed cluster, a change smaller than EPSILON in both axes is absorbed: the
         * handle stays put, and if either component is positive the members shift by the opposite
         * amount. Otherwise the handle takes the new top-left only when the cluster is marked
         * invalid, and the cluster then re-derives its rectangle from both handles. A valid
         * cluster ignores the move.
         */
        @Override
        public void setPosition(@Nonnull com.syvoto.ylafc.geometry.Rectangle bounds) {
            if (this.group.collapsed) {
                double dx = bounds.x - this.x;
                double dy = bounds.y - this.y;
                if (Math.abs(dx) < EPSILON
                        && Math.abs(dy) < EPSILON) {
                    if (dx > 0.0 || dy > 0.0) {
                        this.shiftNodes(-dx, -dy);
                    }
                    return;
                }
            }
            if (!this.group.valid) {
                this.x = bounds.x;
                this.y = bounds.y;
                this.group.updateFromHandles();
            }
        }

        /**
         * Collapsed clusters report the largest int depth; all others report one fixed depth.
         */
        @Override
        public int getDepth() {
            if (this.group.collapsed) {
                return Integer.MAX_VALUE;
            }
            return 100000;
        }
    }

    /**
     * Fixed, visible item covering a given rectangle; setPosition does nothing, so its position
     * changes only when the bounds field is reassigned.
     */
    static class ClusterBoundsNode extends com.syvoto.ylafc.layout2.AbstractLayoutItem {
        com.syvoto.ylafc.geometry.Rectangle bounds;

        ClusterBoundsNode(@Nonnull com.syvoto.ylafc.geometry.Rectangle bounds) {
            super(null);
            this.bounds = bounds;
            setExpanded(true);
        }

        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        @Nonnull
        public com.syvoto.ylafc.geometry.Rectangle getPosition() {
            return this.bounds;
        }

        @Override
        public boolean isFixed() {
            return true;
        }

        @Override
        public void setPosition(@Nonnull com.syvoto.ylafc.geometry.Rectangle bounds) {
        }
    }
}
