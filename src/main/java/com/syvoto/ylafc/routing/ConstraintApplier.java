/*
 * Turns the edges of each edge list in a layout model into a queue of constraints between segment
 * anchors. It then keeps collapsing runs of four constraints into two, linking anchors in one of
 * two segment maps on each collapse. merge stores the model and both maps in fields before calling
 * apply, so apply and collapse depend on merge having run first. build chooses maps by edge
 * direction, and reduce rotates the queue until a full turn collapses nothing.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

public final class ConstraintApplier implements EdgeMerger {
    private LayoutModel model;
    private SegmentMap segmentsA;
    private SegmentMap segmentsB;

    @Override
    public final void merge(LayoutModel model, SegmentMap segmentsA, SegmentMap segmentsB) {
       this.model = model;
        this.segmentsA = segmentsA;
        this.segmentsB = segmentsB;
        this.apply();
    }

    public final void apply() {
       boolean debug = DebugFlags.active;
        for (EdgeList list : this.model.edgeLists()) {
            NodeList<Constraint> pending = this.build(list);
            this.reduce(pending);
            if (debug) {
                break;
            }
        }

    }

    /** Rotates through the constraints, collapsing runs until no more can be merged. */
    private void reduce(NodeList<Constraint> pending) {
       boolean debug = DebugFlags.active; int k = pending.size();

        int i = 0;
        // The loop ends only after k rotations in a row without a collapse. Each collapse removes
        // four entries and adds two, then restarts the count. For example, 6 constraints that
        // collapse once leave 4, which get a fresh round of 4 attempts.
        while (i < k) {
            if (this.collapse(pending)) {
                i = 0;
                k = pending.size();
                if (!debug) {
                    continue;
                }
            }

            pending.add(pending.removeFirst());
            i++;
            if (debug) {
                break;
            }
        }

    }

    private NodeList<Constraint> build(EdgeList list) {
       boolean debug = DebugFlags.active;  NodeList<Constraint> pending = new NodeList();
        for (Edge c : list.getEdges()) {
            // Edges of kind 2 produce no constraints.
            if (this.model.kind(c) == 2 && !debug) {
                continue;
            }

            SegmentMap left;
            SegmentMap right;
            // For north or south edges, the edge's segment comes from segmentsA and the target's
            // segment from segmentsB. Every other direction uses the reverse.
            if (this.model.direction(c) == Direction.SOUTH || this.model.direction(c) == Direction.NORTH) {
                left = this.segmentsB;
                right = this.segmentsA;
                if (debug) {
                    left = this.segmentsA;
                    right = this.segmentsB;
                }
            } else {
                left = this.segmentsA;
                right = this.segmentsB;
            }

            RouteSegment sourceSegment = right.segmentOf(c);
            Node target = c.getTargetNode();
            Anchor g = new Anchor(sourceSegment);
            RouteSegment targetSegment = left.segmentOf(target);
            Anchor h = new Anchor(targetSegment);
            kinds:
            {
                single:
                {
                    // Kind 1 adds one type-0 constraint from the target anchor to the edge anchor,
                    // and kind 3 adds one type-1 constraint the same way. Kind 4 adds a type-1
                    // pair in both directions, with the reverse one using the flipped direction.
                    // Any other kind adds nothing.
                    switch (this.model.kind(c)) {
                        case 1: {
                            pending.add(new Constraint(h, g, 0, this.model.direction(c), 2));
                            if (debug) {
                                break;
                            }
                            break kinds;
                        }
                        case 3:
                            break;
                        case 4:
                            break single;
                        default:
                            break kinds;
                    }

                    pending.add(new Constraint(h, g, 1, this.model.direction(c), 2));
                    if (!debug) {
                        break kinds;
                    }
                }
                Direction flipped = this.model.direction(c).flip();
                pending.add(new Constraint(g, h, 1, flipped, 2));
                pending.add(new Constraint(h, g, 1, this.model.direction(c), 2));
            }
            if (debug) {
                break;
            }
        }
        return pending;
    }

    public final boolean collapse(NodeList<Constraint> pending) {
       boolean debug = DebugFlags.active;
        // Fewer than four constraints never collapse.
        if (pending.size() < 4) {
            return false;
        } else {
            Node2 headCell = pending.getHead();
            Constraint la = (Constraint)headCell.getValue();
            Node2 secondCell = headCell.getNextLink();
            Constraint lb = (Constraint)secondCell.getValue();
            Node2 thirdCell = secondCell.getNextLink();
            Constraint lc = (Constraint)thirdCell.getValue();
            Constraint ld = (Constraint)thirdCell.getNextLink().getValue();
            // The second and third constraints must be type 0 and the fourth type 1; the first may
            // be any type. The four are replaced at the tail by a type-0 constraint from the
            // fourth's source to the second's target, then the first, so the third is dropped.
            if (ld.getType() == 1 && lc.getType() == 0 && lb.getType() == 0) {
                pending.removeFirst();
                pending.removeFirst();
                pending.removeFirst();
                pending.removeFirst();
                pending.add(new Constraint(ld.getFrom(), lb.getTo(), 0, lb.getDirection(), 2));
                pending.add(la);
                Anchor h = ld.getFrom();
                Anchor k = la.getTo();
                // Only the first matching direction of the fourth constraint links anchors. East
                // and south pass h before k, while west and north pass k before h. East and west
                // use segmentsA, and north and south use segmentsB.
                if (ld.getDirection().contains(Direction.EAST)) {
                    Anchor.connect(this.segmentsA, h, k, 1);
                    if (!debug) {
                        return true;
                    }
                }

                if (ld.getDirection().contains(Direction.WEST)) {
                    Anchor.connect(this.segmentsA, k, h, 1);
                    if (!debug) {
                        return true;
                    }
                }

                if (ld.getDirection().contains(Direction.NORTH)) {
                    Anchor.connect(this.segmentsB, k, h, 1);
                    if (!debug) {
                        return true;
                    }
                }

                if (ld.getDirection().contains(Direction.SOUTH)) {
                    Anchor.connect(this.segmentsB, h, k, 1);
                }

                return true;
            } else {
                return false;
            }
        }
    }
}
