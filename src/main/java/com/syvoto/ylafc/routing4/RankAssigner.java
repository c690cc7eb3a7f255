/*
 * Plans how one routing request crosses a grid of cells whose neighbours come from the orthogonal
 * graph, and ranks the regions the route must pass. applyLayout first runs computeRanks, which
 * picks candidate cells beside the segment cells and searches outward from the path cells toward
 * them; a true result marks the search finished and ends the call. Candidates come straight from
 * adjacent, feasible, zero-cost cells, or otherwise from the cheapest routes through a weighted
 * network built by buildNetwork. If the search is not finished, collectComponents labels connected
 * regions of cells with equal group sets, and assignGroups turns each region into a node of a
 * small routing graph. The cheapest target-to-source paths through that graph then give every
 * region a rank. Group sets, labels and the routing graph persist across calls and are discarded
 * only when one of the three weights changes; lastParams must be set before any cost is computed.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout.ShortestPathFinder;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.Cursor3;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.HashSets;
import com.syvoto.ylafc.util.IndexedPriorityQueue;
import com.syvoto.ylafc.util.MinHeap2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds state shared across successive applyLayout calls: per-cell group sets, region labels and
 * the region routing graph built from them.
 */
final class RankAssigner {
    /**
     * Source of the orthogonal graph, the style provider and the settings consulted when costs are
     * computed.
     */
    private final SearchBudget layoutGraph;
    /**
     * Answers neighbour and incident-item queries for cells; every search and flood fill in this
     * class walks it.
     */
    private final OrthogonalGraph adjacency;
    /**
     * Context of the current applyLayout call; its path and segment cell lists and containment
     * checks define the two ends of the search.
     */
    private EdgeLayoutData layoutContext;
    /**
     * Metrics from the previous call; computeCosts reads its three weights and collectCandidates
     * its penalty, so it must be set before either runs.
     */
    private EdgeMetrics lastParams;
    /**
     * Per cell, the set of owners (movable nodes, label candidates, weighted items) it overlaps;
     * filled lazily by computeCosts and replaced when the weights change.
     */
    private DefaultHashMap<NodeBounds,Set<Object>> groupMembers;
    /**
     * One node per labelled region, with a pair of opposite edges between regions whose cells
     * touch.
     */
    private Graph routingGraph;
    /**
     * True until the routing graph has been built for the current labels; the constructor sets it,
     * and so does any weight change.
     */
    private boolean needsReset;
    /**
     * Cost of each routing-graph edge: 1.0 when it enters a grouped region, otherwise the map
     * default 0.0.
     */
    private ValueMap2<Edge,Double> edgeCosts;
    /**
     * Maps a region label to its routing-graph node.
     */
    private ValueMap2<Object,Node> nodeForLabel;
    /**
     * Region label of each cell: the boxed id of the cell that seeded its flood fill, or null
     * while unlabelled.
     */
    private DefaultHashMap<NodeBounds,Object> labels;
    /**
     * Member cells of each routing-graph node, in the order collectComponents returned them.
     */
    private ValueMap2<Node,NodeList<NodeBounds>> groupsByNode;
    /**
     * Counts neighbours examined by computeRanks; it is incremented across calls and not reset
     * here.
     */
    private int expansions;

    /**
     * Starts with empty caches and needsReset set, so the first unfinished call builds the routing
     * graph.
     */
    RankAssigner(SearchBudget layout) {

        needsReset = true;
        layoutGraph = layout;
        adjacency = layout.getOrthogonalGraph();
        groupMembers = new DefaultHashMap<NodeBounds,Set<Object>>(Set.class, null);
        labels = new DefaultHashMap<NodeBounds,Object>(Object.class, null);
    }

    /**
     * Runs the candidate search, then, only when it does not finish, ranks the regions on the
     * cheapest routing-graph paths between the target's and the source's regions. Side effects
     * land in the search state: finished flag, source and target cells, ranks, closed cells and
     * blocked items. The comments here follow the control flow with debugMode off.
     */
    final void applyLayout(EdgeLayoutData layout) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        layoutContext = layout;

        SearchState search = layout.getLayout();
        EdgeMetrics parameters = layout.getRequest().getPathSearchState().getMetrics();

        // Changed weights alter every cell's group set, so the cache, the labels and the routing
        // graph all have to be rebuilt.
        if (parametersChanged(parameters)) {

            groupMembers = new DefaultHashMap<NodeBounds,Set<Object>>(Set.class, null);
            resetLabels();
            needsReset = true;
        }

        // Assigned before computeRanks because computeCosts, reached through it, reads the weights
        // from lastParams.
        lastParams = parameters;
        boolean isComplete = computeRanks(true);
        search.setFinished(isComplete);

        if (isComplete) {
            return;
        }

        // Regions and routing graph are built once and reused until the weights change.
        if (needsReset) {

            assignGroups(collectComponents());
            needsReset = false;
        }

        // The target and source cells were set by computeRanks; their labels select the routing
        // nodes used as the two ends of the path search.
        Node target = nodeForLabel.get2(getLabel(search.getTargetNode()));
        Node source = nodeForLabel.get2(getLabel(search.getSourceNode()));
        List paths = new ArrayList();
        // The first path's total is below this start value and is always kept, which fixes best at
        // the minimum cost.
        double best = 2147483647;
        // Asks for up to 10 paths between the two region nodes, costed by edgeCosts; they arrive
        // cheapest first.
        Cursor3 cursor = AddAllHelper.cursorOf(
                ShortestPathFinder.kShortestPaths(routingGraph, edgeCosts, target, source, 10, true));
        Iterator pathIterator;
        while (true) {
        Label_0420:
            {
                if (cursor.advance()) {
                    List path = ((NodeList) cursor.current()).toList();
                    // Total cost is the number of edges on the path that enter a grouped region.
                    double total = 0.0;
                    pathIterator = path.iterator();
                    if (debug) {
                        break;
                    }
                    Iterator i$ = pathIterator;
                    while (i$.hasNext()) {
                        Edge il = (Edge) i$.next();
                        total += edgeCosts.get2(il).doubleValue();
                        if (debug) {
                            break Label_0420;
                        }
                        if (debug) {
                            break;
                        }
                    }
                    // paths arrive cheapest first; the first more expensive one ends the search
                    if (total <= best) {
                        best = total;
                        paths.add(path);
                        if (!debug) {
                            continue;
                        }
                    }
                }
                // Reached either when the paths run out or at the first path costlier than best,
                // so paths holds exactly the paths tied for the minimum.
                cursor.close();
            }
            pathIterator = paths.iterator();
            break;
        }

        Iterator ii = pathIterator;
    pathLoop:
        while (ii.hasNext()) {
            Object current = ii.next();
            while (true) {
                List path = (List) current;
                // With a path of 5 edges, middle is 2: the target's region gets rank 2, the
                // source's gets 0, and the regions reached by edges 1 to 4 get 1, 1, 0, 0.
                int middle = path.size() / 2;
                // Ranks are stored per region label, so every cell of a region shares one rank; a
                // later tied path overwrites earlier values.
                search.putRank(getLabel(search.getTargetNode()), middle);
                search.putRank(getLabel(search.getSourceNode()), 0);
                int rank = middle - 1;
                boolean side = false;
                Iterator i$ = path.iterator();
                while (true) {
                    if (i$.hasNext()) {
                        Node ep = ((Edge) i$.next()).target();
                        current = ep;
                        if (debug) {
                            break;
                        }
                        // The last edge ends at the source's region, which keeps its rank 0.
                        if (current != source) {
                            Iterator members = groupsByNode.get2(ep).iterator();
                            while (true) {
                                if (members.hasNext()) {
                                    NodeBounds node = (NodeBounds) members.next();
                                    // Each member cell is closed, and the items it overlaps are
                                    // recorded as blocked, since recordConstraints gets true here.
                                    search.addClosed(node);
                                    recordConstraints(search, node, true);
                                    search.putRank(getLabel(node), rank);
                                    if (debug) {
                                        break;
                                    }
                                    if (!debug) {
                                        continue;
                                    }
                                }
                                // the rank drops on every second step along the path
                                if (side) {
                                    rank--;
                                }
                                break;
                            }
                        }
                        // side flips on every edge, including the one ending at the source, so the
                        // decrement happens on every second region.
                        side = !side;
                        if (!debug) {
                            continue;
                        }
                    }
                    if (debug) {
                        return;
                    }
                    continue pathLoop;
                }
            }
        }
    }

    /**
     * Returns a cell's region label, or null when it has none yet.
     */
    final Object getLabel(NodeBounds node) {

        return labels.get(node);
    }

    private void setLabel(NodeBounds node, Object label) {

        labels.put(node, label);
    }

    /**
     * Replaces the whole map rather than clearing it, discarding every region label.
     */
    private void resetLabels() {

        labels = new DefaultHashMap<NodeBounds,Object>(Object.class, null);
    }

    /**
     * Compares only the three weights by exact equality; the penalty is not checked, and the first
     * call never counts as a change.
     */
    private boolean parametersChanged(EdgeMetrics parameters) {

        if (lastParams == null) {
            return false;
        }

        return parameters.getWeightA() != lastParams.getWeightA() || parameters.getWeightB() != lastParams.getWeightB() || parameters.getWeightC() != lastParams.getWeightC();
    }

    /**
     * Builds the routing graph from the cells in the order given: one node per distinct label,
     * holding that label's cells. Regions whose cells are adjacent get a pair of opposite edges.
     * Each edge is costed by whether its target region is grouped.
     */
    private void assignGroups(NodeList<NodeBounds> nodes) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        edgeCosts = ValueMaps.forEdges(Double.class, 0.0);
        nodeForLabel = ValueMaps.withDefault(Node.class, null);
        groupsByNode = ValueMaps.forNodes(NodeList.class, null);
        routingGraph = Graph.create();
        // Whether a routing node is grouped is taken from the first cell of its region;
        // collectComponents only joins cells of the same grouping, so one cell stands for all.
        ValueMap2 grouped = ValueMaps.withDefault(Boolean.class, false);

        Iterator iterator = nodes.iterator();
        Object current = null;
        boolean pending;
        while (true) {
            if (iterator.hasNext()) {
                NodeBounds node = (NodeBounds) iterator.next();
                Object label = getLabel(node);
                Node group = nodeForLabel.get2(label);
                current = group;
                if (debug) {
                    pending = true;
                    break;
                }
                // The first cell seen with a label creates the region's node and member list.
                if (current == null) {
                    Node created = routingGraph.createNode(null, null);
                    nodeForLabel.put2(label, created);
                    NodeList memberList = new NodeList();
                    groupsByNode.put2(created, memberList);
                    memberList.add(node);
                    grouped.put2(created, Boolean.valueOf(isGrouped(node)));
                    if (debug) {
                        groupsByNode.get2(group).add(node);
                    }
                } else {
                    groupsByNode.get2(group).add(node);
                }
                if (!debug) {
                    continue;
                }
            }

            // Second pass: for every region, scan the neighbours of all its cells to find the
            // other regions it touches.
            Iterator groupIterator = routingGraph.nodes().iterator();
        groupLoop:
            while (true) {
                Iterator outer = groupIterator;
                Iterator inner;
            scanLoop:
                while (true) {
                scanDone:
                    {
                        if (outer.hasNext()) {
                            Node group = (Node) groupIterator.next();
                            NodeList members = groupsByNode.get2(group);
                            // Labels already handled for this region are skipped, so each touching
                            // region is examined once per region even if many cells touch it.
                            Set seen = new HashSet();
                            inner = members.iterator();
                            if (!debug) {
                                Iterator memberIterator = inner;
                            memberLoop:
                                while (true) {
                                    boolean hasNext = memberIterator.hasNext();
                                memberStep:
                                    while (hasNext) {
                                        NodeBounds node = (NodeBounds) memberIterator.next();
                                        outer = adjacency.neighborsOf(node).iterator();
                                        if (debug) {
                                            continue scanLoop;
                                        }
                                        Iterator neighbours = outer;
                                        while (neighbours.hasNext()) {
                                            Object otherLabel = getLabel((NodeBounds) neighbours.next());
                                            hasNext = seen.add(otherLabel);
                                            if (debug) {
                                                continue memberStep;
                                            }
                                            // A neighbour with the region's own label is interior
                                            // and creates no edge.
                                            if (hasNext && !getLabel(node).equals(otherLabel)) {
                                                Node otherNode = nodeForLabel.get2(otherLabel);
                                                // Edges are added in both directions at once, and
                                                // only when none exists yet, so the second region's
                                                // scan finds the edge and adds nothing.
                                                if (group.findEdgeTo(otherNode) == null) {
                                                    routingGraph.createEdge(group, otherNode, null, Side.AFTER, null, Side.AFTER);
                                                    routingGraph.createEdge(otherNode, group, null, Side.AFTER, null, Side.AFTER);
                                                }
                                            }
                                            if (debug) {
                                                break;
                                            }
                                        }
                                        if (debug) {
                                            break;
                                        }
                                        continue memberLoop;
                                    }
                                    if (debug) {
                                        break scanDone;
                                    }
                                    continue groupLoop;
                                }
                            }
                            break;
                        }
                    }
                    // Once all regions are scanned, the same iterator variable moves on to the
                    // routing graph's edges for the costing loop below.
                    inner = routingGraph.edges().iterator();
                    break;
                }
                iterator = inner;
                pending = false;
                break;
            }
            break;
        }

        // entering a grouped node costs 1, any other step is free
        while (true) {
            if (pending) {
                Edge placed = (Edge) current;
                // For example, between an ungrouped region U and a grouped region G, the edge U to
                // G costs 1 and G to U costs 0.
                if ((Boolean) grouped.get2(placed.target())) {
                    edgeCosts.put2(placed, Double.valueOf(1.0));
                    if (debug) {
                        edgeCosts.put2(placed, Double.valueOf(0.0));
                    }
                } else {
                    edgeCosts.put2(placed, Double.valueOf(0.0));
                }
                if (!debug) {
                    pending = false;
                    continue;
                }
            } else if (iterator.hasNext()) {
                current = iterator.next();
                pending = true;
                continue;
            }
            return;
        }
    }

    /**
     * Labels every cell reachable from the first path cell, region by region, and returns all of
     * them in visiting order. Cells that a fill refuses are queued and seed their own regions
     * later.
     */
    private NodeList<NodeBounds> collectComponents() {

        boolean debug = AbstractPathSearchExtension.debugMode;
        NodeList all = new NodeList();
        NodeBounds seed = layoutContext.getPath(0);
        // caches the groups of the seed
        isGrouped(seed);
        // The seed is labelled with its own id before the loop, so the check below must let it
        // through once to expand it.
        setLabel(seed, Integer.valueOf(seed.getId()));
        NodeList queue = new NodeList();
        queue.add(seed);

        while (queue.count != 0) {
            if (debug) {
                return queue;
            }
            NodeBounds node = (NodeBounds) queue.removeFirst();

            // A queued cell absorbed by an earlier fill already has a label and is skipped; the
            // same cell can be queued several times.
            if (getLabel(node) == null || seed.equals(node)) {
                expandGroup(all, queue, node);
            }

            if (debug) {
                return all;
            }
        }

        return all;
    }

    /**
     * Flood-fills one region from seed, appending each visited cell to result. An unlabelled
     * neighbour joins the region when both cells are ungrouped, or both grouped with equal group
     * sets; any other unlabelled neighbour goes onto queue to seed a region of its own.
     */
    private void expandGroup(
            NodeList<NodeBounds> result,
            NodeList<NodeBounds> queue,
            NodeBounds seed) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        NodeList bfs = new NodeList();
        Set seen = new HashSet();
        bfs.add(seed);
        seen.add(seed);
        Object label = getLabel(seed);
        // A seed queued by another fill has no label yet and takes its own id as the region label.
        if (label == null) {
            label = seed.getId();
            setLabel(seed, label);
        }

    bfsLoop:
        while (true) {
            int remaining = bfs.count;
            while (remaining != 0) {
                NodeBounds current = (NodeBounds) bfs.removeFirst();
                result.add(current);
                boolean currentGrouped = isGrouped(current);
                Iterator i$ = adjacency.neighborsOf(current).iterator();
                while (true) {
                    if (i$.hasNext()) {
                        NodeBounds neighbour = (NodeBounds) i$.next();
                        // seen is local to this fill, so a cell refused here can still be reached
                        // and absorbed later by the fill of its own region.
                        remaining = seen.add(neighbour) ? 1 : 0;
                        if (debug) {
                            break;
                        }
                    visit:
                        {
                            if (remaining != 0) {
                                Object neighbourLabel = getLabel(neighbour);
                                // Only the seed itself carries this label before being reached, so
                                // this mainly re-admits already-labelled cells of this region.
                                if (label.equals(neighbourLabel)) {
                                    bfs.add(neighbour);
                                    if (!debug) {
                                        break visit;
                                    }
                                }
                                // Neighbours that already carry a different label belong to
                                // another region and are ignored.
                                if (neighbourLabel == null) {
                                    boolean absorb = true;
                                decide:
                                    {
                                        if (isGrouped(neighbour)) {
                                            // Grouped joins grouped only with equal group sets;
                                            // two cells overlapping different movable nodes start
                                            // separate regions.
                                            if (currentGrouped && hasSameGroups(current, neighbour)) {
                                                break decide;
                                            }
                                            absorb = false;
                                            if (!debug) {
                                                break decide;
                                            }
                                        }
                                        // Here the neighbour is ungrouped, so it joins only an
                                        // ungrouped current cell.
                                        if (currentGrouped) {
                                            absorb = false;
                                        }
                                    }
                                    if (absorb) {
                                        setLabel(neighbour, label);
                                        bfs.add(neighbour);
                                        if (debug) {
                                            queue.add(neighbour);
                                        }
                                    } else {
                                        // Refused cells stay unlabelled until collectComponents
                                        // seeds a fill from them.
                                        queue.add(neighbour);
                                    }
                                }
                            }
                        }
                        if (!debug) {
                            continue;
                        }
                    }
                    if (debug) {
                        return;
                    }
                    continue bfsLoop;
                }
            }
            return;
        }
    }

    /**
     * True when either endpoint's owner is a port stub marker, or when the source item overlaps a
     * visible edge port of one kind or the target item overlaps one of the other kind.
     * computeRanks treats true as finished.
     */
    private static boolean isBlocked(RouteContext context) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        CostedItem srcCost = context.getSourceCost();
        CostedItem tgtCost = context.getTargetCost();

        if (isWrapper(srcCost.getOwner()) || isWrapper(tgtCost.getOwner())) {
            return true;
        }

        EdgeLayoutState layout = context.getEdgeLayout();

        // The source end is checked against the ports returned for true, the target end against
        // those returned for false.
        for (LabelSet port : layout.getVisibleEdgePorts(true)) {
            if (PortStubAssigner.overlapsPort(srcCost.getItem(), port)) {
                return true;
            }

            if (debug) {
                break;
            }
        }

        boolean overlaps;
        for (LabelSet port : layout.getVisibleEdgePorts(false)) {
            overlaps = PortStubAssigner.overlapsPort(tgtCost.getItem(), port);
            if (debug) {
                return overlaps;
            }
            if (overlaps) {
                return true;
            }
            if (debug) {
                break;
            }
        }

        overlaps = false;
        return overlaps;
    }

    /**
     * Port stub markers mark endpoints that computeRanks does not search from.
     */
    private static boolean isWrapper(Object item) {

        return item instanceof PortStubAssigner.Marker;
    }

    /**
     * True when target overlaps some owner that source does not; buildNetwork weights only such
     * edges, so entering a cell with new groups costs and leaving to a subset is free. Example:
     * source {A}, target {A, B} gives true; the reverse gives false. A target with no cached entry
     * gives false; a source with none gives true.
     */
    private boolean needsPrecedence(NodeBounds source, NodeBounds target) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        if (hasSameGroups(source, target)) {
            return false;
        }

        if (!groupMembers.containsKey(target)) {
            return false;
        }

        if (!groupMembers.containsKey(source)) {
            return true;
        }

        Set sourceGroups = groupMembers.get(source);
        Iterator i$ = groupMembers.get(target).iterator();
        do {

            if (!i$.hasNext())
                break;

            boolean contained = sourceGroups.contains(i$.next());
            if (debug)
                return contained;
            if (!contained)
                return true;
        } while (!debug);

        return false;
    }

    /**
     * Both cells need cached entries; two uncached cells compare as different.
     */
    private boolean hasSameGroups(NodeBounds source, NodeBounds target) {

        if (!groupMembers.containsKey(source)) {
            return false;
        }

        if (!groupMembers.containsKey(target)) {
            return false;
        } else {
            return setsEqual(groupMembers.get(source), groupMembers.get(target));
        }
    }

    /**
     * Equal sizes plus containment of every element of first in second means the sets are equal.
     */
    private static boolean setsEqual(Set<Object> first, Set<Object> second) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        if (first.size() != second.size()) {
            return false;
        }

        boolean contained;
        for (Object label : first) {
            contained = second.contains(label);
            if (debug)
                return contained;
            if (!contained)
                return false;
            if (debug)
                break;
        }

        contained = true;
        return contained;
    }

    /**
     * Searches from the cells around one side toward candidate cells around the other. True means
     * nothing more is needed: the request sits on an endpoint, is blocked, has no candidates or
     * frontier, or the search reaches a candidate. False means the queue drained without reaching
     * one.
     */
    private boolean computeRanks(boolean sourceSide) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        SearchState search = layoutContext.getLayout();
        if (layoutContext.getRequest().isOnEndpoint()) {
            return true;
        }

        if (isBlocked(layoutContext.getRequest())) {
            return true;
        }

        // One-element array so collectCandidates can report whether its candidates came directly
        // (true) or from the network fallback (false).
        boolean seedSet[] = new boolean[1];
        HashSet targets = new HashSet();
        ArrayList initial = collectCandidates(sourceSide, seedSet, targets);
        if (initial.isEmpty()) {
            return true;
        }

        // The first candidate becomes the search's source cell before the self-loop check, so it
        // is set even when that check ends the call.
        search.setSourceNode((NodeBounds) initial.get(0));

        if (layoutContext.getNode().isSelfLoop()) {
            return true;
        }

        // Priorities are distances to the union bounds of all candidates, steering the search
        // toward them as a whole.
        NodeBounds target = NodeBounds.unionOf(initial);
        ValueMap2 cells = ValueMaps.withDefault(MinHeap2.HeapCell.class, null);
        IndexedPriorityQueue queue = new IndexedPriorityQueue(100, cells);

        HashSet seeds = null;
        ArrayList reached;

    Label_0325:
        {
            // Only direct candidates supply seed labels; null labels are left out, so seeds can
            // end up empty.
            if (seedSet[0]) {
                seeds = new HashSet();
                int i = 0;
                do {
                    if (i >= initial.size())
                        break;
                    reached = initial;
                    if (debug)
                        break Label_0325;
                    Object s = getLabel((NodeBounds) reached.get(i));
                    if (s != null)
                        seeds.add(s);
                    i++;
                } while (!debug);
            }
            reached = new ArrayList();
        }

        ArrayList feasible = reached;

        HashSet visited = new HashSet();
        // Seeds the queue with the unvisited neighbours of the starting side's cells and collects
        // them into feasible.
        collectFrontier(queue, target, visited, feasible, sourceSide);

        if (feasible.isEmpty()) {
            return true;
        }

        // The first frontier cell becomes the search's target cell.
        search.setTargetNode((NodeBounds) feasible.get(0));
        boolean reachedUngrouped = false;

    searchLoop:
        while (true) {
            boolean done = queue.isEmpty();
            boolean result;
        pollLoop:
            while (!done) {
                PathStep current = (PathStep) queue.poll();
                result = reachedUngrouped;
                if (debug) {
                    return result;
                }

                // Latches true once an ungrouped cell has been polled; from then on grouped
                // neighbours are no longer queued.
                if (!result) {
                    reachedUngrouped = !isGrouped(current.getNode());
                }

                for (NodeBounds neighbour : adjacency.neighborsOf(current.getNode())) {
                    done = sourceSide;
                    if (debug) {
                        continue pollLoop;
                    }
                    // With sourceSide true, cells of the segment set are never expanded; otherwise
                    // cells of the path set.
                    if ((done ? layoutContext.containsSegment(neighbour) : layoutContext.containsPath(neighbour)) && !debug) {
                        continue;
                    }
                    expansions++;
                    // Candidates accepted by collectCandidates are already in targets but not in
                    // visited, so reaching one is detected here.
                    if (visited.add(neighbour)) {
                        feasible.add(neighbour);

                        if (targets.contains(neighbour)) {
                            if (sourceSide && layoutContext.getOwner().canRetry(layoutContext, true)) {
                                PathStep conn = new PathStep(neighbour);
                                conn.setPrevious(current);
                                conn.setCost(Ordering.pathCost(current, conn.getNode()));
                            }
                            return true;
                        }

                        // With non-empty seeds, every neighbour either ends the search by sharing
                        // a seed label or is skipped, so nothing is queued past the frontier. With
                        // empty seeds, only unlabelled cells are searched further.
                        if (seeds != null) {
                            Object label = getLabel(neighbour);
                            if (label == null && !HashSets.isEmpty(seeds) || label != null && HashSets.isEmpty(seeds) && !debug) {
                                continue;
                            }
                            if (label != null) {
                                if (seeds.contains(label)) {
                                    return true;
                                }
                                continue;
                            }
                        }

                        // once the search has left the grouped area it does not enter it again
                        if (!reachedUngrouped || !isGrouped(neighbour)) {
                            PathStep conn = new PathStep(neighbour);
                            conn.setPrevious(current);
                            // The queue orders steps by distance to the candidates' union bounds,
                            // nearest first.
                            queue.add(conn, computeDistance(target, neighbour));
                        }
                    }
                    if (debug) {
                        break;
                    }
                }

                if (debug) {
                    break;
                }
                continue searchLoop;
            }
            result = false;
            return result;
        }
    }

    /**
     * For each cell on the starting side (path cells when sourceSide is true, segment cells
     * otherwise), queues every neighbour not yet visited and not on the other side. Each step has
     * the starting cell as its predecessor and is marked visited and added to initial, so a
     * neighbour shared by two cells is queued once.
     */
    private void collectFrontier(
            IndexedPriorityQueue<PathStep> queue,
            NodeBounds target,
            HashSet<NodeBounds> visited,
            ArrayList<NodeBounds> initial,
            boolean sourceSide) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        int i = 0;
    pathLoop:
        while (true) {
            int index = i;
            // The bound is reread each pass; index is reused inside the neighbour loop and reset
            // from i when the next cell starts.
            while (index < (sourceSide ? layoutContext.getPathCount() : layoutContext.getSegmentCount())) {

                NodeBounds node = sourceSide ? layoutContext.getPath(i) : layoutContext.getSegment(i);

                Iterator j$ = adjacency.neighborsOf(node).iterator();
                while (true) {
                    if (j$.hasNext()) {
                        NodeBounds neighbour = (NodeBounds) j$.next();
                        index = sourceSide ? 1 : 0;
                        if (debug) {
                            break;
                        }
                        boolean skip = index != 0 ? layoutContext.containsSegment(neighbour) : layoutContext.containsPath(neighbour);
                        if (!visited.contains(neighbour) && !skip) {
                            PathStep connection = new PathStep(neighbour);
                            connection.setPrevious(new PathStep(node));
                            queue.add(connection, computeDistance(target, neighbour));
                            visited.add(neighbour);
                            initial.add(neighbour);
                        }
                        if (!debug) {
                            continue;
                        }
                    }
                    i++;
                    if (debug) {
                        return;
                    }
                    continue pathLoop;
                }
            }
            return;
        }
    }

    /**
     * Sums the three per-kind costs of a cell, using lengths as a cache. A cell without costs
     * yields 0.0 and is recomputed on each call, because its cached null looks the same as a
     * missing entry.
     */
    private double totalCost(NodeBounds node, Map<NodeBounds,double[]> lengths) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        double arr[];
        if (lengths.get(node) != null) {
            arr = lengths.get(node);
            if (debug) {
                arr = computeCosts(node);
                lengths.put(node, arr);
            }
        } else {
            arr = computeCosts(node);
            lengths.put(node, arr);
        }

        double result = 0.0;
        if (arr != null) {
            int i = 0;
            do {
                if (i >= arr.length)
                    break;
                double sum = result + arr[i];
                if (debug)
                    return sum;
                result = sum;
                i++;
            } while (!debug);
        }
        return result;
    }

    /**
     * Chooses cells to aim for around the opposite side. Neighbours with zero cost that the side
     * constraints allow are accepted directly. Otherwise all weighted or disallowed neighbours go
     * through the resistance network, and the cells on the cheapest routes to them are taken,
     * raising the search's cost maxima and recording forbidden items. Accepted cells are added to
     * visited, which the caller uses as the search targets.
     */
    private ArrayList<NodeBounds> collectCandidates(boolean sourceSide, boolean[] seedSet, HashSet<NodeBounds> visited) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        ArrayList result = new ArrayList();
        // Starts as true and drops to false only when the fallback is used.
        seedSet[0] = true;
        ArrayList tentative = new ArrayList();
        HashSet tentativeSet = new HashSet();
        // Shared cost cache, reused by buildNetwork so each cell's costs are computed once per
        // call.
        DefaultHashMap<NodeBounds,double[]> weights = new DefaultHashMap<NodeBounds,double[]>(double[].class, null);
        HashSet feasibles = new HashSet();

        int index = 0;
    segmentLoop:
        while (true) {
            int position = index;
        Label_0460:
            while (position < (sourceSide ? layoutContext.getSegmentCount() : layoutContext.getPathCount())) {
                NodeBounds node = sourceSide ? layoutContext.getSegment(index) : layoutContext.getPath(index);

                for (NodeBounds other : adjacency.neighborsOf(node)) {
                    position = sourceSide ? 1 : 0;
                    if (debug)
                        continue Label_0460;

                    // Cells on the side the search starts from are never candidates.
                    boolean excluded = position != 0 ? layoutContext.containsPath(other) : layoutContext.containsSegment(other);

                    if (!visited.contains(other) && !excluded) {
                        boolean hasWeight = totalCost(other, weights) > 0.0;

                        // Feasibility is asked for the opposite side's orientation, !sourceSide;
                        // cells that fail are kept as fallback candidates and pay the penalty
                        // there.
                        boolean feasible = isFeasible(node, other, !sourceSide);
                        if (feasible) {
                            feasibles.add(other);
                        }

                        // Weighted or disallowed cells are collected once each; the fallback is
                        // used only if no cell is accepted directly.
                        if (hasWeight || !feasible) {
                            if (!tentativeSet.contains(other)) {
                                tentative.add(other);
                                tentativeSet.add(other);

                                if (debug) {
                                    visited.add(other);
                                    result.add(other);
                                }
                            }
                        } else {
                            visited.add(other);
                            result.add(other);
                        }
                    }

                    if (debug)
                        break;
                }

                index++;

                if (!debug)
                    continue segmentLoop;
                break;
            }

            // No direct candidate: each fallback candidate is priced by its cheapest route from
            // free space through weighted cells.
            if (result.isEmpty()) {
                seedSet[0] = false;

                SearchState search = layoutContext.getLayout();
                ValueMap2 nodeMap = ValueMaps.withDefault(Node.class, null);
                ValueMap2 reverse = ValueMaps.withDefault(NodeBounds.class, null);
                ValueMap2 edgeWeights = ValueMaps.forEdges(Double.class, 0.0);
                Graph resistanceTreeGraph = Graph.create();
                Node root = buildNetwork(resistanceTreeGraph, tentative, nodeMap, reverse, edgeWeights, weights, sourceSide);
                NodeList paths = new NodeList();
                // Shared across all candidates, so only routes tied for the global minimum survive
                // in paths.
                double bestDistance = Double.MAX_VALUE;
                GraphEditor formatter = new GraphEditor(resistanceTreeGraph);

                Iterator i$ = tentative.iterator();
            candidateLoop:
                while (true) {
                    int hasNext = i$.hasNext() ? 1 : 0;
                    NodeList chosen;
                Label_1158:
                    while (true) {
                        if (hasNext != 0) {
                            NodeBounds node = (NodeBounds) i$.next();
                            Node destination = (Node) nodeMap.get2(node);
                            int k = 0;
                            // Routes start at the root, which links to cells bordering zero-cost
                            // cells, and end at the candidate's network node.
                            chosen = ShortestPathFinder.shortestPathEdgesFromCosts(resistanceTreeGraph, root, destination, true, edgeWeights);
                            if (debug) {
                                break;
                            }
                            NodeList path = chosen;
                            // at most 16 alternative paths per candidate, each found after hiding the last edge of the previous one
                            while (k < 16) {
                                hasNext = path.count;
                                if (debug) {
                                    continue Label_1158;
                                }
                                if (hasNext == 0) {
                                    break;
                                }
                                k++;
                                double distance = sumWeights(path, edgeWeights);
                                if (!feasibles.contains(node)) {
                                    // A disallowed candidate's route is charged the penalty, so
                                    // with a penalty of 5 a route costing 2 counts as 7.
                                    distance += lastParams.getPenalty();
                                }

                            compare:
                                {
                                    // A strictly cheaper route replaces the kept set; an equal one
                                    // joins it.
                                    if (distance < bestDistance) {
                                        bestDistance = distance;
                                        paths.clear();
                                        paths.add(path);
                                        if (!debug) {
                                            break compare;
                                        }
                                    }
                                    // Alternatives for one candidate come in non-decreasing cost,
                                    // so the first costlier one ends that candidate's loop.
                                    if (distance != bestDistance) {
                                        break;
                                    }
                                    paths.add(path);
                                }
                                formatter.addEdge((Edge) path.last());
                                path = ShortestPathFinder.shortestPathEdgesFromCosts(resistanceTreeGraph, root, destination, true, edgeWeights);
                                if (debug) {
                                    break;
                                }
                            }

                            formatter.clear();
                            if (!debug) {
                                continue candidateLoop;
                            }
                        }
                        // After the last candidate, the kept minimum-cost routes are the ones
                        // walked below.
                        chosen = paths;
                        break;
                    }

                    Iterator pathIterator = chosen.iterator();
                pathLoop:
                    while (true) {
                        boolean firstVisit = pathIterator.hasNext();
                        while (firstVisit) {
                            Iterator edges = ((NodeList) pathIterator.next()).iterator();
                            while (true) {
                                if (edges.hasNext()) {
                                    Edge e = (Edge) edges.next();
                                    // Root edges only leave the root, so every edge target maps
                                    // back to a grid cell, the candidate included.
                                    NodeBounds node = (NodeBounds) reverse.get2(e.target());
                                    firstVisit = visited.add(node);
                                    if (debug) {
                                        break;
                                    }
                                    if (firstVisit) {
                                        result.add(node);
                                        // The search keeps, per kind, the largest cost among the
                                        // cells taken; a cell with no costs leaves them unchanged.
                                        double[] values = weights.get(node);
                                        if (values != null) {
                                            search.setCostA(Math.max(search.getCostA(), values[0]));
                                            search.setCostB(Math.max(search.getCostB(), values[1]));
                                            search.setCostC(Math.max(search.getCostC(), values[2]));
                                        }
                                        search.addVisited(node);
                                        // Items on these cells are recorded as forbidden, unlike
                                        // the blocked items of applyLayout.
                                        recordConstraints(search, node, false);
                                    }
                                    if (!debug) {
                                        continue;
                                    }
                                }
                                if (debug) {
                                    return result;
                                }
                                continue pathLoop;
                            }
                        }
                        return result;
                    }
                }
            }

            return result;
        }
    }

    /**
     * Unweighted edges read the map default 0.0, so only precedence-weighted and root edges add to
     * the total.
     */
    private double sumWeights(NodeList<Edge> path, ValueMap2<Edge,Double> weights) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        double total = 0.0D;
        double sum;
        for (Edge edge : path) {
            sum = total + weights.get2(edge).doubleValue();
            if (debug) {
                return sum;
            }
            total = sum;
            if (debug) {
                break;
            }
        }

        return total;
    }

    /**
     * Builds a directed network over the weighted region around the given cells. Each cell
     * reachable through non-zero-cost neighbours gets a node, and every cell bordering a zero-cost
     * neighbour gets one edge from the shared root. Root edges weigh the cell's own cost;
     * cell-to-cell edges are weighted only where needsPrecedence holds. Returns the root.
     */
    private Node buildNetwork(
            Graph resistanceTreeGraph,
            List<NodeBounds> bounds,
            ValueMap2<NodeBounds,Node> nodes,
            ValueMap2<Node,NodeBounds> reverse,
            ValueMap2<Edge,Double> weights,
            DefaultHashMap<NodeBounds,double[]> costs,
            boolean sourceSide) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        NodeList toProcess = new NodeList();
        // The starting cells are mapped first, so a candidate's network node exists even if no
        // other cell reaches it.
        for (NodeBounds bound : bounds) {
            if (nodes.get2(bound) == null) {
                Node node = resistanceTreeGraph.createNode(null, null);
                nodes.put2(bound, node);
                reverse.put2(node, bound);
                toProcess.add(bound);
            }

            if (debug)
                break;
        }

        // The root is created after the starting cells, so it stands for free space rather than
        // any cell.
        Node root = resistanceTreeGraph.createNode(null, null);

    queueLoop:
        while (true) {
            int remaining = toProcess.count;
            Node node;
        boundLoop:
            while (remaining != 0) {
                NodeBounds bound = (NodeBounds) toProcess.removeFirst();
                node = nodes.get2(bound);
                if (debug) {
                    return node;
                }
                boolean rootLinked = false;
                // Neighbours on the starting side's set (path cells when sourceSide is true) are
                // left out of the network.
                for (NodeBounds neighbour : adjacency.neighborsOf(bound)) {
                    remaining = sourceSide ? 1 : 0;
                    if (debug) {
                        continue boundLoop;
                    }
                link:
                    {
                        if (remaining != 0 ? !layoutContext.containsPath(neighbour) : !layoutContext.containsSegment(neighbour)) {
                            // A zero-cost neighbour is free space: it is linked through the root,
                            // never added as a node, so the network stops at it.
                            double resistance = totalCost(neighbour, costs);

                            // a free neighbour links this node to the root once, weighted with its own cost
                            if (resistance == 0.0D) {
                                if (rootLinked) {
                                    break link;
                                }
                                weights.put2(resistanceTreeGraph.createEdge(root, node, null, Side.AFTER, null, Side.AFTER), Double.valueOf(totalCost(bound, costs)));
                                rootLinked = true;
                                if (!debug) {
                                    break link;
                                }
                            }

                            // Unmapped weighted neighbours are added and queued, growing the
                            // network breadth-first.
                            Node target = nodes.get2(neighbour);
                            if (target == null) {
                                target = resistanceTreeGraph.createNode(null, null);
                                nodes.put2(neighbour, target);
                                reverse.put2(target, neighbour);
                                toProcess.add(neighbour);
                            }

                            // Both directions are added only when the reverse edge is missing, so
                            // each adjacent pair is linked once.
                            if (target.findEdgeTo(node) == null) {
                                Edge e = resistanceTreeGraph.createEdge(
                                        node,
                                        target,
                                        null,
                                        Side.AFTER,
                                        null, Side.AFTER);

                                // Entering the neighbour costs its total cost only when it
                                // overlaps an owner this cell lacks; otherwise the edge keeps the
                                // default 0.0.
                                if (needsPrecedence(bound, neighbour)) {
                                    weights.put2(e, Double.valueOf(resistance));
                                }

                                Edge back = resistanceTreeGraph.createEdge(
                                        target,
                                        node,
                                        null,
                                        Side.AFTER,
                                        null, Side.AFTER);

                                // The reverse step is charged this cell's total cost under the
                                // mirrored rule.
                                if (needsPrecedence(neighbour, bound)) {
                                    weights.put2(back, Double.valueOf(totalCost(bound, costs)));
                                }
                            }
                        }
                    }

                    if (debug)
                        break;
                }

                if (debug)
                    break;
                continue queueLoop;
            }
            return root;
        }
    }

    /**
     * Records the items a cell overlaps in the search state: movable nodes directly, label
     * candidates by their label, weighted items by their node. The items are recorded as blocked
     * when visited is true, as forbidden otherwise. Candidates or items without a label are
     * skipped.
     */
    private void recordConstraints(SearchState search, NodeBounds node, boolean visited) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        for (CostedItem costed : adjacency.incidentEdgesOf(node)) {
            Object owner = costed.getOwner();
        record:
            {
                if (owner instanceof Node) {
                    if (visited) {
                        search.addBlocked(owner);
                        if (!debug)
                            break record;
                    }
                    search.addForbidden(owner);
                    if (!debug)
                        break record;
                }
                if (owner instanceof EdgeLabelCandidates.LabelCandidate) {
                    NodeLabel candidate = ((EdgeLabelCandidates.LabelCandidate) owner).getLabel();
                    if (candidate != null) {
                        if (visited) {
                            search.addBlocked(candidate);
                            if (debug)
                                search.addForbidden(candidate);
                        } else {
                            search.addForbidden(candidate);
                        }
                    }
                    if (!debug)
                        break record;
                }
                if (owner instanceof PathWidthConstraints.WeightedItem) {
                    Label label = ((PathWidthConstraints.WeightedItem) owner).getNode();
                    if (label != null) {
                        if (visited) {
                            search.addBlocked(label);
                            if (debug)
                                search.addForbidden(label);
                        } else {
                            search.addForbidden(label);
                        }
                    }
                }
            }

            if (debug)
                break;
        }
    }

    /**
     * Asks the request's side constraints whether the step from node to other is allowed for the
     * given side.
     */
    private boolean isFeasible(NodeBounds node, NodeBounds other, boolean sourceSide) {

        RouteContext request = layoutContext.getRequest();
        return request.getSideConstraints().allows(Ordering.of(node, other), sourceSide);
    }

    /**
     * Argument order is swapped for Geometry.distance; the result is the distance between the two
     * cells' bounds.
     */
    private static double computeDistance(NodeBounds reference, NodeBounds target) {

        return Geometry.distance(target.getBounds(), reference.getBounds());
    }

    /**
     * Prefers the cached group set; without one, computeCosts decides and, when any weight is
     * non-zero, caches the set for next time.
     */
    private boolean isGrouped(NodeBounds node) {

        if (groupMembers.containsKey(node)) {
            return !groupMembers.get(node).isEmpty();
        }

        return computeCosts(node) != null;
    }

    /**
     * Returns per-kind costs [A, B, C] for a cell, or null when no incident item matches. Each
     * slot holds the weight itself, not a count: weights (2, 1, 0.5) with two movable nodes and
     * one label candidate give [2, 1, 0]. On the first call for a cell it also caches the matched
     * owners as its group set.
     */
    private double[] computeCosts(NodeBounds node) {

        boolean debug = AbstractPathSearchExtension.debugMode;
        double weightA = lastParams.getWeightA();
        double weightB = lastParams.getWeightB();
        double weightC = lastParams.getWeightC();

        // With all weights zero no group set is cached, so isGrouped keeps recomputing and
        // returning false.
        if (weightA == 0.0 && weightB == 0.0 && weightC == 0.0) {
            return null;
        }

        Set seen;
        // Only the first call for a cell fills its set; later calls compute costs without adding
        // owners.
        if (!groupMembers.containsKey(node)) {
            seen = new HashSet();
            groupMembers.put(node, seen);
            if (debug) {
                seen = null;
            }
        } else {
            seen = null;
        }

        double[] costs = new double[3];
        boolean result = false;

        List edges = adjacency.incidentEdgesOf(node);
        EdgeStyleProvider styles = layoutGraph.getStyleProvider();

        Iterator i$ = edges.iterator();
        int sign;
        while (true) {
            if (i$.hasNext()) {
                Object item = ((CostedItem) i$.next()).getOwner();
                // Only kind A's test depends on the sign of its weight; kinds B and C require a
                // weight above zero.
                sign = weightA > 0.0 ? 1 : weightA == 0.0 ? 0 : -1;
                if (debug) {
                    break;
                }

            check:
                {
                    // A node excluded by the style provider is skipped, and a fixed node
                    // contributes nothing and blocks the B and C checks for this item.
                    if (sign > 0 && (item instanceof Node) && !styles.isExcluded((Node) item)) {

                        Node target = (Node) item;
                        if (!layoutGraph.getSettings().isFixed(target)) {
                            costs[0] = weightA;
                            result = true;
                            if (seen != null) {
                                seen.add(target);
                            }
                        }

                        if (!debug)
                            break check;
                    }

                    ValueHolder2 edge = new ValueHolder2();
                    if (weightB > 0.0 && tryMatchNodeWrapper(item, edge)) {
                        costs[1] = weightB;
                        result = true;
                        if (seen == null)
                            break check;
                        seen.add(edge.value);

                        if (!debug)
                            break check;
                    }

                    ValueHolder2 label = new ValueHolder2();
                    if (weightC > 0.0 && tryMatchEdgeWrapper(item, label)) {
                        costs[2] = weightC;
                        result = true;
                        if (seen != null) {
                            seen.add(label.value);
                        }
                    }
                }

                if (!debug)
                    continue;
            }
            sign = result ? 1 : 0;
            break;
        }

        // sign is reused to carry whether any item matched; a cell whose entry stays empty also
        // reads as ungrouped in isGrouped.
        return sign != 0 ? costs : null;
    }

    /**
     * Type test that also hands back the cast label candidate through the holder, or null when it
     * does not match.
     */
    private static boolean tryMatchNodeWrapper(Object input, ValueHolder2<EdgeLabelCandidates.LabelCandidate> value) {

        boolean result = input instanceof EdgeLabelCandidates.LabelCandidate;
        value.value = result ? (EdgeLabelCandidates.LabelCandidate) input : null;
        return result;
    }

    /**
     * Same pattern for weighted items, used for the third cost kind.
     */
    private static boolean tryMatchEdgeWrapper(Object input, ValueHolder2<PathWidthConstraints.WeightedItem> value) {

        boolean result = input instanceof PathWidthConstraints.WeightedItem;
        value.value = result ? (PathWidthConstraints.WeightedItem) input : null;
        return result;
    }
}
