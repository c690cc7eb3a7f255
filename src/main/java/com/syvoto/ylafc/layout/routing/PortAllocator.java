/*
 * Builds a flow network over the nodes and edge lists of the routing graph and passes it to
 * SpacingUtil.computeOffsets, which fills a flow per flow edge. It then turns those flows into
 * per-edge strings of '>' and '<' marks and into edge spacings. run drives the steps: computeSlots
 * fills node demands and edge capacities and weights, and records which flow edge stands for each
 * graph edge; computeWidths reads the flows back through those records. When enabled, RoutedEdge
 * then merges straight edge parts whose darts carry no marks and no face flag. setRoutingGraph
 * must be called first, since every step reads routingGraph and nodeGraph.
 */
package com.syvoto.ylafc.layout.routing;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.SpacingUtil;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.routing.Direction;
import com.syvoto.ylafc.routing.EdgeList;
import com.syvoto.ylafc.routing.Flags;
import com.syvoto.ylafc.routing.LabelPlacer;
import com.syvoto.ylafc.routing.LayoutContext;
import com.syvoto.ylafc.routing.LayoutKeys;
import java.util.Arrays;
import java.util.Iterator;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class PortAllocator implements LabelPlacer {
  protected Graph nodeGraph;
  protected com.syvoto.ylafc.routing.Graph routingGraph;
  /**
   * Maps each edge of a level list to its unit-capacity flow edge, which runs from its list's node
   * to the node of its mirror's list; computeWidths reads that flow as the edge's '<' count.
   */
  private ValueMap2<Edge, Edge> copyMap;
  /**
   * Maps an edge whose target has fewer than four outgoing edges to the flow edge from that
   * target's split node to the edge's list node; the flow on it sets the edge's spacing.
   */
  private ValueMap2<Edge, Edge> mirrorMap;
  /**
   * Lets appendRepeated round a count up when it lies just below an integer.
   */
  private static final double EPSILON = 0.001D;
  /**
   * Half the total length of all labels written by computeWidths, returned by getResult; it is 0
   * until run.
   */
  private int width;
  private static final int KIND_START = 0;
  private static final int KIND_MIDDLE = 1;
  private static final int KIND_END = 3;
  /**
   * When true, run merges straight edge parts through RoutedEdge after the labels are computed.
   */
  private boolean enabled;

  public PortAllocator() {
  }

  public final int getResult() {
    return width;
  }

  @Override
  public final void setRoutingGraph(com.syvoto.ylafc.routing.Graph g) {
    routingGraph = g;
    // nodeGraph is taken from the routing graph here, so this call must come before run.
    nodeGraph = routingGraph.getGraph();
  }

  @Override
  public final void run() {
    Graph g = Graph.create();
    ValueMap2<Node, Integer> demands = g.createNodeMap(Integer.class, 0);
    ValueMap2<Edge, Integer> capacities = g.createEdgeMap(Integer.class, 0);
    ValueMap2<Edge, Integer> weights = g.createEdgeMap(Integer.class, 0);
    computeSlots(g, demands, capacities, weights);
    // Labels are kept per node-graph edge and must outlive assignSide, so they are released only
    // after it.
    ValueMap2 labels = nodeGraph.createEdgeMap(String.class, null);
    computeWidths(g, demands, capacities, weights, labels);
    if(isEnabled()) {
      ValueMap2 flagMap = nodeGraph.getDataRegistry().forKey(LayoutKeys.NODE_FACES_KEY);
      final LayoutContext flags = routingGraph.getFlags();
      // A dart stays fixed when its label holds any mark, or when the face flag is set for the
      // flag of the dart or of its opposite; no handler is passed.
      RoutedEdge.apply(nodeGraph, routingGraph, ValueMap2.fromFunction((Edge edge) -> {
        return ((String) labels.get2(edge)).length() > 0 || (Boolean) flagMap.get2(flags.getFlag(edge)) || (Boolean) flagMap.get2(flags.getFlag(flags.getOpposite(edge)));
      }, (KeyValueSink) null), null);
    }

    // Runs after the optional merge, so the side assignment sees the merged graph.
    routingGraph.assignSide(labels, nodeGraph.getEdges().first(), Direction.DEFAULT);
    nodeGraph.releaseMap(labels);
    // The two edge maps filled in computeSlots are released only here, after computeWidths has
    // read them.
    nodeGraph.releaseMap(this.mirrorMap);
    nodeGraph.releaseMap(this.copyMap);
    g.releaseMap(demands);
    g.releaseMap(capacities);
    g.releaseMap(weights);
  }

  // Builds the flow network: one node per graph node with free slots, one per edge list, plus source and sink.
  private void computeSlots(Graph g, ValueMap2<Node, Integer> demands, ValueMap2<Edge, Integer> caps, ValueMap2<Edge, Integer> weights) {
    boolean debug = Flags.debug;
    // Weight of a crossing whose mirror list has no face flag, e.g. 10 graph edges give 40.
    int maxWeight = 4*nodeGraph.getEdges().size();
    // src and tgt are source and sink; their demands are set last, from the total weight on the
    // edges of src.
    Node src = g.createNode((Node) null, (Rectangle) null);
    Node tgt = g.createNode((Node) null, (Rectangle) null);
    this.mirrorMap = this.nodeGraph.createEdgeMap(Edge.class, null);
    this.copyMap = this.nodeGraph.createEdgeMap(Edge.class, null);
    // Links a graph node with fewer than four outgoing edges to its flow node; it is released
    // before the method returns.
    ValueMap2 splitMap = this.nodeGraph.createNodeMap(Node.class, null);
    ValueMap2 nodeMap = this.routingGraph.createNodeMap(Node.class, null);
    ValueMap2 isMirrorMap = this.nodeGraph.getDataRegistry().forKey(LayoutKeys.NODE_FACES_KEY);

    Iterator iterator = this.nodeGraph.getNodes().iterator();
    int degree = 0;
    int state;
    while(true) {
      if(iterator.hasNext()) {
        Node node = (Node) iterator.next();
        degree = node.outDegree();
        if(debug) {
          state = 1;
          break;
        }

        // A node of outDegree d below 4 gets a flow node fed from src with weight 4 - d, e.g.
        // degree 1 gives 3; nodes of degree 4 or more get none.
        if(degree < 4) {
          Node newNode = g.createNode((Node) null, (Rectangle) null);
          demands.put2(newNode, Integer.valueOf(0));
          Edge newEdge = g.createEdge(src, newNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          caps.put2(newEdge, Integer.valueOf(0));
          weights.put2(newEdge, Integer.valueOf(4 - node.outDegree()));
          splitMap.put2(node, newNode);
        }

        if(!debug) {
          continue;
        }
      }
      // After the graph nodes come the level lists; state 0 makes the next loop first check
      // whether a list remains.
      iterator = this.routingGraph.getLevels().iterator();
      state = 0;
      break;
    }

    // First pass over the level lists: degree is reused as the flag that another list remains, and
    // each list gets its own flow node.
    while(true) {
      if(state != 0) {
        int listSize = 0;
        int pass;
        if(degree != 0) {
          EdgeList list = (EdgeList) iterator.next();
          Node newNode = g.createNode((Node) null, (Rectangle) null);
          demands.put2(newNode, Integer.valueOf(0));
          listSize = list.getEdges().size();
          if(debug) {
            pass = 1;
          } else {
            // A non-pivot list of n < 4 edges draws 4 - n from src, and one of n > 4 edges sends n
            // - 4 to tgt (e.g. 6 edges give 2); a list of exactly 4 edges gets neither.
            if(listSize < 4 && this.routingGraph.getPivotList() != list) {
              Edge newEdge = g.createEdge(src, newNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
              caps.put2(newEdge, Integer.valueOf(0));
              weights.put2(newEdge, Integer.valueOf(4 - list.getEdges().size()));
            }

            if(list.getEdges().size() > 4 && this.routingGraph.getPivotList() != list) {
              Edge newEdge = g.createEdge(newNode, tgt, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
              caps.put2(newEdge, Integer.valueOf(0));
              weights.put2(newEdge, Integer.valueOf(list.getEdges().size() - 4));
            }

            // The pivot list sends n + 4 to tgt whatever its size, e.g. 5 edges give 9.
            if(this.routingGraph.getPivotList() == list) {
              Edge newEdge = g.createEdge(newNode, tgt, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
              caps.put2(newEdge, Integer.valueOf(0));
              weights.put2(newEdge, Integer.valueOf(list.getEdges().size() + 4));
            }

            // Every list needs its node before the second pass, which looks up the node of each
            // edge's mirror list.
            nodeMap.put2(list, newNode);
            if(!debug) {
              state = 0;
              continue;
            }
            iterator = this.routingGraph.getLevels().iterator();
            pass = 0;
          }
        } else {
          // Second pass over the same lists, begun only once every list node exists.
          iterator = this.routingGraph.getLevels().iterator();
          pass = 0;
        }

        lists:
        while(true) {
          if(pass != 0) {
            if(listSize != 0) {
              EdgeList list = (EdgeList) iterator.next();
              Node listNode = (Node) nodeMap.get2(list);
              if(!debug) {
                for(Edge edge : list.getEdges()) {
                  EdgeList mirrorList = this.routingGraph.listOf(this.routingGraph.getMirrorEdge(edge));
                  // One unit-capacity flow edge per edge of the list, running to the node of the
                  // list that holds its mirror edge.
                  Edge newEdge = g.createEdge(listNode, (Node) nodeMap.get2(mirrorList), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                  caps.put2(newEdge, Integer.valueOf(1));
                  this.copyMap.put2(edge, newEdge);
                  // listSize is reused here for the face flag of the mirror's list: a flagged list
                  // makes the crossing cost 0, otherwise it costs maxWeight.
                  listSize = ((Boolean) isMirrorMap.get2(mirrorList)).booleanValue() ? 1 : 0;
                  if(debug) {
                    pass = 1;
                    continue lists;
                  }

                  if(listSize != 0) {
                    weights.put2(newEdge, Integer.valueOf(0));
                    if(debug) {
                      weights.put2(newEdge, Integer.valueOf(maxWeight));
                    }
                  } else {
                    weights.put2(newEdge, Integer.valueOf(maxWeight));
                  }

                  // If the edge's target has a split node, a flow edge of weight 3 links that node
                  // to this list's node and is recorded in mirrorMap.
                  Node svn = (Node) splitMap.get2(edge.getTargetNode());
                  if(svn != null) {
                    Edge sve = g.createEdge(svn, listNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                    caps.put2(sve, Integer.valueOf(0));
                    weights.put2(sve, Integer.valueOf(3));
                    this.mirrorMap.put2(edge, sve);
                  }

                  if(debug) {
                    break;
                  }
                }

                if(!debug) {
                  pass = 0;
                  continue;
                }
                this.nodeGraph.releaseMap(splitMap);
              }
            } else {
              this.nodeGraph.releaseMap(splitMap);
            }

            // src's demand is the sum of the weights on its edges and tgt's is the negative of it,
            // so the demands add up to zero; e.g. weights 3 and 2 give 5 and -5.
            int supply = 0;
            for(Edge e : src.getAdjacentEdges()) {
              supply += weights.get2(e).intValue();
              if(debug) {
                return;
              }
              if(debug) {
                break;
              }
            }

            demands.put2(src, Integer.valueOf(supply));
            demands.put2(tgt, Integer.valueOf(-supply));
            return;
          }

          // In the second pass, listSize serves as the flag that another list remains.
          listSize = iterator.hasNext() ? 1 : 0;
          pass = 1;
        }
      }

      degree = iterator.hasNext() ? 1 : 0;
      state = 1;
    }
  }

  protected final void computeWidths(Graph g, ValueMap2<Node, Integer> demands, ValueMap2<Edge, Integer> caps, ValueMap2<Edge, Integer> weights,
                                     ValueMap2<Edge, String> labels) {
    boolean debug = Flags.debug;
    this.width = 0;
    // Flows default to 0 and are filled by computeOffsets from the network built in computeSlots.
    ValueMap2<Edge, Integer> flows = g.createEdgeMap(Integer.class, 0);
    SpacingUtil.computeOffsets(g, null, weights, caps, demands, flows, null);

    for(Edge edge : this.nodeGraph.getEdges()) {
      StringBuilder builder = new StringBuilder();
      // upFlow is the flow on the edge's own crossing and downFlow the flow on its mirror's
      // crossing; e.g. 1 and 2 give the label ">><" and add 3 to width.
      int upFlow = flows.get2(this.copyMap.get2(edge));
      int downFlow = flows.get2(this.copyMap.get2(this.routingGraph.getMirrorEdge(edge)));
      appendRepeated(builder, (double) downFlow, '>');
      appendRepeated(builder, (double) upFlow, '<');
      this.width += builder.length();
      labels.put2(edge, builder.toString());
      if(debug) {
        return;
      }

      // An edge into a node of outDegree below 4 gets spacing one more than the flow from that
      // node's split node, e.g. flow 2 gives 3; other edges get 1.
      if(edge.getTargetNode().outDegree() < 4) {
        int targetFlow = flows.get2(this.mirrorMap.get2(edge));
        this.routingGraph.setSpacing(edge, targetFlow + 1);
        if(debug) {
          this.routingGraph.setSpacing(edge, 1);
        }
      } else {
        this.routingGraph.setSpacing(edge, 1);
      }

      if(debug) {
        break;
      }
    }

    // Integer division halves the total label length and rounds down, e.g. 7 gives 3.
    this.width /= 2;
    g.releaseMap(flows);
  }

  private static void appendRepeated(StringBuilder sb, double d, char character) {
    boolean debug = Flags.debug;
    // EPSILON lifts values just under an integer, e.g. 2.9995 gives 3; zero or negative values
    // append nothing.
    int count = (int) Math.floor(d + EPSILON);
    int index = 0;

    while(index < count) {
      sb.append(character);
      ++index;
      if(debug) {
        break;
      }
    }

  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The route of an input edge through the orthogonal representation: a chain of parts over the
   * nodes that the embedding added. Once the shape is known, two parts of one edge that meet at an
   * added node of two darts and run straight through it (an angle of two quarter turns on both sides)
   * are one segment; they are merged into the first part, which then runs over both.
   */
  static final class RoutedEdge {

    private RoutedEdge() {
    }

    /**
     * Merges the straight parts of every routed edge of the graph. Darts for which fixedEdges holds
     * true (darts with bends, or on a node face) and the parts around them stay as they are. The
     * handler, when given, is told of each merge before the removed part leaves the graph.
     */
    static void apply(@Nonnull Graph graph, @Nonnull com.syvoto.ylafc.routing.Graph routingGraph,
                      @Nonnull ValueMap2<Edge, Boolean> fixedEdges, @Nullable EdgeMergeHandler handler) {
      LayoutContext context = routingGraph.getContext();
      for (Node node : graph.getNodeArray()) {
        // Only added nodes, not vertices, with exactly two outgoing darts can be passed straight
        // through.
        if (context.isVertex(node) || node.outDegree() != 2) {
          continue;
        }
        // out2 is the dart after out1 around the node; in1 and in2 are the darts that come back
        // into it.
        Edge out1 = node.outEdges().iterator().next();
        Edge out2 = context.getNext(out1);
        Edge in1 = context.mirrorOf(out1);
        Edge in2 = context.mirrorOf(out2);
        // Skips nodes whose darts do not form two distinct outgoing darts that both have mirrors.
        if (out2 == null || out2 == out1 || in1 == null || in2 == null) {
          continue;
        }
        // first runs into the node and second out of it, both the darts the layout works with
        Edge first = context.isReversed(in1) ? in2 : in1;
        Edge firstTwin = first == in1 ? out1 : out2;
        Edge second = first == in1 ? out2 : out1;
        Edge secondTwin = first == in1 ? in2 : in1;
        Node start = first.source();
        Node end = second.target();
        // A merge must not create a loop or keep the node as an end, since the node is removed.
        if (start == end || start == node || end == node) {
          continue;
        }
        // Only parts of one input edge are merged.
        if (context.getOriginal(first) != context.getOriginal(second)) {
          continue;
        }
        if (isFixed(fixedEdges, first) || isFixed(fixedEdges, firstTwin) || isFixed(fixedEdges, second) || isFixed(fixedEdges, secondTwin)) {
          continue;
        }
        // Multiplicity 2 on both outgoing darts means an angle of two quarter turns on each side,
        // so the route runs straight.
        if (routingGraph.getMultiplicity(out1) != 2 || routingGraph.getMultiplicity(out2) != 2) {
          continue;
        }
        merge(graph, routingGraph, context, first, firstTwin, second, secondTwin, handler);
      }
    }

    private static boolean isFixed(ValueMap2<Edge, Boolean> fixedEdges, Edge edge) {
      // The map needs a value for each dart checked; a null would fail when unboxed.
      return fixedEdges.get2(edge).booleanValue();
    }

    /**
     * first (start to node) takes the place of both parts and runs from start to end; its twin runs
     * from end to start in the place of second's twin around end, with that twin's angle.
     */
    private static void merge(Graph graph, com.syvoto.ylafc.routing.Graph routingGraph, LayoutContext context, Edge first, Edge firstTwin,
                              Edge second, Edge secondTwin, @Nullable EdgeMergeHandler handler) {
      Node node = first.target();
      Node start = first.source();
      Node end = second.target();
      // The lengths of the two parts add up, e.g. 3 and 5 give 8; they are read before the darts
      // are relinked.
      int length = routingGraph.getLength(first) + routingGraph.getLength(second);
      int twinLength = routingGraph.getLength(firstTwin) + routingGraph.getLength(secondTwin);
      // Read before firstTwin takes the place of secondTwin.
      int angleAtEnd = routingGraph.getMultiplicity(secondTwin);
      // first keeps its place around start, after its previous dart, but now ends at end.
      graph.changeEdge(first, start, end, context.getPrevious(first), Side.AFTER, null, Side.AFTER);
      graph.changeEdge(firstTwin, end, start, secondTwin, Side.AFTER, null, Side.AFTER);
      routingGraph.setLength(first, length);
      routingGraph.setLength(firstTwin, twinLength);
      routingGraph.setMultiplicity(firstTwin, angleAtEnd);
      // The handler runs while second is still linked, so it can still read second's data.
      if (handler != null) {
        handler.merge(routingGraph, first, second);
      }
      // second's parts pass to first before second is unlinked and the node in between is removed.
      context.mergeParts(Arrays.asList(first, second), first);
      context.unlinkEdge(second);
      graph.removeNode(node);
    }
  }
}
