package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgeIndex;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.IndexedNodeQueue2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.NodeQueue;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layouter that places the selected nodes at the barycenter of their unselected neighbors
 * while the remaining nodes keep their positions.
 */
public class ArrangementLayouter extends AbstractLayouter {

  public ArrangementLayouter() {
    this((LayoutContext) null);
  }

  public ArrangementLayouter(@Nullable LayoutContext layoutContext) {
    super(layoutContext);
  }

  /**
   * Key of the data that marks the nodes which are placed in this layout run.
   */
  @Nonnull
  public static final NamedKey<Boolean> SELECTED_KEY = LayoutDataKeys.barycenterAffectedNodes;
  /**
   * Key of the data that provides an offset for each of the placed nodes.
   */
  @Nonnull
  public static final NamedKey<PointView> OFFSET_KEY = LayoutDataKeys.barycenterAffectedNodesSize;


  private boolean placeBends = true;

  /**
   * Specifies whether edges incident to placed nodes are updated after the placement.
   */
  public final boolean isPlaceBends() {
    return placeBends;
  }

  public final void setPlaceBends(boolean placeBends) {
    this.placeBends = placeBends;
  }


  private boolean reverseOrder;

  /**
   * The value assigned to the edges incident to placed nodes.
   */
  public final boolean isReverseOrder() {
    return reverseOrder;
  }

  public final void setReverseOrder(boolean reverseOrder) {
    this.reverseOrder = reverseOrder;
  }


  private boolean compactLayers = true;

  /**
   * Specifies whether nested nodes are placed with the help of a chain index
   * when the graph is not a forest.
   */
  public final boolean isCompactLayers() {
    return compactLayers;
  }

  public final void setCompactLayers(boolean compactLayers) {
    this.compactLayers = compactLayers;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    ValueMap2<Node, Boolean> selectionMap = graph.getDataRegistry().get(SELECTED_KEY);
    // Without selection data the listener is still notified, but no node is moved.
    if (selectionMap == null)
    {
      notifyListener(graph);
      return;
    }

    // Holds all nodes marked for processing.
    GraphEditor helper = new GraphEditor(graph);
    NodeList<Node> nodes = new NodeList<Node>();
    for (Node v : graph.nodes()) {
      if (selectionMap.get2(v)) {
        nodes.add(v);
        // Selected nodes are taken out together with their edges before the listener runs and the
        // bounds are taken. As a result, sourceCenter reflects only the unselected nodes.
        helper.removeNodeWithEdges(v);
      }
    }
    notifyListener(graph);

    // center of the remaining nodes
    Rectangle bounds = EdgeRouteUtils.computeNodeBounds(graph.nodes());
    // Fallback position for any placed node that has no placed neighbour to average.
    Point sourceCenter = new Point(Geometry.centerX(bounds), Geometry.centerY(bounds));

    helper.clear();


    // apply the given offsets to the selected nodes
    ValueMap2<Node, PointView> preRadius = graph.getDataRegistry().get(OFFSET_KEY);
    if (preRadius != null) {
      for (Node node : nodes) {
        PointView offset = preRadius.get2(node);
        if (offset != null) {
          // Offsets are set before any placement, so the chain placement and the barycenter pass
          // read the offset layouts.
          node.getLayout().setOffset(offset.getX(), offset.getY());
        }
      }
    }


    ChainIndex cc = null;
    // The chain index is built only when compactLayers is on and the graph is not a forest.
    // Otherwise every selected node goes through the queue.
    if (isCompactLayers() && !EdgePaths.isForest(graph)) {
      cc = ChainIndex.create(graph);

    }

    if (cc != null) {
      Node root = cc.root();
      placeNode(root, cc, new EdgeIndex(cc), selectionMap, sourceCenter);
      // Runs after the recursive placement has set all centers, then pulls nested selected nodes
      // into their parents' bounds.
      placeChainNodes(cc, selectionMap);
    }

    // queue the selected nodes that are not placed by the chain index,
    // prioritized by their number of unselected neighbors
    final int MARK = graph.nodes().size();
    final NodeQueue queue = new IndexedNodeQueue2(graph);
    for (Node v : nodes) {
      // Nodes with a chain parent were already placed by the chain placement and are left out of
      // the queue.
      if(cc == null || !cc.hasParent(v)) {
        int nOut = 0;
        for(Node uv : v.neighbors()) {
          if (!selectionMap.get2(uv))
          {
            ++nOut;
          }
        }
        queue.add(v, MARK - nOut);
      }
    }

    // place queued nodes at the barycenter of their already placed neighbors
    while (!queue.isEmpty()) {
      Node v = queue.poll();
      Point barycenter = barycenter(v, queue, cc);
      if (barycenter == null) {
        barycenter = sourceCenter;
      }
      v.getLayout().setCenter(barycenter.x, barycenter.y);

      // A newly placed node counts like an unselected neighbour, so each still-queued selected
      // neighbour's priority drops by one.
      for(final Node uv : v.neighbors()) {
        if (queue.contains(uv) && selectionMap.get2(uv))
        {
          queue.decrease(uv, queue.getPriority(uv) - 1);
        }
      }
    }

    // The only effect is setting the reverse flag on edges that have at least one selected
    // endpoint. No bends are computed here.
    if (isPlaceBends()) {
      iterateEdges:
      for (Edge edge : graph.edges()) {
        if (selectionMap.get2(edge.getSource()) || selectionMap.get2(edge.getTarget())) {
          edge.setReversed(isReverseOrder());
        }
      }
    }
  }

  /**
   * Simple barycenter computation.
   */
  @Nullable
  private static Point barycenter(Node v, NodeQueue queue, ChainIndex cc) {
    double x = 0;
    double y = 0;
    int count = 0;
    // neighbors that are still queued are ignored
    for (Node u : v.neighbors()) {
      // Unselected nodes and nodes already polled are both counted, so the order of polling
      // affects the result.
      if (!queue.contains(u)) {
        ++count;
        x += u.getLayout().getCenterX();
        y += u.getLayout().getCenterY();
      }
    }
    Point barycenter = (count == 0) ? null : new Point(x / count, y / count);

    // With a chain parent, the result is kept inside the parent's bounds shrunk by the node size.
    // If no neighbour was placed yet, the center of that inner rectangle is used.
    Node p = (cc == null) ? null : cc.parentOf(v);
    if (p != null) {
      final SizeD preRadius = new SizeD(v.getLayout().getWidth(), v.getLayout().getHeight());
      final Rectangle innerRect = shrinkRect(p.getLayout().getBounds(), preRadius);
      return clampToRect(barycenter, innerRect);
    }

    return barycenter;
  }

  @Nonnull
  private static Rectangle shrinkRect(@Nonnull Rectangle r, @Nonnull SizeD preRadius) {
    // Example: a parent at (0,0) of size 100x60 and a child of 20x10 give an inner rectangle at
    // (10,5) of size 80x50, with the same center (50,30). Sizes never drop below zero.
    final double newWidth = Math.max(0, r.width - preRadius.width);
    final double newHeight = Math.max(0, r.height - preRadius.height);
    final double cx = r.x + 0.5*r.width;
    final double cy = r.y + 0.5*r.height;
    return new Rectangle(cx - 0.5*newWidth, cy - 0.5*newHeight, newWidth, newHeight);
  }

  /**
   * Recursively places a selected node at the barycenter of its unselected neighbors and of its children
   * in the chain index.
   *
   * @return the number of nodes that contributed to the barycenter
   */
  private static int placeNode(final Node v,
                               final ChainIndex chainIndex,
                               final EdgeIndex edgeIndex,
                               final ValueMap2<Node, Boolean> selectionMap,
                               final Point sourceCenter)
  {
    int count = 0;
    double x = 0;
    double y = 0;

    // booleanValue() throws NullPointerException when the map holds no value for a node, and the
    // same applies in the checks below. An unselected v is not moved, but its chain children are
    // still handled.
    boolean isFather = v != null && selectionMap.get2(v).booleanValue();

    if (isFather) {
      // sources of incoming edges
      for (Edge in : edgeIndex.getPredecessors(v)) {
        if (!selectionMap.get2(in.getSource()).booleanValue())
        {
          count++;
          x += in.getSource().getLayout().getCenterX();
          y += in.getSource().getLayout().getCenterY();
        }
      }

      // targets of outgoing edges
      for (Edge out : edgeIndex.getSuccessors(v)) {
        if (!selectionMap.get2(out.getTarget()).booleanValue()) {
          count++;
          x += out.getTarget().getLayout().getCenterX();
          y += out.getTarget().getLayout().getCenterY();
        }
      }

      // other neighbors that are not placed by the chain placement
      for (Edge edge : v.incidentEdges()) {
        Node opposing = edge.opposite(v);
        // Self-loops and nodes whose chain parent is v are skipped here. The children are handled
        // in the loop below.
        if (!edge.isSelfLoop() && !selectionMap.get2(opposing).booleanValue() && chainIndex.parentOf(opposing) != v) {
          x += opposing.getLayout().getCenterX();
          y += opposing.getLayout().getCenterY();
          ++count;
        }
      }
    }

    for (Node child : chainIndex.childrenOf(v)) {
      if (chainIndex.hasParent(child)) {
        // A child's center is weighted by its own contributor count. A child placed from 3
        // neighbours at (10,20) adds 3 to count and (30,60) to the sums.
        int cntChild = placeNode(child, chainIndex, edgeIndex, selectionMap, sourceCenter);
        count += cntChild;
        x += cntChild * child.getLayout().getCenterX();
        y += cntChild * child.getLayout().getCenterY();
      } else if (!selectionMap.get2(child).booleanValue()) {
        x += child.getLayout().getCenterX();
        y += child.getLayout().getCenterY();
        ++count;
      }
    }

    if (isFather) {
      // With no contributor the node goes to sourceCenter instead of dividing by zero.
      if ( count == 0 ) {
        x = sourceCenter.x;
        y = sourceCenter.y;
      } else {
        x /= count;
        y /= count;
      }
      v.getLayout().setCenter(x, y);
    }

    // The count is returned for unselected nodes too, so an ancestor still weights their subtree.
    return count;
  }

  /**
   * Moves selected nested nodes into the bounds of their parents.
   */
  private static void placeChainNodes(final ChainIndex chainIndex, final ValueMap2<Node, Boolean> selectionMap) {
    NodeList<Node> nl = new NodeList<Node>(chainIndex.childrenOf(chainIndex.root()));
    // Breadth-first from the root's children. Descent continues only through nodes that have a
    // parent.
    while(nl.size != 0) {
      final Node child = nl.removeFirst();
      if(chainIndex.hasParent(child)) {
        final Node parent = chainIndex.parentOf(child);
        if(selectionMap.get2(child).booleanValue() && parent != null) {
          final SizeD preRadius = new SizeD(child.getLayout().getWidth(), child.getLayout().getHeight());
          final Rectangle innerRect = shrinkRect(parent.getLayout().getBounds(), preRadius);
          final Point clamped = clampToRect(child.getLayout().getCenter(), innerRect);
          child.getLayout().setCenter(clamped.x, clamped.y);
        }
        nl.addAll(chainIndex.childrenOf(child));
      }
    }
  }

  @Nullable
  private static Point clampToRect(@Nullable Point point, @Nullable Rectangle innerRect) {
    if (innerRect == null) {
      return point;
    } else if (point == null) {
      return new Point(innerRect.x + 0.5 * innerRect.width, innerRect.y + 0.5 * innerRect.height);
    }
    // Each coordinate is clamped separately. Point (5,50) in a rectangle spanning x 10..90 and y
    // 5..55 becomes (10,50).
    return new Point(point.x < innerRect.x ? innerRect.x : (innerRect.x + innerRect.width < point.x) ? innerRect.x + innerRect.width : point.x,
                     point.y < innerRect.y ? innerRect.y : (innerRect.y + innerRect.height < point.y) ? innerRect.y + innerRect.height : point.y);
  }

  public NodeSelector<Node, Edge, NodeLabel, Label> createLayoutMap(Graph graph) {
    return LayoutUtils.createNodeSelector(this, graph);
  }

}
