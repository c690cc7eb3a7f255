package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The base class for edge group stages.
 */
abstract class NodeGroupStage {
    /**
     * A fixed key to dump elements that do not share any similarity.
     */
    static final Object NO_KEY = new Object();

    /**
     * May be null, in which case no node has a stage.
     */
    protected final ValueMap2<Node, ProxyNodeLayouter> nodeStages;

    protected LayoutContext3 config;
    protected GraphEditor graph;

    /**
     * List of all the node stages.
     */
    protected List<ProxyNodeLayouter> stages;

    protected Cache<Node, Object> keys;
    protected int level;
    protected SubsetHelper selector;
    private ValueMap2<Node, Boolean> restrictions;
    private ValueMap2<Node, PartitionGrid.GridCell> equivalences;
    private HashSet<Node> excludedNodes;

    /**
     * Initializes the stage.
     *
     * @param context The layout context to use.
     */
    NodeGroupStage(LayoutContext3 context, ValueMap2<Node, ProxyNodeLayouter> nodeStages) {
        config = context;
        this.nodeStages = nodeStages;
    }

    /**
     * Initializes this stage and lays out all the node stages.
     *
     * @param source The source graph.
     */
    public final void init(Graph source) {
        graph = new GraphEditor(source);

        // The excluded set is optional. Without it no node is excluded.
        HashSet<Node> set = source.getDataProvider().<HashSet<Node>>getData(PlacementConstraints.NODE_SET_KEY);
        if (set != null) {
            excludedNodes = set;
        }

        restrictions = source.getDataProvider().getMap(LayoutContext3.RESTRICTION_KEY);
        selector = source.getDataProvider().<SubsetHelper>getData(SubsetHelper.SELECTION_KEY);
        equivalences = source.getDataProvider().getMap(PartitionGrid.GRID_CELL_KEY);
        keys = source.getDataProvider().getMap(LayoutDefaults.NODE_TYPE_KEY);
        stages = createStages(source);

        // Stages are laid out in list order. Each proxy is registered so hasStage and isMovable
        // can find its stage.
        for (ProxyNodeLayouter stage : stages) {
            stage.layout(graph);
            if (stage.proxyNode != null) {
                if (nodeStages != null) {
                    nodeStages.put2(stage.proxyNode, stage);
                }
            }
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
    }


    /**
     * Creates any number of stages for a given source graph.
     *
     * @param source The source graph.
     * @return A collection of stages which can be empty.
     */
    abstract ArrayList<ProxyNodeLayouter> createStages(Graph source);

    /**
     * Returns whether a given node has been marked as movable.
     *
     * @param node The node.
     * @return Whether the node is movable.
     */
    protected final boolean isMovable(Node node) {
        // Filtered or selected nodes are never movable. Restrictions count only outside
        // interactive mode, then excluded nodes. A node with a stage is movable exactly when that
        // stage changed, and every other node is movable.
        if (this.isFiltered(node) || this.isSelected(node)) {
            return false;
        }
        if (!config.isInteractive() && restrictions != null) {
            if (restrictions.get2(node)) {
                return false;
            }
        }

        if (excludedNodes != null && excludedNodes.contains(node)) {
            return false;
        }

        if (hasStage(node)) {
            ProxyNodeLayouter stage = nodeStages.get2(node);
            return stage.changed;
        }

        return true;
    }

    /**
     * Returns whether a given node has a stage for it.
     *
     * @param node The node.
     * @return true if a stage is registered for that node.
     */
    protected final boolean hasStage(Node node) {
        return nodeStages != null && nodeStages.get2(node) != null;
    }

    /**
     * Returns whether a given node is filtered by the node selection.
     *
     * @param node The node.
     * @return Whether the node is filtered.
     */
    protected final boolean isFiltered(Node node) {
        if (selector == null) {
            return false;
        }
        // A node counts as filtered unless it is both visible and editable. With no selector
        // nothing is filtered.
        return !(selector.isVisible(node) && selector.isEditable(node));
    }

    /**
     * Returns whether a given node is selected.
     *
     * @param node The node.
     * @return Whether the node is selected.
     */
    protected final boolean isSelected(Node node) {
        Boolean ret = selector != null ? selector.isSelected(node) : null;
        // A null answer counts as not selected.
        return ret != null && ret;
    }

    /**
     * @param node The subject of the query.
     * @return the equivalence key for the original graph node.
     */
    protected Object keyOf(Node node) {
        Object key = keys == null ? null : keys.get2(node);
        // Nodes without a key all share NO_KEY and so fall into one group.
        return key != null ? key : NO_KEY;
    }

    /**
     * @param left A first graph node.
     * @param right A second graph node.
     * @return whether the two given nodes have the same equivalence.
     */
    final boolean sameEquivalence(Node left, Node right) {
        // With no equivalence map every pair matches. Two nodes without a cell match, while a node
        // without a cell never matches one that has a cell.
        if (equivalences == null) {
            return true;
        }
        PartitionGrid.GridCell left_eq = equivalences.get2(left);
        PartitionGrid.GridCell right_eq = equivalences.get2(right);
        if (left_eq != null) {
            return left_eq.equals(right_eq);
        }
        return right_eq == null;
    }

    /** Whether an edge between the two nodes may join them in one substructure. */
    final boolean canConnect(Node left, Node right) {
        return sameEquivalence(left, right);
    }

    /** Whether the node may become part of a substructure. */
    final boolean isIncluded(Node node) {
        return isMovable(node);
    }

    /**
     * Runs the post-layout step of all stages.
     */
    final void applyBefore() {
        for (ProxyNodeLayouter stage : stages) {
            stage.postLayout(graph);
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
    }

    /**
     * Runs the pre-layout step of all stages.
     */
    final void applyAfter() {
        for (ProxyNodeLayouter stage : stages) {
            stage.preLayout(graph);
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
    }

    /**
     * Runs the apply-layout step of every stage in list order.
     */
    public void applyDuring() {
        for (ProxyNodeLayouter stage : stages) {
            stage.applyLayout(graph);
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
    }

    /**
     * Runs the before-layout step of all stages.
     */
    final void applyFinal() {
        for (ProxyNodeLayouter stage : stages) {
            stage.beforeLayout(graph);
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
    }

    /**
     * Stores the results.
     * This stores, for each stage with a proxy node, whether the stage is enabled.
     *
     * @param results The result instance.
     */
    final void collectResults(ValueMap2<Node, Boolean> results) {
        for (ProxyNodeLayouter stage : stages) {
            if (stage.proxyNode != null) {
                // Results are keyed by proxy node. Stages without a proxy are skipped.
                results.put2(stage.proxyNode, stage.isEnabled());
            }
            if (LayoutContext2.Flags.enabled) {
                break;
            }
        }
    }
}
