package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.bcc.ConfigB;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Pair2;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;

/***
 * A layer based phase that orders the nodes by their index in the node list and rotates around
 * the current pair of nodes.
 */

class SiftingPhase extends LayerBasedAlgorithm {
  public SiftingPhase(NodeList<Node> nodes, Graph graph,
      LayoutContext3 layouter,
      boolean table) {
    super(nodes, graph, layouter, table);
  }

  /***
   * Factory for the stage to do an individual sifting phase
   */

  @Override
  protected StageBase createLayoutStyleStage() {
    StageBase task = new SiftingStep(this);
    task.setEnabled(true);
    // The radius is at least the base spacing, even when the computed layer radius is smaller.
    task.setRadius(Math.max(NodeGeometry.getBaseSpacing(layouter),
        NodeGeometry.computeLayerRadius(layouter, graph, nodes, true)));

    return task;
  }

  /**
   * Determines whether the node order has to be reversed.
   *
   * @return True if there is no current pair or the first node of the list is the pair's second node.
   */
  private boolean isReversed() {
    Pair2 r = currentPair();
    // With no cursor there is no pair, and the order counts as reversed.
    if (r == null) {
      return true;
    }
    Node itemB = (Node) r.second;
    return nodes.peek() == itemB;
  }

  /**
   * Gets the pair of the current edge's end that is neither the anchor nor the other end,
   * and the other end; null if there is no cursor.
   */
  private Pair2 currentPair() {
    if (this.unmatchedEdges == null) {
      return null;
    }

    Edge crossing = unmatchedEdges.getFirst();
    Node seniorityB = edgeEndpoints.get(crossing);
    // The first node is the target unless the target is the anchor or the other end; in that case
    // the source is used. The second node is always the edge's other end.
    if (crossing.getTarget() != proxyNode && crossing.getTarget() != seniorityB) {
      return new Pair2(crossing.getTarget(), seniorityB);
    }

    return new Pair2(crossing.getSource(), seniorityB);
  }

  @Override
  protected void restoreOrientation(GraphEditor ed, @Nonnull Point s) {
    Pair2 r = currentPair();
    // No cursor means nothing to rotate around.
    if (r == null) {
      return;
    }
    Node itemA = (Node) r.first;
    Node itemB = (Node) r.second;
    Vector2D offset = NodeGeometry.vectorBetween(s,
        itemA.getLayout().getCenter());
    // The angle is measured between the vectors from s to itemB's center and from s to itemA's
    // center.
    double angle = Vector2D.angle(
        NodeGeometry.vectorBetween(s, itemB.getLayout().getCenter()),
        offset);

    RotationStep task = new RotationStep();
    task.setAngle(angle);
    task.setOffset(s);
    task.attachTo(this);
  }

  /***
   * Stage that orders the nodes by their position in the phase's node list.
   */

  private static final class SiftingStep extends StageBase {
    private final SiftingPhase phase;

    public SiftingStep(SiftingPhase phase) {
      this.phase = phase;
    }

    @Override
    protected void execute(Graph graph) {
      ConfigB config = getConfig();

      // map each node to its signed position
      ValueMap2<Node, Integer> table = graph.createNodeMap(Integer.class, 0);
      fillPositions(table);

      // compare nodes by their position in the layer
      config.setComparator(new IndexComparator(table));
      // The comparator reads table while the base stage runs, so table may be released only
      // afterwards.
      super.execute(graph);

      graph.release(table);
    }

    /**
     * Assigns each node its index in the node list, negated if the order is reversed.
     */
    final void fillPositions(ValueMap2<Node, Integer> targetNodes) {
      // Negating reverses the sort. Three nodes get 0, -1 and -2, so the last node sorts first.
      int sign = this.phase.isReversed() ? -1 : 1;

      // assign the nodes index in its layer
      int d = 0;
      for (Node c : this.phase.nodes) {
        targetNodes.put(keyOf(c), sign * d);
        d++;
        if (LayoutContext2.Flags.flag) {
          break;
        }
      }
    }

    /***
     * Compares nodes according to their positions on their layer.
     */

    private static final class IndexComparator implements Comparator<Node> {
      ////region State

      private final ValueMap2<Node, Integer> positions;

      public IndexComparator(ValueMap2<Node, Integer> positions) {
        this.positions = positions;
      }

      @Override
      public final int compare(Node nodeA, Node nodeB) {
        return Comparators.compareInts(
            positions.get(nodeA),
            positions.get(nodeB));
      }
      ////endregion

    }
  }
}
