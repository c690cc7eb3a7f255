/*
 * Adds visibility penalties to path-search costs: a cell or anchor that cannot be seen from a
 * node's bounds costs span, a visible one costs nothing. computeAllCosts fills per-cell arrays of
 * backward, forward, straight and corner penalties, then hands control to the superclass, which
 * calls computeStepCost once per cell to combine them by route kind. computeLength records on each
 * step a list of anchors (route) and, on owner steps, a map from node to route. Later visibility
 * queries use these routes as paths. All hooks return 0 or add nothing unless prepare found a
 * positive margin together with a positive extent or spacing.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ListUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PathRouter extends AbstractPathSearchExtension {
    /**
     * When false, computeAllCosts ignores stored routes and computeLength records none. The
     * visibility penalties still apply while active is set.
     */
    private boolean enabled;
    private double[] fwdCosts;
    private double[] bwdCosts;
    private double[] cornerCosts;
    private boolean[] bufferZone;
    /**
     * Read position into the per-cell arrays. It is reset in computeAllCosts and advanced by each
     * computeStepCost call.
     */
    private int idx;
    private double[] paraCosts;
    private ArrayList<Anchor> cellBuffer;
    /**
     * Maps each position in cellBuffer back to its index in the cells array.
     */
    private int[] pathMap;
    private double[] stepCosts;
    private double[] relativeCosts;
    /**
     * Penalty for one hidden cell, taken from the node-gap margins in prepare.
     */
    private double span;
    private boolean active;
    /**
     * One-slot array used to query the visibility of the source node's port cell.
     */
    private Anchor[] cornerBuffer;
    private ArrayList<Anchor> chainBuffer;
    /**
     * Reusable anchor arrays by size: entry n, once made, has length n.
     */
    private ArrayList<Anchor[]> cellStore;

    PathRouter() {
        this.enabled = true;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setEnabled(final boolean value) {
        this.enabled = value;
    }

    @Override
    protected void setConfiguration(final SearchBudget conf) {
        super.setConfiguration(conf);
        // Starting capacity for the per-cell buffers, which computeAllCosts grows on demand.
        // stepCosts and relativeCosts get one extra slot for the step's own anchor.
        final int cap = 15;
        this.paraCosts = new double[cap];
        this.cornerCosts = new double[1];
        this.fwdCosts = new double[cap];
        this.bwdCosts = new double[cap];
        this.bufferZone = new boolean[cap];
        this.cornerBuffer = new Anchor[1];
        this.chainBuffer = new ArrayList<Anchor>(cap);
        this.cellBuffer = new ArrayList<Anchor>(cap);
        this.pathMap = new int[cap];
        this.stepCosts = new double[cap + 1];
        this.relativeCosts = new double[cap + 1];
        this.cellStore = new ArrayList<Anchor[]>(cap);
    }

    @Override
    protected void prepare() {
        super.prepare();
        final NodeGaps ng = this.getContext().getNodeGaps();
        this.span = ng.getMargins().getValue();
        final boolean sizeActive = this.getConfiguration().getContext().getSpacing() > 0.0;
        // Example: margin 5, extent 0 and spacing 2 give true. A margin of 0 gives false whatever
        // the other values are.
        this.active = (this.span > 0.0 && (ng.getExtent() > 0.0 || sizeActive));
    }

    @Override
    protected void reset() {
        super.reset();
        // Buffers are released here, so setConfiguration must run again before the next
        // computeAllCosts.
        this.paraCosts = null;
        this.cornerCosts = null;
        this.fwdCosts = null;
        this.bwdCosts = null;
        this.bufferZone = null;
        this.cornerBuffer = null;
        this.chainBuffer = null;
        this.cellBuffer = null;
        this.pathMap = null;
        this.stepCosts = null;
        this.relativeCosts = null;
        this.cellStore = null;
    }

    @Override
    void computeAllCosts(final PathStep curChain, final NodeBounds node, final Anchor[] cells, final PathSegment[] segs, final double[] result, final double[] compareRoot) {
        if (!this.active) {
            return;
        }
        // Without an edge port the step gets no penalties, and the superclass pass below is
        // skipped too.
        if (curChain.getEdgePort() == null) {
            return;
        }
        if (this.fwdCosts.length < cells.length) {
            // All per-cell arrays grow together to at least 10 beyond the old size. Example:
            // capacity 15 and 20 cells give 25. New boolean arrays start all false, so only the
            // reuse branch needs a clear.
            final int newCapacity = Math.max(this.fwdCosts.length + 10, cells.length);
            this.fwdCosts = new double[newCapacity];
            this.bwdCosts = new double[newCapacity];
            this.bufferZone = new boolean[newCapacity];
            this.paraCosts = new double[newCapacity];
            this.cellBuffer = new ArrayList<Anchor>(newCapacity);
            this.pathMap = new int[newCapacity];
            this.stepCosts = new double[newCapacity + 1];
            this.relativeCosts = new double[newCapacity + 1];
            if (AbstractPathSearchExtension.debugMode) {
                Arrays.fill(this.bufferZone, false);
            }
        }
        else {
            Arrays.fill(this.bufferZone, false);
        }
        ArrayList<Anchor> fwdPath = null;
        ArrayList<Anchor> bwdPath = null;
        // Both paths come from the owner step's route map, one keyed by the current node and one
        // by the target node.
        if (this.isEnabled() && curChain.mapOwner != null) {
            fwdPath = curChain.mapOwner.routeMap.get((curChain.getNode()));
            bwdPath = curChain.mapOwner.routeMap.get((node));
        }
        final NodeBounds fromNode = curChain.getNode();
        final PathKind kind = segs[0].getRouteType();
        // Blocked flags feed the straight-cost pass, which skips blocked cells, and both
        // visibility calls below.
        this.markBlockedCells(curChain, node, cells, segs, this.bufferZone);
        if (kind == PathKind.STRAIGHT || kind == PathKind.STRAIGHT_BENDING) {
            this.computeStraightCosts(curChain, cells, segs, this.bufferZone, this.paraCosts);
        }
        // For every kind but BENDING, cornerCosts[0] is the penalty of the source node's port
        // cell. That cell is on the TOP side when the first cell is on top, the LEFT side
        // otherwise.
        if (kind != PathKind.BENDING) {
            this.cornerBuffer[0] = this.getPortCell(fromNode, cells[0].isTop());
            this.fillCosts(fromNode, this.cornerBuffer, fwdPath, null, this.cornerCosts);
        }
        // For a U-turn the forward path becomes the stored path plus the current anchor, gathered
        // in the reused chainBuffer.
        if (kind == PathKind.U_TURN) {
            this.chainBuffer.clear();
            copy: {
                if (fwdPath != null) {
                    for (int i = 0; i < fwdPath.size(); ++i) {
                        this.chainBuffer.add(fwdPath.get(i));
                        if (AbstractPathSearchExtension.debugMode) {
                            break copy;
                        }
                    }
                }
                this.chainBuffer.add(curChain.getAnchor());
            }
            fwdPath = this.chainBuffer;
        }
        this.fillCosts(fromNode, cells, fwdPath, this.bufferZone, this.fwdCosts);
        this.fillCosts(node, cells, bwdPath, this.bufferZone, this.bwdCosts);
        // Reset before the superclass pass so its first computeStepCost call reads index 0.
        this.idx = 0;
        super.computeAllCosts(curChain, node, cells, segs, result, compareRoot);
    }

    /**
     * Flags cell i when visible edges run between the step's node and the target through that
     * cell. The true-flag query covers only STRAIGHT segments of non-terminal steps. The
     * false-flag query is then ORed in for every cell, so a flag set by either pass stays set.
     */
    private void markBlockedCells(final PathStep step, final NodeBounds tgt, final Anchor[] cells, final PathSegment[] segs, final boolean[] res) {
        final EdgeLayoutState elw = this.getContext().getSettings().getLayout();
        if (!step.isTerminal() && elw.hasVisibleEdges(true)) {
            for (int i = 0; i < cells.length; ++i) {
                if (AbstractPathSearchExtension.debugMode) {
                    return;
                }
                if (segs[i].getRouteType() == PathKind.STRAIGHT) {
                    res[i] = (elw.filterVisible(elw.getEdgesIntersecting(step.getNode(), tgt, cells[i], true)).size() > 0);
                }
            }
        }
        if (elw.hasVisibleEdges(false)) {
            for (int i = 0; i < cells.length; ++i) {
                final List<?> cross = elw.filterVisible(elw.getEdgesIntersecting(step.getNode(), tgt, cells[i], false));
                final boolean[] array = res;
                final int n = i;
                array[n] |= (cross.size() > 0);
                if (AbstractPathSearchExtension.debugMode) {
                    break;
                }
            }
        }
    }

    /**
     * For STRAIGHT cells that are not blocked and lie nearer than the step's anchor, this sums
     * penalties along the chain of steps behind p. At each step a cell adds its own penalty minus
     * the anchor's penalty. All other cells get 0.
     */
    private void computeStraightCosts(final PathStep p, final Anchor[] cells, final PathSegment[] segs, final boolean[] blocked, final double[] res) {
        this.cellBuffer.clear();
        Arrays.fill(res, 0.0);
        final double initDist = p.getAnchor().getDistance();
        for (int i = 0; i < cells.length; ++i) {
            if (AbstractPathSearchExtension.debugMode) {
                return;
            }
            if (segs[i].getRouteType() == PathKind.STRAIGHT && initDist > cells[i].getDistance() && !blocked[i]) {
                // Candidates are packed into cellBuffer, and pathMap remembers their original
                // index.
                this.pathMap[this.cellBuffer.size()] = i;
                this.cellBuffer.add(cells[i]);
            }
        }
        if (ListUtils.isEmpty(this.cellBuffer)) {
            return;
        }
        final int iOld = this.cellBuffer.size();
        final int iNew = iOld + 1;
        Arrays.fill(this.relativeCosts, 0.0);
        final Anchor[] na = this.getCellArray(iNew);
        for (int j = 0; j < iOld; ++j) {
            na[j] = this.cellBuffer.get(j);
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
        }
        // The anchor takes the last slot, so stepCosts[iOld] is its own penalty at each step.
        na[iOld] = p.getAnchor();
        // walk back along consecutive straight segments, costs relative to the anchor's own cost
        PathStep cur = p;
        for (PathSegment seg = cur.getSegment(); seg != null; seg = cur.getSegment()) {
            Arrays.fill(this.stepCosts, 0.0);
            this.fillCosts(seg.getContext(), na, cur.route, null, this.stepCosts);
            final double cornerCost = this.stepCosts[iOld];
            for (int j = 0; j < iNew; ++j) {
                // Example with span 10: a hidden cell and a visible anchor add 10. At the next
                // step, both hidden add 0, for a total of 10.
                this.relativeCosts[j] = this.relativeCosts[j] - cornerCost + this.stepCosts[j];
                if (AbstractPathSearchExtension.debugMode) {
                    break;
                }
            }
            // The first non-STRAIGHT segment is still counted before the walk stops. A null
            // segment ends it as well.
            if (seg.getRouteType() != PathKind.STRAIGHT) {
                break;
            }
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
            cur = cur.next();
        }
        // Scatter the results back to the original cell positions.
        for (int j = 0; j < iOld; ++j) {
            res[this.pathMap[j]] = this.relativeCosts[j];
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
        }
    }

    @Override
    protected double computeStepCost(final PathStep frontier, final NodeBounds node, final Anchor tip, final PathSegment ps, final double max) {
        // one call per cell, in the order of the arrays filled in computeAllCosts
        final int i = this.idx++;
        // Once the backward penalty alone exceeds max it is returned as is, without adding the
        // rest.
        double sum = this.bwdCosts[i];
        if (sum > max) {
            return sum;
        }
        final PathKind pt = ps.getRouteType();
        switch (pt) {
            case U_TURN:
            case STRAIGHT_BENDING: {
                // Example: backward 0, forward 10 and corner 10 give 20.
                sum = sum + this.fwdCosts[i] + this.cornerCosts[0];
                if (AbstractPathSearchExtension.debugMode) {
                    break;
                }
                return sum;
            }
            case BENDING: {
                break;
            }
            case STRAIGHT: {
                sum += this.paraCosts[i];
                return sum;
            }
            default: {
                return sum;
            }
        }
        // BENDING arrives here and adds the forward penalty, with no corner cost.
        sum += this.fwdCosts[i];
        if (!AbstractPathSearchExtension.debugMode) {
            return sum;
        }
        sum += this.paraCosts[i];
        return sum;
    }

    private void fillCosts(final NodeBounds node, final Anchor[] tgt, final ArrayList<Anchor> path, final boolean[] bz, final double[] res) {
        // res[i] is 0 when tgt[i] is visible and span otherwise. Example: span 4 and visibility
        // {true, false} give {0, 4}. A non-empty path switches to the path-aware query.
        final NodeBoundsVisibility sp = node.getAssignment();
        final boolean[] vis = (path == null || path.isEmpty()) ? sp.computeVisibility(tgt, bz) : sp.computeVisibilityWith(tgt, bz, path);
        for (int i = 0; i < tgt.length; ++i) {
            res[i] = (vis[i] ? 0.0 : this.span);
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
        }
    }

    @Override
    protected double computeLength(final PathStep stub) {
        if (!this.active) {
            return 0.0;
        }
        if (!this.isEnabled() || stub.getSegment() == null) {
            return 0.0;
        }
        final PathKind pt = stub.getSegment().getRouteType();
        if (pt == PathKind.STRAIGHT || pt == PathKind.STRAIGHT_BENDING) {
            stub.mapOwner = stub.next().mapOwner;
            stub.route = this.buildPath(stub.getSegment(), stub.mapOwner);
            if (!AbstractPathSearchExtension.debugMode) {
                return 0.0;
            }
        }
        final PathStep tg = stub.next().mapOwner;
        if (tg != null) {
            stub.routeMap = new DefaultHashMap<Object, ArrayList<Anchor>>((Class) ArrayList.class, tg.routeMap, null);
        }
        if (tg == null || AbstractPathSearchExtension.debugMode) {
            stub.routeMap = new DefaultHashMap<Object, ArrayList<Anchor>>((Class) ArrayList.class, null);
        }
        stub.mapOwner = stub;
        PathStep cur = stub.next();
        // Walks from the next step up to, but not including, the previous owner, keying each route
        // by its segment's context node. A step without a segment ends the walk.
        while (cur != tg) {
            final PathSegment seg = cur.getSegment();
            if (AbstractPathSearchExtension.debugMode) {
                return 0.0;
            }
            if (seg == null) {
                break;
            }
            stub.routeMap.put(cur.getSegment().getContext(), cur.route);
            cur = cur.next();
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
        }
        stub.route = this.buildPath(stub.getSegment(), tg);
        stub.routeMap.put(stub.getSegment().getContext(), stub.route);
        return 0.0;
    }

    /**
     * Builds the route as the anchors stored for the segment's context node in p's map, followed
     * by the source bounds. Non-STRAIGHT kinds add the target bounds, and kinds other than BENDING
     * also add the port cell. Example: a stored chain of 2 with a U_TURN gives 5 anchors.
     */
    private ArrayList<Anchor> buildPath(final PathSegment cur, final PathStep p) {
        final PathKind pt = cur.getRouteType();
        final ArrayList<Anchor> chain = (p != null) ? p.routeMap.get(cur.getContext()) : null;
        final int chainLen = (chain != null) ? chain.size() : 0;
        final int addLen = (pt == PathKind.STRAIGHT) ? 1 : 3;
        final ArrayList<Anchor> r = new ArrayList<Anchor>(chainLen + addLen);
        copy: {
            if (chain != null) {
                for (int i = 0, size = chain.size(); i < size; ++i) {
                    r.add(chain.get(i));
                    if (AbstractPathSearchExtension.debugMode) {
                        break copy;
                    }
                }
            }
            r.add(cur.getSourceBounds());
        }
        if (pt != PathKind.STRAIGHT) {
            r.add(cur.getTargetBounds());
            if (pt != PathKind.BENDING) {
                r.add(this.getPortCell(cur.getContext(), (cur.getSourceBounds()).isTop()));
            }
        }
        return r;
    }

    @Override
    protected void clearPaths() {
        // Drops route data from every step of every cached edge path so none of it carries into
        // the next search.
        final List<Edge> edgeList = this.getContext().getEdges();
        edges:
        for (final Edge e : edgeList) {
            final EdgePath cache = this.getContext().getPaths().getPath(e);
            if (cache != null) {
                final List<PathStep> path = cache.getSegments();
                for (int i = 0; i < path.size(); ++i) {
                    final PathStep p = path.get(i);
                    p.routeMap = null;
                    p.route = null;
                    p.mapOwner = null;
                    if (AbstractPathSearchExtension.debugMode) {
                        continue edges;
                    }
                }
            }
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
        }
    }

    private Anchor getPortCell(final NodeBounds bs, final boolean top) {
        return bs.getSideSegment(top ? NodeBounds.Side.TOP : NodeBounds.Side.LEFT);
    }

    private Anchor[] getCellArray(final int size) {
        // Pads the store with nulls until index size exists. The array is made on first request
        // and reused afterwards, with old contents kept until they are overwritten.
        while (this.cellStore.size() <= size) {
            this.cellStore.add(null);
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
            if (AbstractPathSearchExtension.debugMode) {
                break;
            }
        }
        Anchor[] ca = this.cellStore.get(size);
        if (ca == null) {
            ca = new Anchor[size];
            this.cellStore.set(size, ca);
        }
        return ca;
    }

    @Override
    protected double computePathCost(final PathStep p) {
        if (!this.active) {
            return 0.0;
        }
        final Anchor[] src = { p.getAnchor() };
        final double[] dest = { 0.0 };
        this.fillCosts(p.getNode(), src, null, null, dest);
        return dest[0];
    }
}
