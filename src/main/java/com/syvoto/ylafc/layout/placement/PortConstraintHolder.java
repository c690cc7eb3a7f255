package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Placer that delegates to a port helper and applies a default port side to it.
 */
public final class PortConstraintHolder implements Placer {
 private Orientation portSide = Orientation.NONE;
/**
 * The helper starts with a null policy. setPortSide replaces its side.
 */
private final PortHelper helper = new PortHelper((AbstractNodePlacer.Transform) null);

 /**
  * Returns the default port side.
  */
 @Nonnull
 public final Orientation getPortSide() {
   return portSide;
 }

 /**
  * Sets the default port side.
  * @param portSide the new value.
  * @see #getPortSide()
  */
 public final void setPortSide(@Nonnull Orientation portSide) {
   // The field and the helper are updated together, so getPortSide matches the side the helper
   // uses.
   this.portSide = portSide;
helper.setSide(AbstractNodePlacer.Transform.fromOrientation(portSide));
  }

 /**
  * Returns the spacing used for the shared parts of edges.
  */
 public final double getSpacing() {
   return helper.spacing;
 }

 /**
  * Sets the spacing used for the shared parts of edges.
  * @param spacing the new value
  * @throws IllegalArgumentException if the new value is negative.
  */
 public final void setSpacing(double spacing) {
   // Zero is accepted. NaN also passes, because NaN < 0.0 is false.
   if (spacing < 0.0) throw new IllegalArgumentException();
   helper.spacing = spacing;
 }

@Override
 public final void assignSides(Node graphModelNode, ValueMap2<Node, Side> sideStrategy) {
  // Every Placer method forwards to the helper unchanged.
  helper.assignSides(graphModelNode, sideStrategy);
 }

 @Override
 public final Flags.Cursor2 placeLabels(ValueMap2<Node, Flags.Cursor2> litCache,
     ValueMap2<Node, Flags.Cursor2> inclinationCache, Graph g, Node n, @Nonnull Side s) {
   return helper.placeLabels(litCache, inclinationCache, g, n, s);
 }

 @Override
 public final LayoutStep createPlacement(Flags flags, Graph graph, Node node) {
   return helper.createPlacement(flags, graph, node);
 }
}
