package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Configures the bus placement of children; the placement work is done by a {@link BusSettings} delegate.
 */
public final class BusConfig implements ComparatorSource {
  /**
   * Key of an integer layer index.
   */
  @Nonnull
  public static final NamedKey<Integer> MULTI_LAYER_INDEX =
      LayoutDataKeys.multiLayerIndex;

  /**
   * Key of an alternative integer layer index.
   */
  static final NamedKey<Integer> ALTERNATIVE_LAYER_INDEX =
      LayoutDataKeys.alternativeLayerIndex;

  /**
   * The settings delegate instance.
   */
  final BusSettings delegate;
  /**
   * Both values are kept here because the delegate stores the alignment only as a numeric code,
   * and the getter returns the enum.
   */
  private AlignmentMode busAlignment = AlignmentMode.BUS_ALIGNED;
  private Orientation busStyle = Orientation.NONE;

  /**
   * Creates a new instance with default values.
   */
  public BusConfig() {
    // The default alignment is BUS_ALIGNED.
    this(AlignmentMode.BUS_ALIGNED);
  }

  /**
   * Creates a new instance with the given bus alignment.
   * @param alignment The bus alignment setting
   */
  public BusConfig(@Nonnull AlignmentMode alignment) {
    // The delegate must exist before setBusAlignment runs, because that setter writes its code
    // into the delegate.
    this.delegate = new BusSettings(alignment);
    setBusAlignment(alignment);
  }

  /**
   * Returns the bus placement.
   * @return the bus placement
   */
  @Nonnull
  public final LabelAlignment getBusPlacement() {
    return delegate.busPlacement;
  }

  /**
   * Sets the bus placement; only leading, trailing and center are accepted.
   * @param placement the desired placement
   */
  public final void setBusPlacement(@Nonnull LabelAlignment placement) {
    // Any other label alignment throws and leaves the current placement unchanged.
    if (placement == LabelAlignment.LEADING || placement == LabelAlignment.TRAILING || placement == LabelAlignment.CENTER) {
      delegate.busPlacement = placement;
    } else {
      throw new IllegalArgumentException("Unknown bus placement setting.");
    }
  }

  /**
   * Gets the bus alignment.
   * @return the bus alignment
   */
  @Nonnull
  public final AlignmentMode getBusAlignment() {
    return busAlignment;
  }

  /**
   * Sets the bus alignment.
   * @param alignment the bus alignment
   */
  public final void setBusAlignment(@Nonnull AlignmentMode alignment) {
    busAlignment = alignment;
    delegate.alignmentValue = BusSettings.alignmentCode(alignment);
  }

  /**
   * Gets the bus style.
   * @return the bus style
   */
  @Nonnull
  public final Orientation getBusStyle() {
    return busStyle;
  }

  /**
   * Sets the bus style and passes the matching port side to the delegate.
   * @param alignment the bus style
   */
  public final void setBusStyle(@Nonnull Orientation alignment) {
    // busStyle is assigned before the port side is derived, so it has already changed if the
    // conversion or the delegate call throws.
    delegate.setPortSide(AbstractNodePlacer.Transform.fromOrientation(busStyle = alignment));
  }

  /**
   * Gets the spacing.
   * @return the spacing
   */
  public final double getSpacing() {
    return delegate.spacing;
  }

  /**
   * Sets the spacing.
   * @param spacing the spacing; must not be negative
   */
  public final void setSpacing(double spacing) {
    // Zero is accepted; a negative value throws and the delegate keeps its previous spacing. NaN
    // is not negative and passes.
    if (spacing < 0) {
      throw new IllegalArgumentException();
    }
    delegate.spacing = spacing;
  }

  /**
   * Layer assignment, step creation, subtree layout and the comparator are all forwarded unchanged
   * to the delegate.
   */
  @Override
  public final void assignSides(Node localRoot, ValueMap2<Node, Side> stack) {
    delegate.assignLayers(localRoot, stack);
  }

  @Override
  public final Flags.Cursor2 placeLabels(ValueMap2<Node, Flags.Cursor2> layerCursors,
                                      ValueMap2<Node, Flags.Cursor2> targetCursors, Graph graph,
                                      Node node, @Nonnull Side side) {
    return delegate.createStep(layerCursors, targetCursors, graph, node, side);
  }

  @Override
  public final LayoutStep createPlacement(Flags geometry, Graph fork, Node localRoot) {
    return delegate.createSubtreeLayout(geometry, fork, localRoot);
  }

  /**
   * Gets the edge comparator of the delegate.
   * @return a comparator
   */
  @Override
  @Nonnull
  public final Comparator<Edge> getComparator() {
    return delegate.getComparator();
  }
}
