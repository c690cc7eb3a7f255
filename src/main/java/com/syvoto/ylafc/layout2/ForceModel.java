package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.GraphHelper;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The snap-constraint model of {@link SnapBase}: the constraint solver of {@link RoutingStyle2}
 * over the wrappers of one chain, with the snap lines and spacings added as constraints. After the
 * solver has run, each expandable group item with children is expanded to hold them.
 */
class ForceModel extends RoutingStyle2 {
  @Nullable
  private final GraphHelper context;
  private boolean enabled;

  ForceModel(@Nonnull List<? extends LayoutNode> nodes, @Nullable GraphHelper context) {
    super(nodes);
    this.context = context;
  }

  /** A model that is not enabled leaves every node where it is. */
  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  boolean isEnabled() {
    return enabled;
  }

  /**
   * Every node of {@code nodes} comes at least {@code spacing} before each node of
   * {@code following} in the direction.
   */
  void addNode(@Nonnull List<? extends LayoutNode> nodes, @Nonnull List<? extends LayoutNode> following,
               @Nonnull Direction2 direction, double spacing) {
    addOrdering(nodes, following, direction, spacing);
  }

  @Override
  public void run(@Nullable LayoutCallback callback) {
    if (!enabled || context != null && context.isCancelled()) {
      return;
    }
    super.run(callback);
    for (LayoutNode node : getNodes()) {
      if (node instanceof GroupNode && ((GroupNode) node).isExpandable() && !node.getChildren().isEmpty()) {
        fitAround((GroupNode) node);
      }
    }
  }

  /**
   * Expands the bounds of the group so that they hold the box of its children, grown by its
   * insets; a group that holds them already keeps its bounds.
   */
  private static void fitAround(GroupNode group) {
    InsetsD insets = group.getInsets();
    Rectangle bounds = group.getPosition();
    double minX = bounds.x;
    double minY = bounds.y;
    double maxX = bounds.x + bounds.width;
    double maxY = bounds.y + bounds.height;
    for (LayoutNode child : group.getChildren()) {
      Rectangle r = child.getPosition();
      minX = Math.min(minX, r.x - insets.left);
      minY = Math.min(minY, r.y - insets.top);
      maxX = Math.max(maxX, r.x + r.width + insets.right);
      maxY = Math.max(maxY, r.y + r.height + insets.bottom);
    }
    if (minX != bounds.x || minY != bounds.y || maxX != bounds.x + bounds.width || maxY != bounds.y + bounds.height) {
      group.setPosition(new Rectangle(minX, minY, maxX - minX, maxY - minY));
    }
  }
}
