package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout3.LayoutContext2.Flags;

/**
 * Displacement element intended to contain nodes inside its bounds.
 *
 * @see #getStrength()
 * @see #setStrength(double)
 */
final class CircleNodeBounds implements Displacer, LayoutStep {
    private double strength = 50.0;
    private double damping = 0.5;
    private double x, y;
    private double width, height;
    /**
     * Invariant: centerX = x + width / 2 and centerY = y + height / 2, kept by every setter.
     */
    private double centerX, centerY;

    /**
     * Sets the bounds of this element.
     */
    public final void setBounds(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.centerX = this.x + this.width / 2.0;
        this.centerY = this.y + this.height / 2.0;
    }

    /**
     * Returns the strength of this element.
     *
     * @return the strength of this element
     * @see #setStrength(double)
     */
    public final double getStrength() {
        return strength;
    }

    /**
     * Sets the strength of the element.
     *
     * @param s the new strength
     * @see #getStrength()
     */
    public final void setStrength(double s) {
        strength = s;
    }

    /**
     * Returns the factor that, multiplied with the strength, gives the radius of the corner regions.
     *
     * @return the corner factor
     * @see #setStrength(double)
     */
    public final double getDamping() {
        return damping;
    }

    /**
     * Sets the factor that, multiplied with the strength, gives the radius of the corner regions.
     *
     * @param d the corner factor
     * @see #getDamping()
     * @see #setStrength(double)
     */
    public final void setDamping(double d) {
        damping = d;
    }

    /**
     * Gets the height of the element.
     *
     * @return height of the element.
     */
    public final double getHeight() {
        return height;
    }

    /**
     * Sets the height of the element.
     *
     * @param height new height of the element
     */
    public final void setHeight(double height) {
        this.height = height;
        this.centerY = this.y + height / 2.0;
    }

    /**
     * Gets the width of the element.
     *
     * @return width of the element.
     */
    public final double getWidth() {
        return width;
    }

    /**
     * Sets the width of the element.
     *
     * @param width new width of the element
     */
    public final void setWidth(double width) {
        this.width = width;
        this.centerX = this.x + width / 2.0;
    }

    /**
     * Gets the x of the element.
     *
     * @return offset of the element.
     */
    public final double getX() {
        return x;
    }

    /**
     * Sets the x of the element.
     *
     * @param x new offset of the element.
     */
    public final void setX(double x) {
        this.x = x;
        this.centerX = this.x + this.width / 2.0;
    }

    /**
     * Gets the y of the element.
     *
     * @return offset of the element.
     */
    public final double getY() {
        return y;
    }

    /**
     * Sets the y of the element.
     *
     * @param y new offset of the element.
     */
    public final void setY(double y) {
        this.y = y;
        this.centerY = y + this.height / 2.0;
    }

    public CircleNodeBounds() {
        centerX = x + width / 2.0;
        centerY = y + height / 2.0;
    }

    public CircleNodeBounds(double x, double y, double width, double height, double strength) {
        // These use the zero field values; setBounds below overwrites both centres.
        centerX = this.x + this.width / 2.0;
        centerY = this.y + this.height / 2.0;
        setBounds(x, y, width, height);
        setStrength(strength);
    }

    @Override
    public final Point3D displace(Flags node, LayoutContext lc, Point3D p) {
        // Degenerate bounds leave p as passed in.
        if ((this.width <= 0.0D) || (this.height <= 0.0D))
            return p;

        Point3D pos = node.getPosition();

        // Half-size of the inner rectangle; pushing happens in the band of width strength outside
        // it. Example: width 100 and strength 10 give 40.
        double halfInnerWidth = (width - 2.0 * getStrength()) / 2.0;
        double halfInnerHeight = (height - 2.0 * getStrength()) / 2.0;
        // Points from the position to the centre, so a positive relativeX means the position has a
        // smaller x than the centre.
        double relativeX = -(pos.getXComponent() - centerX);
        double relativeY = -(pos.getYComponent() - centerY);

        // We are in the upper right corner:
        if (-relativeX > halfInnerWidth && -relativeY > halfInnerHeight) {
            // Each corner is mapped into the positive quadrant around the inner corner, handled
            // there, and mirrored back. pushOutOfCircle therefore only sees positive x and y.
            pushOutOfCircle(pos.getXComponent() - (centerX + halfInnerWidth), pos.getYComponent() - (centerY + halfInnerHeight), p);
            return p;
        }

        // We are in upper left corner now:
        if (relativeX > halfInnerWidth && -relativeY > halfInnerHeight) {
            pushOutOfCircle(-pos.getXComponent() + (centerX - halfInnerWidth), pos.getYComponent() - (centerY + halfInnerHeight), p);
            p.setXComponent(-p.getXComponent()); // mirror back
            return p;
        }

        // We are in lower left corner now:
        if (relativeX > halfInnerWidth && relativeY > halfInnerHeight) {
            pushOutOfCircle(-pos.getXComponent() + (centerX - halfInnerWidth), -pos.getYComponent() + (centerY - halfInnerHeight), p);
            p.setXComponent(-p.getXComponent()); // mirror back
            p.setYComponent(-p.getYComponent()); // mirror back
            return p;
        }

        // We are in lower right corner now:
        if (-relativeX > halfInnerWidth && relativeY > halfInnerHeight) {
            pushOutOfCircle(pos.getXComponent() - (centerX + halfInnerWidth), -pos.getYComponent() + (centerY - halfInnerHeight), p);
            p.setYComponent(-p.getYComponent()); // mirror back
            return p;
        }

        // Horizontal displacement towards the inner region
        if (relativeX > 0) {
            if (relativeX > halfInnerWidth) {
                // Example: halfInnerWidth 40 and strength 10, with the position 45 before the
                // centre, gives (45 - 40) / 10 = 0.5 towards the centre.
                p.setXComponent((relativeX - halfInnerWidth) / getStrength());
                return p;
            }
            p.setXComponent(0);
        } else {
            if (-relativeX > halfInnerWidth) {
                p.setXComponent((relativeX + halfInnerWidth) / getStrength());
                return p;
            }
            p.setXComponent(0);
        }

        // Vertical displacement towards the inner region
        if (relativeY > 0) {
            if (relativeY > halfInnerHeight) {
                p.setYComponent((relativeY - halfInnerHeight) / getStrength());
            } else {
                p.setYComponent(0);
            }
            return p;
        }
        if (-relativeY > halfInnerHeight)
            p.setYComponent((relativeY + halfInnerHeight) / getStrength());
        else
            p.setYComponent(0);
        return p;
    }

    /**
     * x and y are distances past the inner corner. Corners are rounded with radius strength *
     * damping, which is 25 with the defaults. Only p's x and y components are written.
     */
    private void pushOutOfCircle(double x, double y, Point3D p) {
        double fx = 0.0;
        double fy = 0.0;

        final double radius = getStrength() * getDamping();

        // Far enough from the diagonal, the corner acts like a straight side on the dominant axis.
        if (x - radius >= y) {
            fx = -x / getStrength();
            p.setXComponent(fx);
            p.setYComponent(fy);
            return;
        }
        if (y - radius >= x) {
            fy = -y / getStrength();
            p.setXComponent(fx);
            p.setYComponent(fy);
            return;
        }
        // Close to the inner corner, the push points straight back towards it.
        if (x < radius && y < radius) {
            if (Math.sqrt(x * x + y * y) <= radius) {
                fx = -x / getStrength();
                fy = -y / getStrength();
                p.setXComponent(fx);
                p.setYComponent(fy);
                return;
            }
        }

        // The reference point lies on the diagonal x = y. The two branches above leave |x - y| <
        // radius, so the square root argument stays positive.
        final double cx = (x + y) / 2.0 - Math.sqrt(radius * radius - ((x - y) * (x - y)) / 2.0) * (Math.sqrt(2.0) / 2.0);
        final double cy = cx;
        final double scale = (cx + radius) / (getStrength() * radius);
        fx = (cx - x) * scale;
        fy = (cy - y) * scale;

        p.setXComponent(fx);
        p.setYComponent(fy);
    }

    @Override
    public final void layout(LayoutContext lc, LayoutContext2 model) {
        // Shifts every node by the offset between this element's centre and the model centre. A
        // stop request leaves the shift partial.
        final double xOffset = centerX - model.getCenterX();
        final double yOffset = centerY - model.getCenterY();

        for (Node n : model.getGraph().nodes()) {
            if (Flags.STOP_REQUESTED)
                break;
            final Flags node = model.forceNode(n);
            node.setX(node.getX() + xOffset);
            node.setY(node.getY() + yOffset);
        }
    }
}
