package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.graph2.EdgeDirection;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Computes a superstructure hierarchy mirroring the cluster
 * structure of the nodes of an input graph.
 * The computed hierarchy comprises a graph with root - {@link #root}
 * and the superstructure - {@link #treeGraph}.
 * The maps that maintain the relation between {@code treeGraph}
 * and the input graph are accessible via {@link #toInput} and
 * {@link #toCopy}.
 * Finally, the position within the {@code treeGraph} hierarchy relative
 * to {@code root} is accessible via {@link #depthOf}.
 */
@SuppressWarnings({"rawtypes", "unchecked", "DanglingJavadoc", "ForLoopReplaceableByForEach"})
@Deprecated
@ApiMarker
public final class HierarchyBuilder {
  private final Graph inputGraph;
  /**
   * The tree structure representing the internal superstructure hierarchy
   */
  @Deprecated @ApiMarker
  public final Graph treeGraph;
  // Not final: buildTree replaces it by its only child when it has exactly one.
  private Node root;
  private final ValueMap2<Node, Node> inputToCopy;
  private final ValueMap2<Node, Node> copyToInput;
  private final ValueMap2<Node, ClusterStatistics> inputToCluster;
  private final ValueMap2<Node, ClusterStatistics> copyToCluster;
  private final ValueMap2<Node, Integer> nodeDepth;
  // Plain hash maps, not tied to either graph. dispose leaves them alone.
  private final DefaultHashMap<ClusterStatistics, Node> clusterToCopy;
  private final DefaultHashMap<ClusterStatistics, Node> clusterToInput;

  /**
   * Builds the superstructure {@code treeGraph} for {@code g}
   * @param g The original object graph
   * @param mappings Map associations from {@code g} to their clusters
   */
  @Deprecated @ApiMarker
  public HierarchyBuilder(Graph g, ValueMap2<Node, ClusterStatistics> mappings) {
    super();
    inputGraph = g;
    treeGraph = Graph.create();

    inputToCopy = g.createNodeMap(Node.class, null);
    inputToCluster = g.createNodeMap(ClusterStatistics.class, null);
    clusterToInput = new DefaultHashMap<>(Node.class, null);

    copyToInput = treeGraph.createNodeMap(Node.class, null);
    // Nodes not reached by the depth assignment read 0.
    nodeDepth = treeGraph.createNodeMap(Integer.class, 0);
    copyToCluster = treeGraph.createNodeMap(ClusterStatistics.class, null);
    clusterToCopy = new DefaultHashMap<>(Node.class, null);

    // Runs last, since it fills all the maps created above.
    buildTree(g, mappings);
  }

  private void buildTree(Graph g, ValueMap2<Node, ClusterStatistics> cMap) {
    final boolean abort = Intersections.abortFlag;
    // The root has no cluster and no input node, which is why clusterOf exempts it from the
    // cluster check.
    root = treeGraph.createNode((Node) null, (Rectangle) null);

    //Build the cluster in one pass, adding vertices to treeGraph
    //as we go along mirroring the clustering
    Iterator vIt = g.nodes().iterator();
    // First pass: one tree copy per input node. Where several input nodes share a cluster, the
    // cluster entries are written again for each of them.
    while (vIt.hasNext()) {
      Node vOrig = (Node)vIt.next();
      ClusterStatistics c = cMap.get2(vOrig);
      inputToCluster.put2(vOrig, c);
      clusterToInput.put(c, vOrig);

      Node nodeCopy = treeGraph.createNode((Node) null, (Rectangle) null);
      inputToCopy.put2(vOrig, nodeCopy);
      clusterToCopy.put(c, nodeCopy);

      copyToCluster.put2(nodeCopy, c);
      copyToInput.put2(nodeCopy, vOrig);
      if (abort) break;
    }

    //Connect the cluster in a second pass such that
    //the resulting tree is rooted with a super super
    //cluster as the root
    HashSet<ClusterStatistics> visitedClusters = new HashSet<>();
    vIt = g.nodes().iterator();
    while (vIt.hasNext()) {
      Node vOrig = (Node)vIt.next();
      ClusterStatistics c = cMap.get2(vOrig);

      boolean isNew = false;
      try {
        // Every node without a cluster goes on past this point. Of the others, only
        // the first input node seen for each cluster goes on past this point.
        isNew = c == null || visitedClusters.add(c);
        if (abort) break;
      } catch (IllegalStateException e) {
        throw e;
      }
      if (!isNew) {
        if (abort) break;
        continue;
      }

      Node vCopy =  inputToCopy.get2(vOrig);
      try {
        if (c == null) {
          // A node without a cluster hangs directly under root.
          treeGraph.createEdge(root, vCopy, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          continue;
        }
      } catch (IllegalStateException e) {
        throw e;
      }

      //Walk the cluster from the current cluster to the
      //super super cluster
      ClusterStatistics pCluster = c.getParent();
      //Connect the nodes on each level first
      //And connect a level to the super super cluster when
      //we're done processing it
      try {
        if (pCluster == null) {
          // The node of a top-level cluster hangs directly under root.
          treeGraph.createEdge(root, vCopy, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          if (abort) break;

        }
      } catch (IllegalStateException e) {
        throw e;
      }
      while (pCluster != null) {
        c = pCluster;
        boolean pIsNew = false;
        try {
          pIsNew = visitedClusters.add(pCluster);
          if (abort) break;
        } catch (IllegalStateException e) {
          throw e;
        }
        // This parent level is already linked up to root, so attaching to its node is enough.
        if (!pIsNew) {
          //Attach to the already processed level and stop ascending
          Node rep = clusterToCopy.get(c);
          treeGraph.createEdge(rep, vCopy, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
          break;
        }
        // A parent cluster that holds input nodes itself reuses the copy stored in the first pass.
        // Only a cluster with none gets a new node, which then has a cluster but no input node.
        Node rep = clusterToCopy.get(c);
        if (rep == null) {
          rep = treeGraph.createNode((Node) null, (Rectangle) null);
          clusterToCopy.put(c, rep);
          copyToCluster.put2(rep, c);
        }
        //Simulate ascending from below
        treeGraph.createEdge(rep, vCopy, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        //The parent of the parent...
        vCopy = rep;
        // Edges always run from parent to child, which the walks in PathBetween rely on through
        // firstInEdge.
        pCluster = pCluster.getParent();

        try {
          //Connect a node to the super super cluster
          if (pCluster == null)
            treeGraph.createEdge(root, vCopy, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        } catch (IllegalStateException e) {
          throw e;
        }
        if (abort) break;
      }
      if (abort) break;
    }

    //Check for and remove a redundant super super
    //cluster node
    if (root.outDegree() == 1) {
      Node nRoot = root;
      root = root.firstOutEdge().target();
      treeGraph.removeNode(nRoot);
    }

    //Update the depth map of treeGraph
    LayoutUtils.assignDepths(treeGraph, new NodeList<>(root), nodeDepth, EdgeDirection.UNDIRECTED, 0);
  }

  final Node toInput(Node vCopy) {
    return copyToInput.get2(vCopy);
  }

  final Node toCopy(Node vOrig) {
    Node res = inputToCopy.get2(vOrig);
    try {
      // Only nodes present in the input graph when the tree was built have a copy. Any other node
      // throws.
      if (res == null) throw new IllegalStateException();
    } catch (IllegalStateException e) {
      throw e;
    }
    return res;
  }

  @Deprecated @ApiMarker
  public final ClusterStatistics clusterOf(Node vCopy) {
    ClusterStatistics res = copyToCluster.get2(vCopy);
    try {
      // Only the current root may lack a cluster.
      if (vCopy != root && res == null) throw new IllegalStateException();
    } catch (IllegalStateException e) {
      throw e;
    }
    return res;
  }

  @Deprecated @ApiMarker
  public final Node getRoot() {
    return root;
  }

  final Graph getTreeGraph() {
     return treeGraph;
  }

  /** Same as {@link #getRoot()}: the tree node that stands for the whole graph. */
  final Node rootGroup() {
    return getRoot();
  }

  /** The tree nodes directly below the given tree node. */
  final NodeList<Node> membersOf(Node vCopy) {
    return CollectionUtils2.collect(Node.class, vCopy.successors());
  }

  /** Same as {@link #clusterOf(Node)}. */
  final ClusterStatistics statisticsOf(Node vCopy) {
    return clusterOf(vCopy);
  }

  // nodeDepth is a map of treeGraph, so the argument must be a tree node despite its name.
  final int depthOf(Node vOrig) {
    return (int) nodeDepth.get2(vOrig);
   }

  /**
   * A data transfer object encapsulating a path
   * in {@link #treeGraph} between two of its nodes.
   * The path runs through the node where the ascending
   * walks from both ends first meet.
   */
  static final class PathBetween {
    private final Node startNode;
    private final Node endNode;
    private Node startWalk;
    private Node endWalk;
    private Node meetNode;
    private final HierarchyBuilder owner;

    PathBetween(HierarchyBuilder owner, Node vStart, Node vEnd) {
      this.owner = owner;
      startNode = vStart;
      endNode = vEnd;
      computeMeet();
    }

    /**
     * Both nodes must be in treeGraph with depths assigned. The deeper node climbs first until
     * both depths match, then both climb in step until they meet. At worst they meet at root.
     */
    private void computeMeet() {
      final boolean abort = Intersections.abortFlag;
      if (startNode == endNode) {
        // When both ends are the same node, the walk nodes stay null.
        setMeetNode(startNode);
        return;
      }
      //Consider the path between both nodes from
      //the two possible extremities
      Node sourceIt = startNode;
      Node targetIt = endNode;
      setStartWalk(sourceIt);
      setEndWalk(targetIt);

      //Walk the depths of the unbalanced side
      //in the trees
      while (owner.depthOf(sourceIt) < owner.depthOf(targetIt)) {
        targetIt = targetIt.firstInEdge().source();
        setEndWalk(targetIt);
        if (abort) break;
      }
      while (owner.depthOf(sourceIt) > owner.depthOf(targetIt)) {
        sourceIt = sourceIt.firstInEdge().source();
        setStartWalk(sourceIt);
        if (abort) break;
      }

      //Now walk the trees in parallel
      //Stop where they first connect
      while (sourceIt != targetIt) {
        sourceIt = sourceIt.firstInEdge().source();
        setStartWalk(sourceIt);
        targetIt = targetIt.firstInEdge().source();
        setEndWalk(targetIt);
        if (abort) break;
      }

      //And we found the meet node
      setMeetNode(sourceIt);
    }

    public final Node getMeetNode() {
      return meetNode;
    }

    private final void setMeetNode(Node p) {
      meetNode = p;
    }

    public final Node getStartWalk() {
      return startWalk;
    }

    private final void setStartWalk(Node p) {
      startWalk = p;
    }

    public final Node getEndWalk() {
      return endWalk;
    }

    private final void setEndWalk(Node p) {
      endWalk = p;
    }
  }

  final PathBetween pathBetween(Node node1, Node node2) {
    return new PathBetween(this, node1, node2);
  }

  // A node without an in-edge, such as root, has no parent.
  final Node parentOf(Node vCopy) {
    return (vCopy.inDegree() == 0) ?
        null
        : vCopy.firstInEdge().source();
  }

  final NodeList<Node> neighborsOf(Node vCopy) {
    return CollectionUtils2.collect(Node.class, vCopy.neighbors());
  }

  @Deprecated @ApiMarker
  public final void dispose() {
    // Releases the node maps registered with the two graphs. The tree graph itself is kept.
    inputGraph.disposeNodeMap(inputToCopy);
    inputGraph.disposeNodeMap(inputToCluster);
    treeGraph.disposeNodeMap(copyToInput);
    treeGraph.disposeNodeMap(copyToCluster);
    treeGraph.disposeNodeMap(nodeDepth);
  }
  
}
