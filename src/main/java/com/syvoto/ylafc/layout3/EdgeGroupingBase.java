package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * The base of the chain stages: the nodes of a chain between a source and a target node are
 * laid out by the stage that {@link #createStage()} returns, hidden while the force engine runs and
 * put back between source and target afterwards. The edges at the source and the target node are
 * grouped by their substructure group id ({@link #sourceGroups}, {@link #targetGroups}).
 */
abstract class EdgeGroupingBase extends ProxyNodeLayouter {

  protected final Node sourceNode;
  protected final Node targetNode;
  protected final LayoutContext3 layoutContext;
  protected final LayoutContext3 context;
  protected final Graph layoutGraph;
  /** The group key of edges that have no group id; such groups are left alone. */
  protected final Object excludedKey = NO_VALUE;
  protected List<EdgeGroup> sourceGroups = new ArrayList<>();
  protected List<EdgeGroup> targetGroups = new ArrayList<>();
  /** Whether an edge group with a group id was found at the source or the target node. */
  protected boolean mirrorGroups;
  private final GraphEditor hiddenEdges;

  EdgeGroupingBase(Node sourceNode, Node targetNode, NodeList<Node> nodes, Graph graph,
      LayoutContext3 context) {
    super(nodes, graph);
    this.sourceNode = sourceNode;
    this.targetNode = targetNode;
    this.layoutContext = context;
    this.context = context;
    this.layoutGraph = graph;
    this.hiddenEdges = new GraphEditor(graph);
  }

  /**
   * The stage that places the chain nodes: by default a row in comparator order, separated by the
   * base spacing.
   */
  OrderingStage createStage() {
    RowLayouter2 row = new RowLayouter2();
    row.setChildSpacing(NodeGeometry.getBaseSpacing(context));
    row.setComparator(OrderingStage.createComparator(this));
    return row;
  }

  @Override
  OrderingStage getRouter() {
    return createStage();
  }

  /**
   * Groups the edges, takes the edges of the chain nodes out of the graph, places the chain nodes
   * with the stage, records their positions relative to the proxy node and hides them.
   */
  @Override
  public void layout(GraphEditor editor) {
    HashSet<Node> chain = new HashSet<>();
    for (Node n : nodes) {
      chain.add(n);
    }
    sourceGroups = groupEdges(sourceNode, chain);
    targetGroups = groupEdges(targetNode, chain);
    mirrorGroups = hasGroupId(sourceGroups) || hasGroupId(targetGroups);
    active = mirrorGroups;

    proxyNode = createProxyNode(nodes.getFirst());
    rerouteEdges();
    getRouter().run(this);
    proxyNode.getLayout().setBounds(computeBounds());
    Point center = proxyNode.getLayout().getCenter();
    for (Node n : nodes) {
      n.getLayout().setLocation(n.getLayout().getX() - center.x, n.getLayout().getY() - center.y);
    }
    editor.hideNodes(nodes, true);
  }

  private boolean hasGroupId(List<EdgeGroup> groups) {
    for (EdgeGroup group : groups) {
      if (!excludedKey.equals(group.getKey())) {
        return true;
      }
    }
    return false;
  }

  /** The edges of the node that do not lead into the chain, grouped by their group id at the node. */
  private List<EdgeGroup> groupEdges(Node ref, HashSet<Node> chain) {
    LinkedHashMap<Object, EdgeGroup> groups = new LinkedHashMap<>();
    if (ref == null || !hasEdgeData()) {
      return new ArrayList<>();
    }
    for (Edge e : ref.getEdges()) {
      Node other = e.getOpposite(ref);
      if (chain.contains(other) || other == ref) {
        continue;
      }
      Object key = getEdgeData(e, e.getSource() == ref);
      groups.computeIfAbsent(key, k -> new EdgeGroup(k, ref)).addEdge(e);
    }
    return new ArrayList<>(groups.values());
  }

  /** Takes the edges of the chain nodes out of the graph until {@link #reconnectEdges()}. */
  public void rerouteEdges() {
    for (Node node : nodes) {
      hiddenEdges.addEdges(node.getIncidentEdges());
    }
  }

  /** Puts the edges back that {@link #rerouteEdges()} took out. */
  @Override
  public void reconnectEdges() {
    hiddenEdges.clear();
  }

  /** Places the proxy node midway between the source and the target node. */
  @Override
  public void beforeLayout(GraphEditor editor) {
    Point s = sourceNode.getLayout().getCenter();
    Point t = targetNode.getLayout().getCenter();
    proxyNode.getLayout().setCenter((s.x + t.x) * 0.5, (s.y + t.y) * 0.5);
  }

  /** Puts the chain nodes back around the proxy node and then their edges. */
  @Override
  public void applyLayout(GraphEditor editor) {
    super.applyLayout(editor);
    reconnectEdges();
  }

  @Override
  protected void restoreOrientation(GraphEditor editor, @Nonnull Point offset) {
    rotateLabel(editor, offset);
  }

  protected void rotateLabel(GraphEditor editor, @Nonnull Point offset) {
    placeSpacer(editor, offset);
  }

  /**
   * Turns the placed chain about the given point so that its row lies across the line from the
   * source to the target node.
   */
  protected void placeSpacer(GraphEditor editor, @Nonnull Point spacerPosition) {
    Vector2D axis = NodeGeometry.vectorBetween(sourceNode.getLayout().getCenter(),
        targetNode.getLayout().getCenter());
    double angle = Vector2D.angle(new Vector2D(1, 0), Vector2D.perpendicular(axis));
    RotationStep rotation = new RotationStep();
    rotation.setAngle(angle);
    rotation.setOffset(spacerPosition);
    rotation.applyTo(this);
  }
}
