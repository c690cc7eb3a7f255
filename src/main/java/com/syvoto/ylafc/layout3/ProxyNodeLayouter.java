/*
 * Collapses a group of nodes into one 1-by-1 proxy node so that a layout stage can treat the group
 * as a single node, then expands the group again. layout creates the proxy, copies a node-type
 * value shared by the group, moves the group's outside edges onto the proxy and runs the subclass
 * router. It then sizes the proxy to a square enclosing the group, stores each node's position
 * relative to the proxy centre and hides the nodes. applyLayout reverses this using the
 * unmatchedEdges and edgeEndpoints that rerouting filled in, so it needs layout to have run first
 * on the same instance.
 */
package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;

abstract class ProxyNodeLayouter {

  // returned by getEdgeData when no data is stored for an edge
  static final Object NO_VALUE = new Object();

  protected final NodeList<Node> nodes;
  protected final Graph graph;
  protected final List<ItemBucket> listeners;
  boolean processed;
  protected boolean changed;
  /** Whether the stage found a structure to lay out; set by the subclasses. */
  protected boolean active;
  private final ValueMap2<Edge, Object> forwardData;
  private final ValueMap2<Edge, Object> backwardData;
  private final ValueMap2<Node, Object> nodeData;
  private final ProxyFactory proxyFactory;
  protected Node proxyNode;
  /**
   * Edges with exactly one end in the group; stays null until collectNodeIds finds such an edge.
   */
  protected NodeList<Edge> unmatchedEdges;
  /**
   * For each unmatched edge, the group node it was attached to before being moved onto the proxy;
   * restoreEdges reads it back.
   */
  ValueMap2<Edge, Node> edgeEndpoints;
  private final ChainIndex helper;

  protected ProxyNodeLayouter(NodeList<Node> nodes, Graph graph) {
    this.nodes = nodes;
    this.listeners = new ArrayList<>();
    this.graph = graph;
    this.helper = ChainIndex.forGraph(graph);
    this.nodeData = graph.getDataProviders().getMap(LayoutDefaults.NODE_TYPE_KEY);
    this.forwardData = graph.getDataProviders().getMap(LayoutContext3.FORWARD_KEY);
    this.backwardData = graph.getDataProviders().getMap(LayoutContext3.BACKWARD_KEY);
    this.proxyFactory = graph.getDataProviders().getValue(ProxyFactory.FACTORY_KEY);
  }

  /**
   * Picks the forward or backward map by direction and returns NO_VALUE when that map is absent or
   * has no entry for the edge.
   */
  final Object getEdgeData(Edge edge, boolean forward) {
    ValueMap2<Edge, Object> map = forward ? forwardData : backwardData;
    if (map != null) {
      Object data = map.get2(edge);
      if (data != null) {
        return data;
      }
    }
    return NO_VALUE;
  }

  final boolean hasEdgeData() {
    return forwardData != null || backwardData != null;
  }

  /**
   * The proxy starts at size 1 by 1; when a chain index exists and a first node is given, the
   * proxy is parented to that node's chain.
   */
  final Node createProxyNode(Node first) {
    Node result = LayoutContext3.createNode(graph, this.proxyFactory, true, true);
    result.getLayout().setSize(new SizeD(1d, 1d));
    if(first != null && helper != null) {
      graph.setParent(result, helper.chainOf(first));
    }
    return result;
  }

  /**
   * Replaces all nodes with a proxy node, lays out the proxy node
   * and hides the original nodes.
   */
  public void layout(GraphEditor editor) {

    boolean flag = LayoutContext2.Flags.flag;

    // The first node of the group decides which chain the proxy joins.
    proxyNode = createProxyNode(this.nodes.getFirst());

    if (this.nodeData != null) {
      //copy the node data
      Object commonValue = commonValue(this.nodes, this.nodeData);
      if (commonValue != null) {
        this.nodeData.put2(this.proxyNode, commonValue);
      }
    }


    rerouteEdges();

    // The router runs after rerouting, so it sees the proxy carrying every edge that leaves the
    // group.
    OrderingStage router = this.getRouter();
    router.run(this);


    // Bounds are set before the loop below because the loop reads the proxy's centre.
    this.proxyNode.getLayout().setBounds(computeBounds());

    Point pnc = proxyNode.getLayout().getCenter();

    for (Node n : nodes) {
      // Stores positions relative to the proxy centre; a node at (30,40) with centre (10,10)
      // becomes (20,30), and offsetNodes later adds the final centre back.
      n.getLayout().setLocation(n.getLayout().getX() - pnc.x, n.getLayout().getY() - pnc.y);
      if (flag) {
        return;
      }
      if (flag) { break; }
    }

    editor.hideNodes(nodes, true);
  }

  /**
   * Returns the bounds for the proxy node. <br/>
   * Provides default implementation.
   *
   * @return proxy node bounds
   */
  @Nonnull
  protected Rectangle computeBounds() {
    boolean flag = LayoutContext2.Flags.flag;
    Rectangle bounds = EdgeRouteUtils.computeNodeBounds(Adapters.<Node>asIterable(
        CollectionUtils2.toArray(Node.class, this.nodes)));
    // The radius is the largest distance from the bounds centre to a node centre plus half that
    // node's radius. For example, a node 5 away with radius 2 gives 6 and a square of side 12
    // centred on the bounds.
    double cx = Geometry.centerX(bounds);
    double cy = Geometry.centerY(bounds);
    double radius = 0;
    for (Node n : this.nodes) {
      Point ncp = n.getLayout().getCenter();
      radius = Math.max(radius, Point.distance(cx, cy, ncp.x, ncp.y) + NodeGeometry.getNodeRadius(n) * 0.5);
      if (flag) {
        break;
      }
    }
    return new Rectangle(cx - radius, cy - radius, radius * 2, radius * 2);
  }

  public void preLayout(GraphEditor editor) {
  }

  public void afterLayout(GraphEditor editor) {
  }

  /**
   * Only delegates, so subclasses override afterLayout to react here.
   */
  public void postLayout(GraphEditor editor) {
    afterLayout(editor);
  }

  public void beforeLayout(GraphEditor editor) {
  }

  protected boolean isEnabled() {
    return true;
  }

  /**
   * Ignores nodes with no value and returns null as soon as two non-null values differ. It also
   * returns null for an empty group or one with no values at all.
   */
  private static Object commonValue(NodeList<Node> nodes, ValueMap2<Node, Object> nodeData) {
    boolean flag = LayoutContext2.Flags.flag;
    Object lastObj = null;
    for (Node n : nodes) {
      Object current = nodeData.get2(n);
      if (current != null) {
        if (lastObj == null) {
          lastObj = current;
        } else if (!lastObj.equals(current)) {
          return null;
        }
      }
      if (flag) {
        break;
      }
    }
    return lastObj;
  }

  /**
   * Each edge found by collectNodeIds has its inside end recorded and then swapped for the proxy,
   * keeping the outside end. An edge whose source is outside is treated as having its target
   * inside.
   */
  public void reconnectEdges() {
    boolean flag = LayoutContext2.Flags.flag;
    HashSet<Node> nodeIds = this.collectNodeIds();

    if (this.unmatchedEdges != null) {

      // Defaults to null, so a lookup for an edge never recorded here yields null.
      edgeEndpoints = ValueMaps.withDefault(Node.class, null);
      for (Edge e : this.unmatchedEdges) {
        if (nodeIds.contains(e.getSource())) {
          edgeEndpoints.put2(e, e.getSource());
          this.graph.reconnect(e, this.proxyNode, e.getTarget(),
              (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        } else {
          edgeEndpoints.put2(e, e.getTarget());
          graph.reconnect(e, e.getSource(), this.proxyNode,
              (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);

        }
        if (flag) return;
      }
    }
  }

  /** Points the edges that leave the nodes at the proxy node; called before the router runs. */
  public void rerouteEdges() {
    reconnectEdges();
  }

  /**
   * Returns the group as a set and, as a side effect, appends every edge with one end outside the
   * group to unmatchedEdges. Self-loops and edges between two group nodes are skipped because
   * their opposite end is in the set.
   */
  protected HashSet<Node> collectNodeIds() {

    boolean flag = LayoutContext2.Flags.flag;
    //collect the edges that connect the nodes with nodes outside of them
    HashSet<Node> nodeIds = CollectionUtils.newHashSet(nodes);
    for (Node sourceNode : nodes) {

      for (Edge edge : sourceNode.getEdges()) {
        Node oppositeNode = edge.getOpposite(sourceNode);
        boolean oppositeNodeIsPart = nodeIds.contains(oppositeNode);
        if (flag) break;
        if (!oppositeNodeIsPart) {

          if (this.unmatchedEdges == null) {
            this.unmatchedEdges = new NodeList<>();
          }
          this.unmatchedEdges.add(edge);
        }


        if (flag) return nodeIds;
      }
    }
    return nodeIds;
  }

  /**
   * The offset is the proxy centre the nodes were moved around, passed on as the mirroring centre.
   */
  protected void restoreOrientation(GraphEditor editor, @Nonnull Point offset) {
    mirrorEdges(editor, offset);
  }

  /** Hook run once the nodes are back in place around the given centre. */
  protected void mirrorEdges(GraphEditor editor, @Nonnull Point centerPoint) {
  }

  abstract OrderingStage getRouter();

  /**
   * Whichever end of an edge currently is the proxy goes back to the recorded group node. If
   * neither end is the proxy, the edge was moved elsewhere after rerouting, and this throws.
   */
  public void restoreEdges() {
    boolean flag = LayoutContext2.Flags.flag;
    if (this.unmatchedEdges != null) {

      for (Edge e : this.unmatchedEdges) {
        Node contactPoint = edgeEndpoints.get2(e);

        if (e.getSource() == this.proxyNode) {
          this.graph.reconnect(e, contactPoint, e.getTarget(), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        } else if (e.getTarget() == this.proxyNode) {
          this.graph.reconnect(e, e.getSource(), contactPoint, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
        } else {
          throw new IllegalStateException("Neither source nor target are equal to the proxy node");
        }
        if (flag) return;
      }
    }
  }

  /**
   * Exchanges the proxy node with the original nodes and moves them
   * to the position of the proxy node.
   */
  public void applyLayout(GraphEditor editor) {

    // The nodes are unhidden before their edges are reattached to them.
    editor.unhide(this.nodes, true);

    this.restoreEdges();

    // The proxy's final centre, which the router may have moved; adding it undoes the subtraction
    // done in layout.
    Point offset = this.proxyNode.getLayout().getCenter();
    this.offsetNodes(offset);

    // The proxy is removed only after restoreEdges has taken every edge off it.
    this.graph.removeNode(this.proxyNode);
    this.restoreOrientation(editor, offset);
  }

  private void offsetNodes(@Nonnull Point offset) {
    boolean flag = LayoutContext2.Flags.flag;
    for (Node n : nodes) {
      n.getLayout().setLocation(
          offset.x + n.getLayout().getX(),
          offset.y + n.getLayout().getY()
      );
      if (flag) {
        break;
      }
    }
  }
}
