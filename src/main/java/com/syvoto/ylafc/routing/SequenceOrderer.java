/*
 * Answers ordering queries on a copy graph whose nodes stand for faces, built through the
 * GraphCopier base. Each query adds temporary edges: from a source root to the faces of the first
 * node's forward edges, from the faces of the second node's forward edges to a target root, and
 * oriented edges across chains on both tree paths up to the layers' common ancestor. It then runs
 * a shortest-path search between the roots. Every temporary edge is recorded in pendingEdges and
 * removed when the next query starts. processChain rebuilds the copy around a chain that has been
 * split.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.ShortestPathFinder;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

class SequenceOrderer extends GraphCopier {

  /**
   * Edge states kept in NodeState; getState reports FIXED for any edge that has a copy, whatever
   * was stored.
   */
  public static final int UNASSIGNED = 0;
  public static final int SOURCE_SIDE = 1;
  public static final int FIXED = 2;
  public static final int TARGET_SIDE = 3;
  public static final int BOTH_SIDES = 4;
  
  private final Node sourceRoot;
  private final Node targetRoot;
  private final ValueMap2<Edge, NodeState> nodeStates;
  private final NodeList<Edge> pendingEdges;

  public SequenceOrderer(EmbeddingModel model) {
    super(model);
    nodeStates = copyGraph.createEdgeMap(NodeState.class, null);
    build();
    
    // The roots are created after build() and are removed again only in reset().
    sourceRoot = copyGraph.createNode((Node) null, (Rectangle) null);
    targetRoot = copyGraph.createNode((Node) null, (Rectangle) null);
    pendingEdges = new NodeList<Edge>();
  }

  @Override
  public void reset() {
    // Pending edges are removed first, while the roots and the state map still exist.
    clearPendingEdges();
    copyGraph.remove(sourceRoot);
    copyGraph.remove(targetRoot);
    copyGraph.disposeMap(nodeStates);
    super.reset();
  }
  
  public final NodeList<Edge> computeOrder(Node source, Node target) {
    clearPendingEdges();
    addOrderingConstraints(source, target);
    // Weights come from getWeight, indexed by copy-edge index.
    final double[] d = computeIndices(copyGraph);
    return ShortestPathFinder.shortestPathEdgesSimple(copyGraph, sourceRoot, targetRoot, true, d);
  }

  public final double optimizeOrder(Node source, Node target, NodeList<Edge> order, NodeList<Edge> path) {
    clearPendingEdges();
    addOrderingConstraints(source, target);
    // Edges mirroring the given order cost zero, so the returned cost counts only what the path
    // spends outside that order.
    double[] d = ShortestPathFinder.unitCosts(copyGraph);
    for (Edge e : order) {
      final Edge c = getMirrorEdge(e);
      d[c.index()] = 0;
    }
    // One predecessor slot per copy-graph node, filled by the search.
    Edge[] predecessors = new Edge[copyGraph.getNodes().size()];
    final double cost = ShortestPathFinder.pathDistanceArrays(copyGraph, sourceRoot, targetRoot, true, d, predecessors);
    // Appends without clearing, so the caller's list keeps its earlier contents.
    path.appendAll(ShortestPathFinder.pathEdges(sourceRoot, targetRoot, predecessors));
    return cost;
  }
  
  public final double optimizeNeighbours(Edge e, NodeList<Edge> path) {
    final NodeList<Edge> chain = source.getChain(e);
    clearPendingEdges();
    addOrderingConstraints(e.source(), e.target());
    final double[] d = computeIndices(copyGraph);
    // Edges of e's chain are made free, so the path favours staying on that chain.
    for (Edge m : chain) {
      final Edge c = getMirrorEdge(m);
      d[c.index()] = 0;
    }
    Edge[] predecessors = new Edge[copyGraph.getNodes().size()];
    final double cost = ShortestPathFinder.pathDistanceArrays(copyGraph, sourceRoot, targetRoot, true, d, predecessors);
    path.appendAll(ShortestPathFinder.pathEdges(sourceRoot, targetRoot, predecessors));
    return cost;
  }

  // Edge weights, indexed by edge index.
  private double[] computeIndices(Graph g) {
    // Relies on edge indices lying below the edge count.
    double[] distance = new double[g.getEdges().size()];
    for (Edge k : g.getEdges()) {
      final int w = getWeight(k);
      distance[k.index()] = w;
    }
    return distance;
  }

  // Links the roots to the faces at both ends and orients the chains on the
  // tree paths from each end up to their common ancestor.
  private void addOrderingConstraints(Node source, Node target) {
    for (Edge s : this.source.getForwardEdges(source)) {
      final Node w = getNode(this.source.getFace(s));
      // Edges from the source root carry UNASSIGNED; edges into the target root carry SOURCE_SIDE.
      final Edge e = copyGraph.createEdge(sourceRoot, w, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      setState(e, UNASSIGNED);
      addPendingEdge(e);
    }
    for (Edge s : this.source.getForwardEdges(target)) {
      final Node w = getNode(this.source.getFace(s));
      final Edge e = copyGraph.createEdge(w, targetRoot, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
      setState(e, SOURCE_SIDE);
      addPendingEdge(e);
    }
    final DefaultTreeNode sourceLayer = layers.getTreeNode(source);
    final DefaultTreeNode targetLayer = layers.getTreeNode(target);
    final Traversable ancestor = TreeUtils.commonAncestor(sourceLayer, targetLayer);
    // Starts at the parent and stops before the common ancestor, so neither layer nor the ancestor
    // gets constraints; every node passed must be a DataNode.
    for (DefaultTreeNode n = sourceLayer.getParent(); n != ancestor; n = n.getParent()) {
      assignSides(((DataNode) n).getData(), TARGET_SIDE);
    }
    // The target side is marked BOTH_SIDES, which makes assignSides orient its edges the opposite
    // way.
    for (DefaultTreeNode n = targetLayer.getParent(); n != ancestor; n = n.getParent()) {
      assignSides(((DataNode) n).getData(), BOTH_SIDES);
    }
  }
  
  /**
   * For each backward edge of the chain, joins the face of that edge (w1) to the face of its alt
   * edge (w2) and records the chain as the port.
   */
  public final void assignSides(Node chain, int side) {
    for (Edge k : source.getBackwardEdges(chain)) {
      final Node w1 = getNode(source.getFace(k));
      Edge kk = source.getAltEdge(k);
      // If the alt edge starts at the chain, its twin is used instead.
      if (kk.source() == chain) {
        kk = source.getTwin(kk);
      }
      final Node w2 = getNode(source.getFace(kk));
      // Only TARGET_SIDE gives w1 to w2; any other value gives w2 to w1 with state BOTH_SIDES.
      if (side == TARGET_SIDE) {
        Edge e = copyGraph.createEdge(w1, w2, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        setPort(e, chain);
        setState(e, TARGET_SIDE); 
        addPendingEdge(e);
      } else {
        Edge e = copyGraph.createEdge(w2, w1, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        setPort(e, chain);
        setState(e, BOTH_SIDES);
        addPendingEdge(e);
      }
    }
  }

  private void clearPendingEdges() {
    // Only edges still in the copy graph are removed; the list is emptied in every case.
    for (Edge e : pendingEdges) {
      if (copyGraph.contains(e)) {
        copyGraph.remove(e);
      }
    }
    pendingEdges.clear();
  }

  private void addPendingEdge(Edge e) {
    pendingEdges.add(e);
  }
  
  /**
   * Removes the chain's mirrored edges in both directions and the chain's node, then adds one node
   * per split part and links it to the faces across each of its edges.
   */
  public final void processChain(EdgeList chain, EdgeList[] split) {
    final Node chainNode = getNode(chain);
    for (Edge e : chain.getEdges()) {
      final Edge f = this.source.getTwin(e);
      final Edge ee = getMirrorEdge(e);
      final Edge ff = getMirrorEdge(f);
      if (copyGraph.contains(ee)) {
        copyGraph.remove(ee);
      }
      if (copyGraph.contains(ff)) {
        copyGraph.remove(ff);
      }
    }
    copyGraph.remove(chainNode);
    for (int i = 0; i < split.length; ++i) {
      final EdgeList splitEdge = split[i];
      Node sRoot = copyGraph.createNode((Node) null, (Rectangle) null);
      register(splitEdge, sRoot);
    }
    // Marks both an edge and its twin, so each twin pair gets one pair of copy edges; for example,
    // if a part holds both e and f, meeting f later adds nothing.
    final boolean[] doublesize = new boolean[this.graph.getEdges().size()];
    for (int i = 0; i < split.length; ++i) {
      final EdgeList splitEdge = split[i];
      Node w1 = getNode(splitEdge);
      for (Edge e : splitEdge.getEdges()) {
        final Edge f = this.source.getTwin(e);
        final Node w2 = getNode(this.source.getFace(f));
        if (!doublesize[e.index()]) {
          final Edge ne = copyGraph.createEdge(w1, w2, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          linkCopy(e, ne);
          doublesize[e.index()] = true;
          final Edge nf = copyGraph.createEdge(w2, w1, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          linkCopy(f, nf);
          doublesize[f.index()] = true;
        }
      }
    }
  }
    
  public final void setState(Edge e, int state) {
    getNodeState(e).state = state;
  }

  public final int getState(Edge e) {
    // A copy overrides the stored state; this call still creates an entry if none exists.
    if (getCopy(e) != null) {
      return FIXED;
    }
    return getNodeState(e).state;
  }

  public final void setPort(Edge e, Node port) {
    getNodeState(e).port = port;
  }

  public final Node getPort(Edge e) {
    return getNodeState(e).port;
  }

  public final Edge findRepresentative(Edge eh) {
    return getCopy(eh);
  }

  /**
   * Creates entries lazily, so an unseen edge reads state 0 (UNASSIGNED) and port null.
   */
  private NodeState getNodeState(Edge e) {
    NodeState state = nodeStates.get2(e);
    if (state == null) {
      state = createNodeState();
      nodeStates.put2(e, state);
    }
    return state;
  }

  private static final class NodeState {
    int state;
    Node port;
  }

  private NodeState createNodeState() {
    return new NodeState();
  }
}
