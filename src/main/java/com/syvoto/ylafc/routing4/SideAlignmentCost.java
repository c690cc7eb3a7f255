package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A path search extension that penalizes steps heading towards a restricted target port side while no source port
 * side is restricted.
 */
final class SideAlignmentCost extends AbstractPathSearchExtension {
  /**
   * Returns the side penalty for the step, or 0.
   * @param s path step candidate
   * @return additional cost for this step
   */
  @Override
  protected double computePathCost( PathStep s ) {
    RouteContext sidex = getContext().getRouteContext();

    // Reference comparison: the penalty only applies when start and goal are the same object.
    if (sidex.getStart() != sidex.getGoal()) {
      return 0.0;
    }
    EdgeLayoutState elx = sidex.getEdgeLayoutState();
    if (elx != null) {


      List<LabelSet> sources = elx.getEdgePorts(true);
      List<LabelSet> targets = elx.getEdgePorts(false);
      // Applies only if no source side is restricted (none at all counts) and at least one target
      // side is.
      if (!hasFixedSide(sources) && hasFixedSide(targets)) {
        // The penalty is added once, at the first target side the step's direction matches.
        for (LabelSet  tn : targets) {
          if (matchesSide(tn.getSide(), s.getDirection())) {
            return getContext().getSettings().getCosts().getSidePenalty();
          }
        }
      }
    }
    return 0;
  }

  /**
   * Returns if the specified port side matches the specified direction; sides other than a single one match always.
   * @param side the port side
   * @param dir the direction, may be null
   * @return whether they match
   */
  private static boolean matchesSide( @Nonnull PortSide side , @Nullable Direction3 dir ) {
    // Only flags 1, 2, 4 and 8 restrict the direction. Any other value, such as the combination
    // 1|2 = 3, matches every direction, including null.
    switch(side.getFlags()) {
      case 1: {
        return dir == Direction3.UP;
      }
      case 2: {
        return dir == Direction3.DOWN;
      }
      case 4: {
        return dir == Direction3.RIGHT;
      }
      case 8: {
        return dir == Direction3.LEFT;
      }
    }
    return true;
  }

  /**
   * Checks for the specified list of label sets if there is at least one whose side is not {@code PortSide.ANY}.
   * @param labelSets the label sets, may be null
   * @return whether a restricted side exists
   */
  private static boolean hasFixedSide( List<LabelSet> labelSets ) {
    // A null or empty list has no restricted side.
    if (labelSets != null && !labelSets.isEmpty()) {
      for (LabelSet labelSet : labelSets) {
        if (!PortSide.ANY.equals(labelSet.getSide())) {
          return true;
        }
      }
      return false;
    }
    return false;
  }
}
