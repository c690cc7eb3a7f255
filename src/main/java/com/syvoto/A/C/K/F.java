/*
 * Builds a grouped view of an input graph for circular layout: each original node maps to a group
 * node in this graph, and each edge between two groups is bundled into one group edge whose
 * original edges are kept in edgeSets. layout(style) drives a fixed order: grouping (by a custom
 * key, by marked nodes, or by computeCutGroups), spanning-tree selection weighted by bundle size,
 * component assignment, extra chain edges for the cycle style, per-group member edges, and finally
 * placement from the largest group. The representatives, groups and edgeSets maps are written by
 * the grouping steps and read by every later step, so the order of calls in layout matters.
 */
package com.syvoto.A.C.K;

import com.syvoto.A.B.CB;
import com.syvoto.A.B.DA;
import com.syvoto.A.B.EA;
import com.syvoto.A.B.EB;
import com.syvoto.A.B.HA;
import com.syvoto.A.B.HB;
import com.syvoto.A.B.S;
import com.syvoto.A.B.SB;
import com.syvoto.A.B.WA;
import com.syvoto.A.B.WB;
import com.syvoto.A.B.XA;
import com.syvoto.A.B.__;
import com.syvoto.A.B.d;
import com.syvoto.A.B.mA;
import com.syvoto.A.B.nA;
import com.syvoto.A.B.q;
import com.syvoto.A.B.yA;
import com.syvoto.A.B.zA;
import com.syvoto.A.C.gA;

import java.util.HashMap;
import java.util.Map;

class F extends gA {
  static final byte STYLE_NONE = 0;
  static final byte STYLE_CYCLE = 1;
  static final byte STYLE_DISK = 2;

  /**
   * Data key whose per-node values serve as group ids when layout runs with style 2.
   */
  static final SB<Object> groupsDpKey = new SB<Object>(Object.class, F.class, "CircularCustomGroupsDpKey");

  byte layoutStyle;
  byte layoutType;

  /**
   * Original graph; chain edges may be added to it temporarily and are taken out again by
   * removeSpecialEdges.
   */
  private CB graph;

  private HA componentEdges;

  /**
   * Holds every chain edge that createTreeEdges added to the original graph, so that exactly those
   * can be removed later.
   */
  private Map<Object, Object> treeEdges;

  private yA root;

  private HA componentNodes;

  private HA visited;

  private mA spanningTreeRouter;

  private nA nodePlacer;

  private EB nonTreeEdges;

  /**
   * Maps each original node to the group node that stands for it.
   */
  private HA representatives;

  /**
   * Maps each group node to the WA list of its original member nodes.
   */
  private HA groups;

  /**
   * Maps each group edge to the EB list of original edges it bundles; groupNodes and
   * computeCutGroups never store an empty list.
   */
  private zA edgeSets;

  private zA edgeWeights;

  public F(CB graph)
  {
    this.graph = graph;
    // Both maps must exist before layout, because every grouping step writes into them.
    groups = X();
    edgeSets = W();
  }

  WA getGroup(yA n)
  {
    return (WA)groups.D(n);
  }

  void setGroup(yA n, WA group)
  {
    groups.A(n, group);
  }

  /**
   * Filled only by assignComponents, so it returns nothing useful before layout has reached that
   * step.
   */
  WA getComponentNodes(yA n)
  {
    return (WA)componentNodes.D(n);
  }

  /**
   * For each group node in turn, marks its members with a running number in an array indexed by
   * g(), then keeps each member edge whose other end carries the same number. Numbering starts at
   * 1 so that 0 means unmarked, and marks are never cleared. For example, if group 1 marks a and b
   * and group 2 marks c, an edge c->a has mark 1 ≠ 2 and is dropped from group 2's list.
   */
  public void computeComponentEdges()
  {
    boolean guard = A_2.ϕ;
    if (componentEdges == null) {
      componentEdges = X();
    }
    int[] component = new int[graph.J() + 1];
    int count = 1;
    HB nodes = G();
    while (nodes.C()) {
      WA groupNodes = getGroup(nodes.L());
      HB it = groupNodes.Z();
      while (it.C()) {
        component[it.L().g()] = count;
        it.B();
        if (guard) {
          break;
        }
      }
      EB list = new EB();
      it = groupNodes.Z();
      while (it.C()) {
        yA v = it.L();
        int selfComponent = component[v.g()];
        if (guard) {
          break;
        }
        EA edges = v.I((DA)null);
        while (edges.C()) {
          DA e = edges.K();
          int c = component[e.I().g()];
          if (guard) {
            break;
          }
          if (c == selfComponent) {
            list.G(e);
          }
          edges.B();
          if (guard) {
            break;
          }
        }
        it.B();
        if (guard) {
          break;
        }
      }
      componentEdges.A(nodes.L(), list);
      nodes.B();
      count++;
      if (guard) {
        return;
      }
    }
  }

  /**
   * Each original node that ends some bundled edge is added once, guarded by visited, to the list
   * of its representative group. A member with no edges to other groups is never listed here.
   */
  void assignComponents()
  {
    boolean guard = A_2.ϕ;
    componentNodes = X();
    visited = graph.X();
    HB nodes = G();
    while (nodes.C()) {
      yA v = nodes.L();
      if (guard) {
        break;
      }
      componentNodes.A(v, new WA());
      nodes.B();
      if (guard) {
        break;
      }
    }
    EA edges = U();
    while (edges.C()) {
      EA it = getEdgeSet(edges.K()).R();
      while (it.C()) {
        DA e = it.K();
        yA fnode = e.G();
        yA lnode = e.I();
        boolean fnodeVisited = visited.B(fnode);
        if (guard) {
          break;
        }
        if (!fnodeVisited) {
          getComponentNodes((yA)representatives.D(fnode)).add(fnode);
          visited.A(fnode, true);
        }

        if (!visited.B(lnode)) {
          getComponentNodes((yA)representatives.D(lnode)).add(lnode);
          visited.A(lnode, true);
        }

        it.B();
        if (guard) {
          break;
        }
      }
      edges.B();
      if (guard) {
        return;
      }
    }
  }

  EB getComponentEdges(yA n)
  {
    return (EB)componentEdges.D(n);
  }

  EB getEdgeSet(DA e)
  {
    return (EB)edgeSets.D(e);
  }

  void setEdgeSet(DA e, EB edges)
  {
    edgeSets.A(e, edges);
  }

  /**
   * Style 2 groups nodes by the values under groupsDpKey, style 0 by the node set S.A fills, and
   * style 1 by computeCutGroups. Other values skip grouping, and the later steps then run on the
   * groups made so far.
   */
  public void layout(byte style)
  {
    boolean guard = A_2.ϕ;
    layoutStyle = style;
    representatives = graph.X();

    switch (style)
    {
    case 2:
      layoutWith(graph.C(groupsDpKey));
      if (!guard) {
        break;
      }
      // fall through
    case 0:
      HA cutNodes = graph.X();
      S.A(graph, cutNodes);
      layoutWith(cutNodes);
      graph.A(cutNodes);
      if (!guard) {
        break;
      }
      // fall through
    case 1:
      computeCutGroups();
      break;
    default:
      break;
    }

    // The placer needs the finished representatives map, so it can only be built after grouping.
    nodePlacer = new nA(graph, representatives);

    assignComponents();

    createTreeEdges();

    computeComponentEdges();

    applyLayout();
  }

  protected void layoutWith(d groups)
  {
    groupNodes(groups);

    computeSpanningTree();
  }

  /**
   * A node whose id is new starts a group keyed by that id in gr_ids, a node with a known id joins
   * that group, and a node with a null id gets a group of its own. Afterwards each original edge
   * between two different groups is added to the bundle of the group edge linking them, and that
   * group edge is created on first use.
   */
  void groupNodes(d d)
  {
    boolean guard = A_2.ϕ;
    Map<Object, Object> gr_ids = new HashMap<Object, Object>();
    HB nodes = graph.G();
    while (nodes.C()) {
      yA v = nodes.L();
      Object id = d.D(v);
      assign: {
        if (id != null) {
          if (!gr_ids.containsKey(id)) {
            yA gr = a();
            gr_ids.put(id, gr);
            WA members = new WA();
            groups.A(gr, members);
            members.add(v);
            representatives.A(v, gr);
            if (!guard) {
              break assign;
            }
          }
          Object existing = gr_ids.get(id);
          ((WA)groups.D(existing)).add(v);
          representatives.A(v, existing);
          if (!guard) {
            break assign;
          }
        }
        // nodes without a group id form a group of their own
        yA single = a();
        WA members = new WA();
        groups.A(single, members);
        members.add(v);
        representatives.A(v, single);
      }
      nodes.B();
      if (guard) {
        break;
      }
    }
    EA edges = graph.U();
    while (edges.C())
    {
      DA e = edges.K();
      yA g_f = (yA)representatives.D(e.G());
      yA g_l = (yA)representatives.D(e.I());
      if (g_f != g_l) {
        DA group_edge = g_f.F(g_l);
        if (group_edge == null) {
          group_edge = A(g_f, g_l);

          EB temp = new EB();
          temp.add(e);
          setEdgeSet(group_edge, temp);
          if (guard) {
            getEdgeSet(group_edge).add(e);
          }
        } else {
          getEdgeSet(group_edge).add(e);
        }
      }
      edges.B();
      if (guard) {
        break;
      }
    }
  }

  protected void computeSpanningTree()
  {
    boolean guard = A_2.ϕ;
    // Weight is the reciprocal of the bundle size squared, e.g. 1 edge gives 1.0 and 4 edges give
    // 1/16 = 0.0625.
    zA w = W();
    EA edges = U();
    while (edges.C()) {
      DA e = edges.K();
      EB eAdjacent = getEdgeSet(e);
      if (guard) {
        break;
      }
      // edges that bundle many original edges get a small weight
      int size = eAdjacent.size();
      w.A(e, 1.0D / (size * size));
      edges.B();
      if (guard) {
        break;
      }
    }
    // Edges returned by XA.C are flagged by their K() index, and every unflagged group edge goes
    // into nonTreeEdges for the router.
    EB spanningEdges = XA.C(this, w);

    boolean[] assign = new boolean[H()];
    EA se = spanningEdges.R();

    while (se.C()) {
      assign[se.K().K()] = true;
      se.B();
      if (guard) {
        break;
      }
    }

    nonTreeEdges = new EB();

    edges = U();
    while (edges.C()) {
      DA e = edges.K();
      if (guard) {
        return;
      }
      if (!assign[e.K()]) {
        nonTreeEdges.add(e);
      }
      edges.B();
      if (guard) {
        break;
      }
    }

    spanningTreeRouter = new mA(this);
    spanningTreeRouter.B(nonTreeEdges);

    A(w);
  }

  /**
   * q.A marks nodes in nodeSet and splits the edges into componentCount sets. Every marked node
   * becomes a singleton group. Each set becomes a cluster group holding its unmarked endpoints,
   * and the first set to claim a node keeps it, because assigned blocks it from later sets. A
   * marked endpoint of a cluster then gets one group edge to it, bundling only its edges in that
   * set that lead to unmarked nodes.
   */
  void computeCutGroups()
  {
    boolean guard = A_2.ϕ;

    HA nodeSet = graph.X();
    zA indices = __.B(new int[graph.H()]);
    int componentCount = q.A(graph, indices, nodeSet);

    EB[] edgeSets = q.A(graph, indices, componentCount);

    Map compNodes = new HashMap();
    boolean[] assigned = new boolean[graph.J()];
    HB nodes = graph.G();
    while (nodes.C()) {
      yA v = nodes.L();
      boolean cv = nodeSet.B(v);
      if (guard) {
        break;
      }
      if (cv) {
        yA group = a();

        WA temp = new WA();
        temp.add(v);

        groups.A(group, temp);
        compNodes.put(v, group);
        representatives.A(v, group);
      }
      nodes.B();
      if (guard) {
        break;
      }
    }

    // Stays null for a set that was turned into a direct group edge, which the linking loop below
    // skips.
    yA[] componentClusters = new yA[edgeSets.length];
    int i = 0;
    while (i < edgeSets.length) {
      EB edges = edgeSets[i];
      int count = edges.size();

      cluster: {
        // a single edge between two marked nodes becomes a direct group edge
        if (count == 1) {
          DA e = edges.S();
          if ((nodeSet.B(e.G())) && (nodeSet.B(e.I()))) {
            DA group_edge = A((yA)compNodes.get(e.G()), (yA)compNodes.get(e.I()));

            EB temp = new EB();
            temp.add(e);
            setEdgeSet(group_edge, temp);
            if (!guard) {
              break cluster;
            }
          }
        }
        yA group = a();
        WA temp = new WA();
        EA el = edges.R();
        while (el.C()) {
          DA e = el.K();

          yA fv = e.G();

          if ((!assigned[fv.g()]) && (!nodeSet.B(fv))) {
            temp.add(fv);
            assigned[fv.g()] = true;
            representatives.A(fv, group);
          }

          yA lv = e.I();
          if ((!assigned[lv.g()]) && (!nodeSet.B(lv))) {
            temp.add(lv);
            assigned[lv.g()] = true;
            representatives.A(lv, group);
          }

          el.B();
          if (guard) {
            break;
          }
        }

        groups.A(group, temp);

        componentClusters[i] = group;
      }
      i++;
      if (guard) {
        break;
      }
    }

    EB[] cutEdges = new EB[graph.H()];
    yA[] cutNodes = new yA[2];
    i = 0;
    while (i < edgeSets.length) {
      EB temp = edgeSets[i];
      yA repG = componentClusters[i];
      if (guard) {
        return;
      }
      if (repG != null) {
        EA el = temp.R();
        while (el.C()) {
          cutEdges[el.K().K()] = temp;
          el.B();
          if (guard) {
            break;
          }
        }

        el = temp.R();
        while (el.C()) {
          cutNodes[0] = el.K().G();
          cutNodes[1] = el.K().I();

          for (int k = 0; k < 2; k++) {
            yA cn = cutNodes[k];
            // Null for unmarked endpoints, but then cn_is_cut is false and gn is never
            // dereferenced.
            yA gn = (yA)compNodes.get(cn);

            boolean cn_is_cut = nodeSet.B(cn);
            if (guard) {
              break;
            }
            // The F check makes a marked node with several edges into the same cluster receive a
            // single group edge.
            if (cn_is_cut && gn.F(repG) == null) {
              EB attached = new EB();
              EA el_inner = cn.Z();
              while (el_inner.C()) {
                DA e = el_inner.K();
                boolean o_is_cut = nodeSet.B(e.C(cn));
                if (guard) {
                  break;
                }
                if ((!o_is_cut) && (cutEdges[e.K()] == temp)) {
                  attached.add(e);
                }

                el_inner.B();
                if (guard) {
                  break;
                }
              }

              setEdgeSet(A(repG, gn), attached);
            }
          }

          el.B();
          if (guard) {
            break;
          }
        }
      }
      i++;
      if (guard) {
        break;
      }
    }
    graph.A(nodeSet);
  }

  /**
   * Only style 1 adds chain edges. For each group edge that bundles more than one original edge,
   * the nodes obtained through C(rep) are linked in order with graph.A wherever p.F(c) finds no
   * edge. A bundle of 3 yielding x, y, z thus adds at most x–y and y–z.
   */
  void createTreeEdges()
  {
    boolean guard = A_2.ϕ;
    treeEdges = new HashMap<Object, Object>();

    if (layoutStyle == 1)
    {
      // chain the endpoints of each bundled group edge with edges in the original graph
      EA edges = U();
      while (edges.C()) {
        DA e = edges.K();
        EB eg = getEdgeSet(e);
        if (guard) {
          return;
        }
        if (eg.size() > 1) {
          EA it = eg.R();

          yA rep = getGroup(e.I()).W();

          yA p = it.K().C(rep);

          it.B();
          while (it.C()) {
            yA c = it.K().C(rep);
            DA ce = p.F(c);
            if (guard) {
              break;
            }

            if (ce == null) {
              DA me = graph.A(p, c);
              treeEdges.put(me, Boolean.valueOf(true));
            }

            p = c;
            it.B();
            if (guard) {
              break;
            }
          }
        }

        edges.B();
        if (guard) {
          break;
        }
      }
    }

    nodePlacer.A(representatives);
  }

  /**
   * Requires createTreeEdges to have run, since treeEdges is null before that.
   */
  void removeSpecialEdges()
  {
    boolean guard = A_2.ϕ;
    EA edges = graph.U();

    while (edges.C()) {
      if (treeEdges.containsKey(edges.K()))
      {
        graph.E(edges.K());
      }
      edges.B();
      if (guard) {
        break;
      }
    }
  }

  /**
   * Keeps the first set of greatest size, because ties do not replace it; an empty array gives
   * null.
   */
  EB findLargestEdgeSet(HA nodeSet, EB[] edgeSets)
  {
    boolean guard = A_2.ϕ;
    EB max = null;
    int maxCount = -1;
    int i = 0;
    while (i < edgeSets.length) {
      EB ell = edgeSets[i];
      if (guard) {
        return ell;
      }
      if (ell.size() > maxCount)
      {
        max = ell;
        maxCount = ell.size();
      }
      i++;
      if (guard) {
        break;
      }
    }
    return max;
  }

  void finish() {
    removeSpecialEdges();

    graph.A(representatives);
    graph.A(visited);
  }

  /**
   * Picks the group with the most members, the earliest one on ties, or null when there are no
   * group nodes.
   */
  protected void chooseRoot()
  {
    boolean guard = A_2.ϕ;
    int max = -1;
    yA root = null;
    HB gci = G();
    while (gci.C()) {
      yA group_repr = gci.L();
      if (guard) {
        root = group_repr;
        break;
      }
      if (getGroup(group_repr).size() > max) {
        root = group_repr;
        max = getGroup(group_repr).size();
      }
      gci.B();
      if (guard) {
        break;
      }
    }

    this.root = root;
  }

  public yA getRoot() {
    return root;
  }

  void applyLayout() {
    chooseRoot();

    WB.A(this, root);
  }

  /**
   * These placement hooks all delegate to nodePlacer, which exists only once layout has built it.
   */
  public void initPlacement()
  {
    nodePlacer.E();
  }

  public void applyPlacement()
  {
    nodePlacer.G();
  }

  public void positionNode(yA group_rep)
  {
    nodePlacer.C(group_rep);
  }

  public void adjustNode(yA group_rep)
  {
    nodePlacer.B(group_rep);
  }

  public yA getRepresentative(yA node)
  {
    return (yA)representatives.D(node);
  }
}
