package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.Pair;
import com.syvoto.ylafc.layout2.PortFactory;
import com.syvoto.ylafc.layout2.GeometryChecks;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A label model that places labels at fixed positions inside or around the bounds of their owner.
 */
class PositionLabelModel extends NodeLabelModelBase implements NodeLabelModel {

  // default positions, checked in this order by getDefaultPosition()
  private static final LabelPosition firstPosition = LabelPosition.CENTER;

  private static final LabelPosition secondPosition = LabelPosition.TOP_RIGHT;

  private static final LabelPosition thirdPosition = LabelPosition.TOP;

  private static final LabelPosition fourthPosition = LabelPosition.RIGHT;

  /**
   * All positions, in the order in which candidates are created.
   */
  private static final LabelPosition[] allPositions = {
          LabelPosition.TOP,
          LabelPosition.TOP_LEFT,
          LabelPosition.TOP_RIGHT,
          LabelPosition.RIGHT,
          LabelPosition.LEFT,
          LabelPosition.BOTTOM,
          LabelPosition.BOTTOM_LEFT,
          LabelPosition.BOTTOM_RIGHT,
          LabelPosition.CENTER,
          LabelPosition.BOTTOM_INSIDE,
          LabelPosition.TOP_INSIDE,
          LabelPosition.LEFT_INSIDE,
          LabelPosition.RIGHT_INSIDE,
          LabelPosition.TOP_LEFT_INSIDE,
          LabelPosition.TOP_RIGHT_INSIDE,
          LabelPosition.BOTTOM_LEFT_INSIDE,
          LabelPosition.BOTTOM_RIGHT_INSIDE
  };

  /**
   * The positions at which the label may be placed in respect to its owner.
   */
  private final LabelPosition placement;
  /**
   * Added inward for inside positions and outward for outside ones. CENTER ignores it.
   */
  private double distance;
  /**
   * Not used for geometry; it is only handed to each LabelCandidate.
   */
  private double offset;

  /**
   * Gets the placement this {@link PositionLabelModel label model} uses.
   */
  @Nonnull
  public final LabelPosition getPlacement() {
    return placement;
  }

  /**
   * Gets the absolute distance to the owner's bounds.
   */
  public final double getDistance() {
    return distance;
  }

  /**
   * Sets the absolute distance to the owner's bounds.
   */
  public final void setDistance(double value) {
    distance = value;
  }

  /**
   * Gets the value that is passed to each created candidate.
   */
  public final double getOffset() {
    return offset;
  }

  /**
   * Sets the value that is passed to each created candidate.
   */
  public final void setOffset(double value) {
    offset = value;
  }


  /**
   * Constructs a new label model with default settings.
   */
  public PositionLabelModel() {
    // Defaults to INSIDE placement with a distance of 4.
    this(LabelPosition.INSIDE, 4);
  }


  /**
   * Constructs a new label model with the specified placement.
   *
   * @param placement The position.
   * @param distance  The distance to the node to be labeled.
   */
  public PositionLabelModel(@Nonnull LabelPosition placement, double distance) {
    this.distance = distance;
    this.placement = placement;
  }

  /**
   * Determines the label layout for the given preferred bounds.
   */
  @Override
  public final OrientedRectangle toOrientedBox(Node labeledEdge, Bounds preferredSize) {
    // NaN coordinates are rejected up front because they would spread into every candidate
    // rectangle.
    if (GeometryChecks.hasNaN(preferredSize)) {
      throw new IllegalArgumentException("Invalid label bounds: " + preferredSize);
    }

    ArrayList<Pair<LabelPosition>> placements = positionsFor(OrientedRectangles.size(preferredSize), labeledEdge.getBounds());

    // No listed position is admitted by the placement, so the label goes to the default position
    // instead.
    if (placements.size() == 0) {
      // no allowed placements --> lay out at the default position
      return placeLabel(labeledEdge, OrientedRectangles.size(preferredSize));
    }

    ArrayList<OrientedRectangle> positions = new ArrayList<>();
    for (Pair<LabelPosition> placement : placements) {
      positions.add((OrientedRectangle) placement.key);
    }

    // The preferred bounds contribute only their center to the choice; every candidate keeps the
    // preferred size but sits at its model position.
    return PortFactory.closestRectangle(positions, OrientedRectangles.center(preferredSize));
  }

  /**
   * Determines the label layout at the default position of the labeled item.
   */
  @Override
  public final OrientedRectangle placeLabel(Node labeledItem, PointView dimensions) {
    BoundsRect box = labeledItem.getBounds();

    LabelPosition position = getDefaultPosition();
    return computeOrigin(dimensions, box, position);
  }

  /**
   * Collects the label candidates for the given label.
   */
  @Override
  public Iterable<LabelCandidate> createCandidates(NodeLabel label) {
    return collectCandidates(label, label.getOwner().getBounds());
  }

  /**
   * Collects all possible placements for the given label candidate.
   */
  private ArrayList<LabelCandidate> collectCandidates(NodeLabel label, BoundsRect ownerBox) {

    ArrayList<LabelCandidate> positions = new ArrayList<>();
    SizeD labelSize = OrientedRectangles.size(label.getLayoutBox());

    // Candidates follow allPositions order, not the default-position order, and exist only for
    // positions the placement includes, so the result may be empty.
    for (LabelPosition possiblePlacement : allPositions) {
       if (placement.includes(possiblePlacement)) {
          OrientedRectangle bounds = computeOrigin(labelSize, ownerBox, possiblePlacement);
          // Every candidate receives the same current offset value.
          positions.add(new LabelCandidate(bounds, getOffset()));
       }
    }
    return positions;
  }

  /**
   * Collects all possible placements for the label candidate
   */
  private ArrayList<Pair<LabelPosition>> positionsFor(PointView labelSize, BoundsRect ownerBox) {
    ArrayList<Pair<LabelPosition>> positions = new ArrayList<Pair<LabelPosition>>();

    // Same order and filter as collectCandidates, but each rectangle is paired with the position
    // that produced it.
    for (LabelPosition possiblePlacement : allPositions) {
      if (placement.includes(possiblePlacement)) {
        OrientedRectangle bounds = computeOrigin(labelSize, ownerBox, possiblePlacement);
        positions.add(new Pair<LabelPosition>(bounds, possiblePlacement));
      }
    }
    return positions;
  }

  /**
   * Returns the default position to be used for the label using this label model.
   */
  @Nonnull
  private LabelPosition getDefaultPosition() {
    // Checks run CENTER, TOP_RIGHT, TOP, RIGHT; the first one the placement admits wins.
    if (placement.includes(LabelPosition.CENTER)) {
      return firstPosition;
    }
    if (placement.includes(LabelPosition.TOP_RIGHT)) {
      return secondPosition;
    }
    if (placement.includes(LabelPosition.TOP)) {
      return thirdPosition;
    }
    if (placement.includes(LabelPosition.RIGHT)) {
      return fourthPosition;
    }
    // Falls back to CENTER even when the placement does not include it, so the default layout may
    // lie outside the allowed positions.
    return firstPosition;
  }

  /**
   * Computes the origin of the label depending on the position and the given labeled item.
   */
  private OrientedRectangle computeOrigin(PointView labelSize, BoundsRect ownerBox, @Nonnull LabelPosition position) {


    // Each branch sets the label's top-left corner. Inside positions are pushed inward by the
    // distance and outside positions outward. For an owner at (0,0) sized 100x50, a 30x10 label
    // and distance 4: CENTER gives (35,20), TOP gives (35,-14), RIGHT gives (104,20) and
    // TOP_INSIDE gives (35,4).
    double x = 0;
    double y = 0;
    if (LabelPosition.CENTER.equals(position)) {
      // layout label on the box center
      x = ownerBox.getX() + (ownerBox.getWidth() - labelSize.getX()) / 2;
      y = ownerBox.getY() + (ownerBox.getHeight() - labelSize.getY()) / 2;
    } else if (LabelPosition.BOTTOM_INSIDE.equals(position)) {
      x = ownerBox.getX() + (ownerBox.getWidth() - labelSize.getX()) / 2;
      y = ownerBox.getY() + (ownerBox.getHeight() - labelSize.getY()) - getDistance();
    } else if (LabelPosition.TOP_INSIDE.equals(position)) {
      x = ownerBox.getX() + (ownerBox.getWidth() - labelSize.getX()) / 2;
      y = ownerBox.getY() + getDistance();
    } else if (LabelPosition.LEFT_INSIDE.equals(position)) {
      x = ownerBox.getX() + getDistance();
      y = ownerBox.getY() + (ownerBox.getHeight() - labelSize.getY()) / 2;
    } else if (LabelPosition.RIGHT_INSIDE.equals(position)) {
      x = ownerBox.getX() + (ownerBox.getWidth() - labelSize.getX()) - getDistance();
      y = ownerBox.getY() + (ownerBox.getHeight() - labelSize.getY()) / 2;
    } else if (LabelPosition.TOP_LEFT_INSIDE.equals(position)) {
      // layout label in the top left corner
      x = ownerBox.getX() + getDistance();
      y = ownerBox.getY() + getDistance();
    } else if (LabelPosition.TOP_RIGHT_INSIDE.equals(position)) {
      // layout label in the top right corner
      x = ownerBox.getX() + (ownerBox.getWidth() - labelSize.getX()) - getDistance();
      y = ownerBox.getY() + getDistance();
    } else if (LabelPosition.BOTTOM_LEFT_INSIDE.equals(position)) {
      // layout label in the bottom left corner
      x = ownerBox.getX() + getDistance();
      y = ownerBox.getY() + (ownerBox.getHeight() - labelSize.getY()) - getDistance();
    } else if (LabelPosition.BOTTOM_RIGHT_INSIDE.equals(position)) {
      // layout label in the bottom right corner
      x = ownerBox.getX() + (ownerBox.getWidth() - labelSize.getX()) - getDistance();
      y = ownerBox.getY() + (ownerBox.getHeight() - labelSize.getY()) - getDistance();
    } else if (LabelPosition.TOP.equals(position)) {
      // layout label above the owner
      x = ownerBox.getX() + (ownerBox.getWidth() - labelSize.getX()) / 2;
      y = ownerBox.getY() - labelSize.getY() - getDistance();
    } else if (LabelPosition.TOP_LEFT.equals(position)) {
      // The four outer corner positions shift only horizontally by the distance. Vertically the
      // label sits flush against the owner's top or bottom edge.
      x = ownerBox.getX() - labelSize.getX() - getDistance();
      y = ownerBox.getY() - labelSize.getY();
    } else if (LabelPosition.TOP_RIGHT.equals(position)) {
      x = ownerBox.getX() + ownerBox.getWidth() + getDistance();
      y = ownerBox.getY() - labelSize.getY();
    } else if (LabelPosition.RIGHT.equals(position)) {
      // layout label right of the owner
      x = ownerBox.getX() + ownerBox.getWidth() + getDistance();
      y = ownerBox.getY() + (ownerBox.getHeight() - labelSize.getY()) / 2;
    } else if (LabelPosition.LEFT.equals(position)) {
      // layout label left of the owner
      x = ownerBox.getX() - labelSize.getX() - getDistance();
      y = ownerBox.getY() + (ownerBox.getHeight() - labelSize.getY()) / 2;
    } else if (LabelPosition.BOTTOM.equals(position)) {
      // layout label below the owner
      x = ownerBox.getX() + (ownerBox.getWidth() - labelSize.getX()) / 2;
      y = ownerBox.getY() + ownerBox.getHeight() + getDistance();
    } else if (LabelPosition.BOTTOM_LEFT.equals(position)) {
      x = ownerBox.getX() - labelSize.getX() - getDistance();
      y = ownerBox.getY() + ownerBox.getHeight();
    } else if (LabelPosition.BOTTOM_RIGHT.equals(position)) {
      x = ownerBox.getX() + ownerBox.getWidth() + getDistance();
      y = ownerBox.getY() + ownerBox.getHeight();
    } else {
      // Only the seventeen values listed in allPositions are handled here; any other position
      // throws.
      throw new IllegalArgumentException();
    }
    // the anchor is the lower left corner, the up vector points to negative y
    return new OrientedRectangle(x,
                                 y + labelSize.getY(),
                                 labelSize.getX(), labelSize.getY(),
                                 0, -1);
  }

}
