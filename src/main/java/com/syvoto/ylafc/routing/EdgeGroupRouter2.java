/*
 * Builds edge groups from the cycle clusters of a graph and routes each group's corner edges
 * around four sides. computeGroups turns each cluster into an EdgeGroup, giving it an anchor only
 * when the cluster has external edges, and sets singleGroup when one cluster covers every node. It
 * then prunes non-anchor nodes from a GraphEditor that it creates. applyLayout relies on that
 * state: it lays out each group through layoutGroup, completes its nodes, refreshes the context
 * and restores a selection. release drops groups and the editor, so ensureGroups recomputes on its
 * next call.
 */
package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Computes groups of nodes, each with an optional <i>anchor</i> node, and lays out the edges of each group
 * on four sides.
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
final class EdgeGroupRouter2
{

  public EdgeGroupRouter2(@Nonnull CircularMode style, int edgeCount)
  {
    this.style = style;
    this.edgeCount = edgeCount;
  }

  final List<EdgeGroup> getGroups()
  {
    return groups;
  }

  public final void computeGroups(Graph g)
  {
    groups = new ArrayList<>();
    // With CircularMode.NONE, groups stays empty and pathBuilder is never created; the emptiness
    // checks in the other methods then skip all work.
    if (this.style == CircularMode.NONE) {
      return;
    }
    pathBuilder = new GraphEditor(g);
    ValueMap2 labels = g.getDataRegistry().getMap(com.syvoto.ylafc.layout2.LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
    ValueMap2 cargo = g.getDataRegistry().getMap(com.syvoto.ylafc.layout2.LayoutDefaults.NODE_TYPE_KEY);
    List<NodeEdgeGroups> clusters = com.syvoto.ylafc.layout.ClusterFactory.computeCycles(g, edgeCount, cargo, labels);

    singleGroup = false;
    for (NodeEdgeGroups cluster : clusters) {
      // singleGroup becomes true only when there is exactly one cluster and it holds every node of
      // g.
      if (clusters.size() == 1) {
        if (cluster.getNodes().size() == g.getNodes().size()) {
          singleGroup = true;
        }
      }
      Node center = null;
      // A cluster without external edges gets a null anchor, which makes layoutGroup start from
      // Direction.DEFAULT.
      if (!cluster.getExternalEdges().isEmpty()) {
        center = cluster.getNodes().first();
      }
      groups.add(new EdgeGroup(center, cluster.getNodes(), cluster.getInternalEdges()));
    }

    pruneGroups();
  }

  /**
   * Removes all non-anchor nodes of the computed groups from the graph editor.
   */
  public final void pruneGroups()
  {
    // A non-empty groups list means computeGroups got past the NONE check, so pathBuilder is set
    // here.
    if (groups != null && !ListUtils.isEmpty(groups)) {
      pathBuilder.clear();
      for (EdgeGroup group : groups) {
        for (Node n : group.edges) {
          if (n != group.anchor) {
            pathBuilder.removeNodeWithEdges(n);
          }
        }
      }
    }
  }

  public final void clearCache()
  {
    if (groups != null && !ListUtils.isEmpty(groups)) {
      pathBuilder.clear();
    }
  }

  final void ensureGroups(Graph g)
  {
    // Recomputes only while groups is null, that is, before the first computeGroups call or after
    // release; the empty list left by NONE is kept.
    if (groups == null) {
      computeGroups(g);
    }
  }

  final void applyLayout(com.syvoto.ylafc.routing.Graph sides, LayoutContext context)
  {
    if (singleGroup) {
      EdgeGroup group = groups.get(0);
      clearCache();
      layoutGroup(group, context, sides);
      for (Node e : group.edges) {
        sides.complete(e);
      }
      context.refresh();
      context.select(context.itemFor(group.corners.first()));
    } else if (groups != null && !ListUtils.isEmpty(groups)) {
      // Remembers the first node of the current selection so it can be reselected after refresh;
      // without a selection, the first corner of the first group is chosen.
      Edge first = null;
      EdgeList cornerList = context.getSelection();
      if (cornerList != null) {
        first = cornerList.getNodes().first();
      }
      for (EdgeGroup group : groups) {
        for (Node n : group.edges) {
          if (n != group.anchor) {
            pathBuilder.removeNodeAndEdges(n, true);
          }
        }
        layoutGroup(group, context, sides);
        for (Node e : group.edges) {
          sides.complete(e);
        }
      }
      context.refresh();
      if (first != null) {
        context.select(context.itemFor(first));
      } else {
        context.select(context.itemFor(groups.get(0).corners.first()));
      }
    }
  }

  private void layoutGroup(EdgeGroup group, LayoutContext context, com.syvoto.ylafc.routing.Graph sides)
  {
    Edge first = null;
    Direction prevDir;
    // With an anchor, the starting direction is the last character of the side string on the
    // anchor's first edge; dirs[0] is its flip and each later entry is the next of the one before.
    if (singleGroup || group.anchor == null) {
      prevDir = Direction.DEFAULT;
    } else {
      first = group.anchor.getFirstEdge();
      String decorate = sides.getSides(first);
      prevDir = Direction.fromChar(decorate.charAt(decorate.length() - 1));
    }
    Direction[] dirs = new Direction[4];
    for (int i = 0; i < 4; i++) {
      if (i == 0) {
        dirs[i] = prevDir.flipped();
      } else {
        dirs[i] = dirs[i - 1].next();
      }
    }

    // split the group's edges into four consecutive parts, one per side
    NodeList<Edge>[] sclist = new NodeList[4];
    NodeList<Edge> corners = group.corners;
    // Example: 10 corners give step 2 and mod 2, so the sides take 3, 3, 2 and 2 consecutive edges
    // from the cursor.
    int step = corners.size() / 4;
    int mod = corners.size() - 4 * step;
    Edge last = corners.last();
    com.syvoto.ylafc.util.Buffer buffer = corners.cursor();
    for (int i = 0; i < 4; i++) {
      NodeList<Edge> edges = new NodeList<>();
      int c = step;
      if (mod > i) {
        c++;
      }
      for (int j = 0; j < c; j++) {
        edges.add((Edge) buffer.current());
        buffer.next();
      }
      sclist[i] = edges;
    }
    boolean outside = style == CircularMode.CIRCULAR_WITH_BENDS_AT_CORNERS;
    Node center;
    if (singleGroup || group.anchor == null) {
      Edge fc = corners.first();
      Edge sc = corners.get(1);
      // Requires at least two corners because get(1) is read; if fc's source is an endpoint of sc,
      // center is fc's target, otherwise fc's source.
      if (fc.source() == sc.source() || fc.source() == sc.target()) {
        center = fc.target();
      } else {
        center = fc.source();
      }
    } else {
      center = group.anchor;
    }
    for (int i = 0; i < 4; i++) {
      Edge currentEdge = sclist[i].last();
      for (Edge e : sclist[i]) {
        // cn is the far end of e; center moves to cn at the end of the loop, so each edge is
        // resolved from the previous edge's far node along the corner chain.
        Node cn = e.opposite(center);
        context.clearRoute(e);
        if (first == null) {
          context.routeDefault(e);
        } else {
          context.routeFrom(e, cn, sides.getReference(first));
        }
        Edge eo;
        // eo is oriented so that its target is cn, reversed through the context when needed.
        if (e.target() == cn) {
          eo = e;
        } else {
          eo = context.reversed(e);
        }
        // In CIRCULAR_WITH_BENDS_AT_CORNERS mode, the last edge of each side gets two directions;
        // for side 3 the modulo pairs dirs[3] with dirs[0].
        if (outside && e == currentEdge) {
          sides.setSides(eo, dirs[i] + dirs[(i + 1) % 4].toString());
        } else {
          sides.setSide(eo, dirs[i]);
        }
        sides.commit(eo);
        // With an anchor, the group's last corner edge is joined back through Direction2.connect
        // using the anchor's first edge.
        if (first != null && e == last) {
          Direction2.connect(first.target(), context.reversed(eo), context.reversed(first), true);
        }
        center = cn;
      }
    }
  }

  /**
   * Collects the anchor nodes of all groups.
   */
  final Collection<Node> collectEdges()
  {
    if (groups != null && !ListUtils.isEmpty(groups)) {
      List<Node> l = new ArrayList<>();
      for (EdgeGroup group : groups) {
        // The anchor is null for groups without external edges, so the returned list can contain
        // nulls.
        l.add(group.anchor);
      }
      return l;
    } else {
      return new ArrayList<>();
    }
  }

  public final void release()
  {
    groups = null;
    pathBuilder = null;
  }

  //
  // Fields

  private boolean singleGroup;

  private ArrayList<EdgeGroup> groups;

  private GraphEditor pathBuilder;

  private final CircularMode style;

  private final int edgeCount;

  // anchor may be null; edges holds the group's nodes and corners holds its internal edges, in the
  // order layoutGroup walks them.
  final static class EdgeGroup
  {
    final Node anchor;
    final NodeList<Node> edges;
    final NodeList<Edge> corners;

    public EdgeGroup(Node anchor, NodeList<Node> edges, NodeList<Edge> corners)
    {
      this.anchor = anchor;
      this.edges = edges;
      this.corners = corners;
    }

  }
}
