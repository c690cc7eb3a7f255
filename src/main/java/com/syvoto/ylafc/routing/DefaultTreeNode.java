/*
 * Tree node with a parent link and a child list created on demand; the two-argument constructor
 * derives depth from the parent (root 0, else parent depth + 1), but the others and setDepth set
 * it directly and nothing updates it when the parent changes.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.util.NodeList;

class DefaultTreeNode implements Traversable {

    protected DefaultTreeNode parent;
    protected NodeList<Traversable> children;
    protected int depth;

    public DefaultTreeNode() {
        this(null);
    }

    public DefaultTreeNode(final DefaultTreeNode parent) {
        this(parent, null);
    }

    public DefaultTreeNode(final DefaultTreeNode newParent, final NodeList<Traversable> baseChildren) {
        parent = newParent;
        children = baseChildren;
        if (isRoot()) {
            depth = 0;
        } else {
            depth = parent.depth + 1;
        }
    }

    public DefaultTreeNode(final DefaultTreeNode newParent, final NodeList<Traversable> newChildren, final int newDepth) {
        parent = newParent;
        children = newChildren;
        depth = newDepth;
    }

    @Override
    public final Iterable<Traversable> getChildren() {
        // A null or empty list is replaced by a new empty NodeList, so the result is never null,
        // though an empty list given to setChildren is swapped out.
        if (isLeaf()) {
            children = new NodeList<Traversable>();
        }
        return children;
    }

    public final void setChildren(final NodeList<Traversable> children) {
        this.children = children;
    }

    @Override
    public final int getDepth() {
        return depth;
    }

    public final void setDepth(final int depth) {
        this.depth = depth;
    }

    @Override
    public final DefaultTreeNode getParent() {
        return parent;
    }

    public final void setParent(final DefaultTreeNode parent) {
        this.parent = parent;
    }

    @Override
    public final boolean isLeaf() {
        if (children == null) {
            return true;
        }
        if (children.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isRoot() {
        if (parent == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The child's parent and depth are left untouched; set them separately so removeFromParent can
     * find this list.
     */
    public final void addChild(final DefaultTreeNode child) {
        if (children == null) {
            children = new NodeList<Traversable>();
        }
        children.add(child);
    }

    public final void removeFromParent() {
        if (!isRoot()) {
            // Throws if the parent's children list is still null.
            getParent().children.remove(this);
        }
    }
}
