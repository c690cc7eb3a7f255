/*
 * Lays out a node's children as a first child followed by pairs of children, building each child's
 * bounds against shared intervals and merging them into one bounds object. calcLayout treats a
 * node without outgoing edges as a leaf. Otherwise it places the first edge's node, walks the
 * remaining edges two at a time, applies a root alignment, widens the node's interval to the
 * children's extremes and merges their bounds. Both paths end in applyPortSides, which sets border
 * flags from the node's label set for the requested side.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Node placer that places the children of a node pair by pair, one pair after another.
 */
final class PortAwareRouter extends AbstractNodePlacer implements Placer {
  /**
   * Factor on spacing for the gap before a pair's first child; with the defaults the gap is 20.0 *
   * 0.33 = 6.6.
   */
  double ratio = 0.33;
  RootAlignment mode;
  /**
   * Constraints use the spacing whole, while limits and the non-flag alignment use half of it.
   */
  double spacing = 20.0;
  boolean closed;
  
  /**
   * Creates a new instance with the given port policy; {@code null} means the default policy.
   */
  public PortAwareRouter(@Nullable Transform side) {
    super(side != null ? side : Transform.IDENTITY);
    mode = RootAlignment.STANDARD;
  }

  @Nonnull
  @Override
  protected Side preferredSide(@Nonnull Node node) {
    // Every node prefers UP, whatever its children.
    return Side.UP;
  }

  @Nonnull
  @Override
  protected NodeBounds calcLayout(@Nonnull Node node, @Nonnull Side side) {
    int marker = Flags.MARKER;
    NodeBounds b = createBounds(node);
    // A leaf gets only its port sides; no intervals are built.
    if (node.outDegree() == 0) {
      applyPortSides(node, side, b);
      return b;
    }
    // addr anchors every child constraint at 0, pluralAddr holds the range covered so far, and
    // bestAddr is united into each child's bounds after it is placed.
    Interval addr = new Interval(0.0);
    Interval pluralAddr = new Interval(0.0);
    Interval bestAddr = new Interval(addr.getLow());
    b.attach(addr, 0.0);
    b.reset();
    
    // Starting at opposite extremes lets the first child's lower value set both min and max.
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    
    Edge first = node.getFirstEdge();    
    NodeBounds bb = boundsOf(first.getNode());
    bb.clear();
    bb.constrain(addr, spacing, false);
    bb.limit(pluralAddr, spacing * 0.5);
    // Every child is finished the same way: a cursor on its edge, select(0), then finish, before
    // its lower value is recorded.
    LayoutInfo.EdgeInfo cur = createCursor(first, bb);
    cur.select(0);
    cur.finish();
    min = Math.min(min, bb.getLower());
    max = Math.max(max, bb.getLower());
    // Only the first child's span length is kept; it becomes the third argument of the node's
    // final interval.
    double len = cur.getSpan().length;
    bb.clear();
    bb.intersect(pluralAddr);
    bb.unite(bestAddr);
    
    NodeBounds bo = bb;
    double d = spacing * ratio;
    // The walk restarts at the first edge, so next and next2 are the second and third edges, then
    // the fourth and fifth, and so on. The loop ends when next or next2 is null.
    Edge curEdge = node.getFirstEdge();
    while (true) {
      tail: {
        if (curEdge != null) {
          Edge next = curEdge.getNext();
          if (marker != 0) {
            break tail;
          }
          if (next != null || marker != 0) {
            Edge next2 = next.getNext();
            
            NodeBounds bn = boundsOf(next.getNode());
            NodeBounds nn = null;
            if (next2 != null) {
              nn = boundsOf(next2.getNode());
            }
            Interval ll;
            upper: {
              if (nn != null) {
                nn.constrain(addr, spacing, false);
                // With a partner, the pair's first child is constrained against the larger upper
                // value of the previous bounds and the partner; otherwise against the previous
                // bounds alone.
                ll = new Interval(Math.max(bo.getUpper(), nn.getUpper()));
                if (marker == 0) {
                  break upper;
                }
              }
              ll = new Interval(bo.getUpper());
            }
            bn.constrain(ll, d, false);
            // The position is the smaller of two distances from pluralAddr minus half the spacing,
            // so 10.0 is subtracted with spacing 20.0.
            bn.setPosition(Math.min(pluralAddr.distanceTo(bn.getEdgeValue(Side2.LEFT)), 
                                       pluralAddr.distanceTo(new Interval(addr.getLow(), ll.getLow(), bn.getLower()))) - spacing * 0.5);              
            // pluralAddr is updated before the partner is limited by it, so the partner sees the
            // range that includes the first child's constraint.
            pluralAddr.setRange(addr.getLow(), ll.getLow(), bn.getLower());
            if (nn != null) {
              nn.limit(pluralAddr, spacing * 0.5);
              cur = createCursor(next2, nn);
              cur.select(0);
              cur.finish();
              min = Math.min(min, nn.getLower());
              max = Math.max(max, nn.getLower());
              
              nn.clear();
              nn.intersect(pluralAddr);
              nn.unite(bestAddr);
              bb.merge(nn);
            }
            cur = createCursor(next, bn);
            cur.select(0);
            cur.finish();
            min = Math.min(min, bn.getLower());
            max = Math.max(max, bn.getLower());
            bn.clear();
            bn.intersect(pluralAddr);
            bn.unite(bestAddr);
            bb.merge(bn);      
            curEdge = next2;
            // The partner becomes the previous bounds for the next pair.
            bo = nn;
            if (marker == 0) {
              continue;
            }
          }
        }
        // With the flag set, the default alignment at full spacing replaces mode; otherwise mode
        // runs with half spacing, closed and the flag.
        if (Flags.hasFlag(node, flag)) {
          RootAlignment.DEFAULT.apply(b, bendSide, spacing);
          if (marker == 0) {
            break;
          }
        }
      }
      mode.apply(b, bendSide, spacing * 0.5, closed, flag);
      break;
    }
    
    double lo = Math.min(min, b.getMin());
    double up = Math.max(max, b.getMax());
    // The node's interval spans from the smallest to the largest of the children's lower values
    // and the node's own min and max.
    b.setInterval(new Interval(lo, up, len));
    b.merge(bb);
    applyPortSides(node, side, b);
    return b;

  }

  /**
   * Clears b, sets border flags through createBorders for the given side, finishes that side with
   * 1 and clears b again. A node without an edge returns after the first clear, without finishing
   * any side.
   */
  private void applyPortSides(Node node, @Nonnull Side side, NodeBounds b) {
    int marker = Flags.MARKER;
    LayoutInfo.NodeInfo bb = createBorders(node, b);
    b.clear();
    Edge first = node.getEdge();
    if (first == null) return;
    LabelSet ls = getLabelSet(node);
    leftSide: {
      downSide: {
        // Routing matches the labeled blocks in placeLabels: DOWN jumps to bottomSide, LEFT to the
        // last block and RIGHT falls to rightSide. NONE and ANY clear b and return.
        switch (side) {
        case UP:
          upSide: {
            if (PortSide.RIGHT.equals(ls.getSide())) {
              bb.setRight(0, true);
              if (marker == 0) {
                break upSide;
              }
            }
            if (PortSide.BOTTOM.equals(ls.getSide())) {
              bb.setBottom(0, true);
              bb.setRight(0, true);
              if (marker == 0) {
                break upSide;
              }
            }
            if (PortSide.LEFT.equals(ls.getSide())) {
              bb.setLeft(0, true);
            }
          }
          bb.finishUp(1);
          if (marker != 0) {
            break;
          }
          b.clear();
          return;
        case RIGHT:
          break;
        case DOWN:
          break downSide;
        case LEFT:
          break leftSide;
        default:
          b.clear();
          return;
        }
        rightSide: {
          // Flags are skipped when the node has degree 0 and its label set includes RIGHT; the
          // later blocks use the same guard with BOTTOM and LEFT.
          if (!(node.getDegree() == 0 && ls.hasSide(PortSide.RIGHT))) {
            if (ls.hasSide(PortSide.TOP)) {
              bb.setTop(0, true);
              if (marker == 0) {
                break rightSide;
              }
            }
            if (PortSide.RIGHT.equals(ls.getSide())) {
              bb.setRight(0, true);
              bb.setTop(0, true);
              if (marker == 0) {
                break rightSide;
              }
            }
            if (PortSide.BOTTOM.equals(ls.getSide())) {
              bb.setBottom(0, true);
              bb.setRight(0, true);
              bb.setTop(0, true);
              if (marker == 0) {
                break rightSide;
              }
            }
            if (PortSide.LEFT.equals(ls.getSide())) {
              bb.setLeft(0, true);
              bb.setTop(1, true);
            }
          }
        }
        bb.finishRight(1);
        if (marker == 0) {
          b.clear();
          return;
        }
      }
      bottomSide: {
        // For DOWN, every matching case also sets index 1 of one border: left for TOP and LEFT,
        // right for RIGHT and BOTTOM.
        if (!(node.getDegree() == 0 && ls.hasSide(PortSide.BOTTOM))) {
          if (ls.hasSide(PortSide.TOP)) {
            bb.setTop(0, true);
            bb.setLeft(1, true);
            if (marker == 0) {
              break bottomSide;
            }
          }
          
          if (PortSide.RIGHT.equals(ls.getSide())) {
            bb.setRight(0, true);
            bb.setTop(0, true);
            bb.setRight(1, true);
            if (marker == 0) {
              break bottomSide;
            }
          }
          
          if (PortSide.BOTTOM.equals(ls.getSide())) {
            bb.setBottom(0, true);
            bb.setRight(0, true);
            bb.setTop(0, true);
            bb.setRight(1, true);
            if (marker == 0) {
              break bottomSide;
            }
          }
          
          if (PortSide.LEFT.equals(ls.getSide())) {
            bb.setLeft(0, true);
            bb.setTop(0, true);
            bb.setLeft(1, true);
          }
        }
      }
      bb.finishDown(1);
      if (marker == 0) {
        b.clear();
        return;
      }
    }
    // For LEFT, a TOP, RIGHT or BOTTOM match finishes and returns inside its branch when marker is
    // zero.
    if (!(node.getDegree() == 0 && ls.hasSide(PortSide.LEFT))) {
      if (PortSide.TOP.equals(ls.getSide())) {
        bb.setTop(0, true);
        if (marker == 0) {
          bb.finishLeft(1);
          b.clear();
          return;
        }
      }
      if (PortSide.RIGHT.equals(ls.getSide())) {
        bb.setRight(0, true);
        bb.setTop(0, true);
        if (marker == 0) {
          bb.finishLeft(1);
          b.clear();
          return;
        }
      }
      if (PortSide.BOTTOM.equals(ls.getSide())) {
        bb.setBottom(0, true);
        bb.setLeft(0, true);
        bb.setTop(0, true);
        if (marker == 0) {
          bb.finishLeft(1);
          b.clear();
          return;
        }
      }
      if (ls.hasSide(PortSide.LEFT)) {
        bb.setLeft(0, true);
        bb.setTop(0, true);
      }
    }
    bb.finishLeft(1);
    b.clear();
  }
}
