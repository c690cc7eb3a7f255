package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.Side2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A view of a subtree shape ({@link Flags.Cursor2}) in the coordinates of a subtree placer: the
 * shape seen through the inverse of the placer's {@link AbstractNodePlacer.Transform}, so that the
 * children lie below the root. Moves and outlines given here in the placer's coordinates go to the
 * shape in the tree's coordinates. Borders: top and bottom are y over x, left and right x over y
 * (see {@link Interval}).
 * <p>
 * The bounds of a root also collect the connectors of the edges to its children
 * ({@link LayoutInfo.EdgeInfo}) and the way of its own edge to the parent
 * ({@link LayoutInfo.NodeInfo}); they are drawn by {@link #finish()}.
 */
final class NodeBounds {

  private final AbstractNodePlacer.Transform transform;
  private final Flags.Cursor2 shape;
  /** Local borders read from the shape, by {@link Side2} ordinal; null until read. */
  private final Interval[] borders = new Interval[4];
  private final List<LayoutInfo.EdgeInfo> edges = new ArrayList<>();
  private final List<LayoutInfo.NodeInfo> nodeInfos = new ArrayList<>();
  /** The range covered along the bus, null until set. */
  private Interval interval;
  /** The side of the root box at which the edges to the children leave it. */
  Side busSide = Side.DOWN;
  /** Whether all edges to the children share one bus line instead of each running at half its gap. */
  boolean busAligned;
  /** The frame of a group standing as one node; unset until a box is added. */
  private final Frame frame = new Frame();

  NodeBounds(@Nullable AbstractNodePlacer.Transform transform, @Nonnull Flags.Cursor2 shape) {
    this.transform = transform != null ? transform : AbstractNodePlacer.Transform.IDENTITY;
    this.shape = shape;
  }

  // ---------------------------------------------------------------- coordinates

  @Nonnull
  Point toLocal(double x, double y) {
    return AbstractNodePlacer.transform(transform.inverse(), new Point(x, y));
  }

  @Nonnull
  Point toTree(double x, double y) {
    return AbstractNodePlacer.transform(transform, new Point(x, y));
  }

  @Nonnull
  private Rectangle toLocal(double x1, double y1, double x2, double y2) {
    Point a = toLocal(x1, y1);
    Point b = toLocal(x2, y2);
    return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
  }

  /** The shape this view shows. */
  @Nonnull
  Flags.Cursor2 toCursor() {
    return shape;
  }

  /** The box of the root node in local coordinates. */
  @Nonnull
  Rectangle getRootBox() {
    Flags.Cursor2.Extent e = shape.getExtent();
    return toLocal(e.getWest(), e.getNorth(), e.getEast(), e.getSouth());
  }

  /** The bounding box of the whole shape in local coordinates. */
  @Nonnull
  Rectangle getRect() {
    return toLocal(shape.getMinX(), shape.getMinY(), shape.getMaxX(), shape.getMaxY());
  }

  /** The height of the root box in local coordinates. */
  double rootHeight() {
    return getRootBox().height;
  }

  double getMinY() {
    return getRect().y;
  }

  double getMaxY() {
    Rectangle r = getRect();
    return r.y + r.height;
  }

  /** Same as {@link #getMaxY()}: the lowest point of the shape. */
  double getUpper() {
    return getMaxY();
  }

  /** The local x of the shape's port, where the connector to the parent runs. */
  double getAnchorX() {
    return toLocal(shape.getPortX(), shape.getPortY()).x;
  }

  /** The local y of the shape's port. */
  double getAnchorY() {
    return toLocal(shape.getPortX(), shape.getPortY()).y;
  }

  /** Same as {@link #getAnchorX()}. */
  double getLower() {
    return getAnchorX();
  }

  /** The middle of the given side of the root box, in local coordinates. */
  @Nonnull
  Point getConnectionPoint(@Nonnull Side side) {
    Rectangle r = getRootBox();
    switch (side) {
      case UP:
        return new Point(r.x + r.width * 0.5, r.y);
      case LEFT:
        return new Point(r.x, r.y + r.height * 0.5);
      case RIGHT:
        return new Point(r.x + r.width, r.y + r.height * 0.5);
      default:
        return new Point(r.x + r.width * 0.5, r.y + r.height);
    }
  }

  // ---------------------------------------------------------------- borders

  /**
   * The local border of the given side. The transform maps each local axis to a tree axis, maybe
   * reversed; a local border is the matching tree border, its domain mirrored where the other
   * axis is reversed and its values negated where its own axis is.
   */
  @Nonnull
  private Interval border(int side) {
    if (borders[side] == null) {
      AbstractNodePlacer.Transform inv = transform.inverse();
      Point ex = AbstractNodePlacer.transform(inv, new Point(1, 0));
      Point ey = AbstractNodePlacer.transform(inv, new Point(0, 1));
      // local u = ex.x * x + ey.x * y, local v = ex.y * x + ey.y * y
      boolean vertical = side == Side2.TOP.ordinal() || side == Side2.BOTTOM.ordinal();
      boolean min = side == Side2.TOP.ordinal() || side == Side2.LEFT.ordinal();
      // the value axis of the border (v for top/bottom, u for left/right) as a tree axis
      double valueFromX = vertical ? ex.y : ex.x;
      double valueFromY = vertical ? ey.y : ey.x;
      double domainFromX = vertical ? ex.x : ex.y;
      double domainFromY = vertical ? ey.x : ey.y;
      Interval tree;
      boolean negate;
      boolean mirror;
      if (valueFromY != 0) {
        negate = valueFromY < 0;
        tree = shape.getBorder(min != negate ? Side2.TOP : Side2.BOTTOM);
        mirror = domainFromX < 0;
      } else {
        negate = valueFromX < 0;
        tree = shape.getBorder(min != negate ? Side2.LEFT : Side2.RIGHT);
        mirror = domainFromY < 0;
      }
      borders[side] = tree.copy(mirror, negate);
    }
    return borders[side];
  }

  /** A copy of the local border of the given side. */
  @Nonnull
  Interval getEdgeValue(@Nonnull Side2 side) {
    return border(side.ordinal()).copy(false, false);
  }

  /** Forgets the borders read so far; they are read again from the shape when needed. */
  void clear() {
    for (int i = 0; i < borders.length; i++) {
      borders[i] = null;
    }
  }

  /** Same as {@link #clear()}: after children or connectors joined the shape. */
  void normalize() {
    clear();
  }

  /** Same as {@link #clear()}. */
  void update() {
    clear();
  }

  /**
   * Moves the shape so that its root box lies with its top at 0 and its center at 0, the origin
   * of the placer's coordinates.
   */
  void reset() {
    Rectangle r = getRootBox();
    translate(-(r.x + r.width * 0.5), -r.y);
  }

  // ---------------------------------------------------------------- moves

  /** Moves the shape (and all shapes merged into it) by a local distance. */
  void translate(double dx, double dy) {
    Point d = toTree(dx, dy);
    shape.translate(d.x, d.y);
    clear();
  }

  void translateX(double dx) {
    translate(dx, 0);
  }

  void translateY(double dy) {
    translate(0, dy);
  }

  /** Moves the shape back along the x-axis by the given amount. */
  void setPosition(double amount) {
    if (Math.abs(amount) < Double.MAX_VALUE * 0.5) {
      translateX(-amount);
    }
  }

  /** Moves the shape back along the y-axis (up) by the given amount. */
  void moveToY(double amount) {
    if (Math.abs(amount) < Double.MAX_VALUE * 0.5) {
      translateY(-amount);
    }
  }

  /**
   * Moves the shape along the y-axis so that its top border lies <code>distance</code> below the
   * profile (y over x), where both are defined; with <code>pushOnly</code> the shape only moves
   * down, if it is closer than that.
   */
  void attach(@Nonnull Interval profile, double distance, boolean pushOnly) {
    double gap = profile.distanceTo(border(Side2.TOP.ordinal()));
    if (gap == Double.MAX_VALUE) {
      return;
    }
    double dy = distance - gap;
    if (!pushOnly || dy > 0) {
      translateY(dy);
    }
  }

  /** Same as {@link #attach(Interval, double, boolean)}. */
  void constrain(@Nonnull Interval profile, double distance, boolean pushOnly) {
    attach(profile, distance, pushOnly);
  }

  /**
   * The profile becomes the line <code>distance</code> below this shape, over the whole x-axis:
   * shapes placed against it stay below this one.
   */
  void attach(@Nonnull Interval profile, double distance) {
    profile.reset(-Double.MAX_VALUE, Double.MAX_VALUE, getMaxY() + distance);
  }

  /**
   * Moves the shape along the x-axis so that its left border lies <code>distance</code> right of
   * the profile (x over y), where both are defined.
   */
  void limit(@Nonnull Interval profile, double distance) {
    double gap = profile.distanceTo(border(Side2.LEFT.ordinal()));
    if (gap != Double.MAX_VALUE) {
      translateX(distance - gap);
    }
  }

  /** Same as {@link #limit}. */
  void snapAfter(@Nonnull Interval profile, double distance) {
    limit(profile, distance);
  }

  /**
   * Moves the shape along the x-axis so that its right border lies <code>distance</code> left of
   * the profile (x over y), where both are defined.
   */
  void snapBefore(@Nonnull Interval profile, double distance) {
    double gap = border(Side2.RIGHT.ordinal()).distanceTo(profile);
    if (gap != Double.MAX_VALUE) {
      translateX(gap - distance);
    }
  }

  /**
   * The distance from the profile to the border of the given side: for up and left the border
   * minus the profile, for down and right the profile minus the border (smallest where both are
   * defined).
   */
  double distance(@Nonnull Side side, @Nonnull Interval profile) {
    switch (side) {
      case UP:
        return profile.distanceTo(border(Side2.TOP.ordinal()));
      case DOWN:
        return border(Side2.BOTTOM.ordinal()).distanceTo(profile);
      case LEFT:
        return profile.distanceTo(border(Side2.LEFT.ordinal()));
      default:
        return border(Side2.RIGHT.ordinal()).distanceTo(profile);
    }
  }

  // ---------------------------------------------------------------- profiles

  /** The profile (x over y) takes in the right border of the shape: later shapes keep right of it. */
  void intersect(@Nonnull Interval profile) {
    profile.merge(border(Side2.RIGHT.ordinal()));
  }

  /** Same as {@link #intersect}. */
  void addTo(@Nonnull Interval profile) {
    intersect(profile);
  }

  /** The profile (y over x) takes in the bottom border of the shape: later shapes keep below it. */
  void updateProfile(@Nonnull Interval profile) {
    profile.merge(border(Side2.BOTTOM.ordinal()));
  }

  /**
   * The outline of the shape takes in the line x = the profile's smallest value beside it: the
   * shape then covers the space from that line to its left border.
   */
  void unite(@Nonnull Interval profile) {
    double x = profile.getMin();
    if (Math.abs(x) >= Double.MAX_VALUE * 0.5) {
      return;
    }
    Rectangle r = getRect();
    addSegment(x, r.y, x, r.y + r.height);
  }

  /** Adds a local segment to the outline of the shape. */
  void addSegment(double x1, double y1, double x2, double y2) {
    Point a = toTree(x1, y1);
    Point b = toTree(x2, y2);
    shape.addSegment(a.x, a.y, b.x, b.y);
    clear();
  }

  /** Makes the local rectangle part of the outline of the shape. */
  void setRect(double x, double y, double width, double height) {
    addSegment(x, y, x + width, y);
    addSegment(x + width, y, x + width, y + height);
    addSegment(x, y + height, x + width, y + height);
    addSegment(x, y, x, y + height);
  }

  /** A side of the outline, to which segments can be added. */
  @Nonnull
  Border border(@Nonnull Side2 side) {
    return new Border(side);
  }

  /** A side of the outline of these bounds. */
  final class Border {
    private final Side2 side;

    private Border(Side2 side) {
      this.side = side;
    }

    /**
     * Adds the part [from, to] of the line at <code>value</code> to this side: for left and right
     * a vertical line x = value, for top and bottom a horizontal line y = value.
     */
    void setSegment(double from, double to, double value) {
      if (side == Side2.LEFT || side == Side2.RIGHT) {
        addSegment(value, from, value, to);
      } else {
        addSegment(from, value, to, value);
      }
    }

    /** Shifts the local border of this side along its domain (x for top and bottom, y for left and right). */
    void setStart(double delta) {
      border(side.ordinal()).shiftStart(delta);
    }

    /** Shifts the values of the local border of this side (y for top and bottom, x for left and right). */
    void setEnd(double delta) {
      border(side.ordinal()).shiftOffset(delta);
    }
  }

  /** Same as {@link #border(Side2)}. */
  @Nonnull
  Border side(@Nonnull Side2 side) {
    return border(side);
  }

  // ---------------------------------------------------------------- frame

  /**
   * The frame of a group that stands in the tree as one node: a local rectangle that takes in the
   * boxes of the group's members. It is kept apart from the outline until {@link #resolve()}.
   */
  final class Frame {
    private double x;
    private double y;
    private double width = -1;
    private double height = -1;

    /** Takes in the box at x with the given width and at y with the given height. */
    void set(double x, double width, double y, double height) {
      if (this.width < 0 || this.height < 0) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return;
      }
      double maxX = Math.max(this.x + this.width, x + width);
      double maxY = Math.max(this.y + this.height, y + height);
      this.x = Math.min(this.x, x);
      this.y = Math.min(this.y, y);
      this.width = maxX - this.x;
      this.height = maxY - this.y;
    }

    /** Moves the frame. */
    void setOffset(double dx, double dy) {
      x += dx;
      y += dy;
    }

    /** Makes the frame the box between the given sides. */
    void setRect(double north, double east, double south, double west) {
      Rectangle r = toLocal(west, north, east, south);
      x = r.x;
      y = r.y;
      width = r.width;
      height = r.height;
    }

    boolean isSet() {
      return width >= 0 && height >= 0;
    }

    @Nonnull
    Rectangle toRectangle() {
      return new Rectangle(x, y, width, height);
    }
  }

  @Nonnull
  Frame getFrame() {
    return frame;
  }

  /** The frame where one is set, else the bounding box of the whole shape; in local coordinates. */
  @Nonnull
  Rectangle getRectangle() {
    return frame.isSet() ? frame.toRectangle() : getRect();
  }

  /** Moves the frame so that its top left corner lies at the given local point. */
  void setCorner(double x, double y) {
    if (frame.isSet()) {
      frame.setOffset(x - frame.x, y - frame.y);
    }
  }

  /** Makes the frame part of the outline of the shape. */
  void resolve() {
    if (frame.isSet()) {
      setRect(frame.x, frame.y, frame.width, frame.height);
    }
  }

  /** The length of the frame (else of the shape) along the local y-axis, the direction of the flow. */
  double getSpan() {
    return getRectangle().height;
  }

  /** The shape with everything these bounds added to it. */
  @Nonnull
  Flags.Cursor2 toPlacement() {
    return toCursor();
  }

  /** The box of the root node, in the tree's coordinates. */
  @Nonnull
  Flags.Cursor2.Extent getExtent() {
    return shape.getExtent();
  }

  /** The local y of the top of the root box. */
  double getY() {
    return getRootBox().y;
  }

  /** The local x of the center of the root box. */
  double getCenterX() {
    Rectangle r = getRootBox();
    return r.x + r.width * 0.5;
  }

  /** Same as {@link #getMinY()}: the highest point of the shape. */
  double getTop() {
    return getMinY();
  }

  /** Same as {@link #getMaxY()}. */
  double getBottom() {
    return getMaxY();
  }

  // ---------------------------------------------------------------- joining

  /** Takes the other shape in: it moves with this one from now on; its connectors come along. */
  void merge(@Nonnull NodeBounds other) {
    if (other == this) {
      return;
    }
    shape.merge(other.shape);
    for (LayoutInfo.EdgeInfo e : other.edges) {
      if (!edges.contains(e)) {
        edges.add(e);
      }
    }
    other.edges.clear();
    clear();
  }

  /** Same as {@link #merge}. */
  void include(@Nonnull NodeBounds other) {
    merge(other);
  }

  /** Same as {@link #merge}. */
  void add(@Nonnull NodeBounds other) {
    merge(other);
  }

  /** Same as {@link #merge}. */
  void addChild(@Nonnull NodeBounds other) {
    merge(other);
  }

  /** The range along the bus: its start, or the root's port where none is set. */
  double getMin() {
    return interval != null ? interval.getStart() : getAnchorX();
  }

  /** The range along the bus: its end, or the root's port where none is set. */
  double getMax() {
    return interval != null ? -interval.copy(true, false).getStart() : getAnchorX();
  }

  /** Sets the range along the bus that the edges to the children cover (the profile's domain). */
  void setInterval(@Nonnull Interval interval) {
    this.interval = interval;
  }

  /** Places the root over its children by the alignment. */
  void align(@Nonnull RootAlignment alignment) {
    alignment.apply(this, busSide, 0);
  }

  // ---------------------------------------------------------------- connectors

  void addPending(@Nonnull LayoutInfo.EdgeInfo edge) {
    if (!edges.contains(edge)) {
      edges.add(edge);
    }
  }

  void addPending(@Nonnull LayoutInfo.NodeInfo info) {
    if (!nodeInfos.contains(info)) {
      nodeInfos.add(info);
    }
  }

  void removePending(@Nonnull LayoutInfo.NodeInfo info) {
    nodeInfos.remove(info);
  }

  /** The bounds of the children whose connectors wait to join this root. */
  @Nonnull
  List<NodeBounds> getPendingChildren() {
    List<NodeBounds> result = new ArrayList<>();
    for (LayoutInfo.EdgeInfo e : edges) {
      result.add(e.getChild());
    }
    return result;
  }

  /** The top of the highest child waiting to join, or the bottom of the root box if there is none. */
  double getChildrenTop() {
    double top = Double.MAX_VALUE;
    for (LayoutInfo.EdgeInfo e : edges) {
      top = Math.min(top, e.getChild().getMinY());
    }
    if (top == Double.MAX_VALUE) {
      Rectangle r = getRootBox();
      return r.y + r.height;
    }
    return top;
  }

  /** Draws the connectors waiting here, with the root where it is now. */
  void finish() {
    List<LayoutInfo.EdgeInfo> todo = new ArrayList<>(edges);
    double childrenTop = getChildrenTop();
    edges.clear();
    for (LayoutInfo.EdgeInfo e : todo) {
      e.draw(this, childrenTop);
    }
    List<LayoutInfo.NodeInfo> infos = new ArrayList<>(nodeInfos);
    nodeInfos.clear();
    for (LayoutInfo.NodeInfo info : infos) {
      info.draw();
    }
    clear();
  }
}
