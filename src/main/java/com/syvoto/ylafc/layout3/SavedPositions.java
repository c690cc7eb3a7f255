/*
 * Snapshot of every node's center, stored by node index, together with an index array, a
 * temperature and a minValue that starts at Integer.MAX_VALUE. restorePositions writes the saved
 * centers back. This needs node indices to still run from zero to the node count minus one.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayUtil;

final class SavedPositions {
  public final Graph graph;
  public final int indices[];
  private final Point[] positions;
  public double temperature;
  public int minValue;

  public SavedPositions(final Graph graph, final int indices[], final double temp) {
    minValue = Integer.MAX_VALUE;

    this.graph = graph;
    this.indices = indices;
    positions = ArrayUtil.fill(new Point[graph.nodes().size()], new Point());
    for (final Node nd : graph.nodes()) {
      positions[nd.getIndex()] = nd.getRect().getCenter();
    }
    temperature = temp;
  }

  public final void restorePositions() {
    for (final Node nd : graph.nodes()) {
      nd.getRect().setCenter(positions[nd.getIndex()]);
    }
  }

}
