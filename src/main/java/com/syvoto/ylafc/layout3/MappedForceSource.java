package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Looks up the forces of an item in a map that is provided for the graph
abstract class MappedForceSource extends CompositeForce2 {
  @Override
  protected List<BoundedForce> collectForces(LayoutContext2.Flags item, LayoutContext run) {
    // A missing map or a node with no entry both give an empty list rather than null.
    ValueMap2 forceMap = getForceMap(run.getGraph().getGraph());
    if (forceMap == null) {
      return Collections.emptyList();
    }
    ArrayList<BoundedForce> list = (ArrayList<BoundedForce>) forceMap.get(item.getNode());
    if (list == null) {
      return Collections.emptyList();
    }
    // The list stored in the map is returned itself, so changes to it show up in the map.
    return list;
  }

  protected abstract ValueMap2<Node, ArrayList<BoundedForce>> getForceMap(Graph graph);
}
