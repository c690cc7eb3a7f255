/*
 * A mutable three-component vector used for node positions and forces; its arithmetic methods
 * update the instance in place rather than returning new instances.
 */
package com.syvoto.ylafc.layout3;

final class Point3D {
    private double xComponent;
    private double yComponent;
    private double zComponent;
    private static final boolean DEBUG = false;

    public Point3D() {
    }

    public Point3D(double x, double y, double z) {
        setXComponent(x);
        setYComponent(y);
        setZComponent(z);
    }

    public final void setZero() {
        this.xComponent = 0.0;
        this.yComponent = 0.0;
        this.zComponent = 0.0;
    }

    /**
     * Euclidean length, which normalize and the force cosine computation rely on.
     */
    public final double length() {
        return Math.sqrt(xComponent * xComponent + yComponent * yComponent + zComponent * zComponent);
    }

    /**
     * Writes this minus b into result, one component at a time. Each component is read before it
     * is written, so result may be this or b.
     */
    public final void subtractInto(Point3D b, Point3D result) {
        result.setXComponent(this.xComponent - b.getXComponent());
        result.setYComponent(this.yComponent - b.getYComponent());
        result.setZComponent(this.zComponent - b.getZComponent());
    }

    /**
     * A null argument leaves this vector unchanged.
     */
    public final void add(Point3D a) {
        if (a == null)
            return;
        xComponent += a.getXComponent();
        yComponent += a.getYComponent();
        zComponent += a.getZComponent();
    }

    public final void addComponents(double dx, double dy, double dz) {
        xComponent += dx;
        yComponent += dy;
        zComponent += dz;
    }

    public final void scale(double s) {
        xComponent *= s;
        yComponent *= s;
        zComponent *= s;
    }

    /**
     * Uses exact comparison, so tiny non-zero components count as non-zero.
     */
    public final boolean isZero() {
        return (xComponent == 0.0 && yComponent == 0.0 && zComponent == 0.0);
    }

    /**
     * Scales the vector to unit length; for example, (3, 4, 0) becomes (0.6, 0.8, 0). A zero
     * vector is left as it is rather than divided by zero.
     */
    public final void normalize() {
        double len = length();
        if (len == 0.0)
            return;

        double ool = 1.0 / len;
        xComponent *= ool;
        yComponent *= ool;
        zComponent *= ool;
    }

    public final double getXComponent() {
        return xComponent;
    }

    public final void setXComponent(double value) {
        xComponent = value;
    }

    public final double getYComponent() {
        return yComponent;
    }

    public final void setYComponent(double value) {
        yComponent = value;
    }

    public final double getZ() {
        return getZComponent();
    }

    public final double getZComponent() {
        return zComponent;
    }

    public final void setZComponent(double value) {
        zComponent = value;
    }

    /**
     * Overwrites all three components, whereas add and addComponents accumulate.
     */
    public final void set(double newXValue, double newYValue, double newZValue) {
        setXComponent(newXValue);
        setYComponent(newYValue);
        setZComponent(newZValue);
    }

    @Override
    public String toString() {
        return "Point3D{" + "x=" + xComponent + ", y=" + yComponent + ", z=" + zComponent + '}';
    }
}
