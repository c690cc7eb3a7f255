package com.syvoto.ylafc.layout3;

import java.time.Duration;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;

/**
 * The interactive organic layout. It does not build substructures or a new start drawing: it runs
 * the force engine of this package from the nodes' current positions, in rounds, until the nodes
 * have settled (the mean move of a round falls below a small part of the preferred edge length) or
 * the maximum time has passed. A drawing that the user arranged thus keeps its shape. Nodes that
 * {@link NodeFilter} marks fixed keep their place; the scope map ({@link NodeSubset}) limits which
 * nodes move.
 */
public class GridCell implements com.syvoto.ylafc.layout2.LayoutContext {
  /** Rounds at most; later rounds only run while the nodes still move. */
  private static final int MAX_ROUNDS = 5;
  /** Nodes have settled once their mean move in a round is below this part of the edge length. */
  private static final double SETTLED = 0.01;

  private Duration maxTime = Duration.ofSeconds(1);
  private double preferredEdgeLength = 40;
  private final OrientedLayouter orientation = new OrientedLayouter(null, Orientation.TOP_TO_BOTTOM);

  public GridCell() {
  }

  @Override
  public void apply(@Nonnull Graph graph) {
    long start = System.nanoTime();
    Entry[] entries = createEntries(graph);
    Statistics statistics = new Statistics();
    for (int round = 0; round < MAX_ROUNDS; round++) {
      Duration left = maxTime.minusNanos(System.nanoTime() - start);
      if (left.isNegative() || left.isZero()) {
        break;
      }
      NodeState[] states = createStates(entries);
      TimedLayoutEngine engine = new TimedLayoutEngine(left);
      engine.setMinimumNodeDistance(preferredEdgeLength);
      engine.addNodeListener(new NodeWeightApplier(NodeSubset.of(graph)));
      engine.layout(graph);
      Offset total = new Offset();
      for (NodeState state : states) {
        BoundsRect layout = state.node.node.getLayout();
        if (!state.node.movable) {
          // the engine may have pushed it; a fixed node goes back to where it was
          layout.setCenterLocation(state.x, state.y);
          continue;
        }
        state.displacement.x = layout.getCenterX() - state.x;
        state.displacement.y = layout.getCenterY() - state.y;
        total.x += state.displacement.length();
        state.node.x = layout.getCenterX();
        state.node.y = layout.getCenterY();
      }
      statistics.add(new Sample((System.nanoTime() - start) / 1e9, total.x / Math.max(1, states.length), states.length));
      if (statistics.last.value < SETTLED * preferredEdgeLength) {
        break;
      }
    }
  }

  private static Entry[] createEntries(Graph graph) {
    NodeFilter filter = NodeFilter.lookup(graph);
    Entry[] entries = new Entry[graph.getNodes().size()];
    int i = 0;
    for (Node node : graph.getNodes()) {
      BoundsRect layout = node.getLayout();
      entries[i++] = new Entry(node, !filter.isFixed(node), layout.getCenterX(), layout.getCenterY());
    }
    return entries;
  }

  private static NodeState[] createStates(Entry[] entries) {
    NodeState[] states = new NodeState[entries.length];
    for (int i = 0; i < entries.length; i++) {
      BoundsRect layout = entries[i].node.getLayout();
      states[i] = new NodeState(entries[i], entries[i].x, entries[i].y, layout.getWidth(), layout.getHeight());
    }
    return states;
  }

  /** The time after which the layout stops, however far it got. */
  @Nonnull
  public Duration getMaxTime() {
    return maxTime;
  }

  public void setMaxTime(@Nonnull Duration maxTime) {
    this.maxTime = maxTime;
  }

  public double getPreferredEdgeLength() {
    return preferredEdgeLength;
  }

  public void setPreferredEdgeLength(double length) {
    this.preferredEdgeLength = length;
  }

  @Nonnull
  public OrientedLayouter getOrientation() {
    return orientation;
  }

  /** One node of the layout: its centre and whether it may move. */
  public static final class Entry {
    final Node node;
    final boolean movable;
    public double x;
    public double y;

    Entry(Node node, boolean movable, double x, double y) {
      this.node = node;
      this.movable = movable;
      this.x = x;
      this.y = y;
    }
  }

  /**
   * The state of one node in a round: its centre and size at the start of the round, its
   * displacement in the round and the weight (step length) it moves with.
   */
  static final class NodeState {
    final Entry node;
    double x;
    double y;
    double width;
    double height;
    double weight = 1;
    final Offset displacement = new Offset();

    NodeState(Entry node, double x, double y, double width, double height) {
      this.node = node;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  /** A shift in the plane. */
  static final class Offset {
    double x;
    double y;

    double length() {
      return Math.sqrt(x * x + y * y);
    }
  }

  /** One measurement of a run: when it was taken, the value and its weight. */
  static final class Sample {
    final double time;
    final double value;
    final double weight;

    Sample(double time, double value, double weight) {
      this.time = time;
      this.value = value;
      this.weight = weight;
    }
  }

  /** The samples of a run; the last one decides whether the nodes have settled. */
  static final class Statistics {
    Sample last;

    void add(Sample sample) {
      last = sample;
    }
  }
}
