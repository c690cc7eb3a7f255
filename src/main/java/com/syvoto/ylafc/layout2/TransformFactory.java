package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.TypedIterable;

import javax.annotation.Nonnull;

/**
 * A factory with helper methods that create steps for mirroring, rotating, translating and scaling a graph drawing.
 */
public final class TransformFactory {

    /**
     * Holds static factory methods only, so it is never instantiated.
     */
    private TransformFactory() {
    }

    /**
     * Creates a step that mirrors the drawing.
     * @param vertically {@code true} mirrors along the x axis, {@code false} along the y axis.
     * @see #mirror(boolean, Double)
     */
    @Nonnull
    public static final RoutingStep mirror(final boolean vertically) {
        // Delegates with no mirror coordinate.
        return mirror(vertically, null);
    }

    /**
     * Creates a step that mirrors the drawing.
     * @param vertically {@code true} mirrors along the x axis, {@code false} along the y axis.
     * @param coordinate An optional mirror coordinate.
     */
    @Nonnull
    public static RoutingStep mirror(final boolean vertically, @Nonnull final Double coordinate) {
        // true selects MIRROR_X_AXIS and false selects MIRROR_Y_AXIS, as the parameter
        // documentation states.
        final SpringNode axis = vertically ? SpringNode.MIRROR_X_AXIS : SpringNode.MIRROR_Y_AXIS;
        // Each call builds a new step, so callers never share a step instance.
        TransformStep step = new TransformStep();
        step.setOperation(axis);
        step.setMirrorCoordinate(coordinate);
        return step;
    }

    /**
     * Creates a step that rotates the drawing by the given angle.
     * @param degrees The rotation angle.
     * @see #rotate(double, Point)
     */
    @Nonnull
    public static final RoutingStep rotate(final double degrees) {
        // Delegates with no rotation origin.
        return rotate(degrees, null);
    }

    /**
     * Creates a step that rotates the drawing by the given angle.
     * @param degrees The rotation angle.
     * @param origin The rotation origin.
     */
    @Nonnull
    public static RoutingStep rotate(final double degrees, @Nonnull final Point origin) {
        TransformStep step = new TransformStep();
        step.setOperation(SpringNode.ROTATE);
        step.setRotationAngle(degrees);
        step.setRotationOrigin(origin);
        return step;
    }

    /**
     * Creates a rotation step with best fit rotation enabled.
     * @see #rotate(SizeD)
     */
    @Nonnull
    public static final RoutingStep rotate() {
        // The null literal matches only the SizeD overload, so this creates a best-fit rotation
        // with no preferred size. It is not a zero-degree rotation.
        return rotate(null);
    }

    /**
     * Creates a rotation step with best fit rotation enabled.
     * @param size The preferred size for the rotation.
     */
    @Nonnull
    public static RoutingStep rotate(@Nonnull final SizeD size) {
        TransformStep step = new TransformStep();
        step.setOperation(SpringNode.ROTATE);
        // Best-fit rotation sets no angle here. Only the operation, the flag and the preferred
        // size are configured.
        step.setBestFitRotation(true);
        step.setPreferredSize(size);
        return step;
    }

    /**
     * Create a step to translate (shift) the layout by some offset.
     * @param dx The movement offset along the x axis.
     * @param dy The movement offset along the y axis.
     * @see #translate(double, double, TypedIterable)
     */
    @Nonnull
    public static final RoutingStep translate(final double dx, final double dy) {
        // Passes no node set, together with both offsets.
        return translate(dx, dy, null);
    }

    /**
     * Create a step to translate (shift) the layout along the X axis.
     * @param dx The movement offset along the x axis.
     * @see #translate(double, double, TypedIterable)
     */
    @Nonnull
    public static final RoutingStep translateX(double dx) {
        // The y offset is fixed at 0, so only x moves. For example, translateX(5) is the same as
        // translate(5, 0, null).
        return translate(dx, 0d, null);
    }

    /**
     * Create a step to translate (shift) the layout with zero offsets.
     * @see #translate(double, double, TypedIterable)
     */
    @Nonnull
    public static final RoutingStep translate() {
        // Both offsets are 0.
        return translate(0d, 0d, null);
    }

    /**
     * Create a step to translate (shift) the layout.
     * @param dx The movement offset along the x axis.
     * @param dy The movement offset along the y axis.
     * @param nodes The set of nodes to translate.
     */
    @Nonnull
    public static RoutingStep translate(final double dx, final double dy, @Nonnull final TypedIterable<Node> nodes) {
        TransformStep step = new TransformStep();
        step.setOperation(SpringNode.TRANSLATE);
        step.setTranslateX(dx);
        step.setTranslateY(dy);
        step.setTranslatedNodes(nodes);
        return step;
    }

    /**
     * Creates a step that scales the result layout.
     * @param sx      The zoom factor along the x axis.
     * @param sy      The zoom factor along the y axis.
     * @param autoFit The auto fit flag of the step.
     * @see #scale(double, double, boolean, Point)
     */
    @Nonnull
    public static final RoutingStep scale(final double sx, final double sy, final boolean autoFit) {
        return scale(sx, sy, autoFit, null);
    }

    /**
     * Creates a step that scales the result layout.
     * @param sx      The zoom factor along the x axis.
     * @param sy      The zoom factor along the y axis.
     * @see #scale(double, double, boolean, Point)
     */
    @Nonnull
    public static final RoutingStep scale(final double sx, final double sy) {
        // Auto fit is off and no origin is given.
        return scale(sx, sy, false, null);
    }

    /**
     * Creates a step that scales the result layout along the X axis.
     * @param sx      The zoom factor along the x axis.
     * @see #scale(double, double, boolean, Point)
     */
    @Nonnull
    public static final RoutingStep scaleX(double sx) {
        // The y factor is fixed at 1. For example, scaleX(2) gives factors 2 and 1, so only x is
        // zoomed.
        return scale(sx, 1d, false, null);
    }

    /**
     * Creates a step that scales the result layout by a factor of one.
     * @see #scale(double, double, boolean, Point)
     */
    @Nonnull
    public static final RoutingStep scale() {
        // Factors of 1 and 1, with auto fit off.
        return scale(1d, 1d, false, null);
    }

    /**
     * Creates a step that scales the result layout.
     * @param sx      The zoom factor along the x axis.
     * @param sy      The zoom factor along the y axis.
     * @param autoFit The auto fit flag of the step.
     * @param origin  The zoom origin.
     */
    @Nonnull
    public static RoutingStep scale(final double sx, final double sy, final boolean autoFit,
                                    @Nonnull final Point origin) {
        // Every scale overload ends here. The origin may arrive as null from the shorter
        // overloads.
        TransformStep step = new TransformStep();
        step.setOperation(SpringNode.SCALE);
        step.setScaleX(sx);
        step.setScaleY(sy);
        step.setScaleOrigin(origin);
        step.setAutoFit(autoFit);
        return step;
    }
}
