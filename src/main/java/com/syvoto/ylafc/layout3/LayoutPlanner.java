package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Subdivides a graph into local trees and assigns a placement stage
 * to each of them.
 */
class LayoutPlanner extends NodeGroupStage {

  private final int minSize;

  /**
   * minSize is the smallest node count a group needs to become a block.
   */
  LayoutPlanner(LayoutContext3 config, ValueMap2<Node, ProxyNodeLayouter> ownerMap) {
    super(config, ownerMap);
    this.minSize = config.getMinimumSubtreeSize();
  }

  /**
   * Subdivides the given graph into local trees and assigns a {@link ProxyNodeLayouter}
   * stage algorithm to each of them.
   * @param g the graph object to layout
   */
  @Override
  ArrayList<ProxyNodeLayouter> createStages(Graph g) {
    // Each block gets its own stage, and the layout style alone picks the stage class.
    Pair<NodeList<Node>, Boolean>[] blocks = computeBlocks(g);
    ArrayList<ProxyNodeLayouter> stages = new ArrayList<ProxyNodeLayouter>();
    for (int i = 0; i < blocks.length; i++) {
      NodeList<Node> block = blocks[i].getFirst();
      double baseSpacing = NodeGeometry.getBaseSpacing(config);
      double layerRadius = NodeGeometry.computeLayerRadius(config, g, block, true);
      ProxyNodeLayouter s = config.getTreeLayoutStyle() == TreeLayoutStyle.RADIAL_TREE 
          ? new PlacementStage(block, g, baseSpacing, layerRadius, true) : 
            config.getTreeLayoutStyle() == TreeLayoutStyle.ORIENTED ? 
                new OrientedPlacementStage(block, g, baseSpacing, layerRadius, true) : 
                  new DefaultPlacementStage(block, g, baseSpacing, layerRadius, true);
      stages.add(s);
    }
    return stages;
  }

  /**
   * Subdivides the given graph into local trees.
   * @param g the graph to partition sub-structures in
   * @return groups of nodes from g that form locally drawable trees, each paired
   * with a flag that tells whether the group is treated as directed
   */
  private Pair<NodeList<Node>, Boolean>[] computeBlocks(Graph g) {
    NodeList<Pair<NodeList<Node>, Boolean>> blocks = new NodeList<Pair<NodeList<Node>, Boolean>>();
    // A tree on n nodes has n - 1 edges. With minSize 4, for example, the graph needs at least 4
    // nodes and 3 edges to hold any block.
    if (g.getNodes().size() < minSize || g.getEdges().size() < minSize - 1)
      return (Pair<NodeList<Node>, Boolean>[])new Pair[0];

    // Built on the unedited graph, before any node or edge is removed.
    ChainIndex chainIndex = ChainIndex.create(g);

    GraphEditor ge = new GraphEditor(g);

    // remove marked nodes and edges that must not be part of a tree
    {
      NodeList<Node> remove = new NodeList<Node>();
      for (Node v : g.nodes()) {
        boolean marked = chainIndex.isMarked(v);
        if (marked) {
          remove.add(v);
        }
      }
      // Removals go through ge so that ge.clear() can put them back before returning.
      ge.removeNodes(remove);
      // Edges that cross components of the chain index, or that canConnect rejects, cannot be tree
      // edges.
      for (Edge e : g.edges()) {
        if (chainIndex.getComponent(e.source()) != chainIndex.getComponent(e.target())
            || !canConnect(e.source(), e.target())) {
          ge.removeEdge(e);
        }
      }
    }

    // Degrees are taken after the first cut. Only edges lost from here on, through excluded
    // neighbours, count as lost in matchesDegrees.
    ValueMap2 degrees = g.createNodeMap(Integer.class, 0);
    storeDegrees(g, degrees);
    // remove all nodes that are not included
    for (Node node : g.nodes()) {
      if (!isIncluded(node)) {
        // remove the node and all its edges
        ge.removeNodeWithEdges(node);
      }
    }

    ValueMap2<Edge, Double> weights = g.getDataRegistry().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);

    // group nodes by their keys if any
    LabelIndex leafIndex = null;
    // This holds just null when there are no keys, and the index is only built for two or more
    // keys.
    List<Object> groups = groupByKey(g);
    if (groups.size() > 1)
      leafIndex = new LabelIndex<>(g, keys);

    for (Object key : groups) {
      if (leafIndex != null)
        leafIndex.activate(key);

      NodeList<Edge> reversed = new NodeList<Edge>();
      // Negative edges are reversed in place here. They must be turned back at the end of the loop
      // body, before the next key is processed.
      boolean[] weightFlags = classifyWeights(g, weights, reversed);
      boolean allZero = weightFlags[0];
      boolean mixed = weightFlags[1];
      // If no node lost an edge and the rest is a tree, the whole remaining graph becomes one
      // block. Mixed weights never pass this test.
      if (matchesDegrees(g.nodes(), degrees) && formsTree(g, weightFlags)) {
        if (g.getNodes().size() >= minSize) {
          NodeList<Node> nodes = CollectionUtils2.collect(Node.class, g.nodes());
          // The block counts as directed only when every edge has a non-zero weight.
          boolean allNonZero = !allZero && !mixed;
          blocks.add(new Pair(nodes, allNonZero));
        }
      } else {
        // connect nodes that lost edges to two dummy nodes
        NodeList<Node> addedNodes = new NodeList<Node>();
        Node root = null;
        Node sink = null;

        for (Node v : g.nodes()) {
          int degree = v.degree();
          int oldDegree = (Integer) degrees.get2(v);
          if (degree != oldDegree) {
            // this node lost edges, add dummy edges
            if (root == null) {
              root = g.createNode((Node) null, (Rectangle) null);
              addedNodes.add(root);
              sink = g.createNode((Node) null, (Rectangle) null);
              addedNodes.add(sink);
              g.createEdge(root, sink, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            }
            // Each such node gains two edges, so it never counts as a degree-1 leaf during the
            // subtree search.
            g.createEdge(v, root, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
            g.createEdge(v, sink, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          }
        }
        blocks.appendAll(computeSubtreeBlocks(g, weights, allZero, mixed, minSize));
        // remove dummy nodes
        for (Node v : addedNodes) {
          // The dummies must be gone before the reversal is undone and before the next key is
          // processed.
          g.removeNode(v);
        }
      }
      // undo the reversal of negatively weighted edges
      reverseEdges(g, reversed);
    }
    // drop groups that form a star or a chain
    Buffer<Pair<NodeList<Node>, Boolean>> collectBuf = blocks.cursor();
    while (collectBuf.ok()) {
      NodeList<Node> nodes = collectBuf.current().getFirst();
      boolean directed = collectBuf.current().getSecond();
      if (isStar(nodes, directed) || isChain(nodes)) {
        blocks.removeAt(collectBuf); // remove a group 
      }
      collectBuf.next(); // steps to the next block (advance() would jump to the last)
    }
    if (leafIndex != null)
      leafIndex.dispose();
    // restore original degrees and edges
    g.disposeNodeMap(degrees);
    ge.clear();
    return CollectionUtils2.toArray(Pair.class, blocks);
  }

  /**
   * Determines if a group of nodes forms a star, i.e. one node of the group
   * is connected to all other group nodes.
   * @param nodes the group of nodes to examine
   * @param directed true, if only the outgoing edges of the source or the
   * incoming edges of the target are counted
   * @return true, if the group nodes form a star
   */
  private static boolean isStar(NodeList<Node> nodes, boolean directed) {
    // nodes must not be empty, because nodes.first() is read below.
    HashSet<Node> nodeSet = CollectionUtils.toHashSet(nodes);
    
    // find an edge between the first node and another group node
    Edge e = findConnectingEdge(nodes.first(), nodeSet);
    // A first node with no edge into the group rules out a star.
    if (e == null)
      return false;

    if (directed) {
      // In directed mode the centre is either the source, with all its out-edges into the group,
      // or the target, with all its in-edges. A group of 4 needs 3 such edges.
      int connectedToFirst = countConnectedEdges(e.source(), nodeSet, e.source().outEdges());
      if (connectedToFirst == nodes.size() - 1)
        return true;
      else { // try the other node
        int connectedToSecond = countConnectedEdges(e.target(), nodeSet, e.target().inEdges());
        return connectedToSecond == nodes.size() - 1;
      }
    } else {
      // In a star of three or more nodes, every non-centre node has exactly one edge into the
      // group. A source with more than one must therefore be the centre; otherwise the target is
      // tried.
      Node other = countConnectedEdges(e.source(), nodeSet, e.source().edges()) > 1 
          ? e.source()
              : e.target(); 
      int connectedToOther = countConnectedEdges(other, nodeSet, other.edges());
      return connectedToOther == nodes.size() - 1;
    }
    
  }
  
  private static Edge findConnectingEdge(Node start, Set<Node> nodeSet) {
    for (Edge e : start.edges()) {
      boolean selfLoop = e.isSelfLoop();
      if (!selfLoop && nodeSet.contains(e.opposite(start))) {
        return e; 
      }
    }
    return null; // not found
  }

  /**
   * Self-loops are skipped, and parallel edges to a group node each count.
   */
  private static int countConnectedEdges(Node node, Set<Node> nodeSet, TypedIterable<Edge> edges) {
    int connected = 0;
    
    for (Edge e : edges) {
      boolean selfLoop = e.isSelfLoop();
      if (!selfLoop && nodeSet.contains(e.opposite(node)))
        connected++;
    }
    return connected;
  }

  /**
   * True only if every node has one or two edges into the group and exactly two nodes have one. A
   * cycle has no such ends, and a single node has zero edges and fails at once.
   */
  private static boolean isChain(NodeList<Node> nodes) {
    HashSet<Node> nodeSet = CollectionUtils.toHashSet(nodes);
    // count the number of vertices in the group that are attached
    // to exactly one edge that leads to another group vertex
    int groupLeafs = 0;
    for (Node node : nodes) {
      int connected = countConnectedEdges(node, nodeSet, node.edges());
      if (connected == 1) {
        groupLeafs++;
      } else if (connected != 2) {
        return false; // not a chain
      }
    }
    return groupLeafs == 2;
  }

  /**
   * These values are read back by matchesDegrees and computeBlocks to detect lost edges.
   */
  private void storeDegrees(Graph g, ValueMap2<Node, Integer> degrees) {
    for (Node node : g.nodes()) {
      degrees.put2(node, node.degree());
    }
  }

  /**
   * Collects the distinct keys of the graph's nodes. If there are no keys,
   * the result contains only null.
   * @param g the graph whose nodes are grouped
   * @return the distinct keys in order of first occurrence
   */
  private List<Object> groupByKey(Graph g) {
    List<Object> keysList = new ArrayList<Object>();
    if (keys == null) {
      keysList.add(null);
      return keysList;
    }
    // A null key counts as a key of its own. The set drops duplicates while the list keeps
    // first-occurrence order.
    HashSet<Object> keyList = new HashSet<Object>();
    for (Node node : g.nodes()) {
      Object key = keys.get2(node);
      if (keyList.add(key))
        keysList.add(key);
    }
    return keysList;
  }

  /**
   * Classifies the edge weights of the graph. Edges with negative weight
   * are reversed and stored in the given list.
   * @param g the original graph
   * @param weights the edge-weights mapping, may be null
   * @param edgeList the list in which all reversed edges are stored
   * @return a two-element array containing, on the first element whether all edges have
   * weight 0, and on the second whether there are both 0-weight and other edges.
   */
  private boolean[] classifyWeights(Graph g, ValueMap2<Edge, Double> weights, NodeList<Edge> edgeList) {
    // With null weights every edge counts as 0, giving {true, false} and no reversal.
    boolean allZero = true;
    boolean mixed = false;
    if (weights != null) {
      boolean zeroWeightFound = false;
      for (Edge e : g.edges()) {
        Double d = weights.get2(e);
        // A missing weight counts as 0.
        double edgeWeight = d != null ? d : 0.0;
        if (edgeWeight != 0) {
          allZero = false;
          if (edgeWeight < 0) {
            g.reverseEdge(e);
            edgeList.add(e);
          }
        } else {
          zeroWeightFound = true;
        }
      }
      // Example: weights 0, 2 and -1 give {false, true}, and the -1 edge is reversed.
      mixed = zeroWeightFound && !allZero;
    }
    return new boolean[] {allZero, mixed};
  }

  /**
   * Checks if all nodes of the graph still maintain their original degrees.
   * @param nodes the list of nodes
   * @param degrees the original node degrees prior to cutting
   * @return true, if no node lost an edge
   */
  private static boolean matchesDegrees(TypedIterable<Node> nodes, 
      ValueMap2<Node, Integer> degrees) {
    for (Node node : nodes) {
      // The stored Integer is unboxed, so the comparison is numeric.
      if (degrees.get2(node) != node.degree())
        return false;
    }
    return true;
  }

  /**
   * Checks whether the graph forms a tree, depending on the classification
   * of its edge weights.
   * @param g the graph
   * @param weightFlags the result of {@link #classifyWeights}
   * @return true, if the graph forms a tree
   */
  private static boolean formsTree(Graph g, boolean[] weightFlags) {
    boolean allZero = weightFlags[0];
    boolean mixed = weightFlags[1];
    // All-zero weights use the undirected tree test. All non-zero weights use the directed test,
    // on the graph with negative edges already reversed. Mixed weights never form a single tree.
    if (allZero)
      return GraphUtil.isTree(g, false);
    boolean isTree = false;
    if (!mixed)
      isTree = GraphUtil.isTree(g, true);
    return isTree;
  }
  
  private static NodeList<Pair<NodeList<Node>, Boolean>> computeSubtreeBlocks(Graph g, 
      ValueMap2<Edge, Double> weights, boolean allZero, boolean mixed, int minSize) {
    NodeList<Pair<NodeList<Node>, Boolean>> blocks = new NodeList<Pair<NodeList<Node>, Boolean>>();
    boolean allNonZero = !allZero && !mixed;
    // Only mixed weights reach collectPaths, and mixed is only set when weights is not null.
    if (allZero || allNonZero) {
      NodeList<Node>[] groups = GraphUtil.findSubtrees(g, !allZero);
      for (NodeList<Node> group : groups) {
        if (group.size() >= minSize) {
          blocks.add(new Pair(group, allNonZero));
        }
      }
    } else {
      blocks.appendAll(collectPaths(g, weights, minSize));
    }
    
    return blocks;
  }

  /**
   * Collects the subtrees hanging off the graph, first along edges with
   * non-zero weight, then along 0-weight edges.
   * @param g the original graph
   * @param weights the edge-weights mapping
   * @param minSize the minimum required subtree size
   * @return the node groups of the collected subtrees, each paired with a flag
   * that is true for subtrees along non-zero edges
   */
  private static List<Pair<NodeList<Node>, Boolean>> collectPaths(Graph g, ValueMap2<Edge, Double> weights, int minSize) {
    List<Pair<NodeList<Node>, Boolean>> paths = new ArrayList<Pair<NodeList<Node>, Boolean>>();
    // the subtree below a node along non-zero edges
    NodeList<Node>[] inEdgeGroups = new NodeList[g.getNodes().size()];
    // the subtree below a node along 0-weight edges
    NodeList<Node>[] outEdgeGroups = new NodeList[g.getNodes().size()];
    // the number of processed children of a node
    int[] towardsRoot = new int[g.getNodes().size()];
    // the number of processed children of a node, along 0-weight edges
    int[] towardsRootCost = new int[g.getNodes().size()];
    // the queue of nodes whose subtree is complete
    NodeList<Node> fromLeaves = new NodeList<Node>();
    // the queue of nodes whose 0-weight subtree is complete
    NodeList<Node> costZeroFromLeaves = new NodeList<Node>();
    // the nodes already queued for 0-weight processing
    Set<Node> curCostZero = new HashSet<Node>();
    // the 0-weight edge leading from a node towards its parent
    ValueMap2<Node, Edge> zeroEdges = g.createNodeMap(Edge.class, null);

    // start with the leaves 
    for (Node node : g.nodes()) {
      int degree = node.degree();
      if (degree == 1) {
        Edge e = node.firstEdge();
        // only leaves that are the target of a non-zero edge
        if (!hasZeroWeight(e, weights) && e.target() == node) {
          fromLeaves.add(node);
          inEdgeGroups[node.index()] = new NodeList<Node>();
        }
      }
    }

    // propagate the subtrees towards their parents
    while (fromLeaves.count != 0) {
      Node node = fromLeaves.popFirst();
      // The first in-edge leads to the parent. A leaf has only that edge, and inner nodes are
      // queued only with in-degree 1.
      Node opposite = node.firstInEdge().source();
      int oppositeIndex = opposite.index();
      if (inEdgeGroups[oppositeIndex] == null)
        inEdgeGroups[oppositeIndex] = new NodeList<Node>();

      NodeList<Node> chain = inEdgeGroups[oppositeIndex];
      chain.add(node);
      // inherit the subtree of this node
      chain.splice(inEdgeGroups[node.index()]);
      towardsRoot[oppositeIndex]++;
      // A node is complete once all its edges but one have brought processed children. It is
      // passed up only through a single non-zero in-edge. Example: with non-zero edges a->b->c and
      // a 0-weight out-edge on a, c gives b [c], then b is complete and gives a [b, c].
      if (towardsRoot[oppositeIndex] == opposite.degree() - 1) { // all children processed
        if (opposite.inDegree() == 1) {
          Edge el = opposite.firstInEdge();
          if (!hasZeroWeight(el, weights)) {
            fromLeaves.addLast(opposite);
          }
        }
      }
    }

    // collect correctly sized subtrees
    HashSet<Node> collectedNode = new HashSet<Node>();
    for (Node node : g.nodes()) {
      NodeList<Node> path = inEdgeGroups[node.index()]; 
      if (path != null) {
        // Continuing that example with minSize 3, only a is collected, as [a, b, c], because b's
        // group [b, c] is too small.
        if (path.size() + 1 >= minSize && !collectedNode.contains(node)) {
          collectedNode.add(node);
          path.addFirst(node);
          paths.add(new Pair<NodeList<Node>, Boolean>(path, true));
        }
      } else if (node.degree() == 1) {
        // leaves attached by a 0-weight edge start their own subtrees
        Edge e = node.firstEdge();
        // Leaves on a 0-weight edge start here, unless their neighbour already heads a non-zero
        // subtree.
        if (hasZeroWeight(e, weights) && inEdgeGroups[e.opposite(node).index()] == null) {
          costZeroFromLeaves.add(node);
          outEdgeGroups[node.index()] = new NodeList<Node>();
          curCostZero.add(node);
          zeroEdges.put2(node, e);
        }
      }
    }

    // propagate the 0-weight subtrees towards their parents
    while (costZeroFromLeaves.count != 0) {
      Node node = costZeroFromLeaves.popFirst();
      Node succ = zeroEdges.get2(node).opposite(node);
      int succIndex = succ.index();
      if (outEdgeGroups[succIndex] == null)
        outEdgeGroups[succIndex] = new NodeList<Node>();

      NodeList<Node> chain = outEdgeGroups[succIndex];
      chain.add(node);
      // inherit the subtree of this node
      chain.splice(outEdgeGroups[node.index()]);

      towardsRootCost[succIndex]++;

      if (towardsRootCost[succIndex] == succ.degree() - 1) { // all children processed
        // look for a 0-weight edge towards an unprocessed node
        boolean hasOneCostZeroEdge = false;
        // The loop does not stop at the first match, so if several edges qualify, the last one
        // becomes the path towards the parent.
        for (Edge ep : succ.edges()) {
          Node opposite = ep.opposite(succ);
          if (!curCostZero.contains(opposite) && inEdgeGroups[opposite.index()] == null
              && hasZeroWeight(ep, weights)) {
            hasOneCostZeroEdge = true;
            zeroEdges.put2(succ, ep);
          }
        }
        if (hasOneCostZeroEdge) {
          costZeroFromLeaves.addLast(succ);
          curCostZero.add(succ);
        }
      }
    }

    // collect correctly sized subtrees

    for (Node node : g.nodes()) {
      NodeList<Node> path = outEdgeGroups[node.index()];
      // Heads already collected in the non-zero pass are skipped. These groups are flagged false.
      if (path != null && path.size() + 1 >= minSize && !collectedNode.contains(node)) {
        collectedNode.add(node);
        path.addFirst(node);
        paths.add(new Pair<NodeList<Node>, Boolean>(path, false));
      }
    }

    g.disposeNodeMap(zeroEdges);
    return paths;
  }

  /**
   * Reverses the given edges of a graph.
   * @param g the graph
   * @param edgeList the list of edges to reverse
   */
  private void reverseEdges(Graph g, NodeList<Edge> edgeList) {
    for (Edge e : edgeList) {
      g.reverseEdge(e);
    }
  }
  
  private static boolean hasZeroWeight(Edge e, ValueMap2<Edge, Double> weights) {
    // weights must not be null here, and a missing weight counts as 0.
    Double d = weights.get2(e);
    double edgeWeight = d != null ? d : 0.0;
    return edgeWeight == 0;
  }

}
