package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.List;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Planarizes along a depth-first search: the edges of the search tree (a forest, always planar)
 * come first, in the order they are found, then the other edges in the order the search meets
 * them; each edge is kept when the subgraph stays planar (see
 * {@link IterativePlanarizer#rejectGreedily}). process takes the other edges out of the graph and
 * embeds the rest into the context; getResults lists them.
 */
final class EdgeOrderer implements Provider2 {
  private NodeList<Edge> results;

  @Override
  public final void process(LayoutContext context) {
    Graph graph = context.getGraph();
    int n = graph.nodes().size();
    boolean[] visited = new boolean[n];
    java.util.Set<Edge> seen = new java.util.HashSet<Edge>();
    List<Edge> tree = new ArrayList<Edge>();
    List<Edge> others = new ArrayList<Edge>();
    for (Node root : graph.nodes()) {
      if (visited[root.index()]) {
        continue;
      }
      visited[root.index()] = true;
      List<Node> path = new ArrayList<Node>();
      List<java.util.Iterator<Edge>> cursors = new ArrayList<java.util.Iterator<Edge>>();
      path.add(root);
      cursors.add(root.edges().iterator());
      while (!path.isEmpty()) {
        int top = path.size() - 1;
        java.util.Iterator<Edge> cursor = cursors.get(top);
        if (!cursor.hasNext()) {
          path.remove(top);
          cursors.remove(top);
          continue;
        }
        Edge edge = cursor.next();
        if (context.isReversed(edge) || !seen.add(edge)) {
          continue;
        }
        Node other = edge.opposite(path.get(top));
        if (visited[other.index()]) {
          others.add(edge);
        } else {
          visited[other.index()] = true;
          tree.add(edge);
          path.add(other);
          cursors.add(other.edges().iterator());
        }
      }
    }
    tree.addAll(others);
    BaseRouter tester = new BaseRouter();
    results = IterativePlanarizer.apply(context, tester, IterativePlanarizer.rejectGreedily(tester, n, tree));
  }

  @Override
  public final NodeList<Edge> getResults() {
    if (results == null) {
      throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
    }
    return results;
  }
}
