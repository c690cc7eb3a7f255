/*
 * Splits a graph into node groups by repeatedly cutting its highest-weight edge and keeping the
 * grouping with the best modularity. partitionGraph starts from the connected components, gets
 * edge weights for each group from LayoutPass, and keeps one best-edge Candidate per group in a
 * list whose index matches the group number. Each round marks the chosen edge, checks by
 * reachability whether its group fell apart, rates any new grouping, and recomputes weights only
 * for the group that was cut. On exit every original edge missing from the graph is added back and
 * the best grouping found is written into the caller's map. Every helper method reads
 * Intersections.abortFlag once on entry and, when it is set, cuts its loops short.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayLists;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds no fields of its own; all state of a run lives in the maps and lists that partitionGraph
 * creates and passes to the helpers.
 */
final class EdgeCutPartitioner
{

  /**
   * Best cut edge found in one group; edge stays null and score stays -1 when the group had no
   * edges, so any weight of zero or more outranks it.
   */
  private static final class Candidate
  {
    Candidate() {
    }

    double score;
    Edge edge;
  }


  /**
   * Zeroes the weight of each edge that touches a degree-1 node, so cutting off a single leaf
   * ranks below any edge with a positive weight.
   */
  private static void initLeafWeights(List<Edge> edgeChains, ValueMap2<Edge, Double> edgeWeights) {
    // Read once into a local, so a change to the flag during the loop is not seen.
    boolean aborted = Intersections.abortFlag;
    for (Edge e : edgeChains)
    {
        if ((e.source().degree() == 1) || (e.target().degree() == 1))
        {
          edgeWeights.put2(e, Double.valueOf(0.0D));
        }
        if (aborted) {
            break;
        }
    }
  }


  private void restoreEdges(Graph graph, Edge[] edges)
  {
    boolean aborted = Intersections.abortFlag;
    // Walks backwards and adds only edges the graph no longer contains, so edges still present are
    // not added twice.
    for (int i = edges.length - 1; i >= 0; i--) {
      if (!graph.contains(edges[i])) {
        graph.addEdge(edges[i]);
      }
      if (aborted) {
          break;
      }
    }
  }


  private void copyNodeValues(Graph graph, ValueMap2<Node, Integer> groupList, ValueMap2<Node, Integer> target)
  {
    boolean aborted = Intersections.abortFlag;
    // The source map must hold a value for every node of the graph.
    for (Node n : graph.nodes()) {
      target.put2(n, groupList.get2(n));
      if (aborted) {
          break;
      }
    }
  }


  private static ArrayList<Edge> collectEdgeChains(List<Node> nodes)
  {
    boolean aborted = Intersections.abortFlag;
    // Each edge has one source, so for a list of distinct nodes no edge is collected twice.
    ArrayList<Edge> edges = new ArrayList();
    for (Node n : nodes) {
      Edge e = n.firstOutEdge();
      while (e != null) {
        edges.add(e);
        e = e.nextOutEdge();
        if (aborted) {
            break;
        }
      }
      if (aborted) {
          break;
      }
    }
    return edges;
  }


  private void resetEdgeWeights(List<Edge> edgeChains, ValueMap2<Edge, Double> edgeWeights)
  {
    boolean aborted = Intersections.abortFlag;
    for (Edge e : edgeChains) {
      // Clears the old weights of these edges before LayoutPass writes new ones.
      edgeWeights.put2(e, Double.valueOf(0.0D));
      if (aborted) {
          break;
      }
    }
  }


  /**
   * Every value in the map must lie in [0, count). With count 1 the map is not read and all nodes go
   * into list 0.
   */
  private List<ArrayList<Node>> groupNodesByValue(Graph graph, ValueMap2<Node, Integer> values, int count)
  {
    boolean aborted = Intersections.abortFlag;
    List<ArrayList<Node>> ret = new ArrayList();
    for (int i = 0; i < count; i++) {
      ret.add(new ArrayList());
      if (aborted) {
          break;
      }
    }
    if (count == 1) {
      for (Node n : graph.nodes()) {
        ((ArrayList)ret.get(0)).add(n);
        if (aborted) {
            break;
        }
      }
      return ret;
    }
    // List index equals group number, which partitionGraph relies on when it looks up a group's
    // list by a node's value.
    for (Node n : graph.nodes()) {
      ((ArrayList)ret.get(values.get2(n).intValue())).add(n);
      if (aborted) {
          break;
      }
    }
    return ret;
  }


  // Modularity of the node grouping, counted over the given edges.
  private double computeModularity(Edge[] edgeArray, ValueMap2<Node, Integer> groupings, int groupCount, boolean useWeights)
  {
    boolean aborted = Intersections.abortFlag;
    // Cell [i][j] counts edges running from group i to group j.
    double[][] groupEdges = new double[groupCount][groupCount];




    int edgeCount = edgeArray.length;
    // With the flag set each edge counts once in its [source][target] cell; otherwise it counts in
    // both cells and the diagonal is halved, so an edge inside one group counts once.
    if (useWeights) {
      for (int i = edgeCount - 1; i >= 0; i--) {
        int sourceGroup = groupings.get2(edgeArray[i].source()).intValue();
        int targetGroup = groupings.get2(edgeArray[i].target()).intValue();
        groupEdges[sourceGroup][targetGroup] += 1.0D;
        if (aborted) {
            break;
        }
      }
    } else {
      for (int i = edgeCount - 1; i >= 0; i--) {
        int sourceGroup = groupings.get2(edgeArray[i].source()).intValue();
        int targetGroup = groupings.get2(edgeArray[i].target()).intValue();
        groupEdges[sourceGroup][targetGroup] += 1.0D;
        groupEdges[targetGroup][sourceGroup] += 1.0D;
        if (aborted) {
            break;
        }
      }
      for (int i = groupCount - 1; i >= 0; i--) {
        groupEdges[i][i] /= 2.0D;
        if (aborted) {
            break;
        }
      }
    }
    double e = 0.0D;
    double a = 0.0D;
    for (int i = groupCount - 1; i >= 0; i--) {
      e += groupEdges[i][i];
      double rowSum = 0.0D;double colSum = 0.0D;
      for (int j = groupCount - 1; j >= 0; j--) {
        rowSum += groupEdges[i][j];
        colSum += groupEdges[j][i];
        if (aborted) {
            break;
        }
      }
      a += rowSum * colSum;
      if (aborted) {
          break;
      }
    }

    // Example with the flag set: edges 0->0 and 1->1 give e = 2 and a = 1*1 + 1*1 = 2, so the
    // result is 2/2 - 2/4 = 0.5. edgeCount must be above zero, which partitionGraph ensures by
    // returning early on an edgeless graph.
    return e / edgeCount - a / (edgeCount * edgeCount);
  }




  // Moves the nodes no longer reachable from the first node into a new group and returns the new group count.
  private int assignNewGroup(Graph g, List<Node> nodes, ValueMap2<Node, Integer> groups, List<ArrayList<Node>> groupLists, int blockCount)
  {
    boolean aborted = Intersections.abortFlag;
    // Reachability from the group's first node, taken on the graph as it stands after the last
    // marked edge.
    ValueMap2<Node, Boolean> rNodes = BiconnectedComponents.reachableFrom(g, nodes.get(0), false, null);

    for (Node gn : nodes) {
      if (!rNodes.get2(gn).booleanValue()) {
        ArrayList<Node> lMnds = new ArrayList<Node>();
        // prtLst is the live list held in groupLists, while nodes is a copy, so removing from
        // prtLst does not disturb the iteration.
        List<Node> prtLst = (List)groupLists.get(groups.get2(nodes.get(0)).intValue());


        // Every unreachable node moves to the new group number; the outer loop then ends, so one
        // call splits off at most one group.
        for (Node u : nodes) {
          if (!rNodes.get2(u).booleanValue()) {
            groups.put2(u, Integer.valueOf(blockCount));
            lMnds.add(u);
            int idx = prtLst.indexOf(u);
            if (idx >= 0) {
              prtLst.remove(idx);
            }
          }
          if (aborted) {
              break;
          }
        }
        groupLists.add(lMnds);
        blockCount++; break;
      }
      if (aborted) {
          break;
      }
    }
    // Returns blockCount + 1 after a split and blockCount unchanged otherwise; partitionGraph
    // compares the two to detect a split.
    return blockCount;
  }


  private Candidate findMaxCandidate(List<Edge> edgeChains, ValueMap2<Edge, Double> edgeWeights)
  {
    boolean aborted = Intersections.abortFlag;
    double gain = -Double.MAX_VALUE;
    Candidate r = new Candidate();
    r.score = -1.0D;
    for (Edge e : edgeChains) {
      // Strict comparison keeps the first edge among equal weights.
      if (edgeWeights.get2(e).doubleValue() > gain) {
        gain = edgeWeights.get2(e).doubleValue();
        r.score = edgeWeights.get2(e).doubleValue();
        r.edge = e;
      }
      if (aborted) {
          break;
      }
    }
    return r;
  }

  // Refreshes the candidates of the group split last and returns the edge with the highest weight over all candidates.
  private Edge selectBestEdge(List<Candidate> cList, List<Edge> edgeChains, ValueMap2<Edge, Double> edgeWeights, ValueMap2<Node, Integer> nodeGrouping, boolean cossCheck, int primary)
  {
    boolean aborted = Intersections.abortFlag;
    Edge bestEdge = null;
    // After a round without a split, the last cut group's candidate is replaced by its best
    // remaining edge.
    if ((primary != -1) && (!cossCheck)) {
      double gain = -Double.MAX_VALUE;
      Candidate best = new Candidate();
      best.score = -1.0D;
      for (Edge e : edgeChains) {
        double test = edgeWeights.get2(e).doubleValue();
        if (aborted) {
          break;
        }
        if (test > gain) {
          gain = edgeWeights.get2(e).doubleValue();
          best.score = gain;
          best.edge = e;
        }
        if (aborted) {
            break;
        }
      }
      cList.set(primary, best);
    }
    else if (primary != -1) {
      double gain = -Double.MAX_VALUE;
      double gain2 = -Double.MAX_VALUE;
      Candidate best = new Candidate();
      Candidate best2 = new Candidate();
      best.score = -1.0D;
      best2.score = -1.0D;
      for (Edge e : edgeChains) {
        int res = nodeGrouping.get2(e.source()).intValue();
        if (aborted) {
            break;
        }
        if (res == primary) {
          if (edgeWeights.get2(e).doubleValue() > gain) {
            gain = edgeWeights.get2(e).doubleValue();
            best.edge = e;
            best.score = gain;
          }
        }
        else if (edgeWeights.get2(e).doubleValue() > gain2) {
          gain2 = edgeWeights.get2(e).doubleValue();
          best2.edge = e;
          best2.score = gain2;
        }
        if (aborted) {
            break;
        }
      }
      cList.set(primary, best);
      cList.add(best2);
    }
    // Picks across all groups, the lower index winning on equal scores; with primary -1, as in the
    // first round, cList is only read.
    double gain = -Double.MAX_VALUE;
    for (Candidate c : cList) {
      if (c.score > gain) {
        gain = c.score;
        bestEdge = c.edge;
      }
      if (aborted) {
          break;
      }
    }

    return bestEdge;
  }











  final int partitionGraph(Graph graph, ValueMap2<Node, Integer> groups, int groupMin, int groupMax, boolean isCossAware, ValueMap2<Edge, Double> genWeights)
  {
    boolean aborted = Intersections.abortFlag;
    if (graph.edges().size() == 0) {
      // With no edges there is nothing to cut, so the component count from
      // BiconnectedComponents.nodeComponents, which also receives groups, is returned.
      return BiconnectedComponents.nodeComponents(graph, groups).length;
    }

    // The full edge array is kept for rating every grouping and for restoring edges at the end.
    Edge[] edges = graph.edgeArray();


    int groupCount = BiconnectedComponents.nodeComponents(graph, groups).length;


    List<ArrayList<Node>> groupLists = groupNodesByValue(graph, groups, groupCount);


    List<Candidate> cList = new ArrayList();



    double minimumMod = -Double.MAX_VALUE;
    // Starts at 0 for every node, so if no grouping ever falls in range the caller's map ends up
    // all zeros and 0 is returned.
    ValueMap2<Node, Integer> bestNodeGrouping = ValueMaps.fromArray(ArrayUtil.fill(new Integer[graph.nodes().size()], Integer.valueOf(0)));


    int bestGroupCount = 0;

    // The starting components count as a result only if there are at least groupMin of them;
    // groupMax is not checked here.
    if (groupCount >= groupMin) {
      minimumMod = computeModularity(edges, groups, groupCount, isCossAware);
      copyNodeValues(graph, groups, bestNodeGrouping);
      bestGroupCount = groupCount;
    }





    ValueMap2<Edge, Double> edgeWeights = graph.createEdgeMap(Double.class, Double.valueOf(0.0D));

    int primary = -1;
    boolean cossCheck = false;


    ArrayList<Edge> edgeChains = null;

    // One Candidate is added per group in group order, so cList index equals group number.
    for (ArrayList<Node> nodeGroup : groupLists) {
      edgeChains = collectEdgeChains(nodeGroup);
      if (genWeights == null) {
        LayoutPass.assignWeights(graph, nodeGroup, edgeChains, edgeWeights, isCossAware);
        // When aborted, assignWeightsLimited runs right after assignWeights on the same weight
        // map.
        if (aborted) {
          LayoutPass.assignWeightsLimited(graph, nodeGroup, edgeChains, edgeWeights, isCossAware, genWeights);
        }
      }
      else
        LayoutPass.assignWeightsLimited(graph, nodeGroup, edgeChains, edgeWeights, isCossAware, genWeights);
      initLeafWeights(edgeChains, edgeWeights);

      cList.add(findMaxCandidate(edgeChains, edgeWeights));
      if (aborted) {
          break;
      }
    }

    GraphHelper gHelper = graph.getDataRegistry().getHelper();
    for (;;) {
      Edge bestEdge = selectBestEdge(cList, edgeChains, edgeWeights, groups, cossCheck, primary);
      graph.markEdge(bestEdge);
      // The cut edge's group becomes primary for the next selectBestEdge call.
      primary = groups.get2(bestEdge.source()).intValue();
      // A copy, since assignNewGroup removes nodes from the list held in groupLists.
      ArrayList<Node> nodeGroup = ArrayLists.copyOf((Collection)groupLists.get(primary));
      int tgt = assignNewGroup(graph, nodeGroup, groups, groupLists, groupCount);
      boolean split = false;
      // For example, with groupCount 3 a split returns 4 and the split-off nodes get group 3.
      if (tgt > groupCount) {
        cossCheck = true;
        split = true;
      }
      else {
        cossCheck = false;
      }


      // a new group was split off: rate the new grouping
      if (split)
      {
        // Modularity is measured over the original edge array, not the remaining edges, and only
        // groupings with groupMin to groupMax groups are kept.
        if ((tgt >= groupMin) && (tgt <= groupMax))
        {
          double tMod = computeModularity(edges, groups, tgt, isCossAware);
          // Strictly greater, so the first grouping reaching a given score is kept.
          if (tMod > minimumMod) {
            minimumMod = tMod;
            bestGroupCount = tgt;
            copyNodeValues(graph, groups, bestNodeGrouping);
          }
        }
        groupCount = tgt;
        if (aborted) {
          cossCheck = false;
        }
      }


      // Only the cut group's nodes get new weights; after a split this list still holds both
      // halves, which selectBestEdge then separates by group number.
      edgeChains = collectEdgeChains(nodeGroup);
      resetEdgeWeights(edgeChains, edgeWeights);

      if (genWeights == null) {
        LayoutPass.assignWeights(graph, nodeGroup, edgeChains, edgeWeights, isCossAware);
        if (aborted) {
          LayoutPass.assignWeightsLimited(graph, nodeGroup, edgeChains, edgeWeights, isCossAware, genWeights);
        }
      }
      else
        LayoutPass.assignWeightsLimited(graph, nodeGroup, edgeChains, edgeWeights, isCossAware, genWeights);
      initLeafWeights(edgeChains, edgeWeights);

      // Stops when the helper is flagged, when the group count reaches groupMax, or when the graph
      // has no edges left.
      if ((gHelper.isFlagged()) || (tgt >= groupMax) || (graph.edges().size() == 0)) break;
    }

    // Adds back every original edge the graph no longer holds, then hands the best grouping to the
    // caller.
    restoreEdges(graph, edges);
    copyNodeValues(graph, bestNodeGrouping, groups);

    // The weight map was created from the graph and is released here, after its last use.
    graph.disposeEdgeMap(edgeWeights);
    return bestGroupCount;
  }
}
