/*
 * Implements Placer as a placer that creates no placement step and assigns no sides, so only
 * placeLabels does work. placeLabels wraps the node's cursor in NodeBounds and sets border flags
 * from the label set of the node's edge for the requested side. It then finishes that side with 1,
 * clears and resets the bounds, and returns their cursor.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortConstraints;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class NoOpConstraint implements Placer {
  public NoOpConstraint() {
    
  }

  @Nullable
  @Override
  public LayoutStep createPlacement(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    // No placement step is created for any flags, graph or node.
    return null;
  }

  @Override
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
  }

  @Nonnull
  @Override
  public Flags.Cursor2 placeLabels(
      @Nonnull ValueMap2<Node, Flags.Cursor2> nodeSet,
      @Nonnull ValueMap2<Node, Flags.Cursor2> otherNodeSet,
      @Nonnull  Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    int marker = Flags.MARKER;
    Flags.Cursor2 s = nodeSet.get(node);
    // Both NodeInfo arguments are the same bounds p, which is cleared before any border flag is
    // set.
    NodeBounds p = new NodeBounds(AbstractNodePlacer.Transform.IDENTITY, s);
    LayoutInfo.NodeInfo bo = new LayoutInfo.NodeInfo(p,p);
    p.clear();
    Edge e = node.getEdge();
    // A node without an edge yields a null label set, so every side block skips its setters and
    // only the finish call runs.
    LabelSet ls = e == null ? null : PortConstraints.getLabelSet(e);
    
    // The labeled blocks route the switch: DOWN jumps to bottomSide, LEFT jumps to the final block
    // and RIGHT falls to rightSide. NONE and ANY return at once with no finish call. When marker
    // is zero each side returns after its own finish call; otherwise control falls on into the
    // next side's block.
    leftSide: {
      downSide: {
        switch (side) {
        case UP:
          upSide: {
            // Flags are set only when the label set lacks the side being finished. For UP, RIGHT
            // wins over LEFT, which wins over BOTTOM; for example, a set of {RIGHT, LEFT} sets
            // only the right border when marker is zero.
            if (ls != null && !ls.hasSide(PortSide.TOP)) {
              if (ls.hasSide(PortSide.RIGHT)) {
                bo.setRight(0, true);
                if (marker == 0) {
                  break upSide;
                }
              }
              if (ls.hasSide(PortSide.LEFT)) {
                bo.setLeft(0, true);
                if (marker == 0) {
                  break upSide;
                }
              }
              if (ls.hasSide(PortSide.BOTTOM)) {
                bo.setBottom(0, true);
                bo.setRight(0, true);
              }
            }
          }
          bo.finishUp(1);
          if (marker != 0) {
            break;
          }
          p.clear();
          p.reset();
          return p.toCursor();
        case RIGHT:
          break;
        case DOWN:
          break downSide;
        case LEFT:
          break leftSide;
        default:
          p.clear();
          p.reset();
          return p.toCursor();
        }
        rightSide: {
          // For RIGHT, TOP is checked first, then LEFT (left and top), then BOTTOM.
          if (ls != null && !ls.hasSide(PortSide.RIGHT)) {
            if (ls.hasSide(PortSide.TOP)) {
              bo.setTop(0, true);
              if (marker == 0) {
                break rightSide;
              }
            }
            if (ls.hasSide(PortSide.LEFT)) {
              bo.setLeft(0, true);
              bo.setTop(0, true);
              if (marker == 0) {
                break rightSide;
              }
            }
            if (ls.hasSide(PortSide.BOTTOM)) {
              bo.setBottom(0, true);
            }
          }
        }
        bo.finishRight(1);
        if (marker == 0) {
          p.clear();
          p.reset();
          return p.toCursor();
        }
      }
      bottomSide: {
        // For DOWN, TOP sets top and left index 1, otherwise LEFT, otherwise RIGHT.
        if (ls != null && !ls.hasSide(PortSide.BOTTOM)) {
          if (ls.hasSide(PortSide.TOP)) {
            bo.setTop(0, true);
            bo.setLeft(1, true);
            if (marker == 0) {
              break bottomSide;
            }
          }
          if (ls.hasSide(PortSide.LEFT)) {
            bo.setLeft(0, true);
            if (marker == 0) {
              break bottomSide;
            }
          }
          if (ls.hasSide(PortSide.RIGHT)) {
            bo.setRight(0, true);
          }
        }
      }
      bo.finishDown(1);
      if (marker == 0) {
        p.clear();
        p.reset();
        return p.toCursor();
      }
    }
    // For LEFT, a TOP or BOTTOM match finishes and returns inside its own branch when marker is
    // zero; RIGHT sets right and top.
    if (ls != null && !ls.hasSide(PortSide.LEFT)) {
      if (ls.hasSide(PortSide.TOP)) {
        bo.setTop(0, true);
        if (marker == 0) {
          bo.finishLeft(1);
          p.clear();
          p.reset();
          return p.toCursor();
        }
      }
      if (ls.hasSide(PortSide.BOTTOM)) {
        bo.setBottom(0, true);
        if (marker == 0) {
          bo.finishLeft(1);
          p.clear();
          p.reset();
          return p.toCursor();
        }
      }
      if (ls.hasSide(PortSide.RIGHT)) {
        bo.setRight(0, true);
        bo.setTop(0, true);
      }
    }
    bo.finishLeft(1);
    p.clear();
    p.reset();
    return p.toCursor();
  }
  
}
