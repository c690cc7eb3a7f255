package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stage that aligns the nodes on a grid after its core layout: each node is moved so that its
 * snap point lies on the nearest grid point. The snap point is the node's top left corner plus the
 * offset given for the node under {@link #SNAP_MODE_KEY}, or the node's center where there is none.
 */
public class GridLayouter extends AbstractLayouter {

  /** The offset of each node's snap point from its top left corner. */
  public static final NamedKey<PointLike> SNAP_MODE_KEY = LayoutDataKeys.snapOffset;

  private double gridSpacing = 10;

  public GridLayouter() {
    super(null);
  }

  public GridLayouter(@Nullable LayoutContext coreLayouter) {
    super(coreLayouter);
  }

  /** The distance between two grid lines. */
  public double getGridSpacing() {
    return gridSpacing;
  }

  public void setGridSpacing(double gridSpacing) {
    if (gridSpacing <= 0) {
      throw new IllegalArgumentException("Grid spacing must be positive: " + gridSpacing);
    }
    this.gridSpacing = gridSpacing;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    Cache<Node, PointLike> offsets = graph.getDataRegistry().get(SNAP_MODE_KEY);
    for (Node node : graph.getNodes()) {
      BoundsRect layout = node.getLayout();
      PointLike offset = offsets != null ? offsets.get2(node) : null;
      double px = layout.getX() + (offset != null ? offset.getX() : layout.getWidth() / 2);
      double py = layout.getY() + (offset != null ? offset.getY() : layout.getHeight() / 2);
      double dx = Math.round(px / gridSpacing) * gridSpacing - px;
      double dy = Math.round(py / gridSpacing) * gridSpacing - py;
      if (dx != 0 || dy != 0) {
        layout.setLocation(layout.getX() + dx, layout.getY() + dy);
      }
    }
  }
}
