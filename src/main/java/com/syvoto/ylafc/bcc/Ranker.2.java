package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.RoutingStep;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;

import javax.annotation.Nonnull;

/**
 * Layout step that temporarily connects the nodes sharing a group before running the routing step.
 */
class Ranker extends AbstractLayouter {
  /**
   * While doLayout runs, the routing step's listener is replaced by a RestoreEdgesLayouter. The
   * previous listener is set back afterwards.
   */
  public Ranker(RoutingStep routingStep) {
    super((LayoutContext) null);

    this.routingStep = routingStep;
  }

  /**
   * @return whether the temporary group edges are hidden while the original listener runs.
   */
  final boolean isCompact() {
    return compact;
  }

  /**
   * @param compact <code>true</code> if the temporary group edges are hidden while the original
   * listener runs, <code>false</code> otherwise.
   */
  final void setCompact(boolean compact) {
    this.compact = compact;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    final int dbg = BccFlags.flag;
    // Marks the edges created here as temporary. Every other edge reads FALSE by default.
    final Cache tmpEdges = graph.newEdgeCache(Boolean.class, Boolean.FALSE);
    final NodeList<Edge> tmpConnections = new NodeList<Edge>();

    final Cache groupCache = graph.getDataProvider().getNodeCache(Keys.GROUP_KEY);
    // Without a group map no edges are added, and the routing step sees the graph unchanged.
    if (groupCache != null) {
      // Maps each group to the first node seen with it. Later members are joined to that node, so
      // each group forms a star. Nodes with a null group stay unjoined.
      final DefaultHashMap<Object, Node> groupLeaders = new DefaultHashMap<Object, Node>(Node.class, null);
      for (Node node : graph.getNodes()) {
        final Object group = groupCache.get2(node);
        if (group != null || dbg != 0) {
          if (groupLeaders.containsKey(group)) {
            final Node leader = groupLeaders.get(group);
            // No temporary edge is added when findEdge already finds an edge to the leader, so no
            // parallel edge appears.
            if (node.findEdge(leader) == null) {
              final Edge tmp = graph.createEdge(node, leader, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
              tmpEdges.put2(tmp, true);
              tmpConnections.add(tmp);
            }
            if (dbg != 0) {
              groupLeaders.put(group, node);
            }
          } else {
            groupLeaders.put(group, node);
          }
        }
        if (dbg != 0) {
          break;
        }
      }
    }

    final LayoutContext context = getListener();
    final RestoreEdgesLayouter layouter = new RestoreEdgesLayouter(this, tmpEdges, context);
    // The original listener runs inside RestoreEdgesLayouter while the temporary edges exist. It
    // is put back only after they are removed again.
    routingStep.setListener(layouter);
    routingStep.run(graph);

    for (Edge tmp : tmpConnections) {
      graph.removeEdge(tmp);
      if (dbg != 0) {
        return;
      }
      if (dbg != 0) {
        break;
      }
    }
    // Disposed only after the temporary edges are gone, because RestoreEdgesLayouter reads this
    // cache during the routing step.
    graph.disposeEdgeCache(tmpEdges);
    routingStep.setListener(context);
  }

  RoutingStep routingStep;

  /**
   * Runs the original listener, hiding the temporary edges meanwhile if the ranker is compact.
   */
  private static final class RestoreEdgesLayouter extends AbstractLayouter {
    private final Ranker ranker;
    private final Cache<Edge, Boolean> tmpEdges;
    private final LayoutContext context;

    public RestoreEdgesLayouter(Ranker ranker, Cache<Edge, Boolean> tmpEdges, LayoutContext context) {
      super((LayoutContext) null);
      this.ranker = ranker;
      this.tmpEdges = tmpEdges;
      this.context = context;
    }

    @Override
    protected void doLayout(Graph graph) {
      final int dbg = BccFlags.flag;
      final NodeList<Edge> tmpEdges = new NodeList<Edge>();

      // In compact mode the temporary edges are removed before the original listener runs, so that
      // listener sees only the real edges.
      boolean dg = ranker.compact;
      do {
        if (!dg) {
          break;
        }
        for (Edge e : graph.getEdges()) {
          dg = ((Boolean) this.tmpEdges.get2(e)).booleanValue();
          if (dbg != 0) {
            break;
          }
          if (dg) {
            tmpEdges.add(e);
            graph.removeEdge(e);
          }
          if (dbg != 0) {
            break;
          }
        }
      } while (dbg != 0);

      context.run(graph);

      dg = ranker.compact;
      do {
        if (!dg) {
          break;
        }
        // Restores exactly the edges removed above, so the outer doLayout can then remove them for
        // good.
        for (Edge e : tmpEdges) {
          graph.restoreEdge(e);
          if (dbg != 0) {
            break;
          }
        }
      } while (dbg != 0);
    }
  }

  private boolean compact;
}
