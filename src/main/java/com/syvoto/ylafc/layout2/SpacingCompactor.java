/*
 * Derives new positions for two ordered lists of Side objects, one per axis, from the distances
 * between pairs of Candidate boxes. compact first has Intersections.intersect report intersecting
 * Candidate pairs to ConstraintVisitor, which records a Constraint for each pair that
 * needsConstraint accepts and whose spacing-narrowed bounds still overlap. sweep then visits these
 * constraints outward from the middle of two sorted copies, and each Sweeper writes a required
 * shift into one Side of a pair. assignPositions finally accumulates those shifts into running
 * positions along sidesX and sidesY, optionally padding distances between node sides toward the
 * gap.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class SpacingCompactor {
    static final double EPSILON = 0.001;

    /**
     * Filled by ConstraintVisitor during compact and read by sweep; both sorted copies share the
     * same Constraint objects, so marking one resolved affects both.
     */
    final ArrayList<Constraint> candidates = new ArrayList<>();
    Graph graph;
    double spacing;
    private final ArrayList<Side> sidesX;
    private final ArrayList<Side> sidesY;
    private final ArrayList<BoundsProvider> boundsProviders;
    private ChainIndex chainIndex;
    /**
     * Zero disables the padding in assignPositions.
     */
    private double gap;

    final void setGap(double value) {
        gap = value;
    }

    public SpacingCompactor(
            Graph graph, double spacing, ArrayList<BoundsProvider> boundsProviders, ArrayList<Side> sidesX, ArrayList<Side> sidesY) {
        this.graph = graph;
        this.spacing = spacing;
        this.sidesX = sidesX;
        this.sidesY = sidesY;
        this.boundsProviders = boundsProviders;
    }

    public final void compact() {
        // chainIndex is built only for grouped graphs; needsConstraint consults it whenever a
        // candidate is not a plain NODE.
        if (EdgePaths.isGrouped(graph)) {
            chainIndex = ChainIndex.of(graph);
        }
        NodeList<BoundsProvider> items = new NodeList<>();

        for (int i = 0; i < boundsProviders.size(); i++) {
            items.add(boundsProviders.get(i));

            if (AbstractLayouter.debug) {
                break;
            }
        }

        sortItems(items);

        // With no constraints and a zero gap, compact returns before sweep and leaves every Side's
        // position as it was.
        if (candidates.isEmpty() && gap == 0.0) {
            return;
        }

        sweep();
        if (!sidesX.isEmpty()) {
            assignPositions(sidesX);
        }

        if (!sidesY.isEmpty()) {
            assignPositions(sidesY);
        }
    }

    private void assignPositions(ArrayList<Side> sides) {
        // Requires a non-empty list, which compact checks; each side's position holds a shift on
        // entry and an absolute coordinate on exit, starting at 0 for the first side.
        Side start = sides.get(0);
        Side lastNodeSide = start.kind == ElementType2.NODES ? start : null;
        int lastNodeIdx = lastNodeSide == null ? -1 : 0;
        double[] positions = new double[sides.size()];
        positions[0] = 0.0;

        for (int i = 1; i < sides.size(); i++) {
            Side side1 = sides.get(i - 1);
            Side side2 = sides.get(i);
            // Each step adds the previous side's negative shift and the current side's positive
            // shift; for example, a previous position of 10, side1.position -3 and side2.position
            // 5 give 10 + 3 + 5 = 18.
            positions[i] = positions[i - 1];
            if (side1.position < 0.0) {
                positions[i] -= side1.position;
            }

            if (side2.position > 0.0) {
                positions[i] += side2.position;
            }

            // Distance is taken between this side and the last NODES side, each measured as its
            // running position plus its first member's size; only a positive distance is padded.
            if (gap != 0.0 && side2.kind == ElementType2.NODES) {
                double dist = side2.getFirstPosition() + positions[i];
                double nodeDist = lastNodeSide != null ? dist - (lastNodeSide.getFirstPosition() + positions[lastNodeIdx]) : 0.0;
                if (nodeDist > 0.0) {
                    positions[i] = adjustPosition(nodeDist, positions[i]);
                }
            }

            if (side2.kind == ElementType2.NODES) {
                lastNodeSide = side2;
                lastNodeIdx = i;
            }
        }

        // Positions are written back only after all are computed, because the loop above still
        // reads the shifts of earlier sides.
        for (int i = 0; i < sides.size(); i++) {
            sides.get(i).position = positions[i];

            if (AbstractLayouter.debug) {
                break;
            }
        }
    }

    // Pads the position so that the node distance becomes a multiple of the gap.
    private double adjustPosition(double nodeDist, double min) {
        // With gap 10 and nodeDist 23, mod is 3 and snap is 7, so the position grows by 7 and the
        // distance becomes 30; a snap below 0.1, as for nodeDist 29.95, leaves the position
        // unchanged.
        double mod = nodeDist - (int) (nodeDist / gap) * gap;
        double snap = (1.0 - mod / gap) * gap;
        if (snap < 0.1) {
            return min;
        } else {
            return min + snap;
        }
    }

    private void sortItems(NodeList<BoundsProvider> items) {
        // Each reported pair reaches ConstraintVisitor.accept, which appends to candidates.
        Intersections.intersect(items, new ConstraintVisitor(this));
    }

    final ArrayList<Constraint> getSortedCandidates(boolean x) {
        ArrayList<Constraint> constraints = new ArrayList<>();

        for (int i = 0; i < candidates.size(); i++) {
            constraints.add(candidates.get(i));
            if (AbstractLayouter.debug) {
                return constraints;
            }
        }

        // With x true the order uses the candidates' maxY values and with x false their maxX
        // values, through getMin with the negated flag, with ties broken by getMax.
        Collections2.sort(
                constraints,
                (c1, c2) -> {
                    if (c1.getMin(!x) == c2.getMin(!x)) {
                        return Comparators.compareInts(c1.getMax(!x), c2.getMax(!x));
                    } else {
                        return Comparators.compareInts(c1.getMin(!x), c2.getMin(!x));
                    }
                });
        return constraints;
    }

    final ArrayList<Constraint> getSortedByX() {
        return getSortedCandidates(true);
    }

    final ArrayList<Constraint> getSortedByY() {
        return getSortedCandidates(false);
    }

    final void sweep() {
        ArrayList<Constraint> sortedConstraintsX = getSortedByX();
        ArrayList<Constraint> sortedConstraintsY = getSortedByY();
        // All four sweepers start at the middle index; with five constraints, the downward ones
        // visit 2, 1, 0 and the upward ones 2, 3, 4.
        int posX = sortedConstraintsX.size() / 2;
        int posY = sortedConstraintsY.size() / 2;
        Sweeper[] sweepers = new Sweeper[] {
                new Sweeper(false, posX, true),
                new Sweeper(true, posY, true),
                new Sweeper(false, posX, false),
                new Sweeper(true, posY, false)
        };

        // Each round moves every sweeper that still has entries by one step, and the loop ends
        // once a round moves none; the isEmpty checks keep cursor 0 from indexing an empty list.
        for (boolean didAdvance = true; didAdvance; ) {
            didAdvance = false;
            Sweeper sweeper1 = sweepers[0];
            Constraint state;
            if (0 <= sweeper1.cursor && !sortedConstraintsX.isEmpty()) {
                state = sortedConstraintsX.get(sweeper1.cursor);
                sweeper1.advance(state);
                sweeper1.cursor--;
                didAdvance = true;
            }

            sweeper1 = sweepers[1];
            if (0 <= sweeper1.cursor && !sortedConstraintsY.isEmpty()) {
                state = sortedConstraintsY.get(sweeper1.cursor);
                sweeper1.advance(state);
                sweeper1.cursor--;
                didAdvance = true;
            }

            sweeper1 = sweepers[2];
            if (sweeper1.cursor < sortedConstraintsX.size() && !sortedConstraintsX.isEmpty()) {
                state = sortedConstraintsX.get(sweeper1.cursor);
                sweeper1.advance(state);
                sweeper1.cursor++;
                didAdvance = true;
            }

            sweeper1 = sweepers[3];
            if (sweeper1.cursor < sortedConstraintsY.size() && !sortedConstraintsY.isEmpty()) {
                state = sortedConstraintsY.get(sweeper1.cursor);
                sweeper1.advance(state);
                sweeper1.cursor++;
                didAdvance = true;

                if (AbstractLayouter.debug) {
                    break;
                }
            }
        }
    }

    /**
     * Narrows rc by offset across one axis and keeps it centred: x false changes x and width, x
     * true changes y and height. A negative offset widens it instead, so (0, 0, 10, 10) with x
     * false and offset -4 gives (-2, 0, 14, 10).
     */
    @Nonnull
    static Rectangle offsetBounds(@Nonnull Rectangle rc, boolean x, double offset) {
        return new Rectangle(
                rc.x + (x ? 0.0 : 0.5 * offset),
                rc.y + (x ? 0.5 * offset : 0.0),
                rc.width - (x ? 0.0 : offset),
                rc.height - (x ? offset : 0.0));
    }

    static final class Candidate implements BoundsProvider {
        Node layoutNode;
        Rectangle nodeBounds;
        Rectangle insetBounds;
        /**
         * Integer keys compared by getMin, getMax, getPort and getDistance to order a pair.
         */
        int maxX;
        int maxY;
        Side sideX;
        Side sideY;
        private final Point nodeSize;
        /**
         * Stays NODE unless set otherwise; other kinds, such as the group border kinds, change how
         * needsConstraint and isOverlapping treat the pair.
         */
        NodeKind portType = NodeKind.NODE;

        public Candidate(Node n, @Nonnull Rectangle bounds, @Nonnull Point s) {
            layoutNode = n;
            nodeBounds = bounds;
            nodeSize = s;
            // Shrinking by 0.001 on each side leaves boxes that only share an edge 0.002 apart in
            // the bounds given to the intersection search.
            insetBounds = inset(nodeBounds, 0.001);
        }

        @Nonnull
        @Override
        public final Rectangle getBounds() {
            return insetBounds;
        }

        @Nonnull
        public final Rectangle inset(@Nonnull Rectangle rc, double amount) {
            return new Rectangle(rc.x + amount, rc.y + amount, rc.width - 2.0 * amount, rc.height - 2.0 * amount);
        }

        public final double getSize(boolean x) {
            return x ? nodeSize.x : nodeSize.y;
        }
    }

    abstract static class Side {
        boolean forward;
        /**
         * Written by Sweeper.advance as a shift, then replaced by assignPositions with the
         * absolute coordinate.
         */
        double position;
        ArrayList<Candidate> members = new ArrayList<>();
        int index;
        ElementType2 kind;

        public Side(boolean forward, int index, @Nonnull ElementType2 kind) {
            this.index = index;
            this.forward = forward;
            this.kind = kind;
        }

        /**
         * Returns the first member's width when forward is true and its height otherwise, or 0
         * when the side has no members.
         */
        public final double getFirstPosition() {
            if (members.isEmpty()) {
                return 0.0;
            } else {
                return members.get(0).getSize(forward);
            }
        }
    }

    static final class ConstraintVisitor implements Intersections.IntersectionHandler {
        private final SpacingCompactor owner;

        @Override
        public final void accept(Object item1, Object item2) {
            Candidate box1 = (Candidate) item1;
            Candidate box2 = (Candidate) item2;
            if (needsConstraint(box1, box2)) {
                Rectangle box = computeBox(box1, box2);
                // Boxes thinner than 0.001 in either direction create no constraint.
                if (box != null && box.height > 0.001 && box.width > 0.001) {
                    owner.candidates.add(new Constraint(owner, box1, box2, box));
                    return;
                }
            }
        }

        private boolean needsConstraint(Candidate box1, Candidate box2) {
            // Two plain nodes always get a constraint.
            if (box1.portType == NodeKind.NODE && box2.portType == NodeKind.NODE) {
                return true;
            } else if (box1.portType != NodeKind.NODE && box2.portType != NodeKind.NODE) {
                Node n1 = box1.layoutNode;
                Node n2 = box2.layoutNode;
                // Two non-node boxes are constrained only when they belong to different nodes,
                // neither is the other's parent in chainIndex, and their lowest common ancestor is
                // neither of them.
                if (n1 == n2) {
                    return false;
                } else if (owner.chainIndex.parentOf(n1) != n2 && owner.chainIndex.parentOf(n2) != n1) {
                    Node lca = owner.chainIndex.lowestCommonAncestor(n1, n2);
                    return lca != n1 && lca != n2;
                } else {
                    return false;
                }
            } else {
                // For a mixed pair, the node's ancestors are walked upward; if the other box's
                // node is among them, no constraint is made.
                Candidate nodeBox = box1.portType == NodeKind.NODE ? box1 : box2;
                Candidate portOrBorderBox = box1.portType == NodeKind.NODE ? box2 : box1;

                for (Node n = owner.chainIndex.parentOf(nodeBox.layoutNode); n != null; n = owner.chainIndex.parentOf(n)) {
                    if (n == portOrBorderBox.layoutNode) {
                        return false;
                    }

                    if (AbstractLayouter.debug) {
                        break;
                    }
                }

                return true;
            }
        }

        @Nullable
        private Rectangle computeBox(Candidate box1, Candidate box2) {
            Rectangle rc1 = box1.nodeBounds;
            Rectangle rc2 = box2.nodeBounds;
            // Each rectangle is narrowed by the spacing once horizontally and once vertically; the
            // four pairwise intersections are merged into one bounding box, or null if none of
            // them intersect.
            Rectangle top1 = offsetBounds(rc1, false, owner.spacing);
            Rectangle bottom1 = offsetBounds(rc1, true, owner.spacing);
            Rectangle top2 = offsetBounds(rc2, false, owner.spacing);
            Rectangle bottom2 = offsetBounds(rc2, true, owner.spacing);
            Rectangle b1 = intersect(bottom1, bottom2);
            Rectangle b2 = intersect(bottom1, top2);
            Rectangle b3 = intersect(top1, bottom2);
            Rectangle b4 = intersect(top1, top2);
            return union(union(b1, b4), union(b3, b2));
        }

        @Nullable
        private Rectangle union(@Nullable Rectangle b1, @Nullable Rectangle b2) {
            // Null inputs are ignored, and two boxes yield their common bounding box.
            if (b1 == null && b2 == null) {
                return null;
            } else if (b1 == null) {
                return b2;
            } else if (b2 == null) {
                return b1;
            } else {
                Rectangle lhs = b1;
                Rectangle rhs = b2;
                double maxX = Math.max(lhs.x + lhs.width, rhs.x + rhs.width);
                double minX = Math.min(lhs.x, rhs.x);
                double maxY = Math.max(lhs.y + lhs.height, rhs.y + rhs.height);
                double minY = Math.min(lhs.y, rhs.y);
                return new Rectangle(minX, minY, maxX - minX, maxY - minY);
            }
        }

        @Nullable
        private Rectangle intersect(@Nonnull Rectangle b1, @Nonnull Rectangle b2) {
            // Returns null for disjoint boxes and the inner box when one contains the other;
            // otherwise it returns the overlap between the larger left and top edges and the
            // smaller right and bottom edges.
            if (!BoundsUtils.intersects(b1, b2)) {
                return null;
            } else if (BoundsUtils.contains(b1, b2)) {
                return b2;
            } else if (BoundsUtils.contains(b2, b1)) {
                return b1;
            } else {
                double xmin = Math.max(b1.x, b2.x);
                double ymin = Math.max(b1.y, b2.y);
                double minX = Math.min(b1.x + b1.width, b2.x + b2.width);
                double minY = Math.min(b1.y + b1.height, b2.y + b2.height);
                double width = minX - xmin;
                double height = minY - ymin;
                return new Rectangle(xmin, ymin, width, height);
            }
        }

        ConstraintVisitor(SpacingCompactor owner) {
            this.owner = owner;
        }
    }

    static final class Sweeper {
        final boolean forward;
        int cursor;
        final boolean wrap;

        /**
         * lookAhead is stored as wrap, which selects both the distance variant and which side of
         * the pair receives the shift.
         */
        public Sweeper(boolean forward, int cursor, boolean lookAhead) {
            this.forward = forward;
            this.cursor = cursor;
            wrap = lookAhead;
        }

        public final void advance(Constraint constraint) {
            // Constraints that are already resolved, or that touch a group border in this
            // sweeper's axis, are skipped.
            if (!constraint.resolved && !constraint.isOverlapping(forward)) {
                double distance = constraint.getDistance(!forward, wrap);
                // A near-zero distance returns without marking the constraint resolved, so another
                // sweeper may still handle it.
                if (Math.abs(distance) < 0.001) {
                    return;
                }

                Side side = constraint.getPort(forward, wrap);
                double current = side.position;
                // With wrap set, the side keeps the smallest distance seen; otherwise it keeps the
                // largest.
                if (wrap && current > distance || !wrap && current < distance) {
                    side.position = distance;
                }

                constraint.resolved = true;
            }
        }
    }

    static final class Constraint {
        final Candidate first;
        final Candidate second;
        final Rectangle bounds;
        /**
         * Set by Sweeper.advance once it has applied the constraint, after which every sweeper
         * skips it.
         */
        boolean resolved;
        private final SpacingCompactor owner;

        public Constraint(SpacingCompactor owner, Candidate candidate1, Candidate candidate2, @Nonnull Rectangle bounds) {
            this.owner = owner;
            this.bounds = bounds;
            first = candidate1;
            second = candidate2;
        }

        /**
         * dim true measures horizontally between the pair ordered by maxX and returns 0 when their
         * maxY are equal; dim false measures vertically between the pair ordered by maxY and
         * returns 0 when their maxX are equal.
         */
        public final double getDistance(boolean dim, boolean fixedSide) {
            if (dim) {
                if (first.maxY == second.maxY) {
                    return 0.0;
                } else {
                    Candidate lower = first.maxX < second.maxX ? first : second;
                    Candidate upper = first.maxX < second.maxX ? second : first;
                    // With fixedSide, the result is the gap from the lower box's right edge to the
                    // upper box's left edge: 15 - 10 = 5 for a box ending at 10 and one starting
                    // at 15. Without fixedSide, the same boxes give 10 - 15 = -5. When the
                    // spacing-widened boxes intersect, half the spacing is taken off the gap
                    // before the sign is applied.
                    if (fixedSide) {
                        Rectangle lowerInset = offsetBounds(lower.nodeBounds, true, -owner.spacing);
                        Rectangle upperInset = offsetBounds(upper.nodeBounds, false, -owner.spacing);
                        if (BoundsUtils.intersects(lowerInset, upperInset)) {
                            return upperInset.x - (lower.nodeBounds.x + lower.nodeBounds.width);
                        } else {
                            return upper.nodeBounds.x - (lower.nodeBounds.x + lower.nodeBounds.width);
                        }
                    } else {
                        Rectangle upperInset = offsetBounds(upper.nodeBounds, true, -owner.spacing);
                        Rectangle lowerInset = offsetBounds(lower.nodeBounds, false, -owner.spacing);
                        if (BoundsUtils.intersects(upperInset, lowerInset)) {
                            return lowerInset.x + lowerInset.width - upper.nodeBounds.x;
                        } else {
                            return lower.nodeBounds.x + lower.nodeBounds.width - upper.nodeBounds.x;
                        }
                    }
                }
            } else if (first.maxX == second.maxX) {
                return 0.0;
            } else {
                Candidate uLeft = first.maxY < second.maxY ? first : second;
                Candidate bottom = first.maxY < second.maxY ? second : first;
                if (fixedSide) {
                    Rectangle c1Inset = offsetBounds(uLeft.nodeBounds, false, -owner.spacing);
                    Rectangle c2Inset = offsetBounds(bottom.nodeBounds, true, -owner.spacing);
                    if (BoundsUtils.intersects(c2Inset, c1Inset)) {
                        return c2Inset.y - (uLeft.nodeBounds.y + uLeft.nodeBounds.height);
                    } else {
                        return bottom.nodeBounds.y - (uLeft.nodeBounds.y + uLeft.nodeBounds.height);
                    }
                } else {
                    Rectangle c2Inset = offsetBounds(bottom.nodeBounds, false, -owner.spacing);
                    Rectangle c1Inset = offsetBounds(uLeft.nodeBounds, true, -owner.spacing);
                    if (BoundsUtils.intersects(c1Inset, c2Inset)) {
                        return c1Inset.y + c1Inset.height - bottom.nodeBounds.y;
                    } else {
                        return uLeft.nodeBounds.y + uLeft.nodeBounds.height - bottom.nodeBounds.y;
                    }
                }
            }
        }

        public final int getMin(boolean dim) {
            return dim ? Math.min(first.maxX, second.maxX) : Math.min(first.maxY, second.maxY);
        }

        public final int getMax(boolean dim) {
            return dim ? Math.max(first.maxX, second.maxX) : Math.max(first.maxY, second.maxY);
        }

        /**
         * order true picks the Side of the candidate with the smaller key and order false the
         * other one; on equal keys, order true picks second.
         */
        public final Side getPort(boolean dim, boolean order) {
            Candidate lesser;
            Candidate greater;
            if (dim) {
                lesser = first.maxX < second.maxX ? first : second;
                greater = first.maxX < second.maxX ? second : first;
                return order ? lesser.sideX : greater.sideX;
            } else {
                lesser = first.maxY < second.maxY ? first : second;
                greater = first.maxY < second.maxY ? second : first;
                return order ? lesser.sideY : greater.sideY;
            }
        }

        public final boolean isOverlapping(boolean dim) {
            boolean xOverlap = first.portType == NodeKind.GROUP_NODE_BORDER_LEFT
                    || first.portType == NodeKind.GROUP_NODE_BORDER_RIGHT
                    || second.portType == NodeKind.GROUP_NODE_BORDER_LEFT
                    || second.portType == NodeKind.GROUP_NODE_BORDER_RIGHT;
            boolean yOverlap = first.portType == NodeKind.GROUP_NODE_BORDER_TOP
                    || first.portType == NodeKind.GROUP_NODE_BORDER_BOTTOM
                    || second.portType == NodeKind.GROUP_NODE_BORDER_TOP
                    || second.portType == NodeKind.GROUP_NODE_BORDER_BOTTOM;
            // Left and right border kinds count only for dim true, and top and bottom kinds only
            // for dim false.
            return dim && xOverlap || !dim && yOverlap;
        }
    }
}
