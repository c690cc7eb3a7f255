/*
 * Routes bands around chains on top of ShortcutRouter by climbing from routed path to routed path.
 * prepare allocates a per-chain level cache. computeLevel fills that cache lazily by walking each
 * pending path's cycle of corners and chains, and connectBand uses those levels to rank the edges
 * it creates. Each round, routeBand walks both sides of the current chain, picks a side by
 * accumulated distance, merges the previous path's graph and moves to the chosen path's start
 * chain, until a path with ref's index is met. tryRoute and route run the base routing first over
 * a linked view, then over a layered view.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Graph;

class BandRouter extends ShortcutRouter {
    /**
     * Per-chain level cache indexed by NodeChain.index(), with -1 meaning not computed yet.
     */
    int[] levels;

    public BandRouter() {
    }

    BandRouter(TraversalBase input) {
        super(input);
    }

    @Override
    boolean prepare() {
       // levels must be rebuilt on each prepare because its length follows chains.length.
       // computeLevel needs this to have run and needs every index within [0, chains.length).
       boolean debug = DebugFlags.active; boolean result = super.prepare();
        // The cache is sized after super.prepare returns, and it is allocated whether that call
        // returns true or false.
        this.levels = new int[this.chains.length];

        for(int i = 0; i < this.levels.length; ++i) {
            this.levels[i] = -1;
            if (debug) {
                break;
            }
        }

        return result;
    }

    /** Cached sum of the corner weights and nested levels below the given chain. */
    final int computeLevel(NodeChain wc) {
       boolean debug = DebugFlags.active;
        int result;
        // On a cache miss, the level is summed over every pending path of wc. For each path it
        // adds the corner weights and nested chain levels met while walking from the path's source
        // corner round to the path again. A chain whose pending edges are null caches 0.
        if (this.levels[wc.index()] == -1) {
            int level = 0;
            if (wc.getPendingEdges() != null) {
                paths:
                for (RoutedPath e : wc.getPendingEdges()) {
                    Corner back = e.getSource();
                    AbstractShortcutNode dest = back.opposite(e);
                    result = level + back.weight();
                    if (!debug) {
                        level = result;
                        // Example: the source corner of path e weighs 2 and leads to chain C of
                        // level 3, then a corner of weight 1 leads back to e. level becomes 2,
                        // then 5, then 6, and the walk stops once dest is e again.
                        while (dest != e) {
                            // The recursive call stores C's level in the cache, so later walks
                            // that pass through C reuse it.
                            int sum = level + this.computeLevel((NodeChain)dest);
                            back = dest.opposite(back);
                            level = sum + back.weight();
                            dest = back.opposite(dest);
                            if (debug) {
                                continue paths;
                            }
                            if (debug) {
                                break;
                            }
                        }
                        if (debug) {
                            break;
                        }
                        continue;
                    }
                    return result;
                }
            }

            // The total is stored only after all pending paths have been summed.
            this.levels[wc.index()] = level;
        }

        result = this.levels[wc.index()];
        return result;
    }

    @Override
    protected void connectBand(NodeChain wc, int endIndex, int pass) {
       boolean debug = DebugFlags.active;
        // Repeats while the chain still reports an inbound edge at this pass.
        while(wc.hasInboundAt(pass)) {
            ((RankedNode)wc.createEdge(wc.getAdjacency().getOrdering(), endIndex ^ 1, endIndex)).setRank(2 + this.computeLevel(wc));
            if (debug) {
                break;
            }
        }

    }

    /**
     * Routes around key from corner, one side at a time, climbing from path to path. Returns true
     * only once a path at the same index as ref is reached.
     */
    @Override
    protected boolean routeBand(final NodeChain ref, final NodeChain key, Corner corner) {
       boolean debug = DebugFlags.active;
        final int pass = ref.index();
        // complete becomes 1 only when a path with ref's index is reached. count tallies, within
        // one climb, the sides closed by a lower-reach chain or closed from the other side. Two
        // such sides end the loop with false.
        int complete = 0;
        int count = 0;
        // distances holds the weight walked so far on each side, and done marks the sides that
        // need no more walking.
        int[] distances = new int[2];
        boolean[] done = new boolean[2];
        NodeChain current = key;
        // previous and previousSide keep the path climbed in the last round and the end it was
        // left by. They are used to merge its graph into the next chain.
        RoutedPath previous = null;
        int previousSide = 0;
        this.sides[0].clear();
        this.sides[1].clear();
        this.trail.clear();
        // The given corner seeds the trail, which gathers side corners over the rounds until they
        // are moved onto the final path.
        this.trail.enqueueOut(corner);
        int entrySide = 0;
        // joined and reached only change from 0 to 1. Once reached is set, joined becomes 1 at the
        // next round and then stays 1.
        int joined = 0;
        int reached = 0;
        int result;
        rounds:
        while (complete == 0) {
            result = count;
            if (debug) {
                return result != 0;
            }
            // Two closed sides in one climb stop the loop with complete still 0, so the method
            // returns false.
            if (result >= 2) {
                break;
            }
            joined = joined == 0 && reached == 0 && !current.hasLowerReach(pass) ? 0 : 1;
            // Side 0 counts as done from the start when the current chain has no parent; side 1
            // starts open.
            done[0] = !current.hasParent();
            done[1] = false;
            distances[0] = 0;
            distances[1] = 0;
            RoutedPath path = null;
            int pathSide = 0;
            // Before walking, an unjoined chain with inbound edges at this pass has them connected
            // at end index 1.
            if (joined == 0 && current.hasInboundAt(pass)) {
                this.connectBand(current, 1, pass);
            }
            int side = 0;
            perSide:
            while (true) {
                int pending = side;
                scan:
                while (true) {
                    int state;
                    // pending below 2 means a side is still to be walked. A value of 2 means both
                    // sides are past and only the finishing step remains.
                    if (pending < 2) {
                        // A side already marked done is not walked: state stays 1 and control goes
                        // straight to finishing the round.
                        state = done[side] ? 1 : 0;
                        if (!debug) {
                            if (state == 0) {
                                NodeChain anchor = current;
                                int anchorSide = side;
                                AbstractShortcutNode node;
                                Corner link;
                                start:
                                {
                                    // Case 1 is side 1 of an unjoined chain after the first round:
                                    // the walk starts at the chain itself, with the opposite arc
                                    // as link and entrySide set to 1, and no distance is added. In
                                    // every other case the walk steps over arc(side) to the
                                    // neighbour and adds that arc's weight plus the chain's own
                                    // level.
                                    if (side == 1 && joined == 0 && previous != null) {
                                        node = current;
                                        entrySide = side;
                                        link = current.arc(side ^ 1);
                                        if (!debug) {
                                            break start;
                                        }
                                    }
                                    link = current.arc(side);
                                    node = link.opposite(current);
                                    distances[side] += link.weight();
                                    distances[side] += this.computeLevel(current);
                                }
                                int found = 0;
                                // walk along this side until a path is met or the side is finished
                                while (found == 0) {
                                    // The walk ends as soon as this side is marked done.
                                    pending = done[side] ? 1 : 0;
                                    if (debug) {
                                        continue scan;
                                    }
                                    if (pending != 0) {
                                        break;
                                    }
                                    // A routed path ends the walk on this side. Which corner, if
                                    // any, is passed to routeCorner depends on joined, the side
                                    // and the distances so far.
                                    if (node instanceof RoutedPath) {
                                        RoutedPath candidate = (RoutedPath)node;
                                        found = 1;
                                        pick:
                                        {
                                            // For a joined chain only side 1 acts, and only while
                                            // side 0 is open. If distances[0] is larger, the
                                            // current chain is routed to the side-0 path and side
                                            // 0 is closed; otherwise side 1's anchor is routed to
                                            // that path's other end and side 1 is closed. For
                                            // example, distances 9 and 4 close side 0.
                                            if (joined != 0) {
                                                if (side != 1 || done[0]) {
                                                    break pick;
                                                }
                                                if (distances[0] > distances[1]) {
                                                    this.routeCorner(current, path, 0, pathSide);
                                                    done[0] = true;
                                                    if (!debug) {
                                                        break pick;
                                                    }
                                                }
                                                link = path.opposite(this.routeCorner(anchor, path, anchorSide, pathSide ^ 1));
                                                done[1] = true;
                                                if (!debug) {
                                                    break pick;
                                                }
                                            }
                                            // For an unjoined chain, side 0 routes its anchor
                                            // straight to the candidate. On side 1, a side 0 that
                                            // is done or at least as long is marked done without
                                            // routing. A strictly longer side 1 routes its anchor
                                            // to the side-0 path at end pathSide ^ 1 and is
                                            // closed. For example, distances 5 and 5 mark side 0
                                            // done.
                                            if (side == 1) {
                                                if (done[0] || distances[0] >= distances[1]) {
                                                    done[0] = true;
                                                    if (!debug) {
                                                        break pick;
                                                    }
                                                }
                                                done[1] = true;
                                                link = path.opposite(this.routeCorner(anchor, path, anchorSide, pathSide ^ 1));
                                                if (debug) {
                                                    link = this.routeCorner(anchor, candidate, anchorSide, candidate.endpointIndex(link, side ^ 1));
                                                }
                                            } else {
                                                link = this.routeCorner(anchor, candidate, anchorSide, candidate.endpointIndex(link, side ^ 1));
                                            }
                                        }
                                        path = candidate;
                                        // pathSide is the candidate's end reached through link. It
                                        // later decides whether previous is turned round and
                                        // whether the trail goes to the front or the back of the
                                        // final path's graph.
                                        pathSide = candidate.endpointIndex(link, side ^ 1);
                                        if (!debug) {
                                            continue;
                                        }
                                    }
                                    if (node instanceof NodeChain) {
                                        NodeChain chain = (NodeChain)node;
                                        // Each chain passed adds its cached level to this side's
                                        // distance.
                                        distances[side] += this.computeLevel(chain);
                                        step:
                                        {
                                            // A chain with lower reach at this pass closes the
                                            // side: routeCorner is called from the anchor to it,
                                            // the side's distance resets, reached is set and count
                                            // grows by one.
                                            if (chain.hasLowerReach(pass)) {
                                                count++;
                                                done[side] = true;
                                                this.routeCorner(anchor, node, anchorSide, chain.endpointIndex(link, 1 ^ entrySide));
                                                distances[side] = 0;
                                                reached = 1;
                                                found = !done[0] ? 1 : 0;
                                                if (!debug) {
                                                    break step;
                                                }
                                            }
                                            // A blocked chain with a corner in its in-queue
                                            // becomes the new anchor. entrySide is recomputed from
                                            // the end link enters by, and inbound edges are
                                            // connected at that end. The polled corner is attached
                                            // last for entrySide 1 and first for entrySide 0, then
                                            // queued on this side.
                                            if (chain.isBlockedAt(pass)) {
                                                entrySide = chain.endpointIndex(link, entrySide ^ 1) ^ 1;
                                                if (chain.hasInboundAt(pass)) {
                                                    this.connectBand(chain, entrySide, pass);
                                                }
                                                if (chain.getInQueue().size != 0) {
                                                    Corner polled = chain.pollInQueue();
                                                    anchorSide = entrySide;
                                                    anchor = chain;
                                                    distances[side] = 0;
                                                    if (anchorSide == 1) {
                                                        chain.attachLast(polled);
                                                        if (debug) {
                                                            chain.attachFirst(polled);
                                                        }
                                                    } else {
                                                        chain.attachFirst(polled);
                                                    }
                                                    link = polled;
                                                    this.sides[side].enqueueOut(polled);
                                                    // For a joined chain, a new anchor on one side
                                                    // closes the other side. On side 1, the current
                                                    // chain is first routed to the side-0 path if side 0
                                                    // was still open. count grows only if the other side
                                                    // had been open.
                                                    if (joined != 0) {
                                                        if (side == 1 && !done[0]) {
                                                            this.routeCorner(current, path, 0, pathSide);
                                                        }
                                                        if (!done[side ^ 1]) {
                                                            count++;
                                                        }
                                                        done[side ^ 1] = true;
                                                    }
                                                }
                                            }
                                            // Steps through the chain to its corner on the far
                                            // side and on to the next node, adding that corner's
                                            // weight.
                                            link = node.opposite(link);
                                            node = link.opposite(node);
                                            distances[side] += link.weight();
                                        }
                                        if (debug) {
                                            break;
                                        }
                                    }
                                }
                            }
                            side++;
                            if (!debug) {
                                break;
                            }
                            state = count;
                        }
                    } else {
                        state = count;
                    }
                    if (state < 2) {
                        // The round continues from side 0 unless side 0 is done; done = {true,
                        // false} picks side 1.
                        int chosen = !done[0] ? 0 : 1;
                        close:
                        {
                            if (previous != null) {
                                // The previous path is turned round only when it ended on the side
                                // chosen now.
                                if (previousSide == chosen) {
                                    previous.turnRound();
                                }
                                // Side 0 prepends the previous graph and side 1 appends it,
                                // keeping the route in walking order.
                                if (chosen == 0) {
                                    current.getGraph().prepend(previous.getGraph());
                                    if (!debug) {
                                        break close;
                                    }
                                }
                                current.getGraph().append(previous.getGraph());
                                if (!debug) {
                                    break close;
                                }
                            }
                            // In the first round there is no previous path. The seed corner is
                            // attached to the current chain, last for side 0 and first for side 1,
                            // and the chain's in-queue is polled once.
                            if (chosen == 0) {
                                current.attachLast(corner);
                                if (debug) {
                                    current.attachFirst(corner);
                                }
                            } else {
                                current.attachFirst(corner);
                            }
                            current.pollInQueue();
                        }
                        // The chosen side's corners go to the front of the trail. For an unjoined
                        // chain, the other side's corners go to the back.
                        this.trail.addFirst(this.sides[chosen]);
                        if (joined == 0) {
                            this.trail.addLast(this.sides[chosen ^ 1]);
                        }
                        finish:
                        {
                            // Reaching a path of the same index as ref finishes the band. The
                            // trail corners move onto that path, and the trail is added at the front
                            // or the back of its graph by the end it was entered at.
                            if (path.index() == pass) {
                                complete = 1;
                                CornerList.Cursor cursor = this.trail.cursor();
                                while (true) {
                                    drain:
                                    {
                                        if (cursor.hasNext()) {
                                            // Each trail corner is re-attached to the final path
                                            // and marked routed before the trail is added to that
                                            // path's graph.
                                            Corner trailCorner = (Corner)cursor.next();
                                            trailCorner.attach(path);
                                            trailCorner.markRouted();
                                            if (debug) {
                                                path.getGraph().addLast(this.trail);
                                                break drain;
                                            }
                                            if (!debug) {
                                                continue;
                                            }
                                        }
                                        if (pathSide == 0) {
                                            path.getGraph().addFirst(this.trail);
                                            if (debug) {
                                                path.getGraph().addLast(this.trail);
                                            }
                                        } else {
                                            path.getGraph().addLast(this.trail);
                                        }
                                    }
                                    this.trail.clear();
                                    if (debug) {
                                        break;
                                    }
                                    break finish;
                                }
                            }
                            // Otherwise the climb goes on: the reached path is invalidated and
                            // kept as previous, the walk moves to its start chain, and count
                            // starts again at 0.
                            path.invalidate();
                            previous = path;
                            previousSide = pathSide;
                            current = path.getStart();
                            count = 0;
                        }
                        // Both side lists are emptied after every finished round, so the next
                        // round gathers only its own corners.
                        this.sides[0].clear();
                        this.sides[1].clear();
                    }
                    if (debug) {
                        break perSide;
                    }
                    continue rounds;
                }
            }
            break;
        }
        result = complete;
        return result != 0;
    }

    @Override
    public boolean tryRoute(LayoutContext context) {
        // The second run over the layered view happens only if the first succeeds, and the method
        // returns the second run's result.
        this.graph = new LinkedGraphView();
        if (super.tryRoute(context)) {
            this.graph = new LayeredNodeView(context);
            return super.tryRoute(context);
        } else {
            return false;
        }
    }

    @Override
    void route(Graph input) {
        this.input = input;
        this.graph = new LinkedGraphView();
        // The context is created here and released at the end on both branches.
        LayoutContext context = new LayoutContext(input);
        // If the linked-view pass succeeds, the layered view is installed and prepare is rerun.
        // Otherwise the base route handles the input directly.
        if (super.tryRoute(context)) {
            this.graph = new LayeredNodeView(context);
            this.prepare();
            if (DebugFlags.active) {
                super.route(input);
            }
        } else {
            super.route(input);
        }

        context.release();
    }
}
