package com.syvoto.ylafc.layout3;

import java.util.ArrayList;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Combines the force sources listed for a node into one force: the displacement of a node is the
 * sum of the displacements of the sources in its list. Subclasses tell where the lists come from.
 */
abstract class EdgeListProvider implements Displacer {

  /**
   * The list of force sources of each node of the graph; a node without a list gets no force.
   */
  protected abstract ValueMap2<com.syvoto.ylafc.graph.Node, ArrayList<ForceSource>> getListsByNode(Graph g);

  @Override
  public Point3D displace(LayoutContext2.Flags node, LayoutContext context, Point3D force) {
    ValueMap2<com.syvoto.ylafc.graph.Node, ArrayList<ForceSource>> lists =
        getListsByNode(context.getGraph().getGraph());
    ArrayList<ForceSource> sources = lists == null ? null : lists.get2(node.getNode());
    // A missing or empty list leaves force unchanged.
    if (sources != null && !sources.isEmpty()) {
      // A single scratch vector is reused; it is cleared before each source, so each one adds
      // only its own contribution.
      Point3D tmp = new Point3D();
      for (ForceSource source : sources) {
        tmp.setZero();
        force.add(source.displace(node, context, tmp));
      }
    }
    return force;
  }
}
