/*
 * Places the labels of one edge around its owner node. LabelPartition sorts the labels into
 * centered, positive and negative lists, using the side, flip flags and dirty state of the
 * enclosing model. PlacerSelector then lazily runs one placer (horizontal for TOP and BOTTOM, left
 * for LEFT, right otherwise) to get each label's offset and a bounding size, and keeps that result
 * until a label, side or partition change resets it. setLocation moves every label to the given
 * corner plus its offset, relative to the owner's location, and commit pushes the label state
 * through the visitor and deactivates the model.
 */
package com.syvoto.ylafc.routing3;

import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ElementIterable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

final class LabelPlacementModel {

  private LabelPartition partition;

  /**
   * placeLabels fills offsets and bounds for one partition; the extent fields, taken from bounds,
   * tell how far the labels reach before and after the origin along the placer's axis.
   */
  private static abstract class PlacerBase {
    protected Rectangle bounds = new Rectangle();
    protected final ValueMap2<ChildNode, Point> offsets;
    protected double startExtent;
    protected double endExtent;
    /**
     * Width of the central gap: half of it separates the negative and positive columns from the
     * origin.
     */
    protected final double extent;

    public PlacerBase(double extent) {
      this.offsets = ValueMaps.withDefault(Point.class, new Point());
      this.extent = extent;
    }

    @Nonnull
    public final SizeD getBounds() {
      return bounds.getSize();
    }

    @Nonnull
    public final Point getLabelOffset(ChildNode node) {
      return offsets.get2(node);
    }

    public final double getStartExtent() {
      return startExtent;
    }

    public final double getEndExtent() {
      return endExtent;
    }

    abstract void placeLabels(LabelPartition partition);
  }

  /**
   * Stacks labels downward: centered labels centered on x = 0, then negative labels right-aligned
   * left of the gap and positive labels left-aligned right of it, with both columns starting below
   * the last centered label.
   */
  private static class HorizontalPlacer extends PlacerBase {
    public HorizontalPlacer(double extent) {
      super(extent);
    }

    @Override
    void placeLabels(LabelPartition partition) {
      double positiveY;
      double positiveX;
      double smallestX;
      Point offset;
      double largestX;
      smallestX = positiveY = 0.0;
      // With extent 10, s is 5, so the bounds span x from -5 to 5 even when there are no labels.
      double s = 0.5 * extent;
      largestX = -s;
      positiveX = s;
      for (ChildNode model : partition.getCenteredLabels()) {
        // A centered label of width 4 and height 2 gets offset (-2, 0) and moves the next row down
        // to y = 5, that is 2 plus LABEL_SPACING.
        double x = -model.getWidth() / 2.0 + positiveY;
        offset = new Point(x, smallestX);
        largestX = Math.min(largestX, x);
        positiveX = Math.max(positiveX, x + model.getWidth());
        offsets.put2(model, offset);
        smallestX += model.getHeight() + LABEL_SPACING;
      }
      // negative and positive labels are stacked in two columns below the centered ones
      double smallPlacementX = smallestX;
      for (ChildNode model : partition.getNegativeLabels()) {
        // Right-aligned against the gap: width 6 and extra space 1 with s = 5 give x = -12.
        double x2 = positiveY - model.getWidth() - LabelPlacementModel.getExtraSpace(model) - s;
        offset = new Point(x2, smallestX);
        largestX = Math.min(largestX, x2);
        offsets.put2(model, offset);
        smallestX += model.getHeight() + LABEL_SPACING;
      }
      double cy = smallPlacementX;
      for (ChildNode model : partition.getPositiveLabels()) {
        // The left edge sits at s plus extra space, so with s = 5 and no extra space x is 5, and a
        // width of 3 pushes the right edge to 8.
        double x3 = positiveY + LabelPlacementModel.getExtraSpace(model) + s;
        offset = new Point(x3, cy);
        positiveX = Math.max(positiveX, x3 + model.getWidth());
        offsets.put2(model, offset);
        cy += model.getHeight() + LABEL_SPACING;
      }
      // The taller column sets the height, and the spacing added after its last label is taken
      // off.
      smallestX = Math.max(smallestX, cy);
      smallestX -= LABEL_SPACING;
      bounds = new Rectangle(
          largestX - ZERO_RECT.left,
          -ZERO_RECT.top,
          positiveX - largestX + ZERO_RECT.left + ZERO_RECT.right,
          smallestX += ZERO_RECT.bottom);
      // With the example numbers and before the ZERO_RECT insets, x runs from -12 to 8, giving a
      // start extent of 12 and an end extent of 8.
      startExtent = Math.abs(bounds.x);
      endExtent = bounds.x + bounds.width;
      // make the offsets relative to the top left corner of the bounds
      double sx = bounds.x;
      double sy = bounds.y;
      for (ChildNode model : partition) {
        offset = offsets.get2(model);
        offsets.put2(model, new Point(offset.x - sx, offset.y - sy));
      }
    }
  }

  /**
   * Works like HorizontalPlacer with the axes swapped: labels run in rows along x, centered ones
   * centered on y = 0, and the two side lists sit on either side of the gap in y.
   */
  private static class VerticalPlacer extends PlacerBase {
    private final boolean leftSide;
    private final boolean mirroredSide;

    public VerticalPlacer(double extent, boolean leftSide, boolean mirroredSide) {
      super(extent);
      this.leftSide = leftSide;
      this.mirroredSide = mirroredSide;
    }

    /**
     * True for the left placer when not mirrored and for the right placer when mirrored; this
     * decides which list goes on the y ≥ s side.
     */
    private boolean isOuterSide() {
      return leftSide != mirroredSide;
    }

    @Override
    void placeLabels(LabelPartition partition) {
      double positiveX;
      double positiveY;
      double smallestY;
      double largestY;
      Point offset;
      largestY = positiveY = 0.0;
      double s = 0.5 * extent;
      smallestY = -s;
      positiveX = s;
      for (ChildNode model : partition.getCenteredLabels()) {
        double y = -model.getHeight() / 2.0 + largestY;
        offset = new Point(positiveY, y);
        smallestY = Math.min(smallestY, y);
        // Here positiveX tracks the largest bottom edge in y, not an x value.
        positiveX = Math.max(positiveX, y + model.getHeight());
        offsets.put2(model, offset);
        positiveY += model.getWidth() + LABEL_SPACING;
      }
      // Both side rows start right after the centered labels: small labels begin at cx, while big
      // labels continue from positiveY.
      double cx = positiveY;
      // "big" labels are placed after the center line, "small" ones before it
      NodeList<ChildNode> big = isOuterSide() ? partition.getNegativeLabels() : partition.getPositiveLabels();
      NodeList<ChildNode> small = isOuterSide() ? partition.getPositiveLabels() : partition.getNegativeLabels();
      for (ChildNode model : big) {
        // The top edge is at s plus extra space, so with s = 5 and spacing 2 it is 7.
        double x = largestY + LabelPlacementModel.getExtraSpace(model) + s;
        offset = new Point(positiveY, x);
        positiveX = Math.max(positiveX, x + model.getHeight());
        offsets.put2(model, offset);
        positiveY += model.getWidth() + LABEL_SPACING;
      }
      for (ChildNode model : small) {
        // The bottom edge is at -s minus extra space, so a label of height 4 with s = 5 and no
        // extra space starts at y = -9.
        double x2 = largestY - model.getHeight() - LabelPlacementModel.getExtraSpace(model) - s;
        offset = new Point(cx, x2);
        smallestY = Math.min(smallestY, x2);
        offsets.put2(model, offset);
        cx += model.getWidth() + LABEL_SPACING;
      }
      // The longer row sets the width, and the trailing spacing is taken off as in
      // HorizontalPlacer.
      cx = Math.max(cx, positiveY);
      cx -= LABEL_SPACING;
      bounds = new Rectangle(-ZERO_RECT.left, smallestY - ZERO_RECT.top,
          cx + ZERO_RECT.right, positiveX - smallestY + ZERO_RECT.top + ZERO_RECT.bottom);
      startExtent = Math.abs(bounds.y);
      endExtent = bounds.y + bounds.height;
      // make the offsets relative to the top left corner of the bounds
      double sx = bounds.x;
      double sy = bounds.y;
      for (ChildNode model : partition) {
        offset = offsets.get2(model);
        offsets.put2(model, new Point(offset.x - sx, offset.y - sy));
      }
    }
  }

  /**
   * Gap between consecutive labels in a row or column; it is also subtracted once after the last
   * label.
   */
  private final static double LABEL_SPACING = 3;
  private final static InsetsD ZERO_RECT = InsetsD.ofSides(0.0, 0.0, 0.0, 0.0);

  private final boolean mirrored;
  private final Graph graph;
  private final Edge edge;
  private final Node owner;
  /**
   * Side passed to the visitor for every label, or its opposite for flipped labels; LabelPartition
   * also reads it while dirty.
   */
  private Direction3 side;
  private Side2 position = Side2.TOP;
  private double originX;
  private double originY;
  private Point offset = new Point();
  private final PlacerSelector placers;
  private final LabelVisitor updater;
  /**
   * Per-label flip flag, read by LabelPartition.addLabel and by setSide.
   */
  private final ValueMap2<ChildNode, Boolean> flipped;
  private boolean active = true;
  /**
   * Set only by invalidate and never cleared in this class; once it is set, a non-vertical side
   * makes LabelPartition sort labels by the negative flag alone.
   */
  private boolean dirty;
  private boolean applied;

  LabelPlacementModel(ChildNode label, Node owner, Edge edge, Graph graph,
                      GraphItemContext context, boolean mirrored) {
    this.graph = graph;
    this.owner = owner;
    this.edge = edge;
    this.mirrored = mirrored;
    this.updater = ForceSource.getLabelVisitor(graph);
    EdgeLayoutData model = context.requireEdgeContext(edge);
    // The partition is upward exactly when the computed side is UP.
    this.side = computeSide(edge, model, mirrored);
    partition = new LabelPartition(this, side == Direction3.UP);
    placers = new PlacerSelector(this, model);
    flipped = ValueMaps.withDefault(Boolean.class, false);
    // The label is added only after flipped exists, because addLabel reads the flip map through
    // the partition.
    if (label != null) {
      addLabel(label);
    }
  }

  @Nonnull
  private static Direction3 computeSide(Edge edge, EdgeLayoutData model, boolean mirrored) {
    if (!edge.isDirected()) {
      return model.isBent() ? Direction3.UP : Direction3.DOWN;
    }
    if (mirrored) {
      return (model.getSourceArrow() == null || !model.getSourceArrow().isUpwardAtSource()) ?
          Direction3.DOWN : Direction3.UP;
    }
    return (model.getTargetArrow() == null || !model.getTargetArrow().isUpwardAtTarget()) ?
        Direction3.DOWN : Direction3.UP;
  }

  public final boolean isUpward() {
    return this.partition.upward;
  }

  public final boolean isMirrored() {
    return mirrored;
  }

  public final Edge getEdge() {
    return edge;
  }

  public final Node getOwner() {
    return owner;
  }

  /**
   * Each of these getters may first run the placer for the current position if its result was
   * reset; this one returns the bounds' height and getBoundsTop returns the width.
   */
  public final double getBoundsRight() {
    return placers.getPlacer().getBounds().height;
  }

  public final double getBoundsTop() {
    return placers.getPlacer().getBounds().width;
  }

  public final double getStartExtent() {
    return placers.getPlacer().getStartExtent();
  }

  public final double getEndExtent() {
    return placers.getPlacer().getEndExtent();
  }

  @Nonnull
  public final Side2 getPosition() {
    return position;
  }

  public final void setPosition(@Nonnull Side2 position) {
    this.position = position;
  }

  /**
   * Only positive or negative labels get extra space, and a negative spacing is clamped to 0:
   * spacing -2 gives 0 and 4 gives 4.
   */
  static double getExtraSpace(ChildNode node) {
    LabelParameters data = node.getLabelParameters();
    if (data.isNegative() || data.isPositive()) {
      return Math.max(0, data.getSpacing());
    }
    return 0;
  }

  public final int getLabelCount() {
    return partition.size();
  }

  public final Iterable<ChildNode> getLabels() {
    return partition;
  }

  public final void addLabel(ChildNode child) {
    setLabelFlipped(child, false);
  }

  /**
   * The flag is stored before partition.addLabel because the partition reads it to pick a list. A
   * flipped label is updated with the opposite side, and the placers are reset so the next getter
   * recomputes the offsets.
   */
  public final void setLabelFlipped(ChildNode child, boolean flipper) {
    flipped.put2(child, flipper);
    updater.update(graph, child, flipper ? Directions.opposite(side) : side);
    placers.reset();
    partition.addLabel(child);
  }

  /**
   * With the owner at (100, 50), a call with (120, 60) stores origin (20, 10) and moves a label
   * with offset (2, 3) to (22, 13).
   */
  public final void setLocation(double x, double y) {
    // the origin is stored relative to the owner's location
    Point rel = getOwner().getLayout().getLocation();
    setOriginX(x - rel.x);
    setOriginY(y - rel.y);
    PlacerBase placer = placers.getPlacer();
    for (ChildNode label : partition) {
      Point cnOffset = placer.getLabelOffset(label);
      label.setLocation(x + cnOffset.x - rel.x, y + cnOffset.y - rel.y);
    }
  }

  public final double getOriginX() {
    return originX;
  }

  private final void setOriginX(double originX) {
    this.originX = originX;
  }

  public final double getOriginY() {
    return originY;
  }

  private final void setOriginY(double originY) {
    this.originY = originY;
  }

  @Nonnull
  public final Point getOffset() {
    return offset;
  }

  /**
   * Stored relative to the owner's current location, like the origin.
   */
  public final void setOffset(@Nonnull Point offset) {
    Point point = getOwner().getLayout().getLocation();
    this.offset = new Point(offset.x - point.x, offset.y - point.y);
  }

  /**
   * Marks the model applied after handing it to source.applyModel; nothing in this class clears
   * the flag.
   */
  public final void applyTo(ForceSource source){
    source.applyModel(getOwner(), this);
    setApplied(true);
  }

  public final boolean isApplied() {
    return applied;
  }

  private final void setApplied(boolean value) {
    applied = value;
  }

  /**
   * refresh runs first so labels are updated under the old side. The partition is then rebuilt
   * with the same upward flag, since addLabel reads the new side while dirty, and the placers are
   * reset.
   */
  public final void setSide(@Nonnull Direction3 side) {
    refresh();
    this.side = side;
    for (ChildNode label : partition) {
      boolean flip = flipped.get2(label);
      updater.update(graph, label, flip ? Directions.opposite(side) : side);
    }
    NodeList<ChildNode> old = partition.labels;
    this.partition = new LabelPartition(this, partition.upward);
    for (Node2<ChildNode> addr = old.firstCell(); addr != null; addr = addr.getNextLink()) {
      partition.addLabel(addr.getValue());
    }
    placers.reset();
  }

  public final void refresh() {
    for (ChildNode label : partition) {
      updater.update(graph, label);
    }
  }

  /**
   * A rebuild sorts every label again with the upward flag inverted.
   */
  public final void invalidate(boolean rebuild) {
    this.dirty = true;
    if (rebuild) {
      rebuildPartition();
    }
  }

  public final void commit() {
    for (ChildNode label : partition) {
      updater.update(label);
    }
    active = false;
  }

  public final boolean isActive() {
    return active;
  }

  private void rebuildPartition() {
    NodeList<ChildNode> old = partition.labels;
    this.partition = new LabelPartition(this, !partition.upward);
    for (Node2<ChildNode> addr = old.firstCell(); addr != null; addr = addr.getNextLink()) {
      partition.addLabel(addr.getValue());
    }
    placers.reset();
  }

  /**
   * Keeps every label in insertion order in labels, and each one also in exactly one of the three
   * lists that the placers iterate.
   */
  private static final class LabelPartition implements ElementIterable<ChildNode> {
    final boolean upward;
    final NodeList<ChildNode> labels;
    private final NodeList<ChildNode> centeredLabels;
    private final NodeList<ChildNode> positiveLabels;
    private final NodeList<ChildNode> negativeLabels;
    private final LabelPlacementModel owner;

    LabelPartition(LabelPlacementModel owner, boolean upward) {
      this.owner = owner;
      this.upward = upward;
      this.centeredLabels = new NodeList<>();
      this.positiveLabels = new NodeList<>();
      this.negativeLabels = new NodeList<>();
      this.labels = new NodeList<>();
    }

    public final NodeList<ChildNode> getCenteredLabels() {
      return centeredLabels;
    }

    public final NodeList<ChildNode> getPositiveLabels() {
      return positiveLabels;
    }

    public final NodeList<ChildNode> getNegativeLabels() {
      return negativeLabels;
    }

    @Override
    public final Iterator<ChildNode> iterator() {
      return labels.iterator();
    }

    public final void addLabel(ChildNode label) {
      this.labels.add(label);
      LabelParameters data = label.getLabelParameters();
      if (data.isCentered()) {
        getCenteredLabels().add(label);
        return;
      }
      // flipped labels go to the opposite side
      boolean flipped = owner.flipped.get2(label);
      // While dirty with a non-vertical side, a negative label goes to the positive list and any
      // other label to the negative list, each swapped when flipped.
      if (owner.dirty && !Directions.isVertical(owner.side)) {
        if (data.isNegative()) {
          (flipped ? getNegativeLabels() : getPositiveLabels()).add(label);
          return;
        }
        (flipped ? getPositiveLabels() : getNegativeLabels()).add(label);
        return;
      }
      // Otherwise upward decides: a negative label goes to the positive list when not upward and
      // to the negative list when upward, any other label the reverse, and flipping swaps the
      // result.
      if (data.isNegative() ^ upward) {
        (flipped ? getNegativeLabels() : getPositiveLabels()).add(label);
        return;
      }
      (flipped ? getPositiveLabels() : getNegativeLabels()).add(label);
    }

    public final int size() {
      return labels.size();
    }
  }

  /**
   * All three placers share one extent taken from the edge's source offset. Each has its own ready
   * flag, so switching position reuses a placement that is still valid.
   */
  private final static class PlacerSelector {
    private final LabelPlacementModel model;
    private final PlacerBase horizontalPlacer;
    private final PlacerBase leftPlacer;
    private final PlacerBase rightPlacer;
    private boolean horizontalReady;
    private boolean rightReady;
    private boolean leftReady;

    public PlacerSelector(LabelPlacementModel model, EdgeLayoutData edgeLayoutModel) {
      this.model = model;
      double extent = edgeLayoutModel.getSourceOffset();
      horizontalPlacer = new HorizontalPlacer(extent);
      leftPlacer = new VerticalPlacer(extent, true, model.isMirrored());
      rightPlacer = new VerticalPlacer(extent, false, model.isMirrored());
    }

    public final PlacerBase getPlacer() {
      // TOP and BOTTOM share the horizontal placer; any position other than LEFT falls through to
      // the right placer.
      if (model.getPosition() == Side2.TOP || model.getPosition() == Side2.BOTTOM) {
        if (!horizontalReady) {
          horizontalPlacer.placeLabels(model.partition);
          horizontalReady = true;
        }
        return horizontalPlacer;
      }
      if (model.getPosition() == Side2.LEFT) {
        if (!leftReady) {
          leftPlacer.placeLabels(model.partition);
          leftReady = true;
        }
        return leftPlacer;
      }
      if (!rightReady) {
        rightPlacer.placeLabels(model.partition);
        rightReady = true;
      }
      return rightPlacer;
    }

    /**
     * Called whenever the labels, side or partition change; placements are recomputed lazily on
     * the next getPlacer.
     */
    public final void reset() {
      horizontalReady = false;
      leftReady = false;
      rightReady = false;
    }
  }
}
