package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.util.NodeList;

class PathNode {

    /**
     * Vertical middle of the bend: bendY 10 and bendHeight 4 give 12.
     */
    final double centerY() {
        return this.bendY + this.bendHeight / 2d;
    }

    /**
     * Clears position data only; index, pathIndex, width, extent, bendX and both bend lists are
     * kept.
     */
    final void resetGeometry() {
        this.bendY = 0d;
        this.bendHeight = 0d;
        this.lastX = 0d;
        this.offset = 0d;
        this.lastY = 0d;
    }

    /**
     * Both lists stay null until the first add, so null means no bends.
     */
    NodeList<PathNode> forwardBends;

    NodeList<PathNode> backwardBends;

    PathNode parent;

    /** Order of this node; used when sorting forward bends. */
    int index;

    /** Index into the route steps this node belongs to. */
    int pathIndex;

    double bendX;
    double bendY;

    double offset;
    double lastX;
    double lastY;

    double width;
    double extent;
    double bendHeight;

    public PathNode(int index, int pathIndex)
    {
        this.index = index;
        this.pathIndex = pathIndex;
    }

    public final void addForwardBend(PathNode bend) {
        if (forwardBends == null) {
            forwardBends = new NodeList<PathNode>();
        }
        forwardBends.add(bend);
    }

    public final void addBackwardBend(PathNode bend) {
        if (backwardBends == null) {
            backwardBends = new NodeList<PathNode>();
        }
        backwardBends.add(bend);
    }

    /**
     * Indicates whether this path node has any forward bends.
     */
    public final boolean hasForwardBends() {
        return (forwardBends != null && forwardBends.count != 0);
    }

    /** Sorts all forward bends by their index. */
    public final void sortBends()
    {
        if (forwardBends != null) {
            // Orders the forward bends by ascending index.
            forwardBends.sort((o1, o2) -> {
                int ix = o1.index - o2.index;
                return ix < 0 ? -1 : (ix > 0 ? 1 : 0);
            });
        }
    }

}
