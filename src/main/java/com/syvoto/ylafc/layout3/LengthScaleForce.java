package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout3.LayoutContext2.Flags;

/**
 * Force-element that kind of `pulls' the layout into a specified aspect ratio.
 * The aspect ratio can be specified with the damping attribute.
 */
final class LengthScaleForce implements Displacer {
    private double damping;

    LengthScaleForce(double coeff) {
        setDamping(coeff);
    }

    LengthScaleForce() {
        this(0.2);
    }

    @Override
    public final Point3D displace(Flags node, LayoutContext lc, Point3D p) {
        final Point3D pos = node.getPosition();

        double scale = computeScale(lc);

        // A zero height gives scale 0, and a zero width gives an infinite scale; these and NaN
        // leave p as passed in.
        if (Double.isNaN(scale) || Double.isInfinite(scale) || scale < 1e-7)
            return p;

        pos.subtractInto(lc.getGraph().getCenter(), p);
        // x moves by (scale - 1) times its offset from the graph centre, y by (1/scale - 1) times
        // its offset.
        p.set(p.getXComponent() * scale - p.getXComponent(), p.getYComponent() / scale - p.getYComponent(), 0.0D);
        return p;
    }

    public final double getDamping() {
        return damping;
    }

    /**
     * @param damping the ratio of width to height that the layout is pulled towards
     */
    public final void setDamping(double damping) {
        this.damping = damping;
    }

    final double computeScale(LayoutContext lc) {
        // Example: a 400 x 100 graph has ratio 4. With damping 0.2, scale is sqrt(0.05) ≈ 0.22, so
        // x offsets shrink and y offsets grow. Scale is 1 when the ratio equals damping.
        final double ratio = lc.getGraph().getWidth() / lc.getGraph().getHeight();
        return (Math.sqrt(getDamping() / ratio));
    }
}
