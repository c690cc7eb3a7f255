/*
 * Positions the label child nodes of a node's edges beside that node and reports their boxes, the
 * node's inset bounds and the node's own labels to a shared Flags.Cursor2. Both label-placing
 * methods follow the same path. They resolve a side when the given one is below UP, map it to a
 * Direction3 through the edge's reversed flag, and let the LabelVisitor prepare each label. They
 * drop labels whose box x or y is not positive, sort the rest by their first/middle/last flags,
 * and stack them outward from the cursor's center. Each placed label is stored relative to the
 * node's bounds origin while the cursor receives translated boxes, and the cursor's state carries
 * over from one label to the next.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelPosition;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.layout2.PortConstraints;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.annotation.Nonnull;

/// Places the labels of a node's edges next to the node and updates the cursor accordingly.
final class EdgeLabelPlacer {
  /**
   * The node whose edge labels, node labels and bounds every method here works on.
   */
  private final Node node;
  /**
   * Passed through to the LabelVisitor; nothing else in this class reads it.
   */
  private final Graph context;

  EdgeLabelPlacer(final Node node, final Graph context) {
    this.node = node;
    this.context = context;
  }

  /// Places the labels of the node's edge as a cluster in the subtree direction, moving the cursor's center past each label.
  final void placeEdgeLabels(final Flags.Cursor2 modelClampCursor, @Nonnull final Side subtreeDirection, final double subtreePlacerNodeToSubmodelDistance, final double distanceBetweenSubtreeNodes, final LabelVisitor placeLabelAlgorithmExtension, final Cache<Edge, ChildNode[]> edgeToChildren, final Cache<Edge, Boolean> incidentEdgeToReversedDirectIncidentEdge) {
    // Only the edge returned by getEdge is placed here; a missing edge, cache or label array, or
    // an empty array, ends the call with the cursor untouched.
    Edge edge = node.getEdge();
    if (edge == null) return;
    if (edgeToChildren == null) return;
    ChildNode[] childNodes = edgeToChildren.get(edge);
    if (childNodes == null) return;
    if (childNodes.length == 0) return;
    // A lone label of zero width counts as no label, so the cursor stays as it was.
    if (childNodes.length == 1 && childNodes[0].getWidth() == 0.0d)
      return;

    Side usedSubtreeDirection = subtreeDirection;
    // Directions whose value is below UP's are resolved from the edge's port label set: no set or
    // TOP gives UP, then RIGHT, BOTTOM and LEFT are tried in that order; a set with none of them
    // keeps the given direction.
    if (subtreeDirection.getValue() < Side.UP.getValue()) {
      LabelSet labelSet = PortConstraints.getLabelSet(edge);
      if (labelSet == null || labelSet.contains(PortSide.TOP))
        usedSubtreeDirection = Side.UP;
      else if (labelSet.contains(PortSide.RIGHT))
        usedSubtreeDirection = Side.RIGHT;
      else if (labelSet.contains(PortSide.BOTTOM))
        usedSubtreeDirection = Side.DOWN;
      else if (labelSet.contains(PortSide.LEFT))
        usedSubtreeDirection = Side.LEFT;
    }

    // The cluster starts at the cursor's center; only the coordinate along the placement direction
    // is advanced below, so the cross-axis coordinate stays at its start value for every label.
    double minXOfEdgeLabelCluster = modelClampCursor.getCenterX();
    double minYOfEdgeLabelCluster = modelClampCursor.getCenterY();

    double startX = minXOfEdgeLabelCluster;
    double startY = minYOfEdgeLabelCluster;

    BoundsRect nodeBounds = node.getBoundsRect();
    // Resolved once before the loop because both the visitor and findLabelPosition use it; it
    // stays on the same axis as usedSubtreeDirection.
    Direction3 placerDirection = resolvePlacement(edge, usedSubtreeDirection, incidentEdgeToReversedDirectIncidentEdge);

    NodeList<ChildEntry> sortedChildEntries = new NodeList<>();
    for (int i = 0, l = childNodes.length; i < l; i++) {
      ChildNode childNode = childNodes[i];
      // The visitor runs before the filter so it can set a label's oriented box; labels whose box
      // x or y is zero, negative or NaN are then skipped and never moved.
      placeLabelAlgorithmExtension.visit(context, childNode, placerDirection);

      if (!(childNode.getOrientedBox().getX() > 0.0d) || !(childNode.getOrientedBox().getY() > 0.0d))
        continue;

      // Every entry gets the same reversed flag, the one cached for this node's edge, so the sort
      // order flips for the whole cluster at once.
      sortedChildEntries.add(new ChildEntry(childNode, i, incidentEdgeToReversedDirectIncidentEdge.get(edge)));
    }

    sortedChildEntries.sort();
    // do edge labels
    for (Iterator<ChildEntry> childEntryIterator = sortedChildEntries.iterator(); childEntryIterator.hasNext(); ) {
      ChildNode childNode;
      childNode = childEntryIterator.next().child;

      // Tells the loop to add the trailing submodel distance after the final label.
      boolean processLast = !childEntryIterator.hasNext();

      double childWidth = childNode.getWidth();
      double childHeight = childNode.getHeight();
      // Negative offsets are clamped to zero, so a label placed to one side of the cluster's
      // center line ends or starts at that line or beyond it, never across it.
      double distanceToChild = Math.max(0.0d, childNode.getLabelParameters().getOffset());

      double xPosition;
      double yPosition;
      // For an UP or DOWN subtree the placer direction is vertical, giving LEFT, RIGHT or ON_EDGE;
      // for LEFT or RIGHT it is horizontal, giving ABOVE, BELOW or ON_EDGE, and any other value
      // takes the centered branch.
      LabelPosition labelPosition = findLabelPosition(childNode, placerDirection);

      switch (usedSubtreeDirection) {
        case UP:
          // The label sits above the cursor's current top edge by the submodel distance; across
          // the axis LEFT ends the offset before the center, RIGHT starts the offset after it,
          // anything else is centered. Example: center x 100, width 40, offset 5 gives x 55, 105
          // or 80.
          yPosition = modelClampCursor.getMinY() - childHeight - subtreePlacerNodeToSubmodelDistance;
          if (labelPosition == LabelPosition.LEFT)
            xPosition = minXOfEdgeLabelCluster - childWidth - distanceToChild;
          else if (labelPosition == LabelPosition.RIGHT)
            xPosition = minXOfEdgeLabelCluster + distanceToChild;
          else
            xPosition = minXOfEdgeLabelCluster - childWidth * 0.5d;
          // The new cluster end also leaves the gap between subtree nodes, and the port is moved
          // there before the next label reads the cursor again.
          minYOfEdgeLabelCluster = modelClampCursor.getMinY() - childHeight - subtreePlacerNodeToSubmodelDistance - distanceBetweenSubtreeNodes;
          modelClampCursor.setPort(minXOfEdgeLabelCluster, minYOfEdgeLabelCluster);
          break;
        case RIGHT:
          // Mirrors the UP case along x: the label starts past the cursor's right edge, and ABOVE,
          // BELOW or centered picks y around the cluster's center.
          xPosition = modelClampCursor.getMaxX() + subtreePlacerNodeToSubmodelDistance;
          if (labelPosition == LabelPosition.ABOVE)
            yPosition = minYOfEdgeLabelCluster - childHeight - distanceToChild;
          else if (labelPosition == LabelPosition.BELOW)
            yPosition = minYOfEdgeLabelCluster + distanceToChild;
          else
            yPosition = minYOfEdgeLabelCluster - childHeight * 0.5d;
          // The end lies past the label's far side plus both distances; maxX 200, width 30 and
          // distances 10 and 5 give 245.
          minXOfEdgeLabelCluster = modelClampCursor.getMaxX() + childWidth + subtreePlacerNodeToSubmodelDistance + distanceBetweenSubtreeNodes;
          modelClampCursor.setPort(minXOfEdgeLabelCluster, minYOfEdgeLabelCluster);
          break;
        case DOWN:
          // Same layout as UP but below the cursor: the label's top is at maxY plus the submodel
          // distance.
          yPosition = modelClampCursor.getMaxY() + subtreePlacerNodeToSubmodelDistance;
          if (labelPosition == LabelPosition.RIGHT)
            xPosition = minXOfEdgeLabelCluster + distanceToChild;
          else if (labelPosition == LabelPosition.LEFT)
            xPosition = minXOfEdgeLabelCluster - childWidth - distanceToChild;
          else
            xPosition = minXOfEdgeLabelCluster - childWidth * 0.5d;
          // Example: maxY 50, height 20 and distances 10 and 5 give an end of 85.
          minYOfEdgeLabelCluster = modelClampCursor.getMaxY() + childHeight + subtreePlacerNodeToSubmodelDistance + distanceBetweenSubtreeNodes;
          modelClampCursor.setPort(minXOfEdgeLabelCluster, minYOfEdgeLabelCluster);
          break;
        case LEFT:
          // The label's right edge ends the submodel distance before the cursor's left edge.
          xPosition = modelClampCursor.getMinX() - childWidth - subtreePlacerNodeToSubmodelDistance;
          if (labelPosition == LabelPosition.BELOW)
            yPosition = minYOfEdgeLabelCluster + distanceToChild;
          else if (labelPosition == LabelPosition.ABOVE)
            yPosition = minYOfEdgeLabelCluster - childHeight - distanceToChild;
          else
            yPosition = minYOfEdgeLabelCluster - childHeight * 0.5d;
          // Example: minX 0, width 30 and distances 10 and 5 give an end of -45.
          minXOfEdgeLabelCluster = modelClampCursor.getMinX() - childWidth - subtreePlacerNodeToSubmodelDistance - distanceBetweenSubtreeNodes;
          modelClampCursor.setPort(minXOfEdgeLabelCluster, minYOfEdgeLabelCluster);
          break;
        default:
          // Reached only when usedSubtreeDirection is none of the four sides.
          throw new IllegalStateException("Should not reach");
      }
      // The child stores its location relative to the node's bounds origin, not in the cursor's
      // frame.
      xPosition -= nodeBounds.getX();
      yPosition -= nodeBounds.getY();
      childNode.setLocation(xPosition, yPosition);

      // calculate orientedRect curBoundingBox
      OrientedRectangle orientedRect = new OrientedRectangle(childNode.getOrientedBox());
      // Translating by the node origin reverses the subtraction above, so the cursor gets the box
      // in the frame its own coordinates were read in.
      orientedRect.translate(nodeBounds.getX(), nodeBounds.getY());
      modelClampCursor.setOrientedBounds(orientedRect);

      // Only the last label in sorted order is handled here: its box is reported again, shifted
      // outward by the submodel distance, and the cluster end moves by the same amount. For UP
      // with distance 10, both the box and the end y move by -10.
      if (processLast) {
        // put the direction component of the distance at the end of the label cluster
        double neededXOffset = 0, neededYOffset = 0;
        switch (usedSubtreeDirection) {
          case UP:
            neededYOffset = -subtreePlacerNodeToSubmodelDistance;
            break;
          case DOWN:
            neededYOffset = subtreePlacerNodeToSubmodelDistance;
            break;
          case LEFT:
            neededXOffset = -subtreePlacerNodeToSubmodelDistance;
            break;
          case RIGHT:
            neededXOffset = subtreePlacerNodeToSubmodelDistance;
            break;
        }

        orientedRect.translate(neededXOffset, neededYOffset);
        modelClampCursor.setOrientedBounds(orientedRect);

        minXOfEdgeLabelCluster += neededXOffset;
        minYOfEdgeLabelCluster += neededYOffset;
      }
    }

    // The cursor receives the span from its center at entry to the final cluster end; when every
    // label was filtered out, end and start coincide.
    modelClampCursor.setCenterRange(startX, startY, minXOfEdgeLabelCluster, minYOfEdgeLabelCluster);
  }

  /// Places the labels of all edges of the node as one cluster; the cursor's center is only moved if applyToModelClamp is set.
  final void placeGroupedLabels(final Flags.Cursor2 modelClampCursor, @Nonnull final Side subtreeDirection, final double subtreePlacerNodeToSubmodelDistance, final LabelVisitor placeLabelAlgorithmExtension, final boolean applyToModelClamp, final Cache<Edge, ChildNode[]> edgeToChildren, final Cache<Edge, Boolean> incidentEdgeToReversedDirectIncidentEdge) {

    // The direction and the reversed flag come from this one edge, although the labels are
    // gathered from all of the node's edges.
    Edge edge = node.getEdge();
    if (edge == null) return;
    if (edgeToChildren == null) return;

    ArrayList<ChildNode> allGroupedLabels = new ArrayList<>();
    // Labels of every edge go into one list in edge order; edges with no cached array add nothing.
    for (Edge currentEdge : node.getEdges()) {
      ChildNode[] childNodes = edgeToChildren.get(currentEdge);
      if (childNodes == null) continue;

      ListUtils.addAllIfNotEmpty(allGroupedLabels, Arrays.asList(childNodes));
    }

    // Same early exits as placeEdgeLabels, applied to the combined list.
    if (ListUtils.isEmpty(allGroupedLabels) || allGroupedLabels.size() == 1 && allGroupedLabels.get(0).getWidth() == 0.0d)
      return;

    // The side is resolved exactly as in placeEdgeLabels, from the label set of getEdge's edge.
    Side usedSubtreeDirection = subtreeDirection;
    if (subtreeDirection.getValue() < Side.UP.getValue()) {
      LabelSet labelSet = PortConstraints.getLabelSet(edge);
      if (labelSet == null || labelSet.contains(PortSide.TOP))
        usedSubtreeDirection = Side.UP;
      else if (labelSet.contains(PortSide.RIGHT))
        usedSubtreeDirection = Side.RIGHT;
      else if (labelSet.contains(PortSide.BOTTOM))
        usedSubtreeDirection = Side.DOWN;
      else if (labelSet.contains(PortSide.LEFT))
        usedSubtreeDirection = Side.LEFT;
    }

    double minXOfEdgeLabelCluster = modelClampCursor.getCenterX();
    double minYOfEdgeLabelCluster = modelClampCursor.getCenterY();

    double startX = minXOfEdgeLabelCluster;
    double startY = minYOfEdgeLabelCluster;

    BoundsRect nodeBounds = node.getBoundsRect();
    Direction3 placerDirection = resolvePlacement(edge, usedSubtreeDirection, incidentEdgeToReversedDirectIncidentEdge);

    NodeList<ChildEntry> sortedChildEntries = new NodeList<>();
    ChildNode childNode;
    // Here i indexes the combined list, not a single edge's array.
    for (int i = 0, l = allGroupedLabels.size(); i < l; i++) {
      childNode = allGroupedLabels.get(i);
      placeLabelAlgorithmExtension.visit(context, childNode, placerDirection);

      if (!(childNode.getOrientedBox().getX() > 0.0d) || !(childNode.getOrientedBox().getY() > 0.0d))
        continue;

      // All entries share the reversed flag of getEdge's edge, whichever edge a label came from.
      sortedChildEntries.add(new ChildEntry(childNode, i, incidentEdgeToReversedDirectIncidentEdge.get(edge)));
    }

    sortedChildEntries.sort();
    // do edge labels
    for (Iterator<ChildEntry> childEntryIterator = sortedChildEntries.iterator(); childEntryIterator.hasNext(); ) {
      childNode = childEntryIterator.next().child;

      boolean processLast = !childEntryIterator.hasNext();

      double childWidth = childNode.getWidth();
      double childHeight = childNode.getHeight();
      double distanceToChild = Math.max(0.0d, childNode.getLabelParameters().getOffset());

      double xPosition;
      double yPosition;
      LabelPosition labelPosition = findLabelPosition(childNode, placerDirection);

      switch (usedSubtreeDirection) {
        case UP:
          // Unlike placeEdgeLabels, no gap between subtree nodes is added and the port is not set
          // inside the loop, so each next label reads the cursor's extent as setOrientedBounds
          // left it.
          yPosition = modelClampCursor.getMinY() - childHeight - subtreePlacerNodeToSubmodelDistance;
          if (labelPosition == LabelPosition.LEFT)
            xPosition = minXOfEdgeLabelCluster - childWidth - distanceToChild;
          else if (labelPosition == LabelPosition.RIGHT)
            xPosition = minXOfEdgeLabelCluster + distanceToChild;
          else
            xPosition = minXOfEdgeLabelCluster - childWidth * 0.5d;
          // The cluster end is the placed label's top edge.
          minYOfEdgeLabelCluster = modelClampCursor.getMinY() - childHeight - subtreePlacerNodeToSubmodelDistance;
          break;
        case RIGHT:
          xPosition = modelClampCursor.getMaxX() + subtreePlacerNodeToSubmodelDistance;
          if (labelPosition == LabelPosition.ABOVE)
            yPosition = minYOfEdgeLabelCluster - childHeight - distanceToChild;
          else if (labelPosition == LabelPosition.BELOW)
            yPosition = minYOfEdgeLabelCluster + distanceToChild;
          else
            yPosition = minYOfEdgeLabelCluster - childHeight * 0.5d;
          // The cluster end is the placed label's right edge.
          minXOfEdgeLabelCluster = modelClampCursor.getMaxX() + childWidth + subtreePlacerNodeToSubmodelDistance;
          break;
        case DOWN:
          yPosition = modelClampCursor.getMaxY() + subtreePlacerNodeToSubmodelDistance;
          if (labelPosition == LabelPosition.RIGHT)
            xPosition = minXOfEdgeLabelCluster + distanceToChild;
          else if (labelPosition == LabelPosition.LEFT)
            xPosition = minXOfEdgeLabelCluster - childWidth - distanceToChild;
          else
            xPosition = minXOfEdgeLabelCluster - childWidth * 0.5d;
          // The cluster end is the placed label's bottom edge.
          minYOfEdgeLabelCluster = modelClampCursor.getMaxY() + childHeight + subtreePlacerNodeToSubmodelDistance;
          break;
        case LEFT:
          xPosition = modelClampCursor.getMinX() - childWidth - subtreePlacerNodeToSubmodelDistance;
          if (labelPosition == LabelPosition.BELOW)
            yPosition = minYOfEdgeLabelCluster + distanceToChild;
          else if (labelPosition == LabelPosition.ABOVE)
            yPosition = minYOfEdgeLabelCluster - childHeight - distanceToChild;
          else
            yPosition = minYOfEdgeLabelCluster - childHeight * 0.5d;
          // The cluster end is the placed label's left edge.
          minXOfEdgeLabelCluster = modelClampCursor.getMinX() - childWidth - subtreePlacerNodeToSubmodelDistance;
          break;
        default:
          throw new IllegalStateException("Should not reach");
      }
      xPosition -= nodeBounds.getX();
      yPosition -= nodeBounds.getY();
      childNode.setLocation(xPosition, yPosition);

      // calculate orientedRect curBoundingBox
      OrientedRectangle orientedRect = new OrientedRectangle(childNode.getOrientedBox());
      orientedRect.translate(nodeBounds.getX(), nodeBounds.getY());
      modelClampCursor.setOrientedBounds(orientedRect);

      if (processLast) {
        // put the direction component of the distance at the end of the label cluster
        double neededXOffset = 0, neededYOffset = 0;
        switch (usedSubtreeDirection) {
          case UP:
            neededYOffset = -subtreePlacerNodeToSubmodelDistance;
            break;
          case DOWN:
            neededYOffset = subtreePlacerNodeToSubmodelDistance;
            break;
          case LEFT:
            neededXOffset = -subtreePlacerNodeToSubmodelDistance;
            break;
          case RIGHT:
            neededXOffset = subtreePlacerNodeToSubmodelDistance;
            break;
        }

        orientedRect.translate(neededXOffset, neededYOffset);
        modelClampCursor.setOrientedBounds(orientedRect);

        minXOfEdgeLabelCluster += neededXOffset;
        minYOfEdgeLabelCluster += neededYOffset;
      }
    }

    // Without this flag the labels are still moved and their boxes still reach the cursor, but its
    // port and center range stay as they were.
    if (applyToModelClamp) {
      modelClampCursor.setPort(minXOfEdgeLabelCluster, minYOfEdgeLabelCluster);
      modelClampCursor.setCenterRange(startX, startY, minXOfEdgeLabelCluster, minYOfEdgeLabelCluster);
    }
  }

  /// Adds the boxes of the node's non-empty labels, rotated around the node center, to the cursor.
  final void rotateLabels(final Flags.Cursor2 modelClampCursor, final Cache<Node, ChildNode[]> nodeToChildren) {
    BoundsRect nodeBounds = node.getBoundsRect();

    if (nodeToChildren == null) {
      return;
    }
    // The labels come from the node cache, not from any edge.
    ChildNode[] childNodes = nodeToChildren.get(node);
    if (childNodes == null) {
      return;
    }
    // Node center, e.g. bounds at (10, 20) sized 40 by 60 give (30, 50).
    Point center = new Point(nodeBounds.getX() + nodeBounds.getWidth() / 2, nodeBounds.getY() + nodeBounds.getHeight() / 2);
    for (int i = 0, l = childNodes.length; i < l; i++) {
      ChildNode childNode = childNodes[i];
      // Same positive x and y filter as above; each passing box is turned into a rectangle offset
      // by the center, so boxes are taken as relative to the node center.
      if ((childNode.getOrientedBox().getX() > 0.0d) && (childNode.getOrientedBox().getY() > 0.0d)) {
        modelClampCursor.addPoint(childNode.getOrientedBox().toRectangle().translate(center));
      }
    }
  }

  /// Adds the node bounds, expanded by the node's insets, to the cursor.
  final void applyLabelModel(final Flags.Cursor2 modelClampCursor, final Cache<Node, InsetsD> labelModels) {
    // A missing cache or entry falls back to InsetsD.EMPTY, so expand always gets a non-null
    // argument.
    InsetsD labelModel = resolveLabelModel(labelModels);
    BoundsRect bounds = node.getBoundsRect();
    modelClampCursor.addBounds(bounds.getBounds().expand(labelModel));
  }

  /// Returns the insets given for the node, or empty insets if there are none.
  @Nonnull
  private InsetsD resolveLabelModel(final Cache<Node, InsetsD> labelModels) {
    // A null cache and a missing entry are handled the same way.
    if (labelModels != null) {
      InsetsD resLabelModel = labelModels.get(node);
      if (resLabelModel != null) {
        return resLabelModel;
      }
    }
    return InsetsD.EMPTY;
  }

  /// Determines the [Direction3] for the subtree direction; the opposite one is used unless the edge's flag is set.
  @Nonnull
  private Direction3 resolvePlacement(final Edge edge, @Nonnull final Side subtreeDirection, final Cache<Edge, Boolean> incidentEdgeToReversedDirectIncidentEdge) {
    // The flag is unboxed, so the cache must hold a value for this edge.
    boolean reverseOrder = incidentEdgeToReversedDirectIncidentEdge.get(edge);
    // A set flag keeps the subtree direction and a clear one returns the opposite, e.g. DOWN with
    // false gives UP; the axis never changes, so a vertical subtree always yields a vertical
    // Direction3.
    switch (subtreeDirection) {
      case DOWN:
        if (reverseOrder) return Direction3.DOWN;
        else return Direction3.UP;
      case LEFT:
        if (reverseOrder) return Direction3.LEFT;
        else return Direction3.RIGHT;
      case RIGHT:
        if (reverseOrder) return Direction3.RIGHT;
        else return Direction3.LEFT;
      case UP:
        if (reverseOrder) return Direction3.UP;
        else return Direction3.DOWN;
    }
    // Reached for any Side other than the four.
    throw new IllegalStateException("Unknown subtree placer direction " + subtreeDirection);
  }

  /// Figures out on which side of the edge a [ChildNode] should be placed.
  @Nonnull
  private LabelPosition findLabelPosition(final ChildNode childNode, @Nonnull final Direction3 direction) {
    LabelParameters labelParameters = childNode.getLabelParameters();

    // Anchored labels go on the edge whatever sides they allow.
    if (labelParameters.isAnchored()) return LabelPosition.ON_EDGE;

    // The tests below run in a fixed order and the first match wins; the LEFT and RIGHT tests only
    // match vertical directions, ABOVE and BELOW only horizontal ones.
    boolean horizontal = direction == Direction3.LEFT || direction == Direction3.RIGHT;
    boolean vertical = direction == Direction3.UP || direction == Direction3.DOWN;

    // Example: a free-form label with direction UP and both above and below allowed matches here
    // first and gets LEFT; with only below allowed it falls through to RIGHT.
    if (labelParameters.isFreeForm() && direction == Direction3.UP && labelParameters.isAboveAllowed() ||
            labelParameters.isFreeForm() && direction == Direction3.DOWN && labelParameters.isBelowAllowed() ||
            labelParameters.isRightAllowed() && vertical && labelParameters.isAboveAllowed() ||
            labelParameters.isLeftAllowed() && vertical && labelParameters.isAboveAllowed())
      return LabelPosition.LEFT;

    if (labelParameters.isFreeForm() && direction == Direction3.UP && labelParameters.isBelowAllowed() ||
            labelParameters.isFreeForm() && direction == Direction3.DOWN && labelParameters.isAboveAllowed() ||
            labelParameters.isRightAllowed() && vertical && labelParameters.isBelowAllowed() ||
            labelParameters.isLeftAllowed() && vertical && labelParameters.isBelowAllowed())
      return LabelPosition.RIGHT;

    // Example: direction RIGHT, not free-form, with right and above allowed gives ABOVE.
    if (labelParameters.isFreeForm() && direction == Direction3.LEFT && labelParameters.isBelowAllowed() ||
            labelParameters.isFreeForm() && direction == Direction3.RIGHT && labelParameters.isAboveAllowed() ||
            horizontal && labelParameters.isRightAllowed() && labelParameters.isAboveAllowed() ||
            horizontal && labelParameters.isLeftAllowed() && labelParameters.isBelowAllowed())
      return LabelPosition.ABOVE;

    if (labelParameters.isFreeForm() && direction == Direction3.LEFT && labelParameters.isAboveAllowed() ||
            labelParameters.isFreeForm() && direction == Direction3.RIGHT && labelParameters.isBelowAllowed() ||
            horizontal && labelParameters.isRightAllowed() && labelParameters.isBelowAllowed() ||
            horizontal && labelParameters.isLeftAllowed() && labelParameters.isAboveAllowed())
      return LabelPosition.BELOW;

    // Any combination matched by none of the tests gets ON_EDGE.
    return LabelPosition.ON_EDGE;
  }

  /**
   * Pairs a label with its list index and the shared reversed flag so the cluster can be sorted.
   */
  private static final class ChildEntry implements Comparable {
    final ChildNode child;
    int index;
    private final boolean reversed;

    ChildEntry(ChildNode child, int index, boolean reversed) {
      this.child = child;
      this.index = index;
      this.reversed = reversed;
    }

    @Override
    public final int compareTo(Object o) {
      // A null argument counts as smaller than this entry.
      if (o == null) {
        return 1;
      }

      ChildEntry other = (ChildEntry) o;

      LabelParameters thisParams = this.child.getLabelParameters();
      LabelParameters otherParams = other.child.getLabelParameters();
      // Ranks are -1 for first, 0 for middle and 1 otherwise, and the result is the rank
      // difference. Example: first against last gives -2, so first sorts earlier; with reversed
      // set it gives 2.
      int ret1 = thisParams.isFirst() ? -1 : thisParams.isMiddle() ? 0 : 1;
      if (this.reversed) {
        ret1 *= -1;
      }
      int ret2 = otherParams.isFirst() ? -1 : otherParams.isMiddle() ? 0 : 1;
      // Only this entry's flag is read for both ranks; within one call every entry carries the
      // same flag.
      if (this.reversed) {
        ret2 *= -1;
      }
      return ret1 - ret2;
    }
  }
}
