package com.syvoto.ylafc.layout3;

/**
 * A spring edge connecting two node objects.
 */
final class SpringEdge {

    private static final double MIN_RATIO = 2;

    /**
     * Caps the spacing factor, and also serves as the factor when two centres coincide on an axis.
     */
    private static final double MAX_RATIO = 1.5;

    // the desired edge length.
    private double desiredLength;

    // the spring energy computed by applyForce.
    private double currentLength;

    /** the stiffness of the spring. */
    private double stiffness;

    // the source node of this edge.
    private NodeInfo nodeA;

    // the target node of this edge.
    private NodeInfo nodeB;

    /**
     * Creates a new edge instance with the two nodes given.
     *
     * @param nodea The source node.
     * @param nodeb The target node.
     */
    SpringEdge(final NodeInfo nodea, final NodeInfo nodeb) {
        super();
        this.setNodeA(nodea);
        this.setNodeB(nodeb);
    }

    /**
     * Replaces the source node
     *
     * @param nodea The replacement of the source node
     */
    final void updateNodeA(final NodeInfo nodea) {
        this.setNodeA(nodea);
    }

    /**
     * Replaces the target node
     *
     * @param nodeb The replacement of the target node
     */
    final void updateNodeB(final NodeInfo nodeb) {
        this.setNodeB(nodeb);
    }


    /**
     * Gets the desired length of this edge.
     */
    public final double getDesiredLength() {
        return desiredLength;
    }

    /**
     * Sets the desired length of this edge.
     *
     * @param value the new desired length.
     */
    private final void setDesiredLength(final double value) {
        desiredLength = value;
    }

    /**
     * Gets the spring energy computed by the last call of applyForce.
     */
    public final double getCurrentLength() {
        return currentLength;
    }

    /**
     * Sets the spring energy.
     *
     * @param value the new energy.
     */
    private final void setCurrentLength(final double value) {
        currentLength = value;
    }

    /**
     * Gets the stiffness of the spring.
     */
    public final double getStiffness() {
        return stiffness;
    }

    /**
     * Sets the stiffness of the spring.
     *
     * @param value the new stiffness.
     */
    private final void setStiffness(final double value) {
        stiffness = value;
    }

    /**
     * Gets the source node of this edge.
     */
    public final NodeInfo getNodeA() {
        return nodeA;
    }

    /**
     * Sets the source node of this edge.
     *
     * @param value the new source node.
     */
    private final void setNodeA(final NodeInfo value) {
        nodeA = value;
    }

    /**
     * Gets the target node of this edge.
     */
    public final NodeInfo getNodeB() {
        return nodeB;
    }

    /**
     * Sets the target node of this edge.
     *
     * @param value the new target node.
     */
    private final void setNodeB(final NodeInfo value) {
        nodeB = value;
    }

    /**
     * Updates the parameter (desired length and stiffness) of that
     * spring.
     */
    public final void updateParameters() {
        // Stiffness is 1 / L^2, so the energy from applyForce is the squared relative deviation.
        // Example: desired length 10 and actual distance 12 give 4 / 100 = 0.04. If two fixed
        // nodes share a centre, the desired length comes from the overlap rule below instead.
        boolean force = LayoutContext2.Flags.enabled;
        double distance = computeDistance();
        // is it a fixed node?
        if (getNodeA().isFixed() && getNodeB().isFixed()) {
            setDesiredLength(distance);
            if (!force && getDesiredLength() > 0) {
                setStiffness(1 / (getDesiredLength() * getDesiredLength()));
                return;
            }
        }

        // do they overlap?
        if (NodeInfo.overlaps(getNodeA(), getNodeB())) {
            // Overlapping nodes are pushed apart. The factor lies in [1, MAX_RATIO], and the
            // desired length is at least distance + 2.
            double widthFactor = computeSpacingFactor(getNodeA(), getNodeB());

            widthFactor = Math.min(widthFactor, MAX_RATIO);

            // Example: distance 10 with factor 1.5 gives max(16, 12) = 16; distance 0 gives max(1,
            // 2) = 2.
            double factor = distance * widthFactor;
            setDesiredLength(
                    Math.max(factor + 1, distance + 2)
            );
            if (force) {
                setDesiredLength(distance);
            }
        } else {
            setDesiredLength(distance);
        }
        setStiffness(1 / (getDesiredLength() * getDesiredLength()));
    }

    /**
     * For each axis, half the summed extents is divided by the centre offset, and the smaller
     * ratio is taken, but never less than 1. Example: widths 20 and 20 with dx 10 give 2; heights
     * 10 and 10 with dy 8 give 1.25; the result is 1.25. A zero offset uses MAX_RATIO instead of
     * dividing by zero.
     */
    private static double computeSpacingFactor(NodeInfo nodea, NodeInfo nodeb) {
        double a1;
        double dx = nodea.getCenterX() - nodeb.getCenterX();
        if (dx == 0) {
            a1 = MAX_RATIO;
        } else {
            a1 = (nodea.getWidth() + nodeb.getWidth()) / (2 * Math.abs(dx));
        }
        double a2;
        double dy = nodea.getCenterY() - nodeb.getCenterY();
        if (dy == 0) {
            a2 = MAX_RATIO;
        } else {
            a2 = (nodea.getHeight() + nodeb.getHeight()) / (2 * Math.abs(dy));
        }
        return Math.max(1, Math.min(a1, a2));
    }

    /**
     * Compute distance between the two nodes.
     *
     * @return the distance between the two nodes.
     */
    public final double computeDistance() {
        double dx = getNodeA().getCenterX() - getNodeB().getCenterX();
        double dy = getNodeA().getCenterY() - getNodeB().getCenterY();
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Applies force on this spring edge.
     *
     * @return The energy of this spring.
     */
    public final double applyForce() {
        // Moves no node; it only computes and stores the energy for the current positions.
        double distance = computeDistance();
        double delta = distance - getDesiredLength();
        setCurrentLength(getStiffness() * delta * delta);
        return getCurrentLength();
    }

    /**
     * Returns the node at the other end of this edge.
     *
     * @param n One node of this edge.
     * @return The other node.
     */
    public final NodeInfo getOtherNode(final NodeInfo n) {
        // Compared by identity; any node other than nodeA yields nodeA.
        return (getNodeA() == n) ? getNodeB() : getNodeA();
    }
}
