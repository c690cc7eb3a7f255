package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Rectangle;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * How a subtree placer puts a root over its children, in the placer's coordinates: centered over
 * the ports of the children, or flush with the leading (left) or trailing (right) end of them.
 */
enum RootAlignment {
  CENTER,
  LEADING,
  TRAILING;

  /** The alignment a placer starts with. */
  static final RootAlignment STANDARD = CENTER;
  /** The alignment of the guarded variant of a placer. */
  static final RootAlignment DEFAULT = CENTER;

  /** The root alignment of the given alignment of the children. */
  @Nonnull
  static RootAlignment modeOf(@Nonnull Alignment alignment) {
    switch (alignment) {
      case LEADING:
      case LEFT:
        return LEADING;
      case TRAILING:
      case RIGHT:
        return TRAILING;
      default:
        return CENTER;
    }
  }

  /**
   * Moves the root of the bounds over the children whose connectors wait to join it, and lifts it
   * where it is closer than <code>distance</code> to the highest child. The edges to the children
   * leave the root at <code>bendSide</code>.
   */
  void apply(@Nonnull NodeBounds root, @Nonnull Side bendSide, double distance) {
    apply(root, bendSide, distance, root.busAligned, Flags.FLAG);
  }

  /**
   * As {@link #apply(NodeBounds, Side, double)}; <code>busAligned</code> makes all edges share
   * one bus line; the marker bits <code>flag</code> are those of the placer that asks.
   */
  void apply(@Nonnull NodeBounds root, @Nonnull Side bendSide, double distance, boolean busAligned, int flag) {
    root.busSide = bendSide;
    root.busAligned = busAligned;
    List<NodeBounds> children = root.getPendingChildren();
    if (children.isEmpty()) {
      return;
    }
    Rectangle box = root.getRootBox();
    double center = centerOver(children, box.width);
    double dy = Math.min(0, root.getChildrenTop() - distance - (box.y + box.height));
    root.translate(center - (box.x + box.width * 0.5), dy);
  }

  /**
   * The x of the center of a root <code>rootWidth</code> wide that stands over the children with
   * this alignment, in the placer's coordinates.
   */
  double centerOver(@Nonnull List<NodeBounds> children, double rootWidth) {
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double minPort = Double.MAX_VALUE;
    double maxPort = -Double.MAX_VALUE;
    for (NodeBounds child : children) {
      Rectangle r = child.getRect();
      minX = Math.min(minX, r.x);
      maxX = Math.max(maxX, r.x + r.width);
      minPort = Math.min(minPort, child.getAnchorX());
      maxPort = Math.max(maxPort, child.getAnchorX());
    }
    switch (this) {
      case LEADING:
        return minX + rootWidth * 0.5;
      case TRAILING:
        return maxX - rootWidth * 0.5;
      default:
        return (minPort + maxPort) * 0.5;
    }
  }
}
