/*
 * Places a graph's nodes on a serpentine grid and then marks every edge dirty. layoutGrid walks
 * the node cursor twice. The first pass records each node's radius and the largest radius in each
 * group of rowCount nodes. After a rewind, the second pass puts each group on one horizontal line,
 * running left to right and right to left in turn.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

class GridLayouter extends OrderingStage {
  private double spacing;
  private double aspectRatio;

  GridLayouter() {
    spacing = 5.0d;
    aspectRatio = 1.0d;
  }

  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing( double _spacing ) {
    spacing = _spacing;
  }

  public final double getAspectRatio() {
    return aspectRatio;
  }

  public final void setAspectRatio( double _v ) {
    aspectRatio = _v;
  }

  @Override
  protected void build( Graph g ) {
    layoutGrid(g);
    for (Edge e : g.getEdges()) e.setDirty(true);
  }

  private void layoutGrid( Graph g ) {
    // Example: 10 nodes with an aspect ratio of 1 give ceil(√10) = 4 groups of ceil(10/4) = 3
    // nodes, so the last group holds only 1.
    int columnCount = (int)Math.ceil(Math.sqrt((double)g.getNodes().size() / getAspectRatio()));
    int rowCount = (int)Math.ceil((double)g.getNodes().size() / (double)columnCount);
    double[] maxSize = new double[columnCount];
    Buffer it = g.getNodeCursor();
    ValueMap2 radii = ValueMaps.fromArray(ArrayUtil.fill(new Double[g.getNodes().size()], 0.0d));
    for (int col = 0;col < columnCount && it.ok();col++) {
      double maxRadius = 0.0d;
      for (int row = 0;row < rowCount && it.ok();row++) {
        Node n = (Node) it.current();
        double d = NodeGeometry.getNodeRadius(n);
        radii.put2(n, d);
        maxRadius = Math.max(maxRadius, d);
        it.next();
      }

      maxSize[col] = maxRadius;
    }

    it.toFirst(); // back to the first node
    double x = (Double) radii.get2(it.current()) * 0.5d;
    double y = 0.0d;
    // lines are filled alternately forwards and backwards
    boolean direction = true;
    for (int col = 0;col < columnCount;col++) {
      // Each line's y sits half of its largest radius below the previous line's end, and that
      // line's end adds spacing.
      y = y + maxSize[col] * 0.5d;
      double w = 0.0d;
      for (int row = 0;row < rowCount && it.ok();row++) {
        Node n = (Node) it.current();
        double d = (Double) radii.get2(n);
        // x is never reset, so each new line starts at the x where the previous one ended.
        // Example: values 10 then 20 with spacing 5 move x by 5+5+10 = 20.
        if (row > 0) {
          if (direction) {
            x = x + w * 0.5d + getSpacing() + d * 0.5d;
          } else {
            x = x - (w * 0.5d + getSpacing() + d * 0.5d);
          }

        }

        n.getLocation().moveTo(x, y);
        w = d;
        it.next();
      }

      y = y + maxSize[col] * 0.5d + getSpacing();
      direction = !direction;
    }

  }

}
