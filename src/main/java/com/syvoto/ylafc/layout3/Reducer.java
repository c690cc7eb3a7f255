package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.List;

import com.syvoto.ylafc.graph.Node;

/**
 * Does one step of the force layout: sums the displacements of all registered forces for each
 * movable node, lets the force calculator adapt each node's speed, and then moves all nodes at
 * once. The step length of a node is its force, capped at the minimum node distance, times its
 * speed and its mobility. The model's energy becomes the mean speed of the moved nodes and its
 * displacement the longest step relative to the minimum node distance.
 */
final class Reducer {
  private final boolean threeDimensional;
  private final List<Displacer> displacers = new ArrayList<>();
  private ForceCalculator calculator;
  private SpringForce springForce;
  private Displacer[] forces = new Displacer[0];
  private final Point3D tmp = new Point3D();

  /**
   * @param threeDimensional whether nodes may move along z; otherwise z displacements are dropped
   */
  Reducer(boolean threeDimensional) {
    this.threeDimensional = threeDimensional;
  }

  final void register(List<Displacer> list) {
    displacers.addAll(list);
  }

  final void register(ForceCalculator calculator) {
    this.calculator = calculator;
  }

  final void register(SpringForce springForce) {
    this.springForce = springForce;
  }

  /**
   * Fixes the registered forces for the steps that follow.
   */
  final void prepare() {
    forces = displacers.toArray(new Displacer[0]);
  }

  final void reduce(LayoutContext context) {
    LayoutContext2 model = context.getGraph();
    double maxStep = Math.max(context.getMinimumNodeDistance(), LayoutEngine.EPSILON);
    List<LayoutContext2.Flags> moving = new ArrayList<>();
    for (Node node : model.getGraph().getNodes()) {
      LayoutContext2.Flags flags = model.getFlags(node);
      Point3D force = flags.getForce();
      force.setZero();
      if (flags.isFrozen()) {
        flags.getVelocity().setZero();
        continue;
      }
      for (Displacer displacer : forces) {
        tmp.setZero();
        Point3D d = displacer.displace(flags, context, tmp);
        if (d != null) {
          force.add(d);
        }
      }
      if (springForce != null) {
        // adds the node's momentum along its last move
        springForce.applyForce(flags, context, tmp);
      }
      if (!threeDimensional) {
        force.setZComponent(0);
      }
      moving.add(flags);
    }

    double speedSum = 0;
    double maxMove = 0;
    for (LayoutContext2.Flags flags : moving) {
      double speed = calculator != null ? calculator.limitedDisplacement(flags, context) : 1.0;
      flags.setSpeed(speed);
      speedSum += speed;
      Point3D force = flags.getForce();
      Point3D velocity = flags.getVelocity();
      double length = force.length();
      if (length > 0 && !Double.isNaN(length) && !Double.isInfinite(length)) {
        double step = Math.min(length, maxStep) * speed * flags.getMobility();
        velocity.set(force.getXComponent(), force.getYComponent(), force.getZComponent());
        velocity.scale(step / length);
        flags.getPosition().add(velocity);
        maxMove = Math.max(maxMove, step);
      } else {
        velocity.setZero();
      }
    }
    model.setEnergy(moving.isEmpty() ? 0 : speedSum / moving.size());
    model.setDisplacement(maxMove / maxStep);
    model.invalidateBounds();
  }
}
