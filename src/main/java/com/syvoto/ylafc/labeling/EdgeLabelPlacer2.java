package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.GeometryChecks;
import com.syvoto.ylafc.layout2.PortFactory;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueHolder2;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Label model that places edge labels using its enabled placement modes.
 */
class EdgeLabelPlacer2 extends SegmentChain implements LabelModel {

  private EdgeKeys placementMode = EdgeKeys.DEFAULT;
  
  private boolean flipped;
  private boolean autoPlace = true;
  private double distanceFactor = 1.0;
  private boolean rotated;
  private double offset;
  /**
   * Default margin of 2, passed to every placer built in placeWithSide.
   */
  private double margin = 2;
  
  
  /**
   * Initializes a new instance of the {@link EdgeLabelPlacer2} class with the
   * default placement mode.
   */
  public EdgeLabelPlacer2() {
    this(EdgeKeys.DEFAULT);
  }

  /**
   * Initializes a new instance of the {@link EdgeLabelPlacer2} class with the given
   * position.
   * 
   * @param position specifies the label position
   */
  public EdgeLabelPlacer2(@Nonnull EdgeKeys position) {
    // Overwrites the field initializer. There is no setter, so the placement mode is fixed for the
    // life of the instance.
    placementMode = position;
  }

  /**
   * Gets the placement modes that are enabled for the labels.
   * The default is {@link EdgeKeys#DEFAULT}.
   */
  @Nonnull
  public final EdgeKeys getPlacementMode() {
    return placementMode;
  }

  /**
   * Gets whether label should be flipped to stay left-to-right.
   */
  public final boolean isFlipped() {
    return flipped;
  }

  /**
   * Sets whether label should be flipped to stay left-to-right.
   */
  public final void setFlipped(boolean value) {
    flipped = value;
  }

  /**
   * Gets whether labels are placed automatically.
   */
  public final boolean isAutoPlace() {
    return autoPlace;
  }

  /**
   * Sets whether labels are placed automatically.
   */
  public final void setAutoPlace(boolean value) {
    autoPlace = value;
  }

  /**
   * Gets the factor that is given to each label candidate.
   */
  public final double getDistanceFactor() {
    return distanceFactor;
  }

  /**
   * Sets the factor that is given to each label candidate.
   */
  public final void setDistanceFactor(double value) {
    distanceFactor = value;
  }

  /**
   * Gets whether the label should be rotated.
   */
  public final boolean isRotated() {
    return rotated;
  }

  /**
   * Sets whether the label should be rotated.
   */
  public final void setRotated(boolean value) {
    rotated = value;
  }

  /**
   * Gets the label offset.
   */
  public final double getOffset() {
    return offset;
  }

  /**
   * Sets the label offset.
   */
  public final void setOffset(double value) {
    offset = value;
  }

  /**
   * @param margin the margin to set
   */
  public final void setMargin(double margin) {
    this.margin = margin;
  }

  /**
   * @return the margin
   */
  public final double getMargin() {
    return margin;
  }

  /**
   * Sets the distance between label and edge; it is the margin handed to each placer as its
   * offset.
   */
  public final void setDistance(double distance) {
    setMargin(distance);
  }

  /**
   * Sets the label angle in radians; it is the offset handed to each placer as its angle.
   */
  public final void setAngle(double angle) {
    setOffset(angle);
  }

  /**
   * Sets whether placed labels snap to the grid; the rotated flag handed to each placer as its
   * snapping flag.
   */
  public final void setSnapping(boolean snapping) {
    setRotated(snapping);
  }

  /**
   * Places a label of the anchor's size on the edge with the enabled placement modes, keeping the
   * candidate that lies closest to the anchor.
   */
  @Nonnull
  public final OrientedRectangle place(@Nonnull Edge edge, @Nonnull OrientedRectangle anchor) {
    return placeLabel(edge, (Bounds) anchor);
  }

  /**
   * Places the label using the candidates of the enabled placement modes.
   * 
   */
  @Override
  public final OrientedRectangle placeLabel(Edge edge, Bounds bounds) {
    // NaN bounds are rejected before any candidate is computed, so no placement is attempted for
    // them.
    if (GeometryChecks.hasNaN(bounds)) {
      throw new IllegalArgumentException("Invalid label bounds: " + bounds);
    }
    
    NodeList<OrientedRectangle> placements = collectCandidates(OrientedRectangles.size(bounds), 
        edge,
        edge.getSourceNode().getBounds(),
        edge.getTargetNode().getBounds());
    // Empty when the placement mode includes none of the nine modes. The size-only overload then
    // still returns a rectangle, at worst the BOTTOM_LEFT one.
    if (placements.size() == 0) {
      return placeLabel(edge, OrientedRectangles.size(bounds));
    }
    
    // Hands over a copy of the candidates, in allPlacementModes order, together with the center of
    // the given bounds.
    return PortFactory.closestRectangle(new ArrayList<OrientedRectangle>(placements.toList()), OrientedRectangles.center(bounds));
  }

  @Override
  public final OrientedRectangle placeLabel(Edge edge, PointView labelSize) {
    ValueHolder2<OrientedRectangle> result = new ValueHolder2<OrientedRectangle>();
    // placeLabelInto assigns result.value on every path, so the holder is always filled before it
    // is read.
    placeLabelInto(edge, labelSize, result);
    return result.value;
  }

  /**
   * Places the label with the first enabled placement mode, falling back to
   * {@link EdgeKeys#BOTTOM_LEFT}.
   * 
   */
  private void placeLabelInto(Edge edge, PointView labelSize, ValueHolder2<OrientedRectangle> result) {
    // Fixed precedence: BOTTOM_LEFT, then TOP_RIGHT, RIGHT, LEFT. A mode that includes both RIGHT
    // and LEFT is placed RIGHT.
    if ((getPlacementMode()).includes(EdgeKeys.BOTTOM_LEFT)) {
      result.value = placeWithMode(labelSize, edge, EdgeKeys.BOTTOM_LEFT);
      return;
    }
    if ((getPlacementMode()).includes(EdgeKeys.TOP_RIGHT)) {
      result.value = placeWithMode(labelSize, edge, EdgeKeys.TOP_RIGHT);
      return;
    }
    if ((getPlacementMode()).includes(EdgeKeys.RIGHT)) {
      result.value = placeWithMode(labelSize, edge, EdgeKeys.RIGHT);
      return;
    }
    if ((getPlacementMode()).includes(EdgeKeys.LEFT)) {
      result.value = placeWithMode(labelSize, edge, EdgeKeys.LEFT);
      return;
    }
    // Reached when only TOP, BOTTOM, CENTER, TOP_LEFT or BOTTOM_RIGHT are included, or none;
    // BOTTOM_LEFT is used regardless.
    result.value = placeWithMode(labelSize, edge, EdgeKeys.BOTTOM_LEFT);
  }

  private NodeList<OrientedRectangle> collectCandidates(PointView labelSize, Edge edge, BoundsRect sourceNode, BoundsRect targetNode) {
    ArrayList<PlacementCandidate> candidates = new ArrayList<PlacementCandidate>();
    // only the enabled placement modes are evaluated
    for (EdgeKeys candidatePlacementMode : allPlacementModes()) {
      if (getPlacementMode().includes(candidatePlacementMode)) {
        candidates.add(new PlacementCandidate(
            placeWithSide(labelSize, edge, sourceNode, targetNode, candidatePlacementMode),
            candidatePlacementMode, getDistanceFactor()));
      }
    }

    NodeList<OrientedRectangle> result = new NodeList<OrientedRectangle>();
    for (LabelCandidate candidate : candidates) {
      result.add((OrientedRectangle) candidate.getRectangle());
    }
    return result;
  }
  
  /**
   * Builds a new list on each call; its order fixes the order of the candidates returned by
   * collectCandidates and getLabelCandidates.
   */
  private static ArrayList<EdgeKeys> allPlacementModes() {
    ArrayList<EdgeKeys> candidateModes = new ArrayList<EdgeKeys>();
    candidateModes.add(EdgeKeys.TOP);
    candidateModes.add(EdgeKeys.BOTTOM);
    candidateModes.add(EdgeKeys.CENTER);
    candidateModes.add(EdgeKeys.LEFT);
    candidateModes.add(EdgeKeys.RIGHT);
    candidateModes.add(EdgeKeys.TOP_LEFT);
    candidateModes.add(EdgeKeys.TOP_RIGHT);
    candidateModes.add(EdgeKeys.BOTTOM_LEFT);
    candidateModes.add(EdgeKeys.BOTTOM_RIGHT);
    return candidateModes;
  }

  @Override
  public Iterable<LabelCandidate> collectSegments(Label label) {
    Edge edge = label.getEdge();
    // Only the size of the label's current bounds is used; its position has no effect on the
    // candidates.
    SizeD labelSize = OrientedRectangles.size(label.getBounds());
    ArrayList<LabelCandidate> candidates = new ArrayList<LabelCandidate>();
    // only the enabled placement modes are evaluated
    for (EdgeKeys candidateMode : allPlacementModes()) {
      if (getPlacementMode().includes(candidateMode)) {
        // Every candidate gets the same distance factor and records the placement mode that
        // produced it.
        candidates.add(new PlacementCandidate(
            placeWithSide(labelSize, edge, edge.getSourceNode().getBounds(), edge.getTargetNode().getBounds(), candidateMode),
            candidateMode, getDistanceFactor()));
      }
    }
    
    return candidates;
  }

  /**
   * Places the label for the given placement mode, using the bounds of the
   * edge's end nodes.
   * 
   * @param labelSize the label's size
   * @param edge the edge
   * @param side the specified side for mode placements
   */
  private OrientedRectangle placeWithMode(PointView labelSize, Edge edge, @Nonnull EdgeKeys side) {
    return placeWithSide(labelSize, edge, edge.getSourceNode().getBounds(), edge.getTargetNode().getBounds(), side);
  }
  
  /**
   * Places the label along the edge's path for the specified placement.
   * 
   * @param labelSize the label's size
   * @param edge the edge
   * @param side the specified side
   */
  @Nonnull
  private OrientedRectangle placeWithSide(@Nonnull PointView labelSize, @Nonnull Edge edge, @Nonnull BoundsRect sourceBounds, @Nonnull BoundsRect targetBounds, @Nonnull EdgeKeys side)
  {
        
    // A new placer per call captures the current flipped, autoPlace, rotated, offset and margin
    // values, so changing them affects only later placements.
    final EdgeLabelPlacer placer = new EdgeLabelPlacer(isFlipped(), isAutoPlace(), isRotated(), getOffset(), getMargin());
    return placer.place(labelSize, edge.path, sourceBounds, targetBounds, side);
  }
  
  /**
   * Keeps the placement mode that produced the rectangle alongside it.
   */
  static final class PlacementCandidate extends LabelCandidate {
    private final EdgeKeys side;
    @Nonnull
    final EdgeKeys getSide() {
      return side;
    }
    
    public PlacementCandidate(OrientedRectangle rectangle,
        @Nonnull EdgeKeys side, double factor) {
      super(rectangle, factor);
      this.side = side;
    }
  }
}
