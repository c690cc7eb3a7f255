/*
 * Holds one node of a tree built over graph edges: its edge, an owner edge, a leaf flag and a
 * child list, all fixed at construction, plus a parent link set afterwards through linkParent.
 * Construction and linking are package-private, so only code in this package builds the tree.
 */
package com.syvoto.ylafc.graph2;

import com.syvoto.ylafc.graph.Edge;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class TreeNode {
    private final Edge edge;
    private TreeNode parent;
    private final List<TreeNode> children;
    private final boolean leaf;
    private final Edge owner;

    /**
     * The children list is stored as passed, so later changes the caller makes to it show through
     * getChildren.
     */
    TreeNode(Edge edge, boolean leaf, List<TreeNode> children, Edge owner) {
        this.edge = edge;
        this.leaf = leaf;
        this.children = children;
        this.owner = owner;
    }

    @Nonnull
    public final Edge getEdge() {
        return edge;
    }

    public final boolean isLeaf() {
        return leaf;
    }

    @Nullable
    public final TreeNode getParent() {
        return parent;
    }

    private final void setParent(@Nullable TreeNode parent) {
        this.parent = parent;
    }

    @Nonnull
    public final List<TreeNode> getChildren() {
        return children;
    }

    final Edge getOwner() {
        return owner;
    }

    /**
     * Only sets this node's parent link; it does not add this node to the parent's children list.
     */
    final void linkParent(TreeNode parent) {
        setParent(parent);
    }
}
