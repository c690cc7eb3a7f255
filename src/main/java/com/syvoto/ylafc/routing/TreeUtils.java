package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.util.NodeList;

/**
 * Utility class for basic operations on the tree structure built of the spanning tree.
 */
final class TreeUtils {

    /**
     * Returns the root element of the tree that contains the given element.
     */
    public static Traversable findRoot(Traversable node) {
        // Each step moves to getParent(); the walk stops at the first element that reports
        // isRoot(), so a root input is returned unchanged.
        Traversable current = node;
        while (!current.isRoot()) {
            current = current.getParent();
        }
        return current;
    }

    /**
     * Returns whether the given elements have the same parent
     */
    public static boolean hasSameParent(Traversable node0, Traversable node1) {
        // A root element never counts as sharing a parent, not even with another root
        // element.
        return !node0.isRoot()
                && !node1.isRoot()
                && node0.getParent() == node1.getParent();
    }

    /**
     * Finds ancestors of the given nodes that have the same parent. <br>
     * This method does not find the lowest common ancestor neccessarily.
     */
    public static Traversable[] ancestorPair(Traversable node0, Traversable node1) {
        // Both inputs must be non-root elements; otherwise a RuntimeException is thrown.
        if (node0.isRoot() || node1.isRoot()) {
            throw new RuntimeException("Node is Root Node !!");
        }
        // First climb up until we reach the same depth.
        while (node0.getDepth() > node1.getDepth()) {
            // At most one of the two loops runs, lifting the deeper element.
            node0 = node0.getParent();
        }
        while (node0.getDepth() < node1.getDepth()) {
            node1 = node1.getParent();
        }
        // Now both nodes have the same depth; step up until they share a parent.
        while (!TreeUtils.hasSameParent(node0, node1)) {
            node0 = node0.getParent();
            node1 = node1.getParent();
        }

        return new Traversable[] { node0, node1 };
    }

    /**
     * Returns the common parent of the ancestors found by ancestorPair.
     */
    public static Traversable commonAncestor(Traversable node0, Traversable node1) {
        // Both returned elements have the same getParent(), so taking it from the first gives
        // their shared parent.
        return ancestorPair(node0, node1)[0].getParent();
    }

    /**
     * Returns whichever of node0 and node1 is an ancestor of the other in the rooted tree.
     * Returns null if neither is an ancestor of the other.
     */
    public static Traversable lowestCommonAncestor(Traversable node0, Traversable node1) {
        // Both inputs must be non-root elements; otherwise a RuntimeException is thrown.
        if (node0.isRoot() || node1.isRoot()) {
            throw new RuntimeException("Node is Root Node !!");
        }
        // First climb up until we reach the same depth.
        while (node0.getDepth() > node1.getDepth()) {
            node0 = node0.getParent();
        }
        // Only node0 has climbed so far, so equality here means node1 lies on node0's path upward.
        if (node0 == node1) {
            //node1 is an ancestor of node0.
            return node1;
        }
        while (node0.getDepth() < node1.getDepth()) {
            node1 = node1.getParent();
        }
        // Equal only when node0 lies on node1's path upward; elements with some other shared
        // ancestor give null.
        return node0 == node1 ? node0 : null;
    }

    /**
     * Searches the given subtree breadth-first and returns the first node for which
     * isLeaf() holds.
     *
     * @param node
     *            subtree root node
     */
    public static Traversable firstLeaf(Traversable node) {
        boolean found = false;

        NodeList<Traversable> queue = new NodeList<Traversable>();
        queue.append(node);

        Traversable ret = null;
        // The queue makes the search breadth-first: the shallowest match is returned, with ties
        // decided by neighbor order.
        while (!found) {
            ret = queue.takeFirst();
            //noinspection ConstantConditions
            if (ret.isLeaf()) {
                found = true;
            } else {
                for (Traversable succ : ret.getChildren()) {
                    queue.append(succ);
                }
            }
        }
        return ret;
    }

    /**
     * Concatenates the toString() of every element that a breadth traversal visits from the given
     * element.
     */
    public static String describe(Traversable traversable) {
        StringCollector sc = new StringCollector();
        GraphTraversal.traverseBreadth(sc, traversable);
        return sc.toString();

    }

    public static String describe(RoutingProvider routingProvider) {
        return describe(routingProvider.getRouting());
    }

    /**
     * Action that appends a String representation of all visited nodes to a member variable.
     */
    public static class StringCollector implements ListenerAction {
        /**
         * Starts empty, so a traversal that visits nothing yields "".
         */
        String t = "";

        @Override
        public final void visit(Traversable e) {
            t += e;
        }

        @Override
        public String toString() {
            return t;
        }
    }
}
