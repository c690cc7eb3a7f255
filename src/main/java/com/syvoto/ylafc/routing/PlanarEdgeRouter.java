package com.syvoto.ylafc.routing;

import java.util.List;

import com.syvoto.ylafc.layout.ShortestPathFinder;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.CursorUtil;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 Reroutes a single edge through a planarized copy graph using a shortest path search.
 */
class PlanarEdgeRouter {
  private final LayoutContext context;
  private final EdgeSequencer sequencer;
  private final Node sourceNode, targetNode;

  private ValueMap2<Edge, Boolean> sourceFilter = null, targetFilter = null;

  /**
   Public constructor.
   */
  public PlanarEdgeRouter(LayoutContext context, EdgeSequencer sequencer, Node s, Node t) {
    this.context = context;
    this.sequencer = sequencer;
    this.sourceNode = s;
    this.targetNode = t;
  }

  /**
   Sets the source-side edge filter that is passed on to the copy builder.
   */
  public final void setSourceFilter(ValueMap2<Edge, Boolean> filter) {
    this.sourceFilter = filter;
  }

  /**
   Sets the target-side edge filter that is passed on to the copy builder.
   */
  public final void setTargetFilter(ValueMap2<Edge, Boolean> filter) {
    this.targetFilter = filter;
  }

  /**
   Reroutes the given edge along a shortest path through the planarized copy built from
   the given sequence and returns the original edges that the path passes.<br/>
   If the path starts or ends at a duplicated copy, the first outgoing / first incoming
   edges of the source and target nodes are reassigned.
   */
  @SuppressWarnings({ "SameParameterValue" })
  protected final NodeList<Edge> route(Edge edge, NodeList<Edge> sequence, NodeList<Edge> node2) {
    boolean stop = Flags.stop;

    Edge newSink = null;
    Edge newSource = null;

    // Set up the planarized copy graph.
    PlanarCopyBuilder builder = new PlanarCopyBuilder(context, sequencer);
    builder.setSourceFilter(sourceFilter);
    builder.setTargetFilter(targetFilter);
    builder.init(edge, sequence);
    // An edge without a state is directed from the lower to the higher level, as markEdges does.
    if (sequencer.getState(edge) == 0) sequencer.setState(edge, builder.indexOf(edge.source()) < builder.indexOf(edge.target()) ? 1 : 2);
    Graph planarization = builder.graph();
    // Copies of a list occupy indices offsetOf(list) to offsetOf(list)+size-1. Example: offset 3
    // with 4 copies covers 3 to 6, so possibleStart 5 selects copy 2. possibleEnd is one below the
    // target's index.
    int possibleStart = builder.indexOf(edge.source());
    int possibleEnd = builder.indexOf(edge.target()) - 1;

    // s1 and t1 are extra terminals, so the search runs between two single nodes. All connector
    // edges get length 0, so they add nothing to the path cost.
    final Node s1 = planarization.addNode((Node) null, (Rectangle) null);
    final Node t1 = planarization.addNode((Node) null, (Rectangle) null);

    builder.setLabel(s1,"S"+possibleStart);
    builder.setLabel(t1,"E"+possibleEnd);

    // Maps each connector edge back to the original edge whose copy it reaches. It is read only
    // for the first and last path edges and removed once those are looked up.
    ValueMap2<Edge,Edge> edgeMap = planarization.createEdgeMap(Edge.class,null);
    Edge anchor = edge;
    for (Edge e : edge.source().getOutEdges()) {
      if(stop){anchor = e; break;}
      Edge f = e;
      EdgeList list = context.listOf(f);
      List<Node> iter = builder.copiesOf(f);
      if (builder.offsetOf(list) <= possibleStart && builder.offsetOf(list)+iter.size() > possibleStart) {
        Edge newEdge = planarization.addEdge(s1, iter.get(possibleStart - builder.offsetOf(list)),
          (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
        builder.setLength(newEdge, 0.0);
        edgeMap.put2(newEdge, f);
        // Only at sourceNode and for a duplicable copy list, a second zero-length edge leads to
        // the mirror copy. newSource keeps the edge to the primary copy so that a path starting
        // there can be recognised afterwards.
        if (edge.source() == sourceNode && builder.isDuplicable(iter)) {
          newSource = newEdge;
          newEdge = planarization.addEdge(s1, builder.mirrorOf(iter).get(possibleStart - builder.offsetOf(list)),
            (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
          builder.setLength(newEdge, 0.0);
          edgeMap.put2(newEdge, f);
        }
      }
    }
    for (Edge e : anchor.target().getOutEdges()) {
      Edge f = e;
      EdgeList list = context.listOf(f);
      List<Node> iter = builder.copiesOf(f);
      if (builder.offsetOf(list) <= possibleEnd && builder.offsetOf(list)+iter.size() > possibleEnd) {
        Edge newEdge = planarization.addEdge(iter.get(possibleEnd - builder.offsetOf(list)), t1,
          (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
        builder.setLength(newEdge, 0.0);
        edgeMap.put2(newEdge, f);
        // Same as at the source: newSink keeps the connector to the primary copy, and the mirror
        // copy gets a second connector.
        if (edge.target() == targetNode && builder.isDuplicable(iter)) {
          newSink = newEdge;
          newEdge = planarization.addEdge(builder.mirrorOf(iter).get(possibleEnd - builder.offsetOf(list)), t1,
            (Edge)null, Side.AFTER, (Edge)null, Side.AFTER);
          builder.setLength(newEdge, 0.0);
          edgeMap.put2(newEdge, f);
        }
      }
      if(stop){break;}
    }


    // Execute shortest path search.

    NodeList<Edge> path = ShortestPathFinder.shortestPathEdgesFromCosts(planarization,s1,t1,true,builder.routingCosts());
    // Without an upward way (the states do not give an st-ordering) the copies are walked both ways.
    if (path.isEmpty()) path = ShortestPathFinder.shortestPathEdgesFromCosts(planarization,s1,t1,false,builder.routingCosts());
    // The finder lists the path from its end; the way is read from s1 on.
    if (!path.isEmpty() && path.first().source() != s1 && path.first().target() != s1) path.reverse();

    // Map the found path back to the original edges.
    NodeList<Edge> result = new NodeList<>();

    for (Edge anEdge : path) {
      Edge oldEdge = builder.mapBack(anEdge);
      if (oldEdge != null) {
        result.add(oldEdge);
      }
      if(stop){break;}
    }

    EdgeRerouter rerouter = new EdgeRerouter(context);

    // The connector edges at both path ends decide where the rerouted edge sits in the edge order
    // around the source and the target.
    Edge first = edgeMap.get2(path.first());
    Buffer it5 = edge.source().edgesAround(first);
    CursorUtil.cyclicPrev(it5);
    final Edge next = context.copyOf((Edge)it5.current());

    Edge last = edgeMap.get2(path.last());
    Buffer it6 = edge.target().edgesAround(last);
    CursorUtil.cyclicPrev(it6);
    Edge prev = context.copyOf((Edge)it6.current());

    NodeList<Edge> rerouted = rerouter.reroute(result, next, prev,edge);

    planarization.removeMap(edgeMap);

    // Reassign first copies after rerouting.
    if (path.first()==newSource) {
      Edge sourceEdge = (Edge)null;
      sourceEdge = rerouted.first();
      if (sourceEdge.source() == sourceNode) {
        sequencer.setFirstOutgoing(sourceNode, sourceEdge);
        if(stop){sequencer.setFirstOutgoing(sourceNode,context.copyOf(sourceEdge));}
      } else {
        sequencer.setFirstOutgoing(sourceNode, context.copyOf(sourceEdge));
      }
    }
    if (path.last()==newSink) {
      Edge targetEdge = (Edge)null;
      targetEdge = rerouted.last();
      if (targetEdge.source() == targetNode) {
        sequencer.setFirstIncoming(targetNode, targetEdge);
        if(stop){sequencer.setFirstIncoming(targetNode,context.copyOf(targetEdge));}
      } else {
        sequencer.setFirstIncoming(targetNode, context.copyOf(targetEdge));
      }
    }
    // Refresh after the reassignment so that the list of the source's first outgoing edge is read
    // from the updated state.
    context.refresh();
    EdgeList fo = context.listOf(sequencer.getFirstOutgoing(sourceNode));
    context.update(fo);
    // Memory management
    builder.dispose();
    return result;
  }
}
