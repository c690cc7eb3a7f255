/*
 * Places a graph's nodes into an nRows by nColumns grid by simulated annealing, scoring a
 * placement by the summed row and column distances along each edge. place runs anneal, which makes
 * up to twenty starts: the first from a layering-based sorted fill, the rest from seeded shuffles,
 * each followed by pinning nodes with fixed cells and a cooling loop of random pairwise swaps. The
 * row, column and cost maps are state that every step reads and writes, so updateIndices must run
 * after a fill before placeFixedNodes or any cost is computed. The lowest-cost grid seen is
 * written into the rows and columns caches.
 */
package com.syvoto.ylafc.gridplacement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.routing3.Attributes2;
import com.syvoto.ylafc.routing3.LayerSequencer3;
import com.syvoto.ylafc.routing3.LayeringStrategy;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.TimeUtil;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * Assigns nodes to grid cells by simulated annealing, minimizing the grid distances between connected nodes.
 */
final class GridAnnealer
{
    /**
     * Cooling runs from 100 while above 0.1, multiplying by 0.85 per step, which gives 43 steps
     * (100·0.85^42 ≈ 0.109, 100·0.85^43 ≈ 0.092); each step tries at least 1000 swaps or 20 per
     * node.
     */
    private static final double INITIAL_TEMPERATURE = 100;
    private static final double FINAL_TEMPERATURE = 0.1;
    private static final int OUTER_ITERATIONS = 20;
    private static final int MIN_ITERATIONS = 1000;
    private static final double COOLING_FACTOR = 0.85;
    private static final int ITERATIONS_PER_NODE = 20;

    /**
     * Current grid cell of each node, split into column and row maps, kept equal to the node's
     * position in the grid array by setPosition and updateIndices.
     */
    private ValueMap2<Node, Integer> column;
    private ValueMap2<Node, Integer> row;
    /**
     * Last computed nodeCost per node; totalCost fills it for all nodes and coolingLoop updates
     * only the two swapped nodes after an accepted move.
     */
    private ValueMap2<Node, Double> cost;
    /**
     * startTime and timeLimit bound the run; the constructor's zero limit is replaced in anneal
     * before any time check.
     */
    private Instant startTime;
    private Duration timeLimit;
    /**
     * Supplies the stop request checked by timeExpired; it is set in anneal, so timeExpired can
     * only be used after anneal has started.
     */
    private GraphHelper graphContext;

    private GridAnnealer() {
        startTime = Instant.now();
        timeLimit = DurationUtils.zero();
    }

    /**
     * After annealing fills rows and columns, either returns at once when any node is fixed to a
     * cell, or registers rows under the layer id key and columns under the sequence index key and
     * applies a user-defined layering that uses the given sequence.
     */
    static void place(final Graph graph, final Cache<Node, PartitionGrid.GridCell> constraints, final int nRows, final int nColumns, final Cache<Node, Integer> rows, final Cache<Node, Integer> columns, @Nonnull final Duration timeout) {
        new GridAnnealer().anneal(graph, nRows, nColumns, constraints, rows, columns, timeout);
        if (hasPreassignedNode(graph, constraints)) {
            return;
        }
        //noinspection unchecked
        final ReplacementMapper rowRunner = graph.getDataRegistry().replaceData(Integer.class, LayerSequencer3.LAYER_ID_KEY, rows);
        //noinspection unchecked
        final ReplacementMapper colRunner = graph.getDataRegistry().replaceData(Integer.class, Attributes2.SEQUENCE_INDEX_KEY, columns);

        final Attributes2 attributes = new Attributes2();
        attributes.setLayeringStrategy(LayeringStrategy.USER_DEFINED);
        attributes.getOptions().setUseGivenSequence(true);
        attributes.apply(graph);

        // The two mappers are run only after attributes.apply(graph) has used the registered rows
        // and columns.
        rowRunner.run();
        colRunner.run();
    }

    /**
     * Returns true as soon as one node has a non-null cell; a null constraint cache counts as no
     * fixed node.
     */
    private static boolean hasPreassignedNode(Graph graph, Cache<Node, PartitionGrid.GridCell> rNodeComparators) {
        if (rNodeComparators == null) {
            return false;
        }
        for (final Node node : graph.getNodes()) {
            if (rNodeComparators.get2(node) != null) {
                return true;
            }
            if(GridKeys.controlFlag)
            {
                break;
            }
        }
        return false;
    }

    /**
     * True once the time since startTime exceeds timeLimit or the graph helper reports a stop
     * request; checked before each cooling step and after each outer iteration.
     */
    private boolean timeExpired() {
        return DurationUtils.isGreater(TimeUtil.durationSince(startTime), timeLimit) || graphContext.isStopRequested();
    }

    /**
     * Keeps the best of up to OUTER_ITERATIONS runs, comparing the final cost each cooling loop
     * returns.
     */
    private void anneal(final Graph graph, final int nRows, final int nColumns, final Cache<Node, PartitionGrid.GridCell> rNodeComparators, final Cache<Node, Integer> rows, final Cache<Node, Integer> columns, @Nonnull final Duration timeout) {
        final Node[][] nGrid = new Node[nRows][nColumns];

        this.timeLimit = timeout;
        this.startTime = Instant.now();
        this.graphContext = graph.getDataRegistry().getHelper();
        this.row = ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.getNodes().size()], 0));
        this.column = ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.getNodes().size()], 0));
        this.cost = ValueMaps.fromArray(ArrayUtil.fill(new Double[graph.getNodes().size()], 0.0));

        // Fixed seed, so shuffles and swap choices repeat for the same node order, up to where the
        // time limit stops a loop.
        final SeededRandom random = new SeededRandom(42L);

        // Starts at Double.MAX_VALUE so the first completed cooling loop is always copied into
        // nBestGrid.
        double globalMinimalCost = Double.MAX_VALUE;

        final Node[][] nBestGrid = new Node[nRows][nColumns];

        // Fills rearrange this array in place; filterMovable returns this same array when there
        // are no constraints, so the swap candidates get reordered too, which does not matter
        // since they are drawn at random.
        final Node[] nNodes = graph.getNodeArray();

        // filter out preassigned nodes
        final Node[] nMovableNodes = filterMovable(nNodes, rNodeComparators);

        // run the optimization loop...
        for (int iteration = 0; iteration < OUTER_ITERATIONS; iteration++) {
            if (GridKeys.controlFlag) {
                break;
            }
            // create a new initial placement
            if (iteration == 0) {
              // Iteration 0 starts from the layer-sorted order; later iterations start from a
              // shuffle of the same array.
              fillGridSorted(nGrid, nNodes, graph);
            } else {
                fillGridShuffled(nGrid, nNodes, random);
            }
            // The maps must match the new fill before placeFixedNodes reads a node's old cell.
            updateIndices(nGrid);

            // allocate nodes to cells if a fixed grid position was assigned.
            placeFixedNodes(nGrid, graph, rNodeComparators);

            // With zero or one movable node no swap is possible, so the loop stops; if this
            // happens on iteration 0, nBestGrid stays all null and the final copy writes nothing.
            if (nMovableNodes.length > 1) {
                double totalCost = coolingLoop(nGrid, nMovableNodes, graph, random);
                if (totalCost < globalMinimalCost) {
                    // Copies node references cell by cell; nGrid is refilled by the next
                    // iteration, so keeping a reference to it would not keep this placement.
                    for (int i = 0; i < nRows; i++) {
                        for (int j = 0; j < nBestGrid[i].length; j++) {
                            nBestGrid[i][j] = nGrid[i][j];
                        }
                    }
                    globalMinimalCost = totalCost;
                }
                // The time check comes after the copy, so a cooling loop cut short by the limit
                // can still become the best grid.
                if (timeExpired())
                    break;
            } else {
                // nothing to anneal
                break;
            }
        }

        // reconstruct final grid
        for (int i = 0; i < nRows; i++) {
            // Empty cells are skipped, so only nodes placed in the best grid get entries in rows
            // and columns.
            for (int j = 0; j < nBestGrid[i].length; j++) {
                final Node node = nBestGrid[i][j];
                if (node != null) {
                    rows.put2(node, i);
                    columns.put2(node, j);
                }
            }
        }
    }

    /**
     * Returns the nodes with no cell in the constraint cache, in input order; fixed nodes are
     * never swap candidates, so coolingLoop cannot move them off their cells.
     */
    private Node[] filterMovable(final Node[] nNodes, final Cache<Node, PartitionGrid.GridCell> rNodeComparators) {
        if (rNodeComparators == null) {
            return nNodes;
        }

        NodeList nUsed = new NodeList();
        for (final Node node : nNodes) {
            if(GridKeys.controlFlag)
            {
                return nNodes;
            }

            if (rNodeComparators.get2(node) == null) {
                nUsed.add(node);
            }
        }
        final Node[] nMovableNodes = CollectionUtils2.toArray(Node.class, nUsed);
        return nMovableNodes;
    }

    /**
     * Starts from the full cost of the current placement, then at each temperature tries
     * iterationsPerCoolingStep random swaps, moving the running total by each accepted delta.
     * Example: 30 nodes give max(1000, 600) = 1000 tries per step, 100 nodes give 2000.
     */
    private double coolingLoop(final Node[][] nGrid, final Node[] nNodes, final Graph graph, final SeededRandom random) {
        double totalCost = totalCost(graph);

        final int iterationsPerCoolingStep = Math.max(MIN_ITERATIONS, ITERATIONS_PER_NODE * graph.getNodes().size());

        // loop as long as we're above the final temperature and until stop criteria are met.
        for (double temperature = INITIAL_TEMPERATURE; temperature > FINAL_TEMPERATURE && !timeExpired(); temperature *= COOLING_FACTOR) {

            for (int i = 0; i < iterationsPerCoolingStep; ++i) {

                // pick two random swap candidates
                final Node nodeA = nNodes[random.nextInt(nNodes.length)];
                // The two draws are independent, so the same node can be drawn twice; such draws
                // are skipped and still count as a try.
                final Node nodeB = nNodes[random.nextInt(nNodes.length)];
                if (GridKeys.controlFlag) {
                    return totalCost;
                }

                // no swap candidates
                if (nodeA == nodeB) {
                    continue;
                }

                // memorize old cost
                final double costA = cost.get2(nodeA);
                final double costB = cost.get2(nodeB);
                // Cached costs of the two nodes from before the swap.
                double initialCost = costA + costB;

                // swap
                swapNodes(nodeA, nodeB, nGrid);

                // Only nodeA and nodeB are rescored; the delta is the change in their two costs.
                double newACost = nodeCost(nodeA);
                double newBCost = nodeCost(nodeB);
                double newCostSum = newACost + newBCost;

                // Example: costs 4 and 6 before, 3 and 5 after, give delta = 8 − 10 = −2, which is
                // always accepted.
                final double delta = newCostSum - initialCost;

                // The maps already hold the swapped positions, so accepting only needs the cost
                // bookkeeping.
                if (acceptMove(delta, temperature, random)) {
                    // move accepted
                    totalCost += delta;
                    // update costs
                    cost.put2(nodeA, newACost);
                    cost.put2(nodeB, newBCost);
                    if (GridKeys.controlFlag) {
                        swapNodes(nodeA, nodeB, nGrid);
                    }
                }
                else {
                    // move not accepted - swap back
                    swapNodes(nodeA, nodeB, nGrid);
                }
            }
        }
        return totalCost;
    }

    /**
     * Reads all four indices before writing any, so the two nodes trade cells in both the grid and
     * the maps; calling it again with the same pair undoes the swap.
     */
    private void swapNodes(final Node nodeA, final Node nodeB, final Node[][] nGrid) {
        int rowA = row.get2(nodeA);
        int colA = column.get2(nodeA);
        int rowB = row.get2(nodeB);
        int colB = column.get2(nodeB);

        nGrid[rowA][colA] = nodeB;
        setPosition(nodeB, rowA, colA);

        nGrid[rowB][colB] = nodeA;
        setPosition(nodeA, rowB, colB);
    }

    /**
     * A worse move with delta 5 passes with probability exp(−5/100) ≈ 0.95 at temperature 100 but
     * exp(−5/1) ≈ 0.0067 at temperature 1, so late steps mostly keep improvements.
     */
    private boolean acceptMove(final double delta, final double temperature, final SeededRandom random) {
        // always accept an improvement
        if (delta <= 0) {
            return true;
        } else {
            // accept a move with some probability otherwise
            return Math.exp(-delta / temperature) >= random.nextDouble();
        }
    }

    /**
     * Rewrites the row and column maps from the grid; empty cells are skipped, and nodes not in
     * the grid keep their old entries.
     */
    private void updateIndices(final Node[][] nGrid) {
        for (int i = 0; i < nGrid.length; i++) {
            for (int j = 0; j < nGrid[i].length; j++) {
                final Node node = nGrid[i][j];
                if(GridKeys.controlFlag)
                {
                    break;
                }
                if (node != null) {
                    row.put2(node, i);
                    column.put2(node, j);
                }
            }
            if(GridKeys.controlFlag)
            {
                return;
            }
        }
    }

    /**
     * Shuffles the array in place, then fills row by row; cells past the last node are set to
     * null, and nodes beyond rows times columns get no cell.
     */
    private void fillGridShuffled(final Node[][] nGrid, final Node[] nNodes, final SeededRandom random) {
        random.shuffle(nNodes);
        int nonNullIndex = 0;

        for (int i = 0; i < nGrid.length; i++) {
            for (int j = 0; j < nGrid[0].length; j++) {
                if(GridKeys.controlFlag)
                    break;
                nGrid[i][j] = (nonNullIndex < nNodes.length ? nNodes[nonNullIndex++] : null);
            }
            if(GridKeys.controlFlag)
                return;
        }
    }

    /**
     * For each node with a cell, moves it there: if the target is empty its old cell is cleared
     * first, otherwise it swaps with the occupant. Example: a node at (0,0) fixed to (1,2), where
     * node X sits, ends at (1,2) and X moves to (0,0). Positions are read from the maps, so
     * updateIndices must have run.
     */
    private void placeFixedNodes(final Node[][] nGrid, final Graph graph, final Cache<Node, PartitionGrid.GridCell> rNodeComparators) {
        if (rNodeComparators == null)
            return;

        for (final Node node : graph.getNodes()) {
            final PartitionGrid.GridCell nCell = rNodeComparators.get2(node);
            if (nCell != null) {
                // Cell indices are used directly as array indices, so they must lie within nRows
                // and nColumns.
                int newRowIndex = nCell.getRow().getIndex();
                int newColIndex = nCell.getColumn().getIndex();

                final Node nOnTargetCell = nGrid[newRowIndex][newColIndex];

                if (nOnTargetCell == null) {
                    // simply move to the assigned cell
                    nGrid[row.get2(node)][column.get2(node)] = null;
                    nGrid[newRowIndex][newColIndex] = node;

                    setPosition(node, newRowIndex, newColIndex);

                    if(!GridKeys.controlFlag)
                    {
                        continue;
                    }
                }
                // A node already on its target cell needs no change.
                if (nOnTargetCell != node) {
                    // there's another node at the cell - swap both
                    swapNodes(node, nOnTargetCell, nGrid);
                }
            }
            if(GridKeys.controlFlag)
            {
                break;
            }
        }
    }

    /**
     * Orders the nodes by a layering of the graph and fills the grid row by row in that order, so
     * nodes of the same or nearby layers start close together; graphs with more than 1000 edges
     * use BFS layering instead of HIERARCHICAL_OPTIMAL.
     */
    private void fillGridSorted(final Node[][] nGrid, final Node[] nNodes, final Graph graph) {
        // collect layer assignments for nodes.
        //noinspection unchecked
        final ReplacementMapper layererRunner = graph.getDataRegistry().replaceData(Integer.class, Attributes2.LAYER_INDEX_KEY, (Cache) null);

        final Attributes2 attributes = new Attributes2();
        if (graph.getEdges().size() > 1000) {
            attributes.setLayeringStrategy(LayeringStrategy.BFS);
            if(GridKeys.controlFlag)
            {
                attributes.setLayeringStrategy(LayeringStrategy.HIERARCHICAL_OPTIMAL);
            }
        } else {
            attributes.setLayeringStrategy(LayeringStrategy.HIERARCHICAL_OPTIMAL);
        }

        // Publishing layers lets the comparator below read each node's layer index through
        // layererRunner.
        attributes.getOptions().setPublishLayers(true);
        attributes.apply(graph);

        // sort by layer value, then by out-degree minus in-degree.
        Collections2.sort(nNodes, (Node lhs, Node rhs) -> {
            // A node with no layer value sorts as layer 0. Ties go by out-degree minus in-degree,
            // ascending: a node with 1 out and 2 in edges (−1) comes before one with 3 out and 1
            // in (2).
            final Integer leftLayer = (Integer) layererRunner.get2(lhs);
            final Integer rightLayer = (Integer) layererRunner.get2(rhs);

            int compared = com.syvoto.ylafc.util.Comparators.compareInts(leftLayer != null ? leftLayer : 0, rightLayer != null ? rightLayer : 0);
            if (compared == 0) {
                return com.syvoto.ylafc.util.Comparators.compareInts(lhs.outDegree() - lhs.inDegree(), rhs.outDegree() - rhs.inDegree());
            }

            return compared;
        });

        // Run only after sorting, since the comparator reads layer values through this mapper.
        layererRunner.run();

        int nonNullIndex = 0;

        for (int i = 0; i < nGrid.length; i++) {
            for (int j = 0; j < nGrid[0].length; j++) {
                if(GridKeys.controlFlag)
                {
                    break;
                }
                // Example: five nodes in a 2 by 3 grid fill (0,0), (0,1), (0,2), (1,0), (1,1) and
                // leave (1,2) null.
                nGrid[i][j] = (nonNullIndex < nNodes.length ? nNodes[nonNullIndex++] : null);
            }
            if(GridKeys.controlFlag)
            {
                return;
            }
        }
    }

    /**
     * Rescores every node and refreshes the cost map; each edge counts at both endpoints, so the
     * total is twice the summed edge lengths.
     */
    private double totalCost(final Graph graph) {
        double totalCost = 0;
        for (final Node node : graph.getNodes()) {
            double nodeCost = nodeCost(node);
            cost.put2(node, nodeCost);
            totalCost += nodeCost;
            if(GridKeys.controlFlag)
            {
                break;
            }
        }
        return totalCost;
    }

    /**
     * Sums the row plus column distance from this node to the other end of each edge, with
     * self-loops counting 0. Example: a node at row 1, column 2 with an out-edge to row 3, column
     * 0 adds |2−0| + |1−3| = 4.
     */
    private double nodeCost(final Node node) {
        int rowIndex = row.get2(node);
        int colIndex = column.get2(node);

        double nodeCost = 0;

        // cost induced by outgoing edges
        Edge o = node.firstOutEdge();
        for (; o != null; o = o.nextOutEdge()) {
            if(GridKeys.controlFlag)
            {
                break;
            }
            nodeCost += o.isSelfLoop() ? 0 : Math.abs(colIndex - column.get2(o.target())) + Math.abs(rowIndex - row.get2(o.target()));
        }

        // cost induced by incoming edges
        for (Edge e = o != null ? o : node.firstInEdge(); e != null; e = e.nextInEdge()) {
            nodeCost += e.isSelfLoop() ? 0 : Math.abs(colIndex - column.get2(e.source())) + Math.abs(rowIndex - row.get2(e.source()));
            if(GridKeys.controlFlag)
            {
                break;
            }
        }
        return nodeCost;
    }

    /**
     * Only the maps change; callers keep the grid array in step.
     */
    private void setPosition(final Node node, int row, int column) {
        this.row.put2(node, row);
        this.column.put2(node, column);
    }
}
