/*
 * Computes integer ranks for the nodes of an input graph while honouring sequence constraints read
 * from the SEQUENCE property map: keep two nodes in one rank, keep a minimum distance between
 * nodes, or pin nodes to the head or tail end. When no such constraint adds an edge, the delegate
 * PositionCalculator ranks the input directly, once per labelled component. Otherwise each input
 * node gets a representative in a private auxiliary graph, and SAME constraints and repeated head
 * or tail constraints merge representatives. The delegate ranks that graph to get levels, input
 * edges become dummy-node pairs whose edge values feed LayoutTimer.runTimed, and the resulting
 * ranks are copied back to the input nodes and normalised. The fields carry state from one step to
 * the next, so the steps in layoutCore must run in the order shown.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.LayoutTimer;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;

class TightTreeLayouter implements PositionCalculator, LayoutStep {

  /**
   * Representative that the first AT_HEAD node becomes and later AT_HEAD nodes merge into; every
   * other representative gets an edge from it, and its level is set to -1 after the delegate run.
   */
  private Node headNode;
  /**
   * Counterpart of headNode for AT_TAIL constraints; edges run into it, and its level becomes the
   * delegate's highest rank plus one.
   */
  private Node tailNode;
  /**
   * Auxiliary nodes made by addDummyPair; assignLevels reads their neighbours and then removes
   * them from the graph.
   */
  private NodeList<Node> dummyNodes;
  private final PositionCalculator delegate;
  private Graph graph;
  /**
   * Stays true only while no sequence constraint adds an edge to the auxiliary graph; in that case
   * layoutCore skips the whole constraint pipeline.
   */
  private boolean converged = true;
  /**
   * Together with edgeFlags, the per-edge integers passed to LayoutTimer.runTimed; for BEFORE
   * constraints edgeFlags holds the minimum length and edgeCosts the weight.
   */
  private ValueMap2<Edge, Integer> edgeCosts;
  private ValueMap2<Edge, Integer> edgeFlags;
  /**
   * For each representative, the input nodes it stands for; dummy nodes have no entry, which
   * computeSpans relies on to skip them.
   */
  private ValueMap2<Node, NodeList<Node>> mergedNodes;
  /**
   * Ranks the delegate assigns to representatives in classifyEdges; addSeparation reads them to
   * orient dummy pairs.
   */
  private ValueMap2<Node, Integer> levels;
  /**
   * Maps each input node to its auxiliary representative; when two representatives merge, members
   * of the removed one are pointed at the survivor.
   */
  private ValueMap2<Node, Node> representatives;
  /**
   * Cost put on dummy edges: it counts BEFORE constraints, then createSeparations adds the input
   * edge count plus 10, e.g. 3 constraints and 20 edges give 33.
   */
  private int spacing;
  /**
   * Input edges whose representatives got different nodeComponents ids; tightEdges holds those
   * with equal ids.
   */
  private NodeList<Edge> slackEdges;
  private NodeList<Edge> tightEdges;
  /**
   * When true, layoutCore skips assignLevels and the second computeSpans pass.
   */
  private boolean flipped;

  TightTreeLayouter(PositionCalculator ranker) {
    this.delegate = ranker;
  }

  /**
   * Returns the same assigner after setting its mode, so the call can appear inside this(...).
   */
  private static RankAssigner configure(RankAssigner ns, PortCompaction nodePlacer) {
    ns.setMode(nodePlacer);
    return ns;
  }

  public final boolean getFlipped() {
    return flipped;
  }

  public final void setFlipped(boolean value) {
    this.flipped = value;
  }

  public TightTreeLayouter() {
    this(configure(new RankAssigner(), PortCompaction.TIGHT_TREE));
  }

  /**
   * Returns the number of ranks written into ranks and appends edges that end up reversed to
   * reversedEdges.
   */
  final int layoutCore(Graph input, ValueMap2<Node, Integer> ranks, NodeList<Edge> reversedEdges) {
    graph = new Graph();

    // The auxiliary graph shares the input's property factory.
    graph.getProperties().register(input.getProperties().getFactory());
    this.representatives = input.createNodeMap(Node.class, (Node) null);
    this.mergedNodes = graph.createNodeMap(NodeList.class, (NodeList) null);
    this.spacing = 0;
    this.converged = true;
    prepareConstraints(input);

    // Nothing to constrain: the representative map is dropped and the delegate ranks the input
    // directly.
    if (converged) {
      input.disposeMap(representatives);
      return layoutComponents(input, ranks, reversedEdges);
    }

    // The cycle check sees only the constraint edges; classifyEdges must then set levels before
    // createSeparations reads them.
    checkAcyclic();
    classifyEdges(input);

    createSeparations(input);

    int rankCount = computeSpans(input, ranks);
    if (!getFlipped()) {
      // Second pass: dummy pairs are replaced by direct edges derived from the first ranking, and
      // ranking runs again.
      assignLevels(ranks);
      rankCount = computeSpans(input, ranks);
    }

    addResultEdges(input, ranks, reversedEdges);
    input.disposeMap(representatives);
    return rankCount;
  }

  @Override
  public final int position(Graph input, ValueMap2<Node, Integer> ranks, NodeList<Edge> reversedEdges) {
    return layoutCore(input, ranks, reversedEdges);
  }

  /**
   * Turns each dummy pair into a direct edge from its lower-ranked to its higher-ranked end, using
   * the ranks from the first computeSpans pass; pairs whose ends share a rank wait until layers of
   * the new graph are known.
   */
  private void assignLevels(ValueMap2<Node, Integer> rankMap) {
    NodeList<Node> toDelete = new NodeList<>();
    DefaultHashMap<Node, Node> heads = new DefaultHashMap<>(Node.class, (Node) null);
    DefaultHashMap<Node, Node> tails = new DefaultHashMap<>(Node.class, (Node) null);

    // remember both neighbours of each dummy node before the dummy nodes are removed
    for (Node dummy : dummyNodes) {
      Buffer<Node> neighbors = dummy.edgeBuffer();

      // The first buffered neighbour goes into heads and the second into tails; this must happen
      // before removal, which also deletes the dummy edges.
      Node target = neighbors.current();
      neighbors.next();
      Node source = neighbors.current();

      tails.put(dummy, source);
      heads.put(dummy, target);
    }

    for (Node dummyNode : dummyNodes) {
      graph.removeNode(dummyNode);
    }

    ValueMap2<Node, Integer> levelForNode = graph.createNodeMap(Integer.class, 0);
    for (Node dummy : dummyNodes) {
      Node tail = tails.get(dummy);
      Node head = heads.get(dummy);

      // A representative's rank is read through the first input node it stands for.
      int tailRank = rankMap.get2(mergedNodes.get2(tail).first());
      int headRank = rankMap.get2(mergedNodes.get2(head).first());

      if (tail == head) {
        continue;
      }

      if (tailRank == headRank) {
        toDelete.add(dummy);
      } else if (headRank < tailRank) {
        if (head.getEdgeTo(tail) == null) {
          Edge forward = graph.createEdge(head, tail, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          edgeFlags.put2(forward, tailRank - headRank);
          edgeCosts.put2(forward, 1);
        }
      } else {
        if (tail.getEdgeTo(head) == null) {
          Edge backward = graph.createEdge(tail, head, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          edgeFlags.put2(backward, headRank - tailRank);
          edgeCosts.put2(backward, 1);
        }
      }
    }

    // Layers are computed over the graph that now holds the new edges and are used only to orient
    // the deferred equal-rank pairs.
    LayoutUtils.assignLayers(LayoutUtils.collectNodes(graph), levelForNode);

    for (Node dn : toDelete) {
      Node dd1 = heads.get(dn);
      int level1 = levelForNode.get2(dd1);
      Node dd2 = tails.get(dn);
      int level2 = levelForNode.get2(dd2);
      // An equal-rank pair is oriented from the end with the lower or equal layer, with edgeFlags
      // 1 and edgeCosts 100.
      if (level1 <= level2) {
        if (dd1.getEdgeTo(dd2) == null) {
          Edge forward = graph.createEdge(dd1, dd2, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          edgeFlags.put2(forward, 1);
          edgeCosts.put2(forward, 100);
        }
      } else {
        if (dd2.getEdgeTo(dd1) == null) {
          Edge backward = graph.createEdge(dd2, dd1, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          edgeFlags.put2(backward, 1);
          edgeCosts.put2(backward, 100);
        }
      }
    }
    graph.disposeMap(levelForNode);
  }

  private void addResultEdges(Graph input, ValueMap2<Node, Integer> ranks, NodeList<Edge> reversedEdges) {
    // The input edges that flipDescending returns for the final ranks are appended to the caller's
    // list.
    reversedEdges.addAll(EdgeFlipper.flipDescending(input, ranks));
  }

  /**
   * Adds a separation for every input edge between representatives, tight edges first, then slack
   * edges.
   */
  private void createSeparations(Graph input) {
    dummyNodes = new NodeList<>();
    spacing += input.getEdges().size() + 10;

    for (Edge edge : tightEdges) {
      // Every input node has a representative here, because this path is reached only when
      // prepareConstraints visited each input node.
      Node source = representatives.get2(edge.source());
      Node target = representatives.get2(edge.target());
      addSeparation(source, target);
    }
    for (Edge edge : slackEdges) {
      Node source = representatives.get2(edge.source());
      Node target = representatives.get2(edge.target());
      addSeparation(source, target);
    }
  }

  /**
   * An existing edge only has its cost raised to at least 1; otherwise distinct nodes get a dummy
   * pair with the lower-level end passed first, equal levels get an equal pair, and a node paired
   * with itself gets nothing.
   */
  private void addSeparation(Node source, Node target) {
    int sourceLevel = levels.get2(source);
    int targetLevel = levels.get2(target);
    Edge existing = source.edgeTo(target);
    if (existing != null) {
      int weight = Math.max(1, edgeCosts.get2(existing));
      edgeCosts.put2(existing, weight);
    } else if (source != target) {
      if (sourceLevel < targetLevel) {
        addDummyPair(source, target, false);
      } else if (sourceLevel == targetLevel) {
        addDummyPair(source, target, true);
      } else {
        addDummyPair(target, source, false);
      }
    }
  }

  /**
   * The dummy is the source of both edges. With spacing 33, an unequal pair gets dummy to source
   * with cost 33 and flag 0 and dummy to target with cost 1 and flag 1; an equal pair gets cost 33
   * and flag 0 on both.
   */
  private void addDummyPair(Node source, Node target, boolean equalConstraint) {
    Node dummy = graph.createNode((Node) null, (Rectangle) null);
    dummyNodes.add(dummy);
    {
      Edge dummySource = graph.createEdge(dummy, source, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      edgeCosts.put2(dummySource, spacing);
      edgeFlags.put2(dummySource, 0);
    }
    {
      Edge targetDummy = graph.createEdge(dummy, target, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      edgeCosts.put2(targetDummy, equalConstraint ? spacing : 1);
      edgeFlags.put2(targetDummy, equalConstraint ? 0 : 1);
    }
  }

  /**
   * Runs the delegate on the auxiliary graph to fill levels and sorts the input edges into tight
   * and slack by component id.
   */
  private void classifyEdges(Graph input) {
    levels = graph.createNodeMap(Integer.class, 0);
    tightEdges = new NodeList<>();
    slackEdges = new NodeList<>();

    NodeList<Edge> withPorts = new NodeList<>();
    NodeList<Edge> classifySlackEdges = new NodeList<>();

    // The head and tail edges are handed to a GraphEditor, which is cleared once the delegate has
    // run.
    GraphEditor ge = new GraphEditor(graph);
    if (headNode != null) {
      ge.addEdges(headNode.edges());
    }
    if (tailNode != null) {
      ge.addEdges(tailNode.edges());
    }
    ValueMap2<Node, Integer> id = graph.createNodeMap(Integer.class, 0);
    // Component ids come from the constraint edges alone, before any copies of input edges are
    // added.
    BiconnectedComponents.nodeComponents(graph, id);

    for (Edge edge : input.getEdges()) {
      Node sourceRep = representatives.get2(edge.source());
      Node targetRep = representatives.get2(edge.target());
      // Edges within one merged group are neither copied nor classified.
      if (sourceRep == targetRep) {
        continue;
      }
      int level1 = id.get2(sourceRep);
      int level2 = id.get2(targetRep);
      // Temporary copy so the delegate sees the input's edges between representatives; it is
      // removed below.
      Edge copy = graph.createEdge(sourceRep, targetRep, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      classifySlackEdges.add(copy);
      if (level1 != level2) {
        slackEdges.add(edge);
      } else {
        tightEdges.add(edge);
      }
    }

    // Edges added by chainComponents are temporary too and go away with the copies.
    NodeList<Edge> chains = BiconnectedComponents.chainComponents(graph);
    classifySlackEdges.addAll(chains);

    int maxRank = delegate.position(graph, levels, withPorts);

    for (Edge e : withPorts) {
      // Edges the delegate reported as reversed are turned around in the auxiliary graph.
      graph.changeEdge(e, e.target(), e.source(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
    }

    for (Edge copy : classifySlackEdges) {
      graph.removeEdge(copy);
    }

    ge.clear();

    if (headNode != null) {
      levels.put2(headNode, -1);
    }

    if (tailNode != null) {
      levels.put2(tailNode, maxRank + 1);
    }

    graph.disposeMap(id);
  }

  /**
   * Runs runTimed once per component id with that id set as the LabelIndex layer and copies each
   * representative's rank to its member input nodes; RankNormalizer then writes rankMap and gives
   * the rank count.
   */
  private int computeSpans(Graph input, ValueMap2<Node, Integer> rankMap) {
    ValueMap2<Node, Integer> componentRanks = graph.createNodeMap(Integer.class, 0);
    ValueMap2<Node, Integer> output = input.createNodeMap(Integer.class, 0);

    ValueMap2<Node, Integer> id2 = graph.createNodeMap(Integer.class, 0);
    // The number of component ids sets how many passes the loop makes.
    int rankMax = BiconnectedComponents.nodeComponents(graph, id2).length;
    LabelIndex<Integer> group = new LabelIndex<>(graph, id2);

    for (int i = 0; i < rankMax; i++) {
      group.setLayer(i);
      LayoutTimer.runTimed(graph, componentRanks, edgeCosts, edgeFlags, (Duration) null, (ValueMap2) null, (Node) null, false);
      // copy the rank of each representative to all nodes it stands for
      for (Node node : graph.getNodes()) {
        int rank = componentRanks.get2(node);
        NodeList<Node> members = mergedNodes.get2(node);
        // Dummy nodes have no member list.
        if (members != null) {
          for (Node member : members) {
            output.put2(member, rank);
          }
        }
      }
    }

    int rankCount = RankNormalizer.normalize(input, output, rankMap);

    input.disposeMap(output);
    graph.disposeMap(componentRanks);
    graph.disposeMap(id2);
    group.clearAll();
    return rankCount;
  }

  /**
   * The delegate runs once per component layer, sharing ranks and reversedEdges, and the largest
   * rank count any run returns is the result.
   */
  private int layoutComponents(Graph input, ValueMap2<Node, Integer> ranks, NodeList<Edge> reversedEdges) {
    ValueMap2<Node, Integer> id = input.createNodeMap(Integer.class, 0);
    int count = BiconnectedComponents.nodeComponents(input, id).length;
    LabelIndex<Integer> group = new LabelIndex<>(input, id);

    int rankCount = 0;
    for (int i = 0; i < count; i++) {
      group.setLayer(i);

      rankCount = Math.max(rankCount, delegate.position(input, ranks, reversedEdges));
    }
    group.clearAll();
    input.disposeMap(id);
    return rankCount;
  }

  /**
   * Example: a BEFORE b together with b BEFORE a forms a cycle and raises
   * IllegalArgumentException.
   */
  protected final void checkAcyclic() {
    if (!LayoutUtils.isAcyclic(graph)) {
      throw new IllegalArgumentException("Circular constraints detected");
    }
  }

  private void prepareConstraints(Graph input) {
    // Without a SEQUENCE map, ns stays null, no constraint edges are made and converged stays
    // true.
    ValueMap2<Node, NodeList<Neighbor>> sequence = input.getProperties().getMap(Attributes2.SEQUENCE);
    NodePlacement ns = null;
    if (sequence != null) {
      ns = NodePlacement.ofGraphWithMapping(input);
    }

    ValueMap2<Edge, Boolean> touchesTail = graph.createEdgeMap(Boolean.class, false);
    this.edgeCosts = graph.createEdgeMap(Integer.class, 0);
    this.edgeFlags = graph.createEdgeMap(Integer.class, 0);
    NodeList<Edge> mergeEdges = new NodeList<>();
    ValueMap2<Node, Boolean> nodesAtTail = graph.createNodeMap(Boolean.class, false);
    ValueMap2<Node, Boolean> nodesAtHead = graph.createNodeMap(Boolean.class, false);
    ValueMap2<Node, Boolean> fixedInSequence = graph.createNodeMap(Boolean.class, false);
    headNode = null;
    tailNode = null;

    // Edge count before any constraint is added, compared once the constraint loop finishes.
    int edgeCount = graph.getEdges().size();

    if (ns != null) {
      for (Node original : input.getNodes()) {
        // Called for every input node, so each gets a representative even without constraints of
        // its own.
        Node rep = representativeOf(original);
        Iterable<Pair<Neighbor, Node>> constraints = ns.getConstraints(original);

        if (constraints != null) {
          for (Pair<Neighbor, Node> entry : constraints) {
            Neighbor neighbor = entry.getFirst();
            Node node = entry.getSecond();

            if (node != null) {
              Node other = representativeOf(node);
              switch (neighbor.getType()) {
                // BEFORE keeps an edge from rep to other carrying the minimum length and weight,
                // and each one raises spacing by one.
                case BEFORE:
                  if (rep != null && other != null) {
                    int dist = neighbor.getMinLength();
                    Edge e = graph.createEdge(rep, other, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                    edgeFlags.put2(e, dist);
                    edgeCosts.put2(e, neighbor.getWeight());
                    spacing++;
                  }
                  break;
                // SAME edges are collected for merging rather than kept as constraints.
                case SAME:
                  if (rep == null || other == null) {
                    continue;
                  }
                  Edge same = graph.createEdge(rep, other, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                  mergeEdges.add(same);
                  touchesTail.put2(same, true);
                  break;
              }
            } else {
              switch (neighbor.getType()) {
                case AT_HEAD:
                  if (rep != null) {
                    if (headNode == null) {
                      headNode = rep;
                    } else {
                      Edge toHead = graph.createEdge(rep, headNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                      mergeEdges.add(toHead);
                      touchesTail.put2(toHead, true);
                    }
                    nodesAtHead.put2(rep, true);
                  }
                  break;
                case AT_TAIL:
                  if (rep != null) {
                    if (tailNode == null) {
                      tailNode = rep;
                    } else {
                      Edge toTail = graph.createEdge(rep, tailNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                      mergeEdges.add(toTail);
                      touchesTail.put2(toTail, true);
                    }
                    nodesAtTail.put2(rep, true);
                  }
                  break;
              }
            }
          }
        }
      }
      // Edges added below for headNode and tailNode are not counted, so a lone AT_HEAD or AT_TAIL
      // node with no other constraint leaves converged true.
      converged &= edgeCount == graph.getEdges().size();
    }

    // Each representative not marked as at the head gets an edge from headNode with edgeFlags 1
    // and edgeCosts 0; the tail loop below mirrors this with edges into tailNode.
    if (headNode != null) {
      for (Node node : graph.getNodes()) {
        if (!nodesAtHead.get2(node) && !fixedInSequence.get2(node)) {
          {
            Edge pair = graph.createEdge(headNode, node, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            edgeFlags.put2(pair, 1);
            edgeCosts.put2(pair, 0);
          }
        }
      }
    }

    if (tailNode != null) {
      for (Node node : graph.getNodes()) {
        if (!nodesAtTail.get2(node) && !fixedInSequence.get2(node)) {
          {
            Edge pair = graph.createEdge(node, tailNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            edgeFlags.put2(pair, 1);
            edgeCosts.put2(pair, 0);
          }
        }
      }
    }

    // merge the target of each collected edge into its source
    for (Edge mergeEdge : mergeEdges) {
      Node source = mergeEdge.source();
      Node target = mergeEdge.target();
      graph.removeEdge(mergeEdge);
      // Earlier merges reroute later merge edges, so one can become a self-loop; those are
      // skipped, as touchesTail is set on every collected edge.
      if (source == target && touchesTail.get2(mergeEdge)) {
        continue;
      }
      // Incident edges are collected first because changeEdge alters the lists being walked.
      for (Edge Out : CollectionUtils2.collect(Edge.class, target.outgoing())) {
        graph.changeEdge(Out, source, Out.target(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      }
      for (Edge egde : CollectionUtils2.collect(Edge.class, target.incoming())) {
        graph.changeEdge(egde, egde.source(), source, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      }
      // The surviving source takes over the target's members, and each of those members'
      // representative becomes source.
      NodeList<Node> targetMembers = mergedNodes.get2(target);
      NodeList<Node> sourceMembers = mergedNodes.get2(source);
      if (targetMembers != null) {
        for (Node member : targetMembers) {
          sourceMembers.add(member);
          representatives.put2(member, source);
        }
      }
      // Keeps headNode and tailNode on a live node once target is removed.
      if (target == this.tailNode) {
        this.tailNode = source;
      }
      if (target == this.headNode) {
        this.headNode = source;
      }
      graph.removeNode(target);
    }

    graph.releaseMap(touchesTail);
    graph.disposeMap(nodesAtTail);
    graph.disposeMap(fixedInSequence);
    graph.disposeMap(nodesAtHead);
  }

  /**
   * Creates a representative on first use with a one-member list; a null node gives null.
   */
  private Node representativeOf(Node original) {
    if (original == null) {
      return null;
    }
    Node rep = representatives.get2(original);
    if (rep == null) {
      rep = graph.createNode((Node) null, (Rectangle) null);
      representatives.put2(original, rep);
      NodeList<Node> members = new NodeList<>();
      members.add(original);
      mergedNodes.put2(rep, members);
    }
    return rep;
  }

  @Override
  public final void run(Graph graph, GraphItemContext id) {
    var algo = new RankedLayoutStep(this);
    algo.run(graph, id);
  }

}
