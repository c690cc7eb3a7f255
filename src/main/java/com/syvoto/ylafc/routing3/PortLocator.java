/*
 * Describes a regular node proxy for edge routing. The constructor hands the preferred axis and
 * layout column to the base proxy, then records the incremental mode and insets and marks the kind
 * as REGULAR. It also caches one Interval per corner index, built from the node bounds on first
 * request and readable later through peekCornerAnchor without passing bounds.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@ApiMarker
public final class PortLocator extends AbstractEdgeProxy {
  /**
   * Holds the four corner intervals, indexed 0 to 3; it stays null until obtainCornerAnchor first
   * runs.
   */
  private Interval[] cornerAnchors;

  /**
   * Creates a new {@link PortLocator}.
   *
   * @param preferredCtx Preferred context.
   * @param layout Layout.
   * @param incMode Incremental mode.
   * @param insets Insets.
   */
  @Deprecated
  @ApiMarker
  public PortLocator(final Axis preferredCtx, final PartitionGrid.Column layout, @Nonnull final IncrementalMode incMode,
                     @Nullable final InsetsD insets) {
    super(preferredCtx, layout);
    this.setMode(incMode);
    this.setInsets(insets);
    this.setKind(NodeType2.REGULAR);
  }

  /** The insets of the node; same as {@link #getStyle()}. */
  @Nullable
  public InsetsD getInsets() {
    return getStyle();
  }

  /**
   * Builds an interval from bounds only on the first call for an index, so later calls ignore
   * changed bounds. For bounds 100 by 40: index 0 gives (0, 100, 0), 1 gives (0, 40, 100), 2 gives
   * (0, 100, 40) and 3 gives (0, 40, 0). An index outside 0 to 3 throws
   * ArrayIndexOutOfBoundsException.
   */
  final Interval obtainCornerAnchor(final int cornerIndex, final BoundsRect bounds) {
    int debugFlags = GraphItemContext.debugFlags;
    this.cornerAnchors = this.cornerAnchors != null ? this.cornerAnchors : new Interval[4];
    if (this.cornerAnchors[cornerIndex] == null) {
      switch(cornerIndex) {
        case 0:
          this.cornerAnchors[cornerIndex] = new Interval(0.0, bounds.getWidth(), 0.0);
          if (debugFlags == 0) {
            return this.cornerAnchors[cornerIndex];
          }
        case 1:
          this.cornerAnchors[cornerIndex] = new Interval(0.0, bounds.getHeight(), bounds.getWidth());
          if (debugFlags == 0) {
            return this.cornerAnchors[cornerIndex];
          }
        case 2:
          this.cornerAnchors[cornerIndex] = new Interval(0.0, bounds.getWidth(), bounds.getHeight());
          if (debugFlags == 0) {
            return this.cornerAnchors[cornerIndex];
          }
        case 3:
          this.cornerAnchors[cornerIndex] = new Interval(0.0, bounds.getHeight(), 0.0);
      }
    }

    return this.cornerAnchors[cornerIndex];
  }

  /**
   * Returns null if no anchor was built yet or if that index was never requested.
   */
  final Interval peekCornerAnchor(final int cornerIndex) {
    return this.cornerAnchors != null ? this.cornerAnchors[cornerIndex] : null;
  }
}
