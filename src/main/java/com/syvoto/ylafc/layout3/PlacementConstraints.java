/*
 * Collects node placement constraints by passing each add call on to a ConstraintBuilder and
 * clearing a pristine flag, so callers can ask isPristine() whether anything was added. The
 * ellipse and rectangle shape constraints also record their nodes in a node set that is created on
 * first use. The builder is created in the constructor and nulled by reset(), so every add call
 * must come before reset().
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.layout2.Direction2;

import java.util.HashSet;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.AddAllHelper;
import com.syvoto.ylafc.util.CollectionUtils;

/**
 * Collects placement constraints for nodes.
 *
 */
final class PlacementConstraints {

    /**
     * The constraint builder.
     */
    private ConstraintBuilder builder = null;

    /**
     * Gets the constraint builder.
     */
    final ConstraintBuilder getBuilder() {
        // Returns null once reset() has run.
        return this.builder;
    }

    /**
     * Creates a new instance with an empty constraint builder.
     */
    PlacementConstraints() {
        // The builder is created up front so that the add methods can pass their calls straight on
        // to it.
        this.builder = new ConstraintBuilder();
    }

    /**
     * Releases the node set and the constraint builder.
     */
    public final void reset() {
        // After this, every add method calls a method on the null returned by getBuilder() and
        // throws NullPointerException. The pristine flag is left as it was.
        this.nodeSet = null;
        this.builder = null;
    }

    public final void addDistanceConstraintWith (@Nonnull Node startNode, @Nonnull Node endNode,
                                                 double distance, @Nonnull Direction2 direction) {
        // The flag is cleared before the call is passed on, so it stays false even if the builder
        // throws.
        this.pristine = false;

        getBuilder().addDistanceConstraintWith(startNode, endNode, distance, direction);
    }

    public final void addMinimumDistance (@Nonnull Node nodeStartAt, @Nonnull Node nodeEndAt, double minimumDistance) {
        // Only negative values are rejected, so zero is allowed. The check runs before the flag is
        // cleared, so a rejected call leaves the instance pristine.
        if (minimumDistance < 0.0) {
            throw new IllegalArgumentException("The minimumDistance can not be negative");
        }

        this.pristine = false;

        getBuilder().addMinimumDistance(nodeStartAt, nodeEndAt, minimumDistance);
    }

    /** A minimum distance between every node of the first list and every node of the second. */
    public final void addScale(@Nonnull java.util.List<Node> sources, @Nonnull java.util.List<Node> targets,
                               double minimumDistance) {
        // Adds one constraint per pair of nodes. For example, 2 sources and 3 targets give 6 calls
        // to addMinimumDistance, and each call repeats the negative check and clears pristine. An
        // empty list adds nothing and leaves pristine unchanged.
        for (Node s : sources) {
            for (Node t : targets) {
                addMinimumDistance(s, t, minimumDistance);
            }
        }
    }

    /** A distance in the given direction between every node of the first list and every node of the second. */
    public final void addRotation(@Nonnull java.util.List<Node> sources, @Nonnull java.util.List<Node> targets,
                                  double distance, @Nonnull Direction2 direction) {
        // Adds sources.size() times targets.size() constraints through addDistanceConstraintWith.
        // Pristine is only cleared if both lists are non-empty.
        for (Node s : sources) {
            for (Node t : targets) {
                addDistanceConstraintWith(s, t, distance, direction);
            }
        }
    }

    public final void addPadding (@Nonnull Iterable<Node> nodes, double horizontalPadding,
                                  double verticalPadding) {
        this.pristine = false;

        getBuilder().addPadding(nodes, horizontalPadding, verticalPadding);
    }

    public final void addMargins (@Nonnull Iterable<Node> nodes, double left, double right, double top, double bottom) {
        this.pristine = false;

        getBuilder().addMargins(nodes, left, right, top, bottom);
    }

    public final void addOrderingConstraint (@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
        this.pristine = false;

        getBuilder().addOrderingConstraint(nodes, direction);
    }

    public final void addSeparation (@Nonnull Iterable<Node> leftNodes, @Nonnull Iterable<Node> rightNodes,
                               @Nonnull Direction2 direction, double distance) {
        this.pristine = false;

        getBuilder().addSeparation(leftNodes, rightNodes, direction, distance);
    }

    public final void addLeftOfConstraint(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
        this.pristine = false;

        getBuilder().addLeftOfConstraint(nodes, direction);
    }

    public final void addSeparationBetween(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 distribution, double minimumIndent) {
        this.pristine = false;

        getBuilder().addSeparationBetween(nodes, distribution, minimumIndent);
    }

    public final void addConstraint(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
        this.pristine = false;

        getBuilder().addConstraint(nodes, direction);
    }

    public final void addCentering(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction) {
        this.pristine = false;

        // The nodes are copied into an array so the Iterable is walked only once, and both builder
        // calls see the same nodes even if the Iterable can only be walked once.
        Node[] nodesArray = CollectionUtils.toArray(Node.class, nodes);
        getBuilder().addCentering(Adapters.asIterable(nodesArray), direction);
        // Add left of constraint
        getBuilder().addLeftOfConstraint(Adapters.asIterable(nodesArray), direction);
    }

    public final void addAnchored(@Nonnull Iterable<Node> nodes, @Nonnull Direction2 direction, double distance) {
        this.pristine = false;

        // This uses the same single copy as addCentering, so the anchor and left-of constraints
        // cover the same nodes.
        Node[] nodesArray = CollectionUtils.toArray(Node.class, nodes);
        getBuilder().addAnchored(Adapters.asIterable(nodesArray), direction, distance);
        // Add left of constraint
        getBuilder().addLeftOfConstraint(Adapters.asIterable(nodesArray), direction);
    }

    public final void addEllipse(@Nonnull Iterable<Node> nodes, boolean expandable, double aspectRatio) {
        // Zero passes this check; only negative ratios throw.
        if (aspectRatio < 0.0) {
            throw new IllegalArgumentException("Aspect ratio must be non-negative");
        }

        // One array feeds both recordNodes and addShape, so the node set and the shape constraint
        // cover the same nodes.
        Node[] nodesArray = CollectionUtils.toArray(Node.class, nodes);
        this.pristine = false;
        recordNodes(Adapters.asIterable(nodesArray));
        NodeShape.EllipseShape shape = new NodeShape.EllipseShape(ShapeType.ELLIPSE, aspectRatio);
        // The expandable argument becomes the shape's auto-orient setting; RectangleShape gets no
        // such setting.
        shape.setAutoOrient(expandable);
        getBuilder().addShape(Adapters.asIterable(nodesArray), shape);
    }

    public final void addRectangle(@Nonnull Iterable<Node> nodes, double aspectRatio) {
        if (aspectRatio < 0.0) {
            throw new IllegalArgumentException("Aspect ratio must be non-negative");
        }

        this.pristine = false;
        Node[] nodesArray = CollectionUtils.toArray(Node.class, nodes);
        recordNodes(Adapters.asIterable(nodesArray));
        NodeShape.RectangleShape shape = new NodeShape.RectangleShape(ShapeType.RECTANGLE, aspectRatio);
        getBuilder().addShape(Adapters.asIterable(nodesArray), shape);
    }

    /**
     * Adds the given nodes to the node set, creating the set on first use.
     *
     * @param nodes the nodes to record
     */
    private void recordNodes(Iterable<Node> nodes) {
        // On first use the set is built from the nodes themselves. If the flag is off, the method
        // returns, since the set already holds them. If it is on, the same nodes fall through to
        // addAll, and the HashSet ignores them as duplicates.
        if (this.nodeSet == null) {
            this.nodeSet = CollectionUtils.toHashSet(nodes);
            if (!LayoutContext2.Flags.ENABLED) {
                return;
            }
        }
        AddAllHelper.addAll(this.nodeSet, nodes);
    }

    /**
     * Determines whether no constraints have been added to this instance.
     *
     */
    final boolean isPristine() {
        return pristine;
    }

    /**
     * Starts true and is set false by every add method. addScale and addRotation only clear it
     * through the calls they make for each pair.
     */
    private boolean pristine = true;
    /**
     * This stays null until addEllipse or addRectangle records nodes, and reset() sets it back to
     * null.
     */
    HashSet<Node> nodeSet;
    static final NamedKey<HashSet<Node>> NODE_SET_KEY = LayoutDataKeys.organicShapeNode;
}
