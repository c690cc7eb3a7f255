package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The compact tree placer. Before the layout its step runs the {@link StackingEngine} once over the
 * graph: the engine chooses for every node placed by a compact placer the style of its children's
 * arrangement that keeps the subtrees closest to a square (a row, a column, two columns of leaves, a
 * stack of rows, or the assistant arrangement) and gives the node the placer of that style (see
 * {@link StackHelper#createPlacer}). Where no style was chosen, the children stand in a row.
 */
public class CompactSubtreePlacer implements Placer {

  private final StylePlacer row = new StylePlacer(LayoutStyle2.HORIZONTAL);

  public CompactSubtreePlacer() {
  }

  @Override
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    row.assignSides(node, sides);
  }

  @Nonnull
  @Override
  public Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    return row.placeLabels(nodeShapes, subtreeShapes, graph, node, side);
  }

  @Nullable
  @Override
  public LayoutStep createPlacement(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return new Step(flags, graph, node);
  }

  /** Runs the stacking engine before the layout and releases its state afterwards. */
  private final class Step implements LayoutStep {
    private final Flags flags;
    private final Graph graph;
    private final Node node;
    private final StackingEngine engine;
    @Nullable
    private LayoutState calculator;
    /** The step of the placer that the engine gave to this step's node. */
    @Nullable
    private LayoutStep replaced;

    Step(Flags flags, Graph graph, Node node) {
      this.flags = flags;
      this.graph = graph;
      this.node = node;
      this.engine = new StackingEngine(flags);
    }

    @Override
    public void configure(Cache<Node, Placer> placers, Cache<Node, NodeVisitor> portAssigners,
        Cache<Node, Comparator<Edge>> edgeOrders) {
      // the engine gives every compact node its placer, so the later compact nodes bring no step of their own
      if (placers.get2(node) != CompactSubtreePlacer.this) {
        return;
      }
      calculator = engine.layoutStacks(graph);
      Placer placer = placers.get2(node);
      if (placer != CompactSubtreePlacer.this) {
        // the tree layout asked this node's placer for its step before the engine replaced it
        replaced = placer.createPlacement(flags, graph, node);
        if (replaced != null) {
          replaced.configure(placers, portAssigners, edgeOrders);
        }
      }
    }

    @Override
    public void run() {
      if (replaced != null) {
        replaced.run();
        replaced = null;
      }
      engine.finishLayout(calculator, graph);
      calculator = null;
    }
  }
}
