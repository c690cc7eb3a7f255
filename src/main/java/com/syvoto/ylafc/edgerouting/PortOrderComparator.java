/*
 * Orders edges by the side named in their source port constraint. LEFT-constrained edges come
 * first, then edges with no constraint or a TOP, BOTTOM or null-direction constraint, then
 * RIGHT-constrained edges. rankOf turns each constraint into the group code -1, 0 or 1, and
 * compare sorts first on that code and then on target x. In the LEFT and RIGHT groups, ties on
 * target x are broken by target y.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortConstraints;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.util.Comparators;

import java.util.Comparator;

final class PortOrderComparator implements Comparator<Edge>
{

  private final static int LESS = -1;
  private final static int EQUAL = 0;
  private final static int GREATER = 1;

  public PortOrderComparator()
  {
  }

  @Override
  public final int compare(Edge x, Edge y)
  {
    LabelSet px = PortConstraints.sourceConstraint(x);
    LabelSet py = PortConstraints.sourceConstraint(y);

    // Two unconstrained edges compare by target x, like other rank 0 edges; if only one is constrained,
    // ranking decides.
    if (px == null && py == null)
    {
      return Comparators.compareDoubles(x.getTargetPoint().x, y.getTargetPoint().x);
    } else
    {
      int rankX = rankOf(px);
      int rankY = rankOf(py);
      if (rankX != rankY)
      {
        return Comparators.compareInts(rankX, rankY);
      } else
      {
        Point portX = x.getTargetPoint();
        Point portY = y.getTargetPoint();
        // Only the LEFT and RIGHT groups break x ties, and RIGHT sorts y in reverse: two RIGHT
        // edges with targets (5,10) and (5,20) tie on x, so the negated comparison puts (5,20)
        // first.
        if (rankX != EQUAL && portX.x == portY.x)
        {
          if (rankX == LESS)
          {
            return Comparators.compareDoubles(portX.y, portY.y);
          } else
          {
            return -Comparators.compareDoubles(portX.y, portY.y);
          }
        } else
        {
          return Comparators.compareDoubles(portX.x, portY.x);
        }
      }
    }
  }

  /**
   * The checks run in this order, so a set with both TOP and RIGHT ranks EQUAL, and a set that
   * names neither LEFT nor RIGHT also ranks EQUAL.
   */
  private int rankOf(LabelSet ports)
  {
    if (ports == null || (ports.containsDirection((Direction3) null) || ports.hasSide(PortSide.BOTTOM) || ports.hasSide(PortSide.TOP)))
    {
      return EQUAL;
    } else if (ports.hasSide(PortSide.RIGHT))
    {
      return GREATER;
    } else if (ports.hasSide(PortSide.LEFT))
    {
      return LESS;
    } else
    {
      return EQUAL;
    }
  }
}
