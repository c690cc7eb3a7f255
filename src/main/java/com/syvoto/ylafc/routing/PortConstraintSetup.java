package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 Links the route segments of two side indices to each other and
 evaluates index-based crossing costs.
 */
class PortConstraintSetup {
  protected Planarization planarization;
  protected SegmentMap sourceSide;
  protected SegmentMap targetSide;
  protected Graph graph;
  protected ValueMap2<Node,RouteSegment> nodeIndices;

  /**
   Creates the setup for the given source and target side indices
   and links their segments to each other.
   */
  public PortConstraintSetup(SegmentMap source, SegmentMap target) {
    this.sourceSide = source;
    this.targetSide = target;
    initialize();
  }

  public final void setPlanarization(Planarization planarization) {
    this.planarization = planarization;
  }

  /**
   Extract pairs of indices corresponding to the source/target side indices of all edges.
   */
  public final NodeList<RouteSegment[]> getEdgeIndices() {
    boolean stop = Flags.stop;

    NodeList<RouteSegment[]> result = new NodeList<>();
    for (Edge anEdge1 : graph.getEdges()) {
      RouteSegment[] buffer;
      Edge edge = anEdge1;
      // A fresh array per edge keeps the entries unshared: slot 0 holds the source's segment, slot
      // 1 the target's.
      buffer = new RouteSegment[2];
      buffer[0] = lookupIndex(edge.source());
      buffer[1] = lookupIndex(edge.target());
      if(stop){break;}
      result.add(buffer);
    }
    return result;
  }

  /**
   Retrieve the cached index for the given node.
   */
  protected final RouteSegment lookupIndex(Node node) {
    return nodeIndices.get2(node);
  }

  /**
   Links the segments of both sides in both directions.
   */
  private void initialize() {
    // Runs in both directions so that every segment on either side is linked to the opposing side.
    assignIndices(sourceSide,targetSide);
    assignIndices(targetSide,sourceSide);
  }

  /**
   Assigns to each segment of the given side the segments that the
   opposing side holds for the segment's two endpoint nodes.
   */
  private void assignIndices(SegmentMap side, SegmentMap opposing) {
    boolean stop = Flags.stop;

    for (RouteSegment anA : side.segments()) {
      RouteSegment a = anA;
      // Reads the first two endpoint entries in order, so each segment needs at least two
      // endpoints.
      final Buffer it = a.endpoints().cursor();
      final Node currentNode = (Node)it.current();
      it.toLast();
      final Node nextNode = (Node)it.current();
      a.assign(opposing.lookup(currentNode), opposing.lookup(nextNode));
      if(stop){break;}
    }
  }

  /**
   Calculate the complete crossing cost for all edges
   in the current routing setup, using the given side indices.
   */
  public static int computeCost(Planarization planarization, SegmentMap sourceSide, SegmentMap targetSide) {
    boolean stop = Flags.stop;

    int result = 0;
    for (Edge anOorig : planarization.getGraph().getEdges()) {
      Edge oOrig = anOorig;
      boolean atSource = planarization.getState(oOrig).contains(Direction.SOURCE);
      if (stop) {
        return atSource ? 1 : 0;
      }
      if (atSource) {
        RouteSegment p1p = sourceSide.lookup(oOrig.source());
        RouteSegment p4p = sourceSide.lookup(oOrig.target());
        // Adds the target-minus-source size difference, which can be negative. Example: sizes 2
        // and 5 add 3. An edge marked both SOURCE and TARGET contributes once per side.
        result += p4p.size() - p1p.size();
      }
      if (planarization.getState(oOrig).contains(Direction.TARGET)) {
        RouteSegment p1p = targetSide.lookup(oOrig.source());
        RouteSegment p4p = targetSide.lookup(oOrig.target());
        result += p4p.size() - p1p.size();
      }
      if(stop){break;}
    }
    return result;
  }

}
