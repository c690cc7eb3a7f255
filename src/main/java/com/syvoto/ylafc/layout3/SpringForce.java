/*
 * Applies a force along a body's current velocity whose size grows with the square root of its
 * mass and with one minus its friction.
 */
package com.syvoto.ylafc.layout3;

final class SpringForce {
    private double multiplier;

    SpringForce() {
        this(100.0);
    }

    SpringForce(double multiplier) {
        this.setMultiplier(multiplier);
    }

    public final double getMultiplier() {
        return this.multiplier;
    }

    public final void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    /**
     * Skips bodies with zero mass, friction exactly 1 or zero velocity. The force argument is
     * overwritten with the velocity's direction, scaled to (1 - friction) * sqrt(mass) *
     * multiplier, and passed to body.force. Example: mass 4, friction 0.5 and the default
     * multiplier 100 give 0.5 * 2 * 100 = 100.
     */
    public final void applyForce(LayoutContext2.Flags body,
                                 LayoutContext context, Point3D force) {
        if (body.getMass() == 0.0) {
            return;
        }

        if (body.getFriction() == 1.0) {
            return;
        }

        double sqrt = Math.sqrt(body.getMass());
        if (sqrt == 0.0) {
            return;
        }

        Point3D velocity = body.getVelocity();
        if (velocity.isZero()) {
            return;
        }

        force.set(velocity.getXComponent(), velocity.getYComponent(), velocity.getZComponent());
        force.normalize();
        force.scale((1.0 - body.getFriction())
                * sqrt * this.getMultiplier());
        body.force(force);
    }
}
