package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Configures the placement of children; the placement work is done by a {@link PortAwareRouter} delegate.
 */
public final class TreeConfig implements ComparatorSource {

  private Alignment placement = Alignment.CENTER;
  private Orientation busStyle = Orientation.NONE;
  /**
   * The delegate starts with a null port side until setBusStyle supplies one.
   */
  private final PortAwareRouter config = new PortAwareRouter((AbstractNodePlacer.Transform) null);

  /**
   * Returns the alignment of the children.
   *
   * @return the alignment of children nodes.
   * @see #setPlacement(Alignment)
   */
  @Nonnull
  public final Alignment getPlacement() {
    return placement;
  }

  /**
   * Sets the alignment of the children.
   *
   * @param alignment the alignment of children
   * @see #getPlacement()
   */
  public final void setPlacement(@Nonnull Alignment alignment) {
    // The placement field is assigned before its mode code is computed, so the field changes even
    // if modeOf throws.
    config.mode = RootAlignment.modeOf(placement = alignment);
  }

  /**
   * Returns the spacing ratio of the delegate.
   *
   * @return the spacing ratio
   * @see #setSpacing(double)
   */
  public final double getSpacing() {
    return config.ratio;
  }

  /**
   * Sets the spacing ratio of the delegate.
   *
   * @param spacing the spacing ratio
   * @see #getSpacing()
   */
  public final void setSpacing(double spacing) {
    // No range check: any value, negative included, is stored as the ratio.
    config.ratio = spacing;
  }

  {
    // Instance initializers run in textual order, so config already exists here. Moving this block
    // above the config field would cause a NullPointerException.
    setPlacement(Alignment.CENTER);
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
    config.setPortSide(AbstractNodePlacer.Transform.fromOrientation(busStyle = alignment));
  }

  /**
   * Returns whether the bus aligned flag is set.
   *
   * @return the bus aligned flag
   */
  public final boolean isBusAligned() {
    // The bus-aligned flag is the delegate's closed field.
    return config.closed;
  }

  /**
   * Sets the bus aligned flag.
   *
   * @param allowed the bus aligned flag
   */
  public final void setBusAligned(boolean allowed) {
    config.closed = allowed;
  }

  /**
   * Returns the layer spacing.
   *
   * @return the layer spacing
   * @see #setLayerSpacing(double)
   */
  public final double getLayerSpacing() {
    return config.spacing;
  }

  /**
   * Sets the layer spacing.
   *
   * @param spacing the layer spacing; must not be negative
   * @see #getLayerSpacing()
   */
  public final void setLayerSpacing(double spacing) {
    // Zero is accepted; a negative value throws and the previous spacing is kept.
    if (spacing < 0) {
      throw new IllegalArgumentException();
    }
    config.spacing = spacing;
  }

  /**
   * Layer assignment, step creation, subtree layout and the comparator are forwarded unchanged to
   * the delegate.
   */
  @Override
  public final void assignSides(Node localRoot, ValueMap2<Node, Side> stack) {
    config.assignLayers(localRoot, stack);
  }

  @Override
  public final Flags.Cursor2 placeLabels(ValueMap2<Node, Flags.Cursor2> layerCursors,
                                       ValueMap2<Node, Flags.Cursor2> targetCursors, Graph graph,
                                      Node localRoot, @Nonnull Side face) {
    return config.createStep(layerCursors, targetCursors, graph, localRoot, face);
  }

  @Override
  public final LayoutStep createPlacement(Flags geometry, Graph fork, Node localRoot) {
    return config.createSubtreeLayout(geometry, fork, localRoot);
  }

  /**
   * Gets the edge comparator of the delegate.
   * @return a comparator
   */
  @Override
  public final Comparator<Edge> getComparator() {
    return config.getComparator();
  }
}
