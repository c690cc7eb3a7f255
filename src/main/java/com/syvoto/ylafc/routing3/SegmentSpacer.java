/*
 * Sizes nodes for the edge bundles attached to them. computeGroupLength returns the length a
 * bundle needs along a node side. Without a grid, this is a plain sum of gaps plus the bundle
 * weight. With a non-default GridAligner mode, it is built from a grid step and the node's offset
 * from the grid lines. ensureMinimumSpacing grows a side shorter than a gap through
 * spaceHorizontally or spaceVertically, which resize the bounds and move port points on the old
 * border to the new one.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.util.CollectionUtils;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Computes the space needed by edge bundles at a node and widens nodes so that ports on their borders follow.
 */
final class SegmentSpacer {
  /**
   * Sets the tolerance for deciding that a port point lies on a node border.
   */
  private static final double EPSILON = 0.001;

  /**
   * Supplies the node's Axis that selects the grid component in computeGroupLength.
   */
  @Nonnull
  private final GraphItemContext context;

  /**
   * Reports whether grid snapping is on, and gives the grid mode and size for a node.
   */
  @Nonnull
  private final GridAligner spacingProvider;

  public SegmentSpacer(@Nonnull final GraphItemContext algorithmContext, @Nonnull final GridAligner spacingProvider) {
    this.context = algorithmContext;
    this.spacingProvider = spacingProvider;
  }

  /**
   * Enlarges the node along the given side if that side is shorter than the gap.
   */
  public static void ensureMinimumSpacing(@Nonnull final com.syvoto.ylafc.graph.Node node, @Nonnull final NodeSide side, final double gap) {
    // Leaves a side that is already as long as the gap unchanged, so this method only ever grows a
    // node.
    if (side.getExtent() >= gap) {
      return;
    }

    // Uses the gap itself as the new size, with no extra margin.
    if (side.isHorizontal()) {
      spaceHorizontally(node, gap);
      if (GraphItemContext.debugFlags != 0) {
        return;
      }
    } else {
      spaceVertically(node, gap);
    }
  }

  /**
   * Sets the node width and moves the ports lying on the old left or right border onto the new border.
   */
  public static void spaceHorizontally(@Nonnull final com.syvoto.ylafc.graph.Node node, final double extent) {
    int debugFlags = GraphItemContext.debugFlags;
    // Port points are relative to the node center, so the old borders lie at plus and minus half
    // the width. This value must be read before the width is changed.
    final double prevLeft = node.getBounds().getWidth() / 2.0;
    node.getBounds().setWidth(extent);
    final double newLeft = extent / 2.0;
    Iterator iterator = node.getInEdges().iterator();
    int state = 0;
    boolean checkNext;
    while (true) {
      if (iterator.hasNext()) {
        com.syvoto.ylafc.graph.Edge inEdge = (com.syvoto.ylafc.graph.Edge) iterator.next();
        double distance = Math.abs(inEdge.getTargetPoint().x - prevLeft);
        state = distance < EPSILON ? -1 : distance == EPSILON ? 0 : 1;
        if (debugFlags != 0) {
          checkNext = true;
          break;
        }
        // Moves a target point within EPSILON of the old right border onto the new one. For
        // example, growing width 40 to 60 moves x 20 to 30, while x 5 stays.
        if (state < 0) {
          inEdge.setTargetPoint(new com.syvoto.ylafc.geometry.Point(newLeft, inEdge.getTargetPoint().y));
        }

        // Does the same for the left border, moving x -20 to -30 in that example; y is kept.
        if (Math.abs(inEdge.getTargetPoint().x + prevLeft) < EPSILON) {
          inEdge.setTargetPoint(new com.syvoto.ylafc.geometry.Point(-newLeft, inEdge.getTargetPoint().y));
        }

        if (debugFlags == 0) {
          continue;
        }
      }
      // Handles out-edges next, using their source points, since the node is their source.
      iterator = node.getOutEdges().iterator();
      checkNext = false;
      break;
    }

    while (true) {
      if (checkNext) {
        if (state != 0) {
          com.syvoto.ylafc.graph.Edge outEdge = (com.syvoto.ylafc.graph.Edge) iterator.next();
          if (Math.abs(outEdge.getSourcePoint().x - prevLeft) < EPSILON) {
            outEdge.setSourcePoint(new com.syvoto.ylafc.geometry.Point(newLeft, outEdge.getSourcePoint().y));
          }

          if (Math.abs(outEdge.getSourcePoint().x + prevLeft) < EPSILON) {
            outEdge.setSourcePoint(new com.syvoto.ylafc.geometry.Point(-newLeft, outEdge.getSourcePoint().y));
          }

          if (debugFlags == 0) {
            checkNext = false;
            continue;
          }
        }
        return;
      }
      // Fetches an out-edge only when the iterator still has one; an empty iterator ends the
      // method.
      state = iterator.hasNext() ? 1 : 0;
      checkNext = true;
    }
  }

  /**
   * Sets the node height and moves the ports lying on the old top or bottom border onto the new border.
   */
  public static void spaceVertically(@Nonnull final com.syvoto.ylafc.graph.Node node, final double extent) {
    int debugFlags = GraphItemContext.debugFlags;
    // Mirrors spaceHorizontally on y: ports at plus or minus half the old height move to the new
    // half height, and x is kept.
    final double prevHalfHeight = node.getBounds().getHeight() / 2.0;
    node.getBounds().setHeight(extent);
    final double newHalfHeight = extent / 2.0;
    Iterator iterator = node.getInEdges().iterator();
    int state = 0;
    boolean checkNext;
    while (true) {
      if (iterator.hasNext()) {
        com.syvoto.ylafc.graph.Edge e = (com.syvoto.ylafc.graph.Edge) iterator.next();
        double distance = Math.abs(e.getTargetPoint().y - prevHalfHeight);
        state = distance < EPSILON ? -1 : distance == EPSILON ? 0 : 1;
        if (debugFlags != 0) {
          checkNext = true;
          break;
        }
        if (state < 0) {
          e.setTargetPoint(new com.syvoto.ylafc.geometry.Point(e.getTargetPoint().x, newHalfHeight));
        }

        if (Math.abs(e.getTargetPoint().y + prevHalfHeight) < EPSILON) {
          e.setTargetPoint(new com.syvoto.ylafc.geometry.Point(e.getTargetPoint().x, -newHalfHeight));
        }

        if (debugFlags == 0) {
          continue;
        }
      }
      // Gives the source points of out-edges the same treatment.
      iterator = node.getOutEdges().iterator();
      checkNext = false;
      break;
    }

    while (true) {
      if (checkNext) {
        if (state != 0) {
          com.syvoto.ylafc.graph.Edge e = (com.syvoto.ylafc.graph.Edge) iterator.next();
          if (Math.abs(e.getSourcePoint().y - prevHalfHeight) < EPSILON) {
            e.setSourcePoint(new com.syvoto.ylafc.geometry.Point(e.getSourcePoint().x, newHalfHeight));
          }

          if (Math.abs(e.getSourcePoint().y + prevHalfHeight) < EPSILON) {
            e.setSourcePoint(new com.syvoto.ylafc.geometry.Point(e.getSourcePoint().x, -newHalfHeight));
          }

          if (debugFlags == 0) {
            checkNext = false;
            continue;
          }
        }
        return;
      }
      state = iterator.hasNext() ? 1 : 0;
      checkNext = true;
    }
  }

  /**
   * Computes the length a bundle of edges needs at the node, snapping the edge distances to the grid if one is used.
   */
  public final double computeGroupLength(@Nonnull final com.syvoto.ylafc.graph.Node node, @Nonnull final EdgeBundle bundle, final double gap, final double parallelEdgeSpacingFactor) {
    int debugFlags = GraphItemContext.debugFlags;
    // Returns 0 for a negative gap.
    if (gap < 0.0) {
      return 0.0;
    } else if (CollectionUtils.anyMatch(bundle.getParts(), part -> part.isDynamic())) {
      return 0.0;
    } else if (this.spacingProvider.isEnabled() && this.spacingProvider.getGridMode(node, node.getGraph()) != GridAlignment.DEFAULT) {
      // Returns 0 without a positive gap or any edge, since there is nothing to snap.
      if (gap <= 0.0 || bundle.getCount() == 0) {
        return 0.0;
      }

      final double gridSize = this.spacingProvider.getGridSize();
      double step;
      stepFound: {
        // Searches a finer step only in ON_SUBGRID mode with a gap below the grid size. For grid
        // 10 and gap 3, it halves 10 to 5, then stops because 2.5 is below the gap, so the step is
        // 5.
        if (gap < gridSize && this.spacingProvider.getGridMode(node, node.getGraph()) == GridAlignment.ON_SUBGRID) {
          // halve the grid size as long as the half is not below 0.1 and still covers the gap
          double current = gridSize;
          while (true) {
            double candidate;
            // Stops halving at the 0.1 floor even when the gap is tiny.
            if (current / 2.0 >= 0.1) {
              candidate = current / 2.0;
              if (debugFlags == 0) {
                if (candidate >= gap) {
                  current /= 2.0;
                  if (debugFlags == 0) {
                    continue;
                  }
                }
                candidate = current;
              }
            } else {
              candidate = current;
            }
            step = candidate;
            if (debugFlags != 0) {
              break;
            }
            break stepFound;
          }
        }
        // Otherwise rounds the gap up to whole grid cells; gap 13 on grid 10 gives step 20.
        step = Math.ceil(gap / gridSize) * gridSize;
      }

      final Axis context = this.context.getNodeContext(node).getContext();
      // Asks the provider for the node's grid coordinate on the axis that matches the bundle
      // side's orientation.
      final double axisCoordinate = this.spacingProvider.pickGridComponent(context, bundle.getSide().isHorizontal());
      double frontDist;
      double backDist;
      // Java's remainder keeps the dividend's sign, so negative coordinates get their own branch.
      // Either way the two distances sum to the step: 7 with step 5 gives front 2 and back 3, and
      // -7 gives front 3 and back 2.
      if (axisCoordinate <= 0.0) {
        backDist = -(axisCoordinate % step);
        frontDist = -backDist + step;
        if (debugFlags != 0) {
          frontDist = axisCoordinate % step;
          backDist = step - axisCoordinate;
        }
      } else {
        frontDist = axisCoordinate % step;
        backDist = step - frontDist;
      }

      double offset;
      // For an even count, uses the larger distance with one step fewer; two edges at 7 with step
      // 5 give 2 × (0 + 3) = 6.
      if (bundle.getCount() % 2 == 0) {
        offset = 2.0 * (step * (double)(bundle.getCount() / 2 - 1) + Math.max(backDist, frontDist));
        if (debugFlags != 0) {
          offset = 2.0 * (step * (double)((bundle.getCount() - 1) / 2) + Math.min(backDist, frontDist));
        }
      } else {
        // For an odd count, uses the smaller distance; three edges at 7 with step 5 give 2 × (5 +
        // 2) = 14.
        offset = 2.0 * (step * (double)((bundle.getCount() - 1) / 2) + Math.min(backDist, frontDist));
      }

      // For a single edge, adds twice the gap scaled by the factor; at 7 with step 5, gap 3 and
      // factor 0.5, this gives 4 + 3 = 7.
      if (bundle.getCount() == 1) {
        return offset + 2.0 * (gap * parallelEdgeSpacingFactor);
      } else {
        // Otherwise stretches the offset by the factor spread over count minus one gaps; 14 with
        // three edges and factor 0.5 gives 14 × 1.5 = 21.
        return offset * (1.0 + 2.0 * parallelEdgeSpacingFactor / (double)(bundle.getCount() - 1));
      }
    } else {
      // Without a grid: count minus one gaps plus twice the factor times the gap, then the bundle
      // weight. Three edges, gap 10, factor 0.5 and weight 4 give 34; an empty bundle gives 0.
      return bundle.getCount() > 0 ? ((double)(bundle.getCount() - 1) + 2.0 * parallelEdgeSpacingFactor) * gap + bundle.getWeight() : 0.0;
    }
  }
}
