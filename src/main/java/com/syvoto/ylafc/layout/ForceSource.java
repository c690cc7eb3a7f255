package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A static class for modifying the graph structure to express required properties.
 * <p>
 * This class cannot be instantiated, it contains only static methods. They analyze a directed graph structure to
 * create or delete edges.
 */
@Deprecated
@ApiMarker
public final class ForceSource {

  private ForceSource(){
  }


/**
 * Adds an edge from every node to each other node that it reaches through a path of edges and that it is not
 * yet directly connected to.
 *
 * @param outEdges a Collection for storing the set of edges that were created by this method. It is permissible
 * to pass {@code null}.
 * @throws IllegalArgumentException if the graph is not acyclic
 */
public static void addPrecedenceEdges(@Nonnull Graph graph, @Nullable Collection<Edge> outEdges){
  // The abort flag is read once on entry, so a change to Intersections.abortFlag during this call
  // is not seen by any of the checks below.
  boolean abort=Intersections.abortFlag;

  // precedence maps a node index to that node's position in the topological order, and this call
  // throws for a cyclic graph.
  int[] precedence=topologicalSort(graph);
  NodeList<Node> remaining=LayoutUtils.sortedNodes(graph, precedence);
  NodeList<NodeList<Node>> buildChain=new NodeList<NodeList<Node>>();

  // Every node ends up in exactly one chain, and each chain is a path whose positions increase.
  buildChains(remaining, buildChain);
  NodeList<Node>[] chain=CollectionUtils2.<NodeList<Node>>toArray(NodeList.class, buildChain);
  // distance is indexed by topological position, not by node index.
  int[][] distance=computeDistances(chain, LayoutUtils.sortedNodes(graph, precedence), precedence);

  // now distance[c][x] holds the smallest precedence index of all nodes of chain c reachable from node x
  for (Node source : graph.nodes()) {
    int sourceIndex=precedence[source.index()];
    for (int c=0; c<chain.length; c++) {
      for (Node target : chain[c]) {
        int targetIndex=precedence[target.index()];
        // Chain nodes after the first reachable one follow it along the path. For a chain at
        // positions 2, 5, 7 and distance 5, edges go to 5 and 7 only.
        if (distance[c][sourceIndex]<=targetIndex && source!=target && !graph.containsEdge(source, target)) {
          Edge newEdge=graph.createEdge(source, target, null, Side.AFTER, null, Side.AFTER);
          if (outEdges!=null) {
            outEdges.add(newEdge);
          }
        }

        if (abort) {
          return;
        }
      }

      if (abort) {
        return;
      }
    }

    if (abort) {
      return;
    }
  }
}


/**
 * Removes every edge <i>s</i> <tt>-&gt;</tt> <i>t</i> for which <i>t</i> can also be reached from <i>s</i>
 * through another node.
 * <p>
 * If a Collection is passed, these edges are not removed but added to the Collection, each of them once.
 * </p>
 *
 * @param outEdges a Collection for storing the edges instead of removing them. It is permissible
 * to pass {@code null}.
 * @throws IllegalArgumentException if the graph is not acyclic
 */
public static void collectReductionEdges(@Nonnull Graph graph, @Nullable Collection<Edge> outEdges){
  boolean abort=Intersections.abortFlag;

  int [] precedence=topologicalSort(graph);
  NodeList<Node> remaining=LayoutUtils.sortedNodes(graph, precedence);
  Node[] nodes=CollectionUtils2.toArray(Node.class, remaining);
  int N=precedence.length;
  // toSearch[a][b] is true when position b is reachable from position a, with a itself counted.
  // search marks the positions already reached from the current start.
  boolean toSearch[][]=new boolean[N][N];
  boolean search[]=new boolean[N];
  // Edges are marked by edge index, so an edge that matches several in-between nodes is added
  // once.
  boolean reported[]=(outEdges!=null)?new boolean[graph.edges().size()] : null;

  if (abort) {
    reported=null;
  }

  // Starting from the last position means every successor's reachability row is complete before it
  // is copied.
  for (int startIndex=N-1; startIndex > -1; --startIndex) {
    for (int i=0; i < N; i++) {
      toSearch[startIndex][i]=false;
      if (abort) {
        break;
      }
    }

    if (!abort) {
      toSearch[startIndex][startIndex]=true;
      search[startIndex]=true;
    }

    Node startNode=nodes[startIndex];
    // out-edges are ordered by the precedence of their targets, so the nodes reached
    // through earlier edges are already marked when an edge is examined
    for (Edge edge=startNode.firstOutEdge(); edge!=null; edge=edge.nextOutEdge()) {
      Node end=edge.target();
      int endIndex=precedence[end.index()];
      if (!search[endIndex]) {
        //1.) everything reachable from end is reachable from start
        for (int j1=endIndex; j1 < N; ++j1) {
          if (toSearch[endIndex][j1] && !search[j1]) {
            search[j1]=true;
            toSearch[startIndex][j1]=true; // yes, one can travel from startIndex through endIndex to j1
          }
        }
      }

      // 2.) start -> end is redundant if end can also be reached through a node in between
      for (int j1=startIndex+1; j1 < endIndex; ++j1) {
        if (toSearch[startIndex][j1] && toSearch[j1][endIndex]) {
          // 3.) handle all edges from start to end, walking the shorter edge list
          if (outEdges!=null) {
            if (end.inDegree()<startNode.outDegree()) {
              for (Edge currentEdge=end.firstInEdge(); currentEdge!=null; currentEdge=currentEdge.nextInEdge()) {
                if (currentEdge.source()==startNode && !reported[currentEdge.index()]) {
                  reported[currentEdge.index()]=true;
                  outEdges.add(currentEdge);
                }
              }
            }
            else {
              for (Edge currentEdge=startNode.firstOutEdge(); currentEdge!=null; currentEdge=currentEdge.nextOutEdge()) {
                if (currentEdge.target()==end && !reported[currentEdge.index()]) {
                  reported[currentEdge.index()]=true;
                  outEdges.add(currentEdge);
                }
              }
            }
          }
          else {
            if (end.inDegree()<startNode.outDegree()) {
              for (Edge currentEdge=end.firstInEdge(); currentEdge!=null; currentEdge=currentEdge.nextInEdge()) {
                if (currentEdge.source()==startNode) {
                  graph.removeEdge(currentEdge);
                }
              }
            }
            else {
              for (Edge currentEdge=startNode.firstOutEdge(); currentEdge!=null; currentEdge=currentEdge.nextOutEdge()) {
                if (currentEdge.target()==end) {
                  graph.removeEdge(currentEdge);
                }
              }
            }
          }
        }

        if (abort) {
          break;
        }
      }

      if (abort) {
        break;
      }
    }

    // reset the search marks of all nodes reached from startIndex
    for (int reachedIndex=startIndex; reachedIndex<N; reachedIndex++) {
      // The next start relies on search being all false again.
      if (toSearch[startIndex][reachedIndex]) {
        search[reachedIndex]=false;
      }

      if (abort) {
        break;
      }
    }

    if (abort) {
      break;
    }
  }
}


/**
 * Connects each node that fulfills the predicate with the nodes fulfilling it that are reachable through
 * nodes that don't, and returns the created edges.
 */
@Nonnull
public static Iterable<Edge> collectEdgesWhere(@Nonnull Graph graph, @Nonnull Cache<Node, Boolean> pred, boolean unwrapCycles){
  boolean abort=Intersections.abortFlag;

  List<Node> relevantNodes=new ArrayList<Node>();
  for (Node n : graph.nodes()) {
    if (pred.get2(n)) {
      relevantNodes.add(n);
    }

    if (abort) {
      break;
    }
  }

  // New edges join two predicate nodes directly. Later searches treat these as direct neighbors
  // and never follow them, so earlier edges do not change later results.
  NodeList<Edge> collectedEdges=new NodeList<Edge>();
  for (Node sourceNode : relevantNodes) {
    if (unwrapCycles) {
      for (Node targetNode : collectReachable(sourceNode, pred, new ParentEdges())) {
        // This edge points into sourceNode, which keeps the direction of the path from the reached
        // ancestor.
        collectedEdges.add(graph.createEdge(targetNode, sourceNode, null, Side.AFTER, null, Side.AFTER));
        if (abort) {
          break;
        }
      }

      if (!abort) {
        for (Node targetNode : collectReachable(sourceNode, pred, new ChildEdges())) {
          collectedEdges.add(graph.createEdge(sourceNode, targetNode, null, Side.AFTER, null, Side.AFTER));
          if (abort) {
            break;
          }
        }
      }
    }
    else {
      for (Node targetNode : collectReachable(sourceNode, pred, new NeighborEdges())) {
        collectedEdges.add(graph.createEdge(sourceNode, targetNode, null, Side.AFTER, null, Side.AFTER));
        if (abort) {
          break;
        }
      }
    }

    if (abort) {
      break;
    }
  }

  return collectedEdges;
}


private static NodeList<Node> collectReachable(Node node, Cache<Node, Boolean> pred, EdgeProvider edgeProv){
  boolean abort=Intersections.abortFlag;

  Set<Node> visited=new HashSet<Node>();
  // The start node is never reported.
  visited.add(node);
  NodeList<Node> resultNodes=new NodeList<Node>();
  NodeList<Node> openNodes=new NodeList<Node>();

  // direct neighbors are not collected, the search only continues through those that don't fulfill the predicate
  for (Node neighbor : edgeProv.edgesOf(node)) {
    // A direct neighbor that fulfills the predicate is marked visited, so it is never reported,
    // even when a longer path also reaches it.
    visited.add(neighbor);
    boolean currentFulfills=pred.get2(neighbor);
    if (abort) {
      break;
    }

    if (!currentFulfills) {
      openNodes.add(neighbor);
    }
  }

  // breadth-first search that stops at nodes fulfilling the predicate
  while (openNodes.size != 0) {
    node=openNodes.popFirst();
    for (Node neighbor : edgeProv.edgesOf(node)) {
      boolean wasNew=visited.add(neighbor);
      if (abort) {
        break;
      }

      if (wasNew) {
        if (pred.get2(neighbor)) {
          resultNodes.add(neighbor);
        }
        else {
          openNodes.add(neighbor);
        }
      }
    }

    if (abort) {
      break;
    }
  }

  return resultNodes;
}


private static void buildChains(NodeList<Node> remaining, NodeList<NodeList<Node>> outChainList){
  boolean abort=Intersections.abortFlag;

  while (remaining.size != 0) {
    NodeList<Node> oneChain=new NodeList<Node>();
    // remaining is in topological order. Appending only nodes with an edge from the current end
    // therefore yields a path.
    Node current=remaining.first();
    remaining.remove(current);
    oneChain.add(current);

    // a single pass over the remaining nodes appends each node connected to the current end of the chain
    for (Node2<Node> currentNext=remaining.firstCell(); currentNext!=null; ) {
      // The next cell is taken before removeCell so the walk can go on past the removed cell.
      Node2<Node> following=currentNext.next();
      Node possibleTraverseNext=currentNext.value();
      Edge traverseNext=current.getEdgeTo(possibleTraverseNext);
      if (abort) {
        break;
      }

      if (traverseNext!=null) {
        remaining.removeCell(currentNext);
        oneChain.add(possibleTraverseNext);
        current=possibleTraverseNext;
      }
      currentNext=following;
    }

    outChainList.add(oneChain);
    if (abort) {
      break;
    }
  }
}


/**
 * returns an array indexed [chainIndex][nodeIndex] containing the smallest precedence value of the nodes of that
 * chain which are reachable from this node (including itself)
 */
private static int[][] computeDistances(NodeList<Node>[] chainList, NodeList<Node> remaining, int[] precedence){
  boolean abort=Intersections.abortFlag;

  // chainIndex maps a topological position to the chain holding that node.
  int[] chainIndex=new int[precedence.length];
  chainLoop:
  for (int c=0; c<chainList.length; ++c) {
    for (Node n : chainList[c]) {
      chainIndex[precedence[n.index()]]=c;
      if (abort) {
        break chainLoop;
      }
    }

    if (abort) {
      break;
    }
  }

  int[][] distance=new int[chainList.length][chainIndex.length];

  for (int i=0; i<chainList.length; ++i) {
    for (int j=0; j<chainIndex.length; ++j) {
      // MAX_VALUE stands for "no node of this chain reachable". It is never less than or equal to
      // a valid position.
      distance[i][j]=Integer.MAX_VALUE;

      if (abort) {
        break;
      }
    }

    if (abort) {
      break;
    }
  }

  Buffer<Node> buf=remaining.cursor();
  buf.toLast();

  while (buf.ok()) {
    int ui=precedence[buf.current().index()];
    int c=chainIndex[ui];

    // Every successor's column must be final before ui, because its values are folded into ui's
    // column. Within its own chain, ui is the smallest reachable position, since its reachable
    // nodes come later.
    for (Edge e : buf.current().outEdges()) {
      int vi=precedence[e.target().index()];
      if (vi <= distance[chainIndex[vi]][vi]) {
        // whatever is reachable from vi is reachable from ui as well
        for (int y=0; y < chainList.length; ++y) {
          distance[y][ui]=Math.min(distance[y][ui], distance[y][vi]);

          if (abort) {
            break;
          }
        }
      }

      if (abort) {
        break;
      }
    }

    // consider ui itself
    distance[c][ui]=ui;
    buf.prev();

    if (abort) {
      break;
    }
  }

  return distance;
}


private static int[] topologicalSort(Graph graph){
  int[] precedence=new int[graph.nodes().size()];
  boolean acyclic=LayoutUtils.computeTopologicalOrder(graph, precedence);
  try {
    if (!acyclic) {
      throw new IllegalArgumentException("Graph must be acyclic for this operation");
    }
  }
  catch (IllegalArgumentException e) {
    throw e;
  }

  // order the out-edges of every node by the precedence of their targets
  final Cache<Node, Integer> valueMap=ValueMaps.fromIntArray(precedence);
  // collectReductionEdges depends on out-edges being ordered by target position.
  graph.sortEdges(null, new Comparator<Edge>(){

    @Override
    public int compare(Edge o1, Edge o2){
      return Comparators.compareInts((int)valueMap.get2(o1.target()),(int)valueMap.get2(o2.target()));
    }
  });

  return precedence;
}

  static interface EdgeProvider {

    /**
     * This returns the adjacent nodes in the chosen direction, not edges.
     */
    public TypedIterable<Node> edgesOf(Node forNode);

  }


  static final class NeighborEdges implements EdgeProvider {

    @Override
    public final TypedIterable<Node> edgesOf(Node forNode){
      return forNode.neighbors();
    }

  }



  static final class ChildEdges implements EdgeProvider {

    @Override
    public final TypedIterable<Node> edgesOf(Node forNode){
      return forNode.successors();
    }

  }



  static final class ParentEdges implements EdgeProvider {

    @Override
    public final TypedIterable<Node> edgesOf(Node forNode){
      return forNode.predecessors();
    }

  }


}
