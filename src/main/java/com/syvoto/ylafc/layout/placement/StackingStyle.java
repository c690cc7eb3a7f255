/*
 * Public placer that wraps a SingleSplitSubtreePlacer built from up to two delegate placers and
 * forwards the placement calls to it. A delegate is null when its constructor argument is omitted,
 * and the getters return the delegates as stored in the wrapped placer. setSpacingMode keeps the
 * orientation for its getter and hands the derived transform to the wrapped placer.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class StackingStyle implements Placer {

  /**
   * Shares the primaryNodes data key rather than defining a new one.
   */
  @Nonnull
  public static final NamedKey<Boolean> STACKING_KEY = LayoutDataKeys.primaryNodes;

  private Orientation spacingMode = Orientation.NONE;
  private final SingleSplitSubtreePlacer stackState;

  public StackingStyle(@Nonnull Placer firstPlacer) {
    this(firstPlacer, (Placer) null);
  }

  public StackingStyle() {
    this((Placer) null, (Placer) null);
  }

  public StackingStyle(@Nonnull Placer firstPlacer, @Nonnull Placer secondPlacer) {
    this.stackState = new SingleSplitSubtreePlacer(firstPlacer, secondPlacer);
  }

  @Nullable
  public final Placer getFirstDelegate() {
    return stackState.firstPlacer;
  }

  @Nullable
  public final Placer getSecondDelegate() {
    return stackState.secondPlacer;
  }

  @Nonnull
  public final Orientation getSpacingMode() {
    return spacingMode;
  }

  public final void setSpacingMode(@Nonnull Orientation value) {
    this.spacingMode = value;
    // Only the transform reaches the wrapped placer; the orientation itself stays here.
    stackState.setTransform(AbstractNodePlacer.Transform.fromOrientation(value));
  }

  @Override
  public final void assignSides(Node node, ValueMap2<Node, Side> routes) {
    stackState.prepare(node, routes);
  }

  @Override
  public final Flags.Cursor2 placeLabels(ValueMap2<Node, Flags.Cursor2> startRoutes, ValueMap2<Node, Flags.Cursor2> endRoutes, Graph graph, Node node, @Nonnull Side side) {

    return stackState.placeSubtree(startRoutes, endRoutes, graph, node, side);
  }

  @Override
  public final LayoutStep createPlacement(Flags context, Graph graph, Node node) {
    return stackState.createPort(context, graph, node);
  }


}
