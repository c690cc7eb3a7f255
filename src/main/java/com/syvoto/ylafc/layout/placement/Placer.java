package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface used for pluggable node placement.
 */

public interface Placer {

   /**
    * Assigns sides for the given node.
    *
    * @param node           the node to calculate the side of
    * @param sideDescriptor the table where values should be stored to
    */
   public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sideDescriptor);

   /**
    * Places the labels for the given node.
    *
    * @param leftCursors  the first cursor map
    * @param rightCursors the second cursor map
    * @param graph        the graph
    * @param node         the node
    * @param side         the side of the node
    */
   @Nonnull
   public Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> leftCursors, @Nonnull ValueMap2<Node, Flags.Cursor2> rightCursors,
                                          @Nonnull Graph graph, @Nonnull Node node, @Nonnull Side side);

   /**
    * Creates a placement step for the given graph.
    *
    * @param partitionId the flags
    * @param graph       the graph to place
    * @param node        the node to start layout with
    * @return the created placement step, may be null
    */
   @Nullable
   public LayoutStep createPlacement(@Nonnull Flags partitionId, @Nonnull Graph graph, @Nonnull Node node);

   /** Same as {@link #assignSides}. */
   default void assignDirections(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sideDescriptor) {
      assignSides(node, sideDescriptor);
   }

   /** Same as {@link #assignSides}. */
   default void place(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sideDescriptor) {
      assignSides(node, sideDescriptor);
   }

   /** Same as {@link #placeLabels}. */
   @Nonnull
   default Flags.Cursor2 placeSubtree(@Nonnull ValueMap2<Node, Flags.Cursor2> leftCursors, @Nonnull ValueMap2<Node, Flags.Cursor2> rightCursors,
                                      @Nonnull Graph graph, @Nonnull Node node, @Nonnull Side side) {
      return placeLabels(leftCursors, rightCursors, graph, node, side);
   }

   /** Same as {@link #placeLabels}. */
   @Nonnull
   default Flags.Cursor2 createStep(@Nonnull ValueMap2<Node, Flags.Cursor2> leftCursors, @Nonnull ValueMap2<Node, Flags.Cursor2> rightCursors,
                                    @Nonnull Graph graph, @Nonnull Node node, @Nonnull Side side) {
      return placeLabels(leftCursors, rightCursors, graph, node, side);
   }

   /** Same as {@link #assignSides}. */
   default void placeNode(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sideDescriptor) {
      assignSides(node, sideDescriptor);
   }

   /** Same as {@link #placeLabels}. */
   @Nonnull
   default Flags.Cursor2 layoutWith(@Nonnull ValueMap2<Node, Flags.Cursor2> leftCursors, @Nonnull ValueMap2<Node, Flags.Cursor2> rightCursors,
                                    @Nonnull Graph graph, @Nonnull Node node, @Nonnull Side side) {
      return placeLabels(leftCursors, rightCursors, graph, node, side);
   }

   /** Same as {@link #createPlacement}. */
   @Nullable
   default LayoutStep createStep(@Nonnull Flags partitionId, @Nonnull Graph graph, @Nonnull Node node) {
      return createPlacement(partitionId, graph, node);
   }

   /** Same as {@link #createPlacement}. */
   @Nullable
   default LayoutStep getSolverInfo(@Nonnull Flags partitionId, @Nonnull Graph graph, @Nonnull Node node) {
      return createPlacement(partitionId, graph, node);
   }
}
