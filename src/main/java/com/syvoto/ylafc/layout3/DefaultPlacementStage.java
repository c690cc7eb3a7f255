package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree substructure stage of the remaining tree styles: a balloon drawing around the anchor node.
 * The children of a node lie on a circle around it, each child with its whole subtree inside a disc
 * of its own, so that no two subtrees overlap.
 */
class DefaultPlacementStage extends PlacementStageBase {

  DefaultPlacementStage(NodeList<Node> nodes, Graph graph, double minGapHorizontal, double minGapVertical,
      boolean isInSwimlane) {
    super(nodes, graph, minGapHorizontal, minGapVertical, isInSwimlane);
  }

  @Override
  OrderingStage newStep() {
    return new BalloonStep(this);
  }

  /** Places the copy of the tree as balloons around the anchor. */
  static class BalloonStep extends OrderingStage {
    private final DefaultPlacementStage owner;
    private Map<Node, List<Node>> children;
    /** Radius of the disc that holds the subtree of a node, around that node. */
    private final Map<Node, Double> discRadius = new HashMap<>();
    /** Radius of the circle on which the children of a node lie. */
    private final Map<Node, Double> ringRadius = new HashMap<>();

    BalloonStep(DefaultPlacementStage owner) {
      this.owner = owner;
    }

    @Override
    protected void build(Graph graph) {
      Node root = owner.findAnchor(graph, this);
      if (root == null) {
        return;
      }
      children = owner.childrenOf(graph, root, false);
      measure(root, true);
      root.getLayout().setCenter(0, 0);
      place(root, Double.NaN);
      // Nodes the tree does not reach (none in a connected block) go to the right of it.
      double x = discRadius.get(root) + owner.minGapHorizontal;
      for (Node v : graph.nodes()) {
        if (!children.containsKey(v)) {
          v.getLayout().setCenter(x + v.getLayout().getWidth() * 0.5, 0);
          x += v.getLayout().getWidth() + owner.minGapHorizontal;
        }
      }
      PlacementStageBase.straightenEdges(graph);
    }

    /**
     * Computes the ring and disc radius of the subtree of v. Each child's disc, widened by half the
     * horizontal gap, subtends an angle on the ring; the ring is the smallest one (but at least the
     * node's radius plus the vertical gap plus the child disc away) on which all these angles fit
     * in the full circle. A node that is not the root keeps one more such angle free towards its
     * parent.
     */
    private double measure(Node v, boolean isRoot) {
      double own = NodeGeometry.getNodeRadius(v) * 0.5;
      List<Node> list = children.get(v);
      if (list.isEmpty()) {
        discRadius.put(v, own);
        ringRadius.put(v, 0d);
        return own;
      }
      double largest = 0;
      for (Node c : list) {
        largest = Math.max(largest, measure(c, false));
      }
      double low = Math.max(own + owner.minGapVertical + largest, largest + owner.minGapHorizontal * 0.5);
      double ring = low;
      if (angles(list, isRoot, largest, ring) > 2 * Math.PI) {
        double high = ring * 2;
        while (angles(list, isRoot, largest, high) > 2 * Math.PI) {
          high *= 2;
        }
        for (int i = 0; i < 50; i++) {
          double mid = (ring + high) * 0.5;
          if (angles(list, isRoot, largest, mid) > 2 * Math.PI) {
            ring = mid;
          } else {
            high = mid;
          }
        }
        ring = high;
      }
      ringRadius.put(v, ring);
      double disc = ring + largest;
      discRadius.put(v, disc);
      return disc;
    }

    /** The angle that the disc of radius r (plus half the gap) subtends on a ring of the given radius. */
    private double angle(double r, double ring) {
      return 2 * Math.asin(Math.min(1, (r + owner.minGapHorizontal * 0.5) / ring));
    }

    private double angles(List<Node> list, boolean isRoot, double largest, double ring) {
      double sum = isRoot ? 0 : angle(largest, ring);
      for (Node c : list) {
        sum += angle(discRadius.get(c), ring);
      }
      return sum;
    }

    /**
     * Places the children of v around it. incoming is the direction from v's parent to v (NaN for
     * the root); the children fill the circle centred on that direction, so the free angle points
     * back at the parent. Angle left over is shared out evenly.
     */
    private void place(Node v, double incoming) {
      List<Node> list = children.get(v);
      if (list.isEmpty()) {
        return;
      }
      double ring = ringRadius.get(v);
      double[] wedges = new double[list.size()];
      double total = 0;
      double largest = 0;
      for (int i = 0; i < list.size(); i++) {
        wedges[i] = angle(discRadius.get(list.get(i)), ring);
        total += wedges[i];
        largest = Math.max(largest, discRadius.get(list.get(i)));
      }
      boolean isRoot = Double.isNaN(incoming);
      double free = 2 * Math.PI - total - (isRoot ? 0 : angle(largest, ring));
      // a node that is not the root does not spread its children further than a half circle
      double extra = Math.max(0, isRoot ? free : Math.min(free, Math.max(0, Math.PI - total)));
      double available = total + extra;
      double start = isRoot ? -Math.PI * 0.5 : incoming - available * 0.5;
      double angle = start;
      double cx = v.getLayout().getCenterX();
      double cy = v.getLayout().getCenterY();
      for (int i = 0; i < list.size(); i++) {
        Node c = list.get(i);
        double wedge = wedges[i] + extra / list.size();
        double a = angle + wedge * 0.5;
        c.getLayout().setCenter(cx + ring * Math.cos(a), cy + ring * Math.sin(a));
        place(c, a);
        angle += wedge;
      }
    }
  }
}
