/*
 * Finds star-shaped substructures, lays each one out radially on its own, and shrinks it into its
 * root node, which is resized to the substructure's bounding square. Later, restoreSubstructures
 * moves the members back around wherever that root ended up. The two methods share the
 * substructures list and the placedNodes set, so layout must run before restoreSubstructures.
 * layout clears both collections at its start, and restoreSubstructures clears them after applying
 * positions. containsNode reports whether a node is one of the roots recorded by the latest
 * layout.
 */
package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.layout2.analysis.EdgeFeatures;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.HashSets;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout3.NodeTypeComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Helper class to perform the radial layout phase.
 */
final class RadialStarLayouter {

  /**
   * Supplies the radial mode, compact mode, node values, node sizes and the layout parameters
   * passed on to each substructure.
   */
  private final LayoutSettings context;

  //Operation state
  private final ArrayList<StarSubstructure> substructures;
  /**
   * Holds the root returned by getRoot after prepare. In separated-radial mode this is the
   * inserted dummy node, not the original root.
   */
  private final HashSet<Node> placedNodes;

  RadialStarLayouter(LayoutSettings config) {
    this.context = config;
    this.substructures = new ArrayList<StarSubstructure>();
    this.placedNodes = new HashSet<Node>();
  }


  final void layout(Graph graph) {

    // When the radial mode is NONE, nothing runs. In compact mode, only RADIAL mode proceeds.
    if (!isRadialActive()) {
      return; //Nothing to do;
    }
    substructures.clear();
    placedNodes.clear();

    //Activate double label provider to find star-substructures.
    ValueMap2<Edge, Double> doubleValueProvider = graph.getValues().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
    NodeList<Edge> defaultEdges = new NodeList<Edge>();
    // Edges whose directedness value is negative are marked as default edges and remembered. The
    // temporary mapping then turns every value into 0 or 1: null and 0 become 0, and everything
    // else becomes 1, so for example −1 and 2.5 both become 1.
    if (doubleValueProvider != null) {
      for (Iterator<Edge> edges = graph.getEdges().iterator(); edges.hasNext(); ) {
        Edge edge = edges.next();
        Double value = doubleValueProvider.get(edge);
        if (value == null || !(value < 0)) {
          continue; //Not default edge
        }
        EdgePaths.addDefaultEdge(graph, edge); //Ensures double label value for mapping.
        defaultEdges.add(edge);
      }

      graph.getValues().setEdgeValueMapping(Double.class, LayoutDefaults.EDGE_DIRECTEDNESS_KEY,
              edge -> {
                Double actualValue = doubleValueProvider.get(edge);
                actualValue = actualValue != null ? actualValue : 0;
                boolean isSubstructureEdge = actualValue == 0;
                return isSubstructureEdge ? 0d : 1d;
              },
              (KeyValueSink) null
      );
    }

    // This is read again after the temporary mapping is installed, so the component search sees
    // the 0/1 values when a provider exists.
    ValueMap2<Edge, Double> substructureValues = graph.getValues().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);

    // Nodes without a node value count as unmapped. Only in directed mode do nodes keep their
    // default feature; otherwise they all share one placeholder.
    EdgeFeatures edgeFilter = new UnmappedNodeFilter(
            context.nodeValues, context.isDirected()
    );

    boolean separatedRadial = isSeparatedRadial();

    //Find star-substructures in radial or separated-radial mode.
    ArrayList<NodeList<Node>> components = edgeFilter.findComponents(
            graph,
            context.getNodeSizes(),
            substructureValues,
            separatedRadial
    );

    //Reset label provider.
    if (doubleValueProvider != null) {
      // The original provider is restored only after findComponents, because the search depends on
      // the temporary mapping.
      for (Iterator<Edge> edgeIt = defaultEdges.iterator(); edgeIt.hasNext(); ) {
        EdgePaths.addDefaultEdge(graph, edgeIt.next());
      }
      defaultEdges.clear();
      graph.getValues().restoreProvider(Double.class, LayoutDefaults.EDGE_DIRECTEDNESS_KEY, doubleValueProvider);
    }

    //Performs layout on star-substructures.
    RadialLayoutConfigurator helper = new RadialLayoutConfigurator(context);
    // Each substructure is prepared right away, so its nodes are laid out and hidden before the
    // next component is built.
    for (int i = 0; i < components.size(); i++) {
      StarSubstructure b = new StarSubstructure(graph, components.get(i), separatedRadial, helper);
      b.prepare();
      substructures.add(b);
      placedNodes.add(b.getRoot());
    }
  }

  final void restoreSubstructures(Graph graph) {

    // If no substructure was found, or layout returned early, there is nothing to restore.
    if (CollectionUtils.isEmpty(substructures)) {
      //Nothing to restore.
      return;
    }
    HashSet<Edge> edges = new HashSet<Edge>();
    // Positions are applied before the edges are collected, because applyPositions reattaches
    // dummy-root edges to the original root.
    for (int i = 0; i < substructures.size(); i++) {
      StarSubstructure b = substructures.get(i);
      b.applyPositions();
      HashSets.addAll(edges, b.edges);
    }
    substructures.clear();
    placedNodes.clear();

    // Edges are rerouted only in separated-radial mode with curved edges.
    if (isSeparatedCurved(context)) {
      routeEdges(edges, graph);
    }

  }

  private boolean isSeparatedRadial() {
    return context.getRadialMode() == RadialMode.SEPARATED_RADIAL;
  }

  private boolean isRadialActive() {
    RadialMode r = context.getRadialMode();
    return r != RadialMode.NONE && (!context.isCompactMode() || r == RadialMode.RADIAL);
  }

  private static void routeEdges(HashSet<Edge> edges, Graph graph) {
    GraphEdgeWriter.writeEdges(graph, edges);
  }

  private static boolean isSeparatedCurved(LayoutSettings context) {
    return context.getRadialMode() == RadialMode.SEPARATED_RADIAL
            && context.getEdgeStyle().getCurveStyle() == CurveStyle.CURVED;
  }

  final boolean containsNode(Node node) {
    return placedNodes.contains(node);
  }

  private static final class StarSubstructure {

    private final Graph graph;
    private final NodeList<Node> nodes;
    final NodeList<Edge> edges;
    private final Node root;
    private final RadialLayoutConfigurator configurator;
    private final boolean useDummyRoot;

    //State
    private GraphEditor hider;
    /**
     * Keeps the root's own size so that applyPositions can undo the enlargement made in prepare.
     */
    private SizeD offset = new SizeD();
    private ValueMap2<Node, Point> relativePositions;
    private Node currentRoot;


    StarSubstructure(Graph g, NodeList<Node> ns, boolean forceDummyRoot, RadialLayoutConfigurator c) {
      this.graph = g;
      this.nodes = ns;
      this.edges = new NodeList<Edge>();
      // findRoot fills the edges list as a side effect, which is why that list is created first.
      currentRoot = findRoot(this.nodes, this.edges);
      this.root = currentRoot;
      this.useDummyRoot = forceDummyRoot;
      this.configurator = c;
    }

    /**
     * The order matters here. The dummy root must exist before the layout, and the positions must
     * be captured before nodes are removed and the root is resized.
     */
    final void prepare() {
      if (useDummyRoot) {
        insertDummyRoot(this);
      }
      hider = new GraphEditor(graph);
      hider.clearAndPurgeNodes(nodes, true);
      configurator.apply(graph); //Layout star-substructure.
      Rectangle b = computeBounds();
      // Positions are stored relative to the top-left of the bounding square. Nodes with no stored
      // entry fall back to offset (0,0).
      relativePositions = ValueMaps.withDefault(Point.class, new Point());
      for (Node n : graph.getNodes()) {
        relativePositions.put(n, new Point(n.getLayout().getX() - b.x, n.getLayout().getY() - b.y));
      }
      hider.clear(); //Remove all nodes including previous clear-bucket.
      hider.removeNodes(nodes); //Remove star-substructure.
      hider.removeNodeAndEdges(currentRoot, true);
      offset = new SizeD(currentRoot.getLayout().getWidth(), currentRoot.getLayout().getHeight());
      // The root becomes a square as large as the whole laid-out substructure, so the remaining
      // layout reserves that space.
      currentRoot.getLayout().setSize(b.width, b.height);
    }

    @Nonnull
    private Rectangle computeBounds() {
      double r = 0;
      Point c = currentRoot.getLayout().getCenter();
      for (Node n : graph.getNodes()) {
        //Use the radius from the bounding box of each node, giving a properly centered square.
        Rectangle nb = LabelInsetsCalculator.nodeBounds(graph, n);
        r = Math.max(r, maxDistance(c, corners(nb)));
        if (configurator.hasSubstructures()) {
          for (NodeLabel nl : n.getLabels()) {
            r = Math.max(r, maxDistance(c, Geometry.getCorners(nl.getLayoutBox())));
          }
        }
      }
      return new Rectangle(c.x - r, c.y - r, 2 * r, 2 * r);
    }

    private static double maxDistance(@Nonnull Point center, Point[] points) {
      double r = 0;
      for (int i = 0; i < points.length; i++) {
        r = Math.max(r, Point.distance(center, points[i]));
      }
      return r;
    }

    /**
     * The root's top-left now marks the square's top-left, so adding each stored offset reproduces
     * the layout. For example, a root at (200,100) and an offset of (30,20) give (230,120).
     */
    final void applyPositions() {
      if (hider == null) {
        throw new IllegalStateException("Star-substructure cannot be un-prepared if hider is null.");
      }
      hider.clear(); //Restore nodes and edges.
      Point c = currentRoot.getLayout().getPosition();
      currentRoot.getLayout().setSize(offset.width, offset.height);
      for (Node b : nodes) {
        final Point pt = relativePositions.get(b);
        b.getLayout().setPosition(c.x + pt.x, c.y + pt.y);
      }
      if (useDummyRoot) {
        reattachEdges(this);
      }

    }

    final Node getRoot() {
      return currentRoot;
    }

    private static Point[] corners(@Nonnull Rectangle box) {
      // The corners are listed as top-left, bottom-left, bottom-right and top-right; the filled
      // placeholder entries are all overwritten.
      final Point[] pt = ArrayUtil.fill(new Point[4], new Point());
      pt[0] = new Point(box.x, box.y);
      pt[1] = new Point(box.x, box.y + box.height);
      pt[2] = new Point(box.x + box.width, box.y + box.height);
      pt[3] = new Point(box.x + box.width, box.y);
      return pt;
    }

    /**
     * Each internal edge is recorded once, from its lower-index end. Only one node may have edges
     * leaving the set, and it may have several. That node is the root; if there is none, the root
     * is the common endpoint of the first and last recorded edges. With fewer than two internal
     * edges, this throws.
     */
    private static Node findRoot(NodeList<Node> nodes, NodeList<Edge> edgesToRoot) {
      Node root = null;
      HashSet<Node> set = CollectionUtils.toHashSet(nodes);
      for (Node n : nodes) {
        for (Edge e : n.getEdges()) {
          Node m = e.getOpposite(n);
          boolean inSubstructure = set.contains(m);
          if (inSubstructure) {
            //Collect internal edges from their lower-ranked end.
            if (n.index() < m.index()) {
              edgesToRoot.add(e);
            }
          } else if (root == null || root == n) {
            root = n;
          } else {
            throw new IllegalStateException("Only root of star-substructure can contain an edge to a node outside the substructure.");
          }
        }
      }
      if (edgesToRoot.size() < 2) {
        throw new IllegalStateException("Star-substructure has less than two edges.");
      }
      if (root != null) {
        return root;
      }
      return commonNode(edgesToRoot.getFirst(), edgesToRoot.getLast());
    }

    private static Node commonNode(Edge e, Edge f) {
      // The source of e is checked first, so if the two edges share both ends, that source is
      // returned.
      if (e.getSource() == f.getSource() || e.getSource() == f.getTarget()) {
        return e.getSource();
      } else if (e.getTarget() == f.getSource() || e.getTarget() == f.getTarget()) {
        return e.getTarget();
      } else {
        return null;
      }
    }

    private void replaceRoot(Node oldRoot, Node newRoot) {
      if (oldRoot == newRoot) {
        return;
      }
      this.nodes.remove(oldRoot);
      this.nodes.add(newRoot);
      this.currentRoot = newRoot;
    }

    /**
     * The dummy node takes over whichever end of each internal edge the original root held: the
     * source if the root was the source, otherwise the target. It is then inserted after the
     * original root, which stays stored in the root field for later reattachment.
     */
    private static void insertDummyRoot(StarSubstructure b) {
      Graph graph = b.graph;
      Node newRoot = graph.createNode(1, 1);

      for (Edge e : b.edges) {
        if (e.getSource() == b.root) {
          graph.reroute(e, newRoot, e.getTarget(), null, Side.AFTER, null, Side.AFTER);
        } else {
          graph.reroute(e, e.getSource(), newRoot, null, Side.AFTER, null, Side.AFTER);
        }
      }
      graph.addNodeAfter(b.root, newRoot, null, Side.AFTER, null, Side.AFTER);

      b.replaceRoot(b.root, newRoot);
    }

    /**
     * Every edge is fixed and bent at the dummy's center, so that its route still passes where the
     * dummy was laid out. Only after this is the dummy removed.
     */
    private static void reattachEdges(StarSubstructure b) {
      Graph graph = b.graph;
      Node newRoot = b.currentRoot;
      Point center = newRoot.getLayout().getCenter();
      for (Edge e : b.edges) {
        if (e.getSource() == newRoot) {
          graph.reroute(e, b.root, e.getTarget(), null, Side.AFTER, null, Side.AFTER);
        } else {
          graph.reroute(e, e.getSource(), b.root, null, Side.AFTER, null, Side.AFTER);
        }
        e.setFixed(true);
        e.addBendPoint(center.x, center.y, null, Side.AFTER);
      }
      b.replaceRoot(newRoot, b.root);
      graph.removeNode(newRoot);
    }

  }

  private static class UnmappedNodeFilter extends EdgeFeatures {

    private static final Object PLACEHOLDER = new Object();
    private final ValueMap2<Node, Object> nodeValues;
    private final boolean useDefaultOrder;

    public UnmappedNodeFilter(ValueMap2<Node, Object> nodeValues, boolean useDefaultOrder) {
      this.nodeValues = nodeValues;
      this.useDefaultOrder = useDefaultOrder;
    }

    @Override
    @Deprecated
    @ApiMarker
    protected boolean isUnmapped(Node node) {
      // A node counts as unmapped when there is no node-value map or the node has no value in it.
      return nodeValues == null || nodeValues.get(node) == null;
    }

    @Override
    @Deprecated
    @ApiMarker
    public Object getFeature(Node node) {
      return useDefaultOrder ? super.getFeature(node) : PLACEHOLDER;
    }
  }

  private static final class RadialLayoutConfigurator implements LayoutContext {

    private final LayoutSettings context;

    RadialLayoutConfigurator(LayoutSettings context) {
      this.context = context;
    }

    /**
     * When either node or edge labeling is enabled, label boxes are included in the substructure
     * bounds.
     */
    public final boolean hasSubstructures() {
      return context.isEdgeLabelingEnabled() || context.isNodeLabelingEnabled();
    }

    @Override
    public final void apply(final Graph graph) {
      RadialLayouter radial = new RadialLayouter();
      radial.setMinDistance(context.getMinDistance());
      radial.setCompactness(context.getCompactness());
      radial.setPolicy(context.getRouting().getMode());
      // The root is the first node with more than one edge, or otherwise the first node. The
      // comparator then always orders it ahead of the others.
      Node root = chooseRoot(graph);
      radial.setNodeComparator(new RootFirstComparator(graph, root));
      radial.setEnabled(true);

      //Perform radial layout.
      final ValueMap2<Node, InsetsD> insetsProvider = graph.getValues().get(LayoutDefaults.NODE_MARGIN_KEY);
      // A missing margin, or a missing margin provider, becomes InsetsD.EMPTY during the radial
      // layout.
      ReplacementMapper rm = graph.getValues().setNodeValueMapping(
              InsetsD.class,
              LayoutDefaults.NODE_MARGIN_KEY,
              node -> {
                InsetsD insets = insetsProvider != null ? insetsProvider.get(node) : null;
                insets = insets != null ? insets : InsetsD.EMPTY;
                return insets;
              }
      );
      radial.layout(graph);
      rm.run();

      //Fix edge routes.
      for (Edge e : graph.getEdges()) {
        e.setFixed(true);
      }

    }

    private static Node chooseRoot(Graph graph) {
      for (Node node : graph.getNodes()) {
        if (node.getDegree() > 1) {
          return node;
        }
      }
      return graph.getNodes().getFirst();
    }


    private static final class RootFirstComparator implements Comparator<Node> {
      private final Node root;
      private final ValueMap2<Node, Integer> orderValues;

      RootFirstComparator(Graph graph, Node root) {
        this.root = root;
        ValueMap2<Node, Object> nodeTypes = graph.getValues().get(LayoutDefaults.NODE_TYPE_KEY);
        this.orderValues = NodeTypeComparator.computeTypeRanks(graph, nodeTypes);
      }

      private int compareOrder(Node n1, Node n2) {
        // Without type ranks, every pair compares equal here and the size alone decides.
        return orderValues == null ? 0 : Comparators.compareInts(orderValues.get(n1), orderValues.get(n2));
      }

      private int compareRadius(Node n1, Node n2) {
        return Comparators.compareDoubles(radius(n1), radius(n2));
      }

      @Override
      public final int compare(Node n1, Node n2) {
        if (n1 == root) {
          return -1;
        }
        if (n2 == root) {
          return 1;
        }
        int ranks = compareOrder(n1, n2);
        return ranks == 0 ? compareRadius(n1, n2) : ranks;
      }

      private double radius(Node node) {
        return Math.max(node.getLayout().getWidth(), node.getLayout().getHeight());
      }

    }
  }


}
