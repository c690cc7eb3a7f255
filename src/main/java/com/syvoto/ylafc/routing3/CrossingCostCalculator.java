/*
 * Computes a weighted crossing cost for a layered ordering by sweeping each pair of neighbouring
 * layers position by position, keeping the edges that are open between the layers in four shared
 * NodeList queues. totalCost first sorts the incidence lists. It then runs pairCost over every
 * pair of adjacent layers, adds an in-edge pass for the first layer and an out-edge pass for the
 * last layer, and adds an optional BoundaryCost term. nodeCost and reverseNodeCost open an edge
 * through its preallocated cell when they meet its first endpoint and close it at the other
 * endpoint, charging the supplied pair-cost function for the queued edges it must cross.
 * countCrossings and countReverseCrossings separately count crossings between the out-edges or
 * in-edges of two nodes under a caller's key array. Every method reads
 * GraphItemContext.debugFlags; the paths described here are those taken when it is zero.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ListUtil;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TriFunction;
import java.util.Comparator;
import java.util.Iterator;

/**
 * 处理跨层边界和相邻层的计算的交叉计算器.
 * In order to compute the crossing costs for nodes and edges in a layered graph layout, this class
 * determines the sets of edges that are actually crossing each other. A cost function is provided
 * that determines the cost of the edges considering their context in the graph.
 */
class CrossingCostCalculator {

    /**
     * Supplies the positions, layers, per-edge flag, group and rank arrays, the edge order and the
     * layer context that every method reads; apart from the incidence sort in totalCost, this
     * class only reads it.
     */
    private final LayerOrdering graph;

    /**
     * Both comparators are passed to sortIncidence at the start of totalCost, and no other code in
     * this class uses them.
     */
    private final Comparator<Edge> leftComparator;
    private final Comparator<Edge> rightComparator;

    /**
     * 计算两个给定的边的交叉代价.
     */
    private final TriFunction<Edge, Edge, GraphItemContext, Double> edgeCostFunction;

    /**
     * 处理边跨层的交叉计算.
     */
    private BoundaryCost boundaryCost;

    /**
     * 每条边预先分配的列表单元.
     */
    private final Node2<Edge>[] nodeStacks;

    /**
     * Per-edge weight read from the layer context at construction and indexed by edge id. getCost
     * returns it, and the sweeps add it to the rank runs and flag buckets. Because the array is
     * public, callers can change weights between runs without rebuilding the calculator.
     */
    public final double[] costs;

    /**
     * The four queues are shared by nodeCost and reverseNodeCost in rotated roles. pendingLower
     * holds edges opened by a left-layer node that wait for their right-layer end, and pendingLeft
     * holds the opposite case. pendingUpper and pendingRight hold partner cells registered for
     * nodes whose nodeLayer is negative.
     */
    private final NodeList<Edge> pendingLeft = new NodeList<>();
    private final NodeList<Edge> pendingLower = new NodeList<>();
    private final NodeList<Edge> pendingUpper = new NodeList<>();
    private final NodeList<Edge> pendingRight = new NodeList<>();

    /**
     * 跟踪暂时保存在不同“栈”中的成本
     */
    private final double[] tempCosts = new double[4];

    /**
     * 根据给定的参数创建一个新的交叉计算器.
     *
     * @param graph            the order in the layers
     * @param edgeCostDelegate the cost function for a pair of edges
     */
    public CrossingCostCalculator(LayerOrdering graph, TriFunction<Edge, Edge, GraphItemContext, Double> edgeCostDelegate) {
        int flags = GraphItemContext.debugFlags;
        this.graph = graph;
        this.leftComparator = graph.leftComparator;
        this.rightComparator = graph.rightComparator;
        this.edgeCostFunction = edgeCostDelegate;
        // One cell per edge, so that each sweep can splice the same cell into whichever queue the
        // edge enters without allocating; a cell whose value is null marks an edge that is not
        // open on the current sweep.
        this.nodeStacks = new Node2[graph.graph.getEdges().size()];
        costs = new double[graph.graph.getEdges().size()];

        NodeList<Edge> nodeStack = new NodeList<>();

        // Slots are filled from the last index down. Because every cell starts out identical, only
        // their number matters, and the later lookups by edge.index() need that index to lie below
        // the edge count.
        int stackIndex = graph.graph.getEdges().size() - 1;
        for (Edge edge : graph.graph.getEdges()) {
            // The weight is taken once here; later changes to the edge context are not seen unless
            // costs is updated.
            costs[edge.getId()] = graph.layerContext.getEdgeContext(edge).getWeight();
            // Each cell is created through the scratch list, and detachCells is called on it
            // before the next addNode, so that every stored cell starts out on its own with a null
            // value.
            nodeStacks[stackIndex] = nodeStack.addNode(null);
            nodeStack.detachCells();
            --stackIndex;
            if (flags != 0) {
                return;
            }
            if (flags != 0) {
                break;
            }
        }

        // totalCost adds the boundary term only when this value is non-null.
        this.boundaryCost = BoundaryCost.create(graph.graph);
    }

    /**
     * 计算所有图层内边的交叉开销和与上下层之间边的交叉开销.
     * 在相连的图层范围中，使用{@link #pairCost(NodeList, NodeList)}计算
     *
     * @return double
     */
    public final double totalCost() {
        int flags = GraphItemContext.debugFlags;
        // The sweeps walk the incidence lists in list order, and the flag and rank runs in
        // nodeCost and reverseNodeCost only group edges that are adjacent in that order, so the
        // lists must be sorted before any pass runs.
        graph.graph.sortIncidence(leftComparator, rightComparator, graph.edgeOrder);
        double num = 0.0D;

        // Pairs are taken from the last pair down. With three layers, pairCost runs on (1,2) and
        // then on (0,1), and the loop stops when layer reaches 0; a layer array with one entry or
        // none runs no pair at all.
        int layer = this.graph.layerSets.length - 1;
        while (true) {
            if (layer > 0) {
                // Each inner layer is the right side of one pair (in-edges, reverseNodeCost) and
                // the left side of the next pair (out-edges, nodeCost). Layer 0 appears only on
                // the left and the last layer only on the right, so the two passes below cover the
                // sides those layers miss.
                num += this.pairCost(this.graph.layerSets[layer - 1], this.graph.layerSets[layer]);
                --layer;
                if (flags != 0) {
                    break;
                }
                if (flags == 0) {
                    continue;
                }
            }
            // Clears exactly the three queues that reverseNodeCost uses in the next pass, so that
            // no cell left open by the final pair is charged there.
            this.pendingLeft.clear();
            this.pendingLower.clear();
            this.pendingRight.clear();
            break;
        }

        // Iterates the nodes of the layer that ListUtil.first picks from the wrapped layer array,
        // charging their in-edges with the same queue roles that pairCost gives a right-hand
        // layer.
        Iterator firstLayer = ListUtil.first(Adapters.wrapArray(this.graph.layerSets)).iterator();
        while (true) {
            if (firstLayer.hasNext()) {
                num += this.reverseNodeCost((Node) firstLayer.next(), this.pendingLower, this.pendingRight, this.pendingLeft);
                if (flags != 0) {
                    break;
                }
                if (flags == 0) {
                    continue;
                }
            }
            // Clears the three queues that nodeCost uses in the last-layer pass.
            this.pendingLeft.clear();
            this.pendingLower.clear();
            this.pendingUpper.clear();
            break;
        }

        // Charges the out-edges of the layer that ListUtil.last picks, with the queue roles that
        // pairCost gives a left-hand layer.
        for (Iterator lastLayer = ListUtil.last(Adapters.wrapArray(this.graph.layerSets)).iterator(); lastLayer.hasNext();) {
            Node node2 = (Node) lastLayer.next();
            num += this.nodeCost(node2, this.pendingLeft, this.pendingUpper, this.pendingLower);
            if (flags != 0) {
                return num;
            }
            if (flags != 0) {
                break;
            }
        }

        // The boundary term is computed from the whole layer set, the node positions and the layer
        // context, and is added to the crossing sum unchanged.
        if (this.boundaryCost != null) {
            num += this.boundaryCost.compute(this.graph.layerSets, this.graph.nodePosition, this.graph.layerContext);
        }

        return num;
    }

    /**
     * 计算两个给定层结点之间的交叉代价.
     * {@code leftLayer} and {@code rightLayer} are adjacent layers.
     *
     * @param leftLayer  the left side nodes
     * @param rightLayer the right side nodes
     * @return double
     */
    final double pairCost(NodeList<Node> leftLayer, NodeList<Node> rightLayer) {
        int flags = GraphItemContext.debugFlags;
        // Cursors over both layers. They advance together, so the node at index i on the left is
        // handled just before the node at index i on the right.
        Node2 leftInc = leftLayer.getHead();
        Node2 rightInc = rightLayer.getHead();
        // All four queues start empty for every pair; cells still open from another pair would
        // otherwise be charged against this pair's edges.
        this.pendingLeft.clear();
        this.pendingLower.clear();
        this.pendingUpper.clear();
        this.pendingRight.clear();
        double num = 0.0;
        // While both cursors are non-null, each step handles one node from each side. Once either
        // cursor runs out, the inner loop drains the longer layer. For example, with 3 left nodes
        // and 2 right nodes, two paired steps run and then the third left node is handled alone.
        while (true) {
            Node2 incidence = null;
            int state;
            if (leftInc != null) {
                incidence = rightInc;
                if (flags == 0) {
                    if (incidence != null) {
                        // nodeCost must come before reverseNodeCost. An edge from left node i to
                        // right node i is opened into pendingLower by nodeCost and closed from
                        // pendingLower by reverseNodeCost in the same step, so it is open for no
                        // other node's edges.
                        num = num + this.nodeCost((Node) leftInc.getValue(), this.pendingLeft, this.pendingUpper, this.pendingLower)
                                + this.reverseNodeCost((Node) rightInc.getValue(), this.pendingLower, this.pendingRight, this.pendingLeft);
                        leftInc = leftInc.getNextLink();
                        rightInc = rightInc.getNextLink();
                        if (flags == 0) {
                            continue;
                        }
                        state = 0;
                    } else {
                        state = 0;
                    }
                } else {
                    state = 1;
                }
            } else {
                state = 0;
            }
            while (true) {
                if (state != 0) {
                    // remaining nodes of the left layer
                    if (incidence != null) {
                        // A surplus left node is charged only for its out-edges; setting state
                        // back to 0 re-reads the left cursor on the next turn.
                        num += this.nodeCost((Node) leftInc.getValue(), this.pendingLeft, this.pendingUpper, this.pendingLower);
                        leftInc = leftInc.getNextLink();
                        if (flags != 0) {
                            return num;
                        }
                        if (flags == 0) {
                            state = 0;
                            continue;
                        }
                    }
                    // remaining nodes of the right layer
                    double result;
                    // The remaining right nodes are charged for their in-edges, and the method
                    // returns only once both cursors are null.
                    while (rightInc != null) {
                        result = num + this.reverseNodeCost((Node) rightInc.getValue(), this.pendingLower, this.pendingRight, this.pendingLeft);
                        if (flags != 0) {
                            return result;
                        }
                        num = result;
                        rightInc = rightInc.getNextLink();
                        if (flags != 0) {
                            break;
                        }
                    }
                    return num;
                }
                // State 0 reloads incidence from the left cursor, and state 1 then drains left
                // nodes while incidence is non-null. When the left layer ran out first, incidence
                // is null here and only the right-side drain runs.
                incidence = leftInc;
                state = 1;
            }
        }
    }

    /**
     * 计算给定节点的出边的交叉代价.
     */
    private double nodeCost(Node node, NodeList<Edge> queue1, NodeList<Edge> queue2, NodeList<Edge> queue3) {
        int flags = GraphItemContext.debugFlags;
        // Position of the node being swept; the queue3 tests compare the targets of still-open
        // edges against it.
        int nodePos = this.graph.nodePosition[node.index()];
        // The four buckets sum the weights of opened edges by nodeFlags value plus 2, so those
        // flags must lie in -2..1. The buckets are reset for each node, so the close path removes
        // only weights booked by this node's own edges.
        this.tempCosts[3] = this.tempCosts[2] = this.tempCosts[1] = this.tempCosts[0] = 0.0D;
        double cost = 0.0D;
        // The value -128 lies below the -2..1 range the bucket index needs, so the first edge
        // always starts a new flag run and resets the run sums.
        byte currentFlag = -128;
        int currentRank = 0;
        // rankCost sums the weights of opened edges in the current targetRank run; when the rank
        // changes, it is folded into settledCost, which the close path adds back. For example,
        // opened edges (flag 0, rank 1, weight 2), (0, 1, 3) and (0, 2, 4) give rankCost 5, then
        // settledCost 5 and a new rankCost of 4.
        double settledCost = 0.0D;
        double rankCost = 0.0D;

        // Edges arrive in the order sortIncidence left. Each edge is either opened here, when its
        // cell is empty, or closed, when its cell already holds it.
        Edge edge = node.firstOutEdge();
        while (edge != null) {
            int ind = edge.index();
            int sourcePos = this.graph.nodePosition[edge.source().index()];
            // Both flag arrays are read at the edge's index; nodeFlag drives the flag runs and
            // buckets here, and edgeFlag enters the source-side order tests.
            byte nodeFlag = this.graph.nodeFlags[ind];
            byte edgeFlag = this.graph.edgeFlags[ind];
            byte flagCheck = nodeFlag;
            scan:
            while (true) {
                // A change of nodeFlag between consecutive edges starts a new run, discarding the
                // settled and pending rank sums of the previous flag.
                if (flagCheck != currentFlag) {
                    currentFlag = nodeFlag;
                    settledCost = 0.0D;
                    rankCost = 0.0D;
                    currentRank = 0;
                }

                // targetRank drives the rank runs and the queue3 test, while sourceRank enters the
                // queue1 tests.
                int toRank = this.graph.weights.targetRank(edge);
                int fromRank = this.graph.weights.sourceRank(edge);
                if (toRank != currentRank) {
                    settledCost += rankCost;
                    rankCost = 0.0D;
                    currentRank = toRank;
                }

                // A null value means neither endpoint has opened the edge on this sweep, so this
                // visit opens it. Otherwise the other endpoint opened it already, and this visit
                // closes it.
                Node2 cell = this.nodeStacks[ind];
                done:
                {
                    if (cell.getValue() == null) {
                        // When the source has a negative nodeLayer, the edge is not queued itself.
                        // Its partner, the next out-edge or wrapOut when there is none, is
                        // registered in queue2 instead, and the edge's own cell stays empty.
                        if (this.graph.nodeLayer[edge.source().index()] < 0) {
                            Edge nextOut;
                            Edge partner = (nextOut = edge.nextOut()) != null ? nextOut : edge.wrapOut();
                            Node2 partnerCell = this.nodeStacks[partner.index()];
                            // The partner's cell is appended to queue2 and given its edge, so a
                            // later visit to the partner finds the cell non-empty and takes the
                            // partner-closing path.
                            queue2.appendCell(partnerCell);
                            partnerCell.setValue(partner);
                            if (flags != 0) {
                                cost += this.edgeCost(edge, queue2);
                                queue3.appendCell(cell);
                                cell.setValue(edge);
                            }
                        } else {
                            // Opening: the new edge is charged once against every edge registered
                            // in queue2, then appended to queue3, where it waits for its other
                            // endpoint.
                            cost += this.edgeCost(edge, queue2);
                            queue3.appendCell(cell);
                            cell.setValue(edge);
                        }

                        // Only ranked edges, those with a non-zero toRank, add to the current rank
                        // run.
                        if (toRank != 0) {
                            rankCost += this.getCost(ind);
                        }

                        // Every opened edge's weight is booked in its flag bucket. The close path
                        // later subtracts bucket 0 (flag -2) and the closing edge's own bucket
                        // from the queue3 charge.
                        this.tempCosts[this.graph.nodeFlags[ind] + 2] += this.getCost(ind);
                        if (flags == 0) {
                            break done;
                        }
                    }

                    // Closing an edge whose source has a negative nodeLayer: the edge sits in
                    // queue2 as a registered partner, so each cell linked after it there is
                    // charged against it before it is unlinked and emptied.
                    if (this.graph.nodeLayer[edge.source().index()] < 0) {
                        // The links are read before the removal clears them.
                        Node2 nextLink = cell.getNextLink();
                        queue2.remove(cell);
                        cell.setValue(null);
                        // Only the cells that follow it in queue2 are charged, that is, the edges
                        // registered after it; the loop ends at the tail.
                        while (nextLink != null) {
                            cost += this.pairEdgeCost((Edge) nextLink.getValue(), edge, this.graph.layerContext);
                            nextLink = nextLink.getNextLink();
                            if (flags != 0) {
                                break scan;
                            }
                            if (flags != 0) {
                                break;
                            }
                        }
                        if (flags == 0) {
                            break done;
                        }
                    }

                    // The predecessor is read before removal. The walks below start from it and go
                    // back to the head of queue1, so they see only edges that were opened before
                    // this one.
                    Node2 before = cell.getPrev();
                    queue1.remove(cell);
                    cell.setValue(null);
                    // A positive nodeGroup selects the ordered test. Otherwise, the combined
                    // source and target test further down decides which predecessors are charged.
                    int group = this.graph.nodeGroup[ind];
                    if (group > 0) {
                        int rank = this.graph.nodeRank[ind];
                        int blocked = 0;
                        Node2 prevLink = before;
                        while (true) {
                            int seen;
                            if (prevLink != null) {
                                Edge value = (Edge) prevLink.getValue();
                                seen = blocked;
                                if (flags == 0) {
                                    // The latch stays set once any predecessor's source position
                                    // falls below sourcePos, and every predecessor after that is
                                    // charged. For example, with sourcePos 6 and predecessor
                                    // sources at 7, 5 and 8 walking back, the first is tested, and
                                    // the second and third are charged.
                                    blocked = seen == 0 && this.graph.nodePosition[value.source().index()] >= sourcePos ? 0 : 1;
                                    // An unlatched predecessor is charged when it breaks the
                                    // order: its edgeFlags value is below edgeFlag (unless it is
                                    // -2), its nodeRank is non-zero and below rank, or its
                                    // sourceRank is non-zero and below fromRank.
                                    if ((blocked == 0 && (this.graph.edgeFlags[value.index()] == -2 || this.graph.edgeFlags[value.index()] >= edgeFlag)
                                            && (this.graph.nodeRank[value.index()] == 0 || this.graph.nodeRank[value.index()] >= rank)
                                            && (this.graph.weights.sourceRank(value) == 0 || this.graph.weights.sourceRank(value) >= fromRank) ? 0 : 1) != 0 || flags != 0) {
                                        cost += this.pairEdgeCost(value, edge, this.graph.layerContext);
                                    }
                                    prevLink = prevLink.getPrev();
                                    if (flags == 0) {
                                        continue;
                                    }
                                    seen = 0;
                                }
                            } else {
                                seen = 0;
                            }
                            int seenLower = seen;
                            // queue3 holds the edges still open towards the other layer. It is
                            // walked from the tail with its own latch, which is set once a target
                            // position falls below nodePos.
                            Node2 lower = queue3.getTail();
                            while (lower != null) {
                                Edge value = (Edge) lower.getValue();
                                flagCheck = (byte) seenLower;
                                if (flags != 0) {
                                    continue scan;
                                }
                                seenLower = flagCheck == 0 && this.graph.nodePosition[value.target().index()] >= nodePos ? 0 : 1;
                                // Same shape as the queue1 test, but on nodeFlags, nodeGroup and
                                // targetRank; each entry that fails the test adds one pair cost.
                                if ((seenLower == 0 && (this.graph.nodeFlags[value.index()] == -2 || this.graph.nodeFlags[value.index()] >= nodeFlag)
                                        && (this.graph.nodeGroup[value.index()] == 0 || this.graph.nodeGroup[value.index()] >= group)
                                        && (this.graph.weights.targetRank(value) == 0 || this.graph.weights.targetRank(value) >= toRank) ? 0 : 1) != 0 || flags != 0) {
                                    cost += this.pairEdgeCost(value, edge, this.graph.layerContext);
                                }
                                lower = lower.getPrev();
                                if (flags != 0) {
                                    break;
                                }
                            }
                            // The ordered path adds the queue2 charge and leaves the block, so it
                            // skips the bucket and settled-run adjustments below.
                            cost += this.edgeCost(edge, queue2);
                            if (flags != 0) {
                                break;
                            }
                            break done;
                        }
                    }

                    // Unordered path: a predecessor is charged only if it fails the source-side
                    // test and also fails the target-side test, which needs its target at or
                    // before nodePos, nodeFlags not above nodeFlag (unless that is -2) and
                    // targetRank not above toRank (unless that is 0).
                    int blockedAll = 0;
                    Node2 prevLink = before;
                    byte lastFlag;
                    while (true) {
                        if (prevLink != null) {
                            Edge value = (Edge) prevLink.getValue();
                            lastFlag = (byte) blockedAll;
                            if (flags != 0) {
                                break;
                            }
                            // Same latch as in the ordered path: once a predecessor's source lies
                            // before sourcePos, the source-side test fails for every later
                            // predecessor.
                            blockedAll = lastFlag == 0 && this.graph.nodePosition[value.source().index()] >= sourcePos ? 0 : 1;
                            if (((blockedAll == 0 && (this.graph.edgeFlags[value.index()] == -2 || this.graph.edgeFlags[value.index()] >= edgeFlag)
                                    && (this.graph.weights.sourceRank(value) == 0 || this.graph.weights.sourceRank(value) >= fromRank) ? 0 : 1) != 0 || flags != 0)
                                    && (this.graph.nodePosition[value.target().index()] <= nodePos
                                    && (nodeFlag == -2 || this.graph.nodeFlags[value.index()] <= nodeFlag)
                                    && (toRank == 0 || this.graph.weights.targetRank(value) <= toRank) ? 0 : 1) != 0) {
                                cost += this.pairEdgeCost(value, edge, this.graph.layerContext);
                            }
                            prevLink = prevLink.getPrev();
                            if (flags == 0) {
                                continue;
                            }
                        }
                        // Charges the closing edge against all of queue3, then subtracts the
                        // weight booked for this node's flag -2 edges in bucket 0.
                        cost = cost + this.edgeCost(edge, queue3) - this.tempCosts[0];
                        lastFlag = nodeFlag;
                        break;
                    }

                    // For any flag other than -2, the edge's own bucket is subtracted as well and
                    // the settled rank runs are added back; for example, nodeFlag 1 subtracts
                    // tempCosts[3].
                    if (lastFlag != -2) {
                        cost = cost - this.tempCosts[nodeFlag + 2] + settledCost;
                    }

                    // The queue2 charge is added last, as on the opening path.
                    cost += this.edgeCost(edge, queue2);
                }
                // The scan block runs once per edge and then moves to the next out-edge, so the
                // outer loop ends when nextOutEdge returns null.
                edge = edge.nextOutEdge();
                break;
            }
            if (flags != 0) {
                return cost;
            }
        }

        return cost;
    }

    /**
     * 计算给定节点的入边的交叉代价.
     */
    private double reverseNodeCost(Node node, NodeList<Edge> queue1, NodeList<Edge> queue2, NodeList<Edge> queue3) {
        int flags = GraphItemContext.debugFlags;
        // Mirror of nodeCost over in-edges. targetPos replaces sourcePos, edgeFlags drives the
        // runs and buckets, sourceRank drives the rank runs, nodeRank selects the ordered path,
        // and the target's nodeLayer decides partner handling through nextIn and wrapIn.
        int nodePos = this.graph.nodePosition[node.index()];
        this.tempCosts[3] = this.tempCosts[2] = this.tempCosts[1] = this.tempCosts[0] = 0.0D;
        double cost = 0.0D;
        byte currentFlag = -128;
        int currentRank = 0;
        double settledCost = 0.0D;
        double rankCost = 0.0D;

        Edge edge = node.firstInEdge();
        while (edge != null) {
            int ind = edge.index();
            int targetPos = this.graph.nodePosition[edge.target().index()];
            byte edgeFlag = this.graph.edgeFlags[ind];
            byte nodeFlag = this.graph.nodeFlags[ind];
            // A change of edgeFlag between consecutive in-edges starts a new run and resets the
            // settled and pending rank sums.
            byte flagCheck = edgeFlag;
            scan:
            while (true) {
                if (flagCheck != currentFlag) {
                    currentFlag = edgeFlag;
                    settledCost = 0.0D;
                    rankCost = 0.0D;
                    currentRank = 0;
                }

                int fromRank = this.graph.weights.sourceRank(edge);
                int toRank = this.graph.weights.targetRank(edge);
                if (fromRank != currentRank) {
                    settledCost += rankCost;
                    rankCost = 0.0D;
                    currentRank = fromRank;
                }

                // As in nodeCost, an empty cell means this visit opens the edge and a filled cell
                // means the other endpoint has already opened it.
                Node2 cell = this.nodeStacks[ind];
                done:
                {
                    if (cell.getValue() == null) {
                        // When the target has a negative nodeLayer, the partner in-edge (nextIn,
                        // or wrapIn when there is none) is registered in queue2, and the edge's
                        // own cell stays empty.
                        if (this.graph.nodeLayer[edge.target().index()] < 0) {
                            Edge nextIn;
                            Edge partner = (nextIn = edge.nextIn()) != null ? nextIn : edge.wrapIn();
                            Node2 partnerCell = this.nodeStacks[partner.index()];
                            queue2.appendCell(partnerCell);
                            partnerCell.setValue(partner);
                            if (flags != 0) {
                                cost += this.edgeCost(edge, queue2);
                                queue3.appendCell(cell);
                                cell.setValue(edge);
                            }
                        } else {
                            // Opening: charged against every edge registered in queue2, then
                            // appended to queue3 to wait for its source side.
                            cost += this.edgeCost(edge, queue2);
                            queue3.appendCell(cell);
                            cell.setValue(edge);
                        }

                        if (fromRank != 0) {
                            rankCost += this.getCost(ind);
                        }

                        // Here edgeFlags plus 2 indexes the buckets, so the edgeFlags of opened
                        // in-edges must lie in -2..1.
                        this.tempCosts[this.graph.edgeFlags[ind] + 2] += this.getCost(ind);
                        if (flags == 0) {
                            break done;
                        }
                    }

                    // Closing a partner registered in queue2: each cell linked after it there is
                    // charged against it before the cell is unlinked and emptied.
                    if (this.graph.nodeLayer[edge.target().index()] < 0) {
                        // The links are read before the removal clears them.
                        Node2 nextLink = cell.getNextLink();
                        queue2.remove(cell);
                        cell.setValue(null);
                        while (nextLink != null) {
                            cost += this.pairEdgeCost((Edge) nextLink.getValue(), edge, this.graph.layerContext);
                            nextLink = nextLink.getNextLink();
                            if (flags != 0) {
                                break scan;
                            }
                            if (flags != 0) {
                                break;
                            }
                        }
                        if (flags == 0) {
                            break done;
                        }
                    }

                    Node2 before = cell.getPrev();
                    queue1.remove(cell);
                    cell.setValue(null);
                    int rank = this.graph.nodeRank[ind];
                    // A positive nodeRank selects the ordered test; nodeGroup is then used in the
                    // queue1 comparison.
                    if (rank > 0) {
                        int group = this.graph.nodeGroup[ind];
                        int blocked = 0;
                        Node2 prevLink = before;
                        while (true) {
                            int seen;
                            if (prevLink != null) {
                                Edge value = (Edge) prevLink.getValue();
                                seen = blocked;
                                if (flags == 0) {
                                    // The latch is set once a predecessor's target position falls
                                    // below targetPos. An unlatched predecessor is charged when
                                    // its nodeFlags value, nodeGroup or targetRank is below this
                                    // edge's, with -2 and 0 ignored.
                                    blocked = seen == 0 && this.graph.nodePosition[value.target().index()] >= targetPos ? 0 : 1;
                                    if ((blocked == 0 && (this.graph.nodeFlags[value.index()] == -2 || this.graph.nodeFlags[value.index()] >= nodeFlag)
                                            && (this.graph.nodeGroup[value.index()] == 0 || this.graph.nodeGroup[value.index()] >= group)
                                            && (this.graph.weights.targetRank(value) == 0 || this.graph.weights.targetRank(value) >= toRank) ? 0 : 1) != 0 || flags != 0) {
                                        cost += this.pairEdgeCost(value, edge, this.graph.layerContext);
                                    }
                                    prevLink = prevLink.getPrev();
                                    if (flags == 0) {
                                        continue;
                                    }
                                    seen = 0;
                                }
                            } else {
                                seen = 0;
                            }
                            int seenLower = seen;
                            Node2 lower = queue3.getTail();
                            while (lower != null) {
                                Edge value = (Edge) lower.getValue();
                                flagCheck = (byte) seenLower;
                                if (flags != 0) {
                                    continue scan;
                                }
                                // The queue3 walk latches on source positions below nodePos and
                                // tests edgeFlags, nodeRank and sourceRank in the same way.
                                seenLower = flagCheck == 0 && this.graph.nodePosition[value.source().index()] >= nodePos ? 0 : 1;
                                if ((seenLower == 0 && (this.graph.edgeFlags[value.index()] == -2 || this.graph.edgeFlags[value.index()] >= edgeFlag)
                                        && (this.graph.nodeRank[value.index()] == 0 || this.graph.nodeRank[value.index()] >= rank)
                                        && (this.graph.weights.sourceRank(value) == 0 || this.graph.weights.sourceRank(value) >= fromRank) ? 0 : 1) != 0 || flags != 0) {
                                    cost += this.pairEdgeCost(value, edge, this.graph.layerContext);
                                }
                                lower = lower.getPrev();
                                if (flags != 0) {
                                    break;
                                }
                            }
                            // The ordered path adds the queue2 charge and skips the bucket
                            // adjustments.
                            cost += this.edgeCost(edge, queue2);
                            if (flags != 0) {
                                break;
                            }
                            break done;
                        }
                    }

                    int blockedAll = 0;
                    Node2 prevLink = before;
                    byte lastFlag;
                    while (true) {
                        if (prevLink != null) {
                            Edge currentEdge = (Edge) prevLink.getValue();
                            lastFlag = (byte) blockedAll;
                            if (flags != 0) {
                                break;
                            }
                            blockedAll = lastFlag == 0 && this.graph.nodePosition[currentEdge.target().index()] >= targetPos ? 0 : 1;
                            // A predecessor is charged only if it fails the target-side test and
                            // also fails the source-side test: source at or before nodePos,
                            // edgeFlags not above edgeFlag (unless -2) and sourceRank not above
                            // fromRank (unless 0).
                            if (((blockedAll == 0 && (this.graph.nodeFlags[currentEdge.index()] == -2 || this.graph.nodeFlags[currentEdge.index()] >= nodeFlag)
                                    && (this.graph.weights.targetRank(currentEdge) == 0 || this.graph.weights.targetRank(currentEdge) >= toRank) ? 0 : 1) != 0 || flags != 0)
                                    && (this.graph.nodePosition[currentEdge.source().index()] <= nodePos
                                    && (edgeFlag == -2 || this.graph.edgeFlags[currentEdge.index()] <= edgeFlag)
                                    && (fromRank == 0 || this.graph.weights.sourceRank(currentEdge) <= fromRank) ? 0 : 1) != 0) {
                                cost += this.pairEdgeCost(currentEdge, edge, this.graph.layerContext);
                            }
                            prevLink = prevLink.getPrev();
                            if (flags == 0) {
                                continue;
                            }
                        }
                        // Charges against all of queue3, less the weight booked for this node's
                        // flag -2 edges.
                        cost = cost + this.edgeCost(edge, queue3) - this.tempCosts[0];
                        lastFlag = edgeFlag;
                        break;
                    }

                    if (lastFlag != -2) {
                        // For flags other than -2, the edge's own bucket is removed and the
                        // settled rank runs are added back.
                        cost = cost - this.tempCosts[edgeFlag + 2] + settledCost;
                    }

                    cost += this.edgeCost(edge, queue2);
                }
                // The next in-edge is taken after the scan block, and the loop ends when
                // nextInEdge returns null.
                edge = edge.nextInEdge();
                break;
            }
            if (flags != 0) {
                return cost;
            }
        }

        return cost;
    }

    /**
     * 计算两个节点的出边之间的交叉数量.
     *
     * @param leftLayer  the first node
     * @param rightLayer the second node
     * @param order      an {@code int} array providing a key to each node
     * @return int
     */
    public final int countCrossings(Node leftLayer, Node rightLayer, int[] order) {
        int flags = GraphItemContext.debugFlags;
        // Merges the two edge lists, which start at each node's firstOutEdge, by key. cnt counts
        // the second node's edges already passed, and xc accumulates crossings.
        Edge leftEdge = leftLayer.firstOutEdge();
        Edge rightEdge = rightLayer.firstOutEdge();
        int cnt = 0;
        // Example: with keys 3 and 5 on the first node's edges and keys 1 and 4 on the second's, 3
        // against 1 passes the second node's edge (cnt 1); 3 against 4 puts the first node's edge
        // first (xc 1); 5 against 4 passes again (cnt 2); and the leftover edge with key 5 adds 2,
        // giving 3.
        int xc = 0;
        int result;
        while (true) {
            Edge pending = null;
            int state;
            scan:
            {
                if (leftEdge != null) {
                    pending = rightEdge;
                    if (flags != 0) {
                        state = 1;
                        break scan;
                    }
                    if (pending != null) {
                        int leftFirst = 1;
                        decided:
                        {
                            // When the first edge's source has a negative nodeLayer, its side
                            // comes from its partner's target: leftBelow is 1 when that target's
                            // key is below the first node's key.
                            if (this.graph.nodeLayer[leftEdge.source().index()] < 0) {
                                Edge leftNextOut;
                                Edge leftPartner = (leftNextOut = leftEdge.nextOut()) != null ? leftNextOut : leftEdge.wrapOut();
                                Node leftTarget = leftPartner.target();
                                // A partner that points straight at the second node is skipped
                                // without being counted.
                                if (leftTarget == rightLayer) {
                                    leftEdge = leftEdge.nextIn();
                                    if (flags == 0) {
                                        continue;
                                    }
                                }
                                int leftBelow = order[leftTarget.index()] < order[leftLayer.index()] ? 1 : 0;
                                if (this.graph.nodeLayer[rightEdge.source().index()] < 0) {
                                    Edge rightNextOut;
                                    Edge rightPartner = (rightNextOut = rightEdge.nextOut()) != null ? rightNextOut : rightEdge.wrapOut();
                                    Node rightTarget = rightPartner.target();
                                    if (rightTarget == leftLayer) {
                                        rightEdge = rightEdge.nextIn();
                                        if (flags == 0) {
                                            continue;
                                        }
                                    }
                                    // When both edges are special and lie on the same side, the
                                    // partner targets' keys decide, and the larger key goes first
                                    // (diff greater than 0).
                                    if ((order[rightTarget.index()] < order[rightLayer.index()] ? 1 : 0) == leftBelow) {
                                        int diff = order[leftTarget.index()] - order[rightTarget.index()];
                                        if (diff == 0) {
                                            int leftIndex;
                                            byte leftFlag = this.graph.nodeFlags[leftIndex = leftPartner.index()];
                                            int rightIndex;
                                            byte rightFlag = this.graph.nodeFlags[rightIndex = rightPartner.index()];
                                            tie:
                                            {
                                                // On equal partner keys, ties are broken by
                                                // nodeFlags, then nodeGroup, then targetRank,
                                                // ignoring -2 flags and zero groups or ranks; the
                                                // first edge yields (leftFirst 0) when its value is
                                                // the smaller one.
                                                if (leftFlag != -2 && rightFlag != -2) {
                                                    if (leftFlag < rightFlag) {
                                                        leftFirst = 0;
                                                        if (flags == 0) {
                                                            break tie;
                                                        }
                                                    }
                                                    if (leftFlag == rightFlag) {
                                                        int leftGroup = this.graph.nodeGroup[leftIndex];
                                                        int rightGroup = this.graph.nodeGroup[rightIndex];
                                                        if (leftGroup != 0 && rightGroup != 0 && leftGroup < rightGroup) {
                                                            leftFirst = 0;
                                                            if (flags == 0) {
                                                                break tie;
                                                            }
                                                        }
                                                        int leftRank = this.graph.weights.targetRank(leftPartner);
                                                        int rightRank = this.graph.weights.targetRank(rightPartner);
                                                        if (leftRank > 0 && rightRank > 0 && leftRank < rightRank) {
                                                            leftFirst = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            if (flags != 0) {
                                                leftFirst = diff > 0 ? 1 : 0;
                                            }
                                        } else {
                                            leftFirst = diff > 0 ? 1 : 0;
                                        }
                                        if (flags != 0) {
                                            leftFirst = leftBelow;
                                        }
                                    } else {
                                        // When the two special edges lie on opposite sides,
                                        // leftBelow alone decides.
                                        leftFirst = leftBelow;
                                    }
                                    if (flags != 0) {
                                        leftFirst = leftBelow;
                                    }
                                } else {
                                    // When only the first edge is special, leftBelow decides as
                                    // well.
                                    leftFirst = leftBelow;
                                }
                                if (flags == 0) {
                                    break decided;
                                }
                            }
                            // When only the second edge is special, the first edge goes first when
                            // the key of the second edge's partner target is at or above the first
                            // node's key; a partner pointing back at the first node is skipped.
                            if (this.graph.nodeLayer[rightEdge.source().index()] < 0) {
                                Node rndNode = rightEdge.nextOut() == null ? rightEdge.wrapOut().target() : rightEdge.nextOut().target();
                                if (rndNode == leftLayer) {
                                    rightEdge = rightEdge.nextIn();
                                    if (flags == 0) {
                                        continue;
                                    }
                                }
                                leftFirst = order[rndNode.index()] >= order[leftLayer.index()] ? 1 : 0;
                                if (flags == 0) {
                                    break decided;
                                }
                            }
                            // Neither edge is special: the smaller source key goes first.
                            int leftOrder = order[leftEdge.source().index()];
                            int rightOrder = order[rightEdge.source().index()];
                            if (leftOrder == rightOrder) {
                                int leftIndex;
                                // Equal keys fall through to edgeFlags, nodeRank and sourceRank,
                                // where the first edge yields when its value is larger; -2 flags
                                // and zeros are ignored.
                                byte leftFlag = this.graph.edgeFlags[leftIndex = leftEdge.index()];
                                int rightIndex;
                                byte rightFlag = this.graph.edgeFlags[rightIndex = rightEdge.index()];
                                tie:
                                {
                                    if (leftFlag != -2 && rightFlag != -2) {
                                        if (leftFlag > rightFlag) {
                                            leftFirst = 0;
                                            if (flags == 0) {
                                                break tie;
                                            }
                                        }
                                        if (leftFlag == rightFlag) {
                                            int leftRankGroup = this.graph.nodeRank[leftIndex];
                                            int rightRankGroup = this.graph.nodeRank[rightIndex];
                                            if (leftRankGroup != 0 && rightRankGroup != 0 && leftRankGroup > rightRankGroup) {
                                                leftFirst = 0;
                                                if (flags == 0) {
                                                    break tie;
                                                }
                                            }
                                            int leftRank = this.graph.weights.sourceRank(leftEdge);
                                            int rightRank = this.graph.weights.sourceRank(rightEdge);
                                            if (leftRank > 0 && rightRank > 0 && leftRank > rightRank) {
                                                leftFirst = 0;
                                            }
                                        }
                                    }
                                }
                                if (flags != 0) {
                                    leftFirst = leftOrder < rightOrder ? 1 : 0;
                                }
                            } else {
                                leftFirst = leftOrder < rightOrder ? 1 : 0;
                            }
                        }
                        // A first-node edge placed first crosses every second-node edge already
                        // passed. Otherwise, the second node's edge is passed and cnt grows by
                        // one.
                        if (leftFirst != 0) {
                            xc += cnt;
                            leftEdge = leftEdge.nextIn();
                            if (flags != 0) {
                                ++cnt;
                                rightEdge = rightEdge.nextIn();
                            }
                        } else {
                            ++cnt;
                            rightEdge = rightEdge.nextIn();
                        }
                        if (flags == 0) {
                            continue;
                        }
                    }
                }
                // When no second-node edge was passed, the remaining first-node edges can add
                // nothing, so xc is returned at once.
                if (cnt <= 0) {
                    break;
                }
                state = 0;
            }
            // remaining edges of the first node cross all passed edges of the second one
            while (true) {
                if (state != 0) {
                    // The drain ends when the first node's cursor is null.
                    if (pending == null) {
                        break;
                    }
                    result = this.graph.nodeLayer[leftEdge.source().index()];
                    if (flags != 0) {
                        return result;
                    }
                    if (result < 0) {
                        // Each remaining first-node edge crosses all cnt passed edges, except a
                        // special edge whose partner's target is the second node.
                        if ((leftEdge.nextOut() == null ? leftEdge.wrapOut().target() : leftEdge.nextOut().target()) != rightLayer) {
                            xc += cnt;
                        }
                        if (flags != 0) {
                            xc += cnt;
                        }
                    } else {
                        xc += cnt;
                    }
                    leftEdge = leftEdge.nextIn();
                    if (flags != 0) {
                        break;
                    }
                    state = 0;
                } else {
                    pending = leftEdge;
                    state = 1;
                }
            }
            break;
        }
        return xc;
    }

    /**
     * 计算两个节点的入边之间的交叉数量.
     *
     * @param leftLayer  the first node
     * @param rightLayer the second node
     * @param order      an {@code int} array providing a key to each node
     * @return int
     */
    public final int countReverseCrossings(Node leftLayer, Node rightLayer, int[] order) {
        int flags = GraphItemContext.debugFlags;
        // Mirror of countCrossings for in-edges. Keys come from edge targets, and special cases
        // use the target's nodeLayer, with partners found through nextIn or wrapIn and their
        // source.
        Edge leftEdge = leftLayer.firstInEdge();
        Edge rightEdge = rightLayer.firstInEdge();
        int cnt = 0;
        int xc = 0;
        int result;
        while (true) {
            Edge pending = null;
            int state;
            scan:
            {
                if (leftEdge != null) {
                    pending = rightEdge;
                    if (flags != 0) {
                        state = 1;
                        break scan;
                    }
                    if (pending != null) {
                        int leftFirst = 1;
                        decided:
                        {
                            if (this.graph.nodeLayer[leftEdge.target().index()] < 0) {
                                Edge leftNextIn;
                                Edge leftPartner = (leftNextIn = leftEdge.nextIn()) != null ? leftNextIn : leftEdge.wrapIn();
                                Node leftSource = leftPartner.source();
                                if (leftSource == rightLayer) {
                                    leftEdge = leftEdge.nextOut();
                                    if (flags == 0) {
                                        continue;
                                    }
                                }
                                // leftBelow is 1 when the partner source's key is below the first
                                // node's key.
                                int leftBelow = order[leftSource.index()] < order[leftLayer.index()] ? 1 : 0;
                                if (this.graph.nodeLayer[rightEdge.target().index()] < 0) {
                                    Edge rightNextIn;
                                    Edge rightPartner = (rightNextIn = rightEdge.nextIn()) != null ? rightNextIn : rightEdge.wrapIn();
                                    Node rightSource = rightPartner.source();
                                    if (rightSource == leftLayer) {
                                        rightEdge = rightEdge.nextOut();
                                        if (flags == 0) {
                                            continue;
                                        }
                                    }
                                    // Same-side special edges: the larger partner-source key goes
                                    // first. Ties are broken by edgeFlags, nodeRank and
                                    // sourceRank, where the smaller value yields.
                                    if ((order[rightSource.index()] < order[rightLayer.index()] ? 1 : 0) == leftBelow) {
                                        int diff = order[leftSource.index()] - order[rightSource.index()];
                                        if (diff == 0) {
                                            int leftIndex;
                                            byte leftFlag = this.graph.edgeFlags[leftIndex = leftPartner.index()];
                                            int rightIndex;
                                            byte rightFlag = this.graph.edgeFlags[rightIndex = rightPartner.index()];
                                            tie:
                                            {
                                                if (leftFlag != -2 && rightFlag != -2) {
                                                    if (leftFlag < rightFlag) {
                                                        leftFirst = 0;
                                                        if (flags == 0) {
                                                            break tie;
                                                        }
                                                    }
                                                    if (leftFlag == rightFlag) {
                                                        int leftRankGroup = this.graph.nodeRank[leftIndex];
                                                        int rightRankGroup = this.graph.nodeRank[rightIndex];
                                                        if (leftRankGroup != 0 && rightRankGroup != 0 && leftRankGroup < rightRankGroup) {
                                                            leftFirst = 0;
                                                            if (flags == 0) {
                                                                break tie;
                                                            }
                                                        }
                                                        int leftRank = this.graph.weights.sourceRank(leftPartner);
                                                        int rightRank = this.graph.weights.sourceRank(rightPartner);
                                                        if (leftRank > 0 && rightRank > 0 && leftRank < rightRank) {
                                                            leftFirst = 0;
                                                        }
                                                    }
                                                }
                                            }
                                            if (flags != 0) {
                                                leftFirst = diff > 0 ? 1 : 0;
                                            }
                                        } else {
                                            leftFirst = diff > 0 ? 1 : 0;
                                        }
                                        if (flags != 0) {
                                            leftFirst = leftBelow;
                                        }
                                    } else {
                                        leftFirst = leftBelow;
                                    }
                                    if (flags != 0) {
                                        leftFirst = leftBelow;
                                    }
                                } else {
                                    leftFirst = leftBelow;
                                }
                                if (flags == 0) {
                                    break decided;
                                }
                            }
                            if (this.graph.nodeLayer[rightEdge.target().index()] < 0) {
                                Node retrieved = rightEdge.nextIn() == null ? rightEdge.wrapIn().source() : rightEdge.nextIn().source();
                                if (retrieved == leftLayer) {
                                    rightEdge = rightEdge.nextOut();
                                    if (flags == 0) {
                                        continue;
                                    }
                                }
                                // When only the second edge is special, the first edge goes first
                                // when the second edge's partner source has a key at or above the
                                // first node's key.
                                leftFirst = order[retrieved.index()] >= order[leftLayer.index()] ? 1 : 0;
                                if (flags == 0) {
                                    break decided;
                                }
                            }
                            // Plain edges: the smaller target key goes first. Ties are broken by
                            // nodeFlags, nodeGroup and targetRank, where the larger value yields.
                            int leftOrder = order[leftEdge.target().index()];
                            int rightOrder = order[rightEdge.target().index()];
                            if (leftOrder == rightOrder) {
                                int leftIndex;
                                byte leftFlag = this.graph.nodeFlags[leftIndex = leftEdge.index()];
                                int rightIndex;
                                byte rightFlag = this.graph.nodeFlags[rightIndex = rightEdge.index()];
                                tie:
                                {
                                    if (leftFlag != -2 && rightFlag != -2) {
                                        if (leftFlag > rightFlag) {
                                            leftFirst = 0;
                                            if (flags == 0) {
                                                break tie;
                                            }
                                        }
                                        if (leftFlag == rightFlag) {
                                            int leftGroup = this.graph.nodeGroup[leftIndex];
                                            int rightGroup = this.graph.nodeGroup[rightIndex];
                                            if (leftGroup != 0 && rightGroup != 0 && leftGroup > rightGroup) {
                                                leftFirst = 0;
                                                if (flags == 0) {
                                                    break tie;
                                                }
                                            }
                                            int leftRank = this.graph.weights.targetRank(leftEdge);
                                            int rightRank = this.graph.weights.targetRank(rightEdge);
                                            if (leftRank > 0 && rightRank > 0 && leftRank > rightRank) {
                                                leftFirst = 0;
                                            }
                                        }
                                    }
                                }
                                if (flags != 0) {
                                    leftFirst = leftOrder < rightOrder ? 1 : 0;
                                }
                            } else {
                                leftFirst = leftOrder < rightOrder ? 1 : 0;
                            }
                        }
                        // The merge step works as in countCrossings: placing a first-node edge
                        // adds cnt, and passing a second-node edge raises cnt.
                        if (leftFirst != 0) {
                            xc += cnt;
                            leftEdge = leftEdge.nextOut();
                            if (flags != 0) {
                                ++cnt;
                                rightEdge = rightEdge.nextOut();
                            }
                        } else {
                            ++cnt;
                            rightEdge = rightEdge.nextOut();
                        }
                        if (flags == 0) {
                            continue;
                        }
                    }
                }
                // When cnt is zero, no crossing can remain, and xc is returned.
                if (cnt <= 0) {
                    break;
                }
                state = 0;
            }
            // remaining edges of the first node cross all passed edges of the second one
            while (true) {
                if (state != 0) {
                    if (pending == null) {
                        break;
                    }
                    result = this.graph.nodeLayer[leftEdge.target().index()];
                    if (flags != 0) {
                        return result;
                    }
                    if (result < 0) {
                        // Leftover first-node edges each add cnt, except a special edge whose
                        // partner's source is the second node.
                        if ((leftEdge.nextIn() == null ? leftEdge.wrapIn().source() : leftEdge.nextIn().source()) != rightLayer) {
                            xc += cnt;
                        }
                        if (flags != 0) {
                            xc += cnt;
                        }
                    } else {
                        xc += cnt;
                    }
                    leftEdge = leftEdge.nextOut();
                    if (flags != 0) {
                        break;
                    }
                    state = 0;
                } else {
                    pending = leftEdge;
                    state = 1;
                }
            }
            break;
        }
        return xc;
    }

    /**
     * 返回给定边的交叉代价.
     *
     * @param inEdge int
     * @return double
     */
    /** Crossings of the in-edges of the two nodes: the edges to the layer above. */
    public final int countCrossingsAbove(Node first, Node second, int[] order) {
        return countReverseCrossings(first, second, order);
    }

    /** Crossings of the out-edges of the two nodes: the edges to the layer below. */
    public final int countCrossingsBelow(Node first, Node second, int[] order) {
        return countCrossings(first, second, order);
    }

    public final double getCost(int inEdge) {
        // Returns the weight stored at construction; the callers in this class pass edge.index().
        return this.costs[inEdge];
    }

    /**
     * 计算给定边与列表中所有边的交叉代价之和.
     *
     * @param edge the edge
     * @param list the edges to compare with
     * @return the summed cost
     */
    private double edgeCost(Edge edge, NodeList<Edge> list) {
        int flags = GraphItemContext.debugFlags;
        double sum = 0.0D;
        // Walks the list from head to tail and returns 0 for an empty list. Each entry adds one
        // pair cost, with the queued edge as the first argument and the given edge as the second.
        Node2 cell = list.getHead();
        double result;
        while (cell != null) {
            result = sum + this.pairEdgeCost((Edge) cell.getValue(), edge, this.graph.layerContext);
            if (flags != 0) {
                return result;
            }
            sum = result;
            cell = cell.getNext();
            if (flags != 0) {
                break;
            }
        }
        return sum;
    }

    /**
     * 计算第一个和第二条边之间的交叉成本
     * 代价函数使用给定的{@code context}
     *
     * @param edge    1st边
     * @param edge2   另外一个边
     * @param context 基于graph的上下文
     * @return the cost of a crossing of {@code edge} and {@code edge2}
     */
    private double pairEdgeCost(Edge edge, Edge edge2, GraphItemContext context) {
        // The delegate's boxed Double is unboxed here, so a null result throws a
        // NullPointerException.
        return this.edgeCostFunction.apply(edge, edge2, context).doubleValue();
    }
}
