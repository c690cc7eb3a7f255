package com.syvoto.ylafc.layout3;

import java.util.Map;

/**
 * Implements a dynamic, adaptive step size based on how the force on a node changes between iterations.
 *
 * @see #rawDisplacement(LayoutContext2.Flags)
 * @see #limitedDisplacement(LayoutContext2.Flags, LayoutContext)
 */
final class ForceCalculator {
    private static final double EPSILON = 1.0E-7;
    private static final double DEFAULT_GROWTH = 1.0E-2;
    private static final double DEFAULT_GROWTH_NEG = 4.0E-2;
    private static final double DEFAULT_SHRINK = 1.0E-2;
    private static final double DEFAULT_SHRINK_NEG = 4.0E-2;

    public static final double ONE = 1.0;
    public static final double ZERO = 0.0;

    double sameSignPosScale;
    double oppSignPosScale;
    double sameSignNegScale;
    double oppSignNegScale;

    /**
     * One NodeMotion per force node, kept for the lifetime of this calculator so the force history
     * carries over between iterations.
     */
    private final Map<LayoutContext2.Flags, NodeMotion> stateMap = new com.syvoto.ylafc.util.DefaultHashMap<LayoutContext2.Flags, NodeMotion>(NodeMotion.class, null);

    ForceCalculator() {
        // Arguments follow the constructor order (oppSignPos, sameSignPos, oppSignNeg,
        // sameSignNeg), not the field order. Growth is about four times stronger when the sign
        // holds: a cosine of 0.5 yields 0.0399999 * 0.5 ≈ 0.02 instead of 0.0099999 * 0.5 ≈ 0.005.
        this(0.0099999, 0.0399999, DEFAULT_GROWTH, DEFAULT_GROWTH_NEG);
    }

    ForceCalculator(double oppSignPos, double sameSignPos, double oppSignNeg, double sameSignNeg) {
        oppSignNegScale = oppSignNeg;
        sameSignPosScale = sameSignPos;
        oppSignPosScale = oppSignPos;
        sameSignNegScale = sameSignNeg;
    }

    /**
     * Computes the node's speed for the current iteration.
     *
     * The current speed is changed by the raw displacement and clamped to the
     * interval {@code [0,1]}. Nodes with an inertia of 1 do not move.
     *
     * @param forceNode The node
     * @param context  The context of the current layout process
     * @return The node's motion speed for the current iteration
     * @see #rawDisplacement(LayoutContext2.Flags)
     */
    public final double limitedDisplacement(LayoutContext2.Flags forceNode, LayoutContext context) {
        // A node with inertia exactly 1 returns before its NodeMotion is updated, so its force
        // history does not advance while it is fixed.
        if (forceNode.getInertia() == 1.0) {
            return 0.0;
        }
        double displacement = rawDisplacement(forceNode);
        // Clamps the new speed to [0,1]. For example, speed 0.99 plus displacement 0.02 gives 1.0,
        // and speed 0.01 minus 0.03 gives 0.0.
        return Math.max(0.0, Math.min(forceNode.getSpeed() + displacement, 1.0));
    }

    /**
     * Determines the direction change of the node's force and scales it by
     * predefined fixed factors.
     *
     * @param forceNode A layout node
     * @return The direction and magnitude of change as signed value.
     */
    final double rawDisplacement(LayoutContext2.Flags forceNode) {
        // update() must run before the cosine is read, so the cosine compares the current force
        // with the one from the previous call.
        NodeMotion motion = getOrCreateState(forceNode);
        motion.update(forceNode.getForce());
        double cosine = motion.getCosine();
        // Magnitude holds the cosine from the previous update, so this tests whether the direction
        // trend flipped. A zero product counts as the same sign. On the second update the
        // magnitude is still 0, so that update is always treated as the same sign.
        boolean oppSign = !(motion.getMagnitude() * cosine >= 0.0);
        if (!oppSign) {
            // A cosine of exactly 0 takes the negative branch, but the scale is multiplied by 0,
            // so the result is 0 either way.
            if (cosine > 0.0) {
                return sameSignPosScale * cosine;
            } else {
                return sameSignNegScale * cosine;
            }
        } else {
            if (cosine > 0.0) {
                return oppSignPosScale * cosine;
            } else {
                return oppSignNegScale * cosine;
            }
        }
    }

    final NodeMotion getOrCreateState(LayoutContext2.Flags forceNode) {
        NodeMotion motion = stateMap.get(forceNode);
        if (motion == null) {
            motion = new NodeMotion();
            stateMap.put(forceNode, motion);
        }
        return motion;
    }

    static final class NodeMotion {
        private final Point3D previous = new Point3D();
        private double length;
        private final Point3D current = new Point3D();
        private double cosine;

        /**
         * @return The cosine computed by the update before the most recent one
         */
        public final double getLength() {
            return length;
        }

        private final void setLength(double length) {
            this.length = length;
        }

        /**
         * @return The force given before the most recent update
         */
        public final Point3D getCurrent() {
            return current;
        }

        /**
         * @return The force given in the most recent update
         */
        public final Point3D getPrevious() {
            return previous;
        }

        /**
         * Updates this node's motion state with a new force
         *
         * @param force The force for the current iteration
         */
        public final void update(Point3D force) {
            // The older force is copied into current before previous is overwritten. Reversing
            // these steps would lose the older force. The field names are inverted: previous holds
            // the newest force.
            getCurrent().setXComponent(previous.getXComponent());
            getCurrent().setYComponent(previous.getYComponent());
            getCurrent().setZComponent(previous.getZComponent());
            previous.setXComponent(force.getXComponent());
            previous.setYComponent(force.getYComponent());
            previous.setZComponent(force.getZComponent());
            computeCosine();
        }

        private void computeCosine() {
            // The old cosine is saved before it is recomputed; rawDisplacement reads it back
            // through getMagnitude.
            setLength(getCosine());
            double lenPrev = previous.length();
            double lenSub = getCurrent().length();
            // A zero force has no direction, so the cosine is defined as 0 rather than dividing by
            // zero. This also covers the first update, when current is still all zeros.
            if (lenPrev == 0.0 || lenSub == 0.0) {
                setCosine(0.0);
            } else {
                double dot = previous.getXComponent() * getCurrent().getXComponent() + previous.getYComponent() * getCurrent().getYComponent() + previous.getZComponent() * getCurrent().getZComponent();
                setCosine(dot / (lenPrev * lenSub));
            }
        }

        /**
         * Gets the cosine of the angle between the last two forces of this node.
         * It is 0 if one of them has zero length.
         *
         * @return a double representing the angle
         */
        public final double getCosine() {
            return cosine;
        }

        private final void setCosine(double cosine) {
            this.cosine = cosine;
        }

        /**
         * @return The same value as {@link #getLength()}
         */
        public final double getMagnitude() {
            return getLength();
        }

        public NodeMotion() {
        }
    }
}
