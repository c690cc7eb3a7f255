package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Specific tree node that can hold an additional data field.
 *
 */
class DataNode extends DefaultTreeNode {

    //data field that can point to some other object/information
    protected Node data;

    public DataNode() {
        // Passes null for the parent, the children and the data.
        this(null, null, null);
    }

    public DataNode(DataNode n, NodeList<Traversable> cld, Node data) {
        super(n, cld);
        this.data = data;
    }

    public final Node getData() {
        return data;
    }

    public final void setData(Node data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // depth is inherited from DefaultTreeNode.
        return "\n\nNode: " + getData() + "\n"+"Depth: " + depth;
    }

    /** A node without data (such as the root of a spanning tree) is skipped by the walks. */
    public final boolean isSkipped() {
        return data == null;
    }

    /** A leaf of the tree: its edge order is fixed by its parent alone. */
    public final boolean isFixed() {
        return isLeaf();
    }
}
