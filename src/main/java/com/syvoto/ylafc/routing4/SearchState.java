package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.HashSet;
import java.util.List;

/**
 * Describes a working state of the search.
 */
@SuppressWarnings({"AssignmentToCollectionOrArrayFieldFromParameter", "CloneableClassWithoutClone"})
final class SearchState {

    /**
     * Create a fresh new state.
     * @param owner the owner used to look up labels for ranks
     */
    SearchState(RankAssigner owner) {
        // All sets and the rank map start null and are created on the first add. The has* methods
        // therefore tell whether anything was ever added.
        this.owner = owner;
    }

    /**
     * The target node.
     */
    public final NodeBounds getTargetNode() {
        return targetNode;
    }

    /**
     * @param nextPathAnchor the new target node
     */
    public final void setTargetNode(NodeBounds nextPathAnchor) {
        this.targetNode = nextPathAnchor;
    }

    /**
     * The source node.
     */
    public final NodeBounds getSourceNode() {
        return sourceNode;
    }

    public final void setSourceNode(NodeBounds nextPathSegment) {
        this.sourceNode = nextPathSegment;
    }

    /**
     * The stage is finished.
     * @return true if the stage is finished
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * @param finished {@see #isFinished}.
     */
    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * First cost component.
     * @return first component
     */
    public final double getCostA() {
        return costA;
    }

    public final void setCostA(double costA) {
        this.costA = costA;
    }

    /**
     * Second cost component.
     * @return the second component
     */
    public final double getCostB() {
        return costB;
    }

    public final void setCostB(double costB) {
        this.costB = costB;
    }

    /**
     * Third cost component.
     * @return the third component
     */
    public final double getCostC() {
        return costC;
    }

    public final void setCostC(double costC) {
        this.costC = costC;
    }

    /**
     * Adds a node to the visited set.
     * @param node the node to add to the visited set
     */
    public final void addVisited(NodeBounds node) {
        if (visited == null) {
            visited = new HashSet<>();
        }
        visited.add(node);
    }

    /**
     * Access the visited state for a node.
     * @param node the node to check
     * @return true if the node is in the visited set and false otherwise
     */
    public final boolean isVisited(NodeBounds node) {
        return visited != null && visited.contains(node);
    }

    /**
     * Access whether the visited set has been created.
     * @return true if a node has been added to the visited set
     */
    public final boolean hasVisited() {
        return visited != null;
    }

    /**
     * Add a node to the closed set.
     * @param node the node to add to the closed set
     */
    public final void addClosed(NodeBounds node) {
        if (closed == null) {
            closed = new HashSet<>();
        }
        closed.add(node);
    }

    /**
     * Access the closed nodes.
     * @param node the node to check
     * @return true if the node is in the closed set and false otherwise
     */
    public final boolean isClosed(NodeBounds node) {
        return closed != null && closed.contains(node);
    }

    /**
     * Access whether the closed set has been created.
     * @return true if a node has been added to the closed set
     */
    public final boolean hasClosed() {
        return closed != null;
    }

    /**
     * Add an object to the blocked set.
     */
    /**
     * For a list: true if all its elements are blocked (see allBlocked); nothing is added.
     */
    public final <T> boolean addBlocked(List<T> items) {
        return allBlocked(items);
    }

    public final void addBlocked(Object node) {
        if (blocked == null) {
            blocked = new HashSet<>();
        }
        blocked.add(node);
    }

    /**
     * Add an object to the forbidden set.
     */
    public final void addForbidden(Object node) {
        if (forbidden == null) {
            forbidden = new HashSet<>();
        }
        forbidden.add(node);
    }

    /**
     * Test whether an object is in the forbidden set.
     * @param node the object
     * @return true if the object is in the forbidden set
     */
    public final boolean isBlocked(Object node) {
        // This checks the set filled by addForbidden.
        return forbidden != null && forbidden.contains(node);
    }

    /**
     * Test whether an object is in the blocked set.
     * @param node the object
     * @return true if the object is in the blocked set
     */
    public final boolean isForbidden(Object node) {
        // This checks the set filled by addBlocked.
        return blocked != null && blocked.contains(node);
    }

    /**
     * True if all given elements are {@link #isBlocked blocked}.
     * @param pathSegments a list or null
     * @return true if the list is not empty and all elements are blocked.
     */
    public final <T> boolean allBlocked(List<T> pathSegments) {
        // Null or empty input yields false, so an empty list never counts as all blocked.
        // Membership is tested through isBlocked, which reads the set filled by addForbidden.
        if (pathSegments != null && !pathSegments.isEmpty()) {
            for (int i = 0; i < pathSegments.size(); ++i) {
                if (!isBlocked(pathSegments.get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Assign the rank of a side for the current search.
     * @param side the label
     * @param rank the rank
     */
    public final void putRank(Object side, int rank) {
        if (ranks == null) {
            // Missing entries read as null, which getRank turns into one.
            ranks = ValueMaps.withDefault(Integer.class, null);
        }
        // A repeated side replaces its earlier rank.
        ranks.put2(side, rank);
    }

    /**
     * The rank of a node's label.
     * @param node the node
     * @return zero if finished or no ranks are assigned, otherwise the rank or one if none is stored
     */
    public final int getRank(NodeBounds node) {
        // Once finished, or before any putRank, the result is zero. Otherwise it is the rank
        // stored for the owner's label of the node, or one if none is stored.
        if (!isFinished() && ranks != null) {
            Object label = owner.getLabel(node);
            Integer rank = ranks.get2(label);
            return rank != null  ? rank : 1;
        }
        return 0;
    }

    /**
     * True if the side has a rank.
     * @param labelSide the side to check
     * @see #getRank
     * @return true if the side has a rank
     */
    public final boolean hasRank(NodeBounds labelSide) {
        // A stored rank of zero or less makes this false, even though a rank was assigned.
        return !isFinished() && getRank(labelSide) > 0;
    }

    // Only the finished flag and the four sets are taken over. Ranks, source and target nodes and
    // the costs start at their defaults, so getRank returns zero on the copy until putRank is
    // called.
    static SearchState copy(SearchState model) {
        SearchState clone = new SearchState(model.owner);
        clone.setFinished(model.isFinished());
        // A null set stays null, so hasVisited and hasClosed give the same answer on the copy.
        clone.visited  = model.visited != null ? CollectionUtils.copyOf(model.visited) : null;
        clone.closed   = model.closed != null ? CollectionUtils.copyOf(model.closed) : null;
        clone.forbidden     = model.forbidden != null ? CollectionUtils.copyOf(model.forbidden) : null;
        clone.blocked = model.blocked != null ? CollectionUtils.copyOf(model.blocked) : null;
        return clone;
    }

    // Visited and closed nodes.
    private HashSet<NodeBounds> visited, closed;
    // Forbidden and blocked objects.
    private HashSet<Object> forbidden, blocked;
    // Assigned side ranks,
    private ValueMap2<Object, Integer> ranks;
    // Provides the labels for the ranks.
    private final RankAssigner owner;

    // The target node
    private NodeBounds targetNode;
    // The source node
    private NodeBounds sourceNode;
    // True if finished
    private boolean finished;
    // Cost components
    private double costA, costB, costC;
}
