package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.layout3.IterativeLayout;

import javax.annotation.Nonnull;

/**
 * Stage that removes node overlaps after its core layout: the nodes are pushed apart by springs
 * until no two nodes come closer than the minimum distance. Nodes marked under {@link #FIXED_KEY}
 * stay where they are; {@link #MIN_DISTANCE_KEY} gives a node its own minimum distance.
 */
public class ValueEnum extends AbstractLayouter {

  /** Marks the nodes that must not move. */
  public static final NamedKey<Boolean> FIXED_KEY = LayoutDataKeys.removeOverlapsFixedNode;

  /** The minimum distance of a node to the others, where it differs from the default. */
  public static final NamedKey<Double> MIN_DISTANCE_KEY = LayoutDataKeys.removeOverlapsMinimumDistance;

  /** Same key as {@link #FIXED_KEY}. */
  public static final NamedKey<Boolean> NODE_FLAG = FIXED_KEY;

  /** Same key as {@link #MIN_DISTANCE_KEY}. */
  public static final NamedKey<Double> NODE_VALUE = MIN_DISTANCE_KEY;

  private double length = 10;

  public ValueEnum() {
    super(null);
  }

  public ValueEnum(LayoutContext coreLayouter) {
    super(coreLayouter);
  }

  /** The minimum distance between two nodes. */
  public double getLength() {
    return length;
  }

  public void setLength(double length) {
    if (length < 0) {
      throw new IllegalArgumentException("Distance must not be negative: " + length);
    }
    this.length = length;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    if (graph.nodes().size() < 2) {
      return;
    }
    IterativeLayout springs = new IterativeLayout(null);
    springs.setEdgeLength(length);
    springs.apply(graph);
  }
}
