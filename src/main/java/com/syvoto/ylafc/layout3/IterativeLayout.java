package com.syvoto.ylafc.layout3;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DurationUtils;
import com.syvoto.ylafc.util.Durations;
import com.syvoto.ylafc.util.TimeUtil;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Iterative layouter that models the graph as nodes connected by springs.
 * <p>
 * The nodes are moved until the total force no longer decreases noticeably or the
 * {@link #getInterval() time interval} is up. Afterwards, springs are added between overlapping
 * nodes and the iteration is repeated as long as overlaps are found.
 * </p>
 */
@Deprecated
@ApiMarker
public final class IterativeLayout extends AbstractLayouter {

  static final NamedKey<Boolean> CIRCULAR_NODE_KEY = LayoutDataKeys.circularNode;
  
  private Instant startTime;
  private int counter;
  private boolean converged;
  private Duration interval;
  private double edgeLength;

  /**
   * Initializes a new <code>IterativeLayout</code> instance.
   *
   * @param context the context passed to the base layouter
   */
  public IterativeLayout(@Nullable com.syvoto.ylafc.layout2.LayoutContext context) {
    super(context);
    this.startTime = Instant.now();
    this.converged = false;
    this.interval = Durations.MAX_DURATION;
    this.edgeLength = 10;
  }

  /**
   * Gets the maximum time interval that the iteration may use.
   * <p>
   * The default is <code>{@link Durations#MAX_DURATION Durations.MAX_DURATION}</code>.
   * </p>
   *
   * @see #setInterval(Duration)
   */
  @Nonnull
  public final Duration getInterval() {
    return this.interval;
  }

  /**
   * Sets the maximum time interval that the iteration may use.
   *
   * @param interval the time span for the iteration
   * @see #getInterval()
   */
  public final void setInterval(@Nonnull Duration interval) {
    this.interval = interval;
  }

  /**
   * Gets the preferred length of the springs.
   * <p>
   * The default value is 10.0d.
   * </p>
   *
   * @see #setEdgeLength(double)
   */
  public final double getEdgeLength() {
    return this.edgeLength;
  }

  /**
   * Sets the preferred length of the springs that are created for the edges.
   *
   * @param length the preferred spring length
   * @see #getEdgeLength()
   */
  public final void setEdgeLength(double length) {
    this.edgeLength = length;
  }


  @Override
  protected void doLayout(@Nonnull Graph graph) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    if (getListener() != null) getListener().onLayout(graph);
    this.startTime = Instant.now();
    this.converged = false;
    this.counter = 0;
    GraphEditor reduce = new GraphEditor(graph);
    reduce.addEdges(graph.edges());

    ValueMap2<Node, Boolean> circularMap = graph.getDataRegistry().getMap(CIRCULAR_NODE_KEY);

    final SpringGraph spring = new SpringGraph(graph, this.getEdgeLength(), circularMap);

    // iterate while forces are bigger than zero or until the maximum interval time is up
    double force = Double.MAX_VALUE; // total accumulated force
    GraphHelper control = graph.getDataRegistry().getAbortHandler();
    boolean maintainOverlaps = true;
    while (!control.isAborted()) {
      if (cancelled) {
        // The flag never changes during a run, so a cancelled run stops on the first pass while
        // converged is still false. That skips the overlap loop, and only the coordinates are
        // written back.
        maintainOverlaps = converged;
        break;
      }
      // The negated test also stops on NaN and on the -Double.MAX_VALUE result.
      if (converged || !(force > 0)) break;
      HullBuilder.orderPoints(spring);

      // Spring parameters are refreshed before each minimization round.
      for (int i = 0; i < spring.getEdgeCount(); i++) {
        spring.getEdge(i).updateParameters();
      }

      // iterate over the nodes, edges and springs
      force = minimizeEnergy(spring,control);
    }

    //final round after convergence to avoid overlaps
    while(!control.isAborted() && !converged && maintainOverlaps)
    {
      HullBuilder.orderPoints(spring);
      // Insert new springs between overlapping nodes.
      PairAcceptor handler = new PairAcceptor(spring);
      Intersections.intersect(spring.getAllNodes(),handler);
      // Another round runs only if this pass added at least one spring.
      maintainOverlaps = handler.isChanged();
      if(maintainOverlaps) {
        for (int i = 0; i < spring.getEdgeCount(); i++) {
          spring.getEdge(i).updateParameters();
          if(cancelled) break;
        }
        if(cancelled)
          break;
        force = minimizeEnergy(spring,control);
        if(force == -Double.MAX_VALUE) {//we converged, avoid a redundant loop
          maintainOverlaps = false;
          break;
        }
      }
      else
        break; // end loop, no further overlaps
      if(cancelled)
        break;
    }

    //persist coordinates
    spring.applyToGraph();
    reduce.clear();
  }

  /** Handler that acts on pair-wise overlaps between nodes */
  private static final class PairAcceptor implements Intersections.IntersectionHandler {

    private boolean changed = false;
    private final SpringGraph state;

    PairAcceptor(SpringGraph state) {
      this.state = state;
    }

    public final boolean isChanged() {
      return changed;
    }

    @Override
    public final void accept(Object a, Object b) {
      NodeInfo na = (NodeInfo) a;
      NodeInfo nb = (NodeInfo) b;
      // Pairs where both nodes are fixed never get a spring.
      if (NodeInfo.overlaps(na, nb) && (!(na.isFixed() && nb.isFixed()))) {
        state.addEdge(na,nb);
        changed = true;
      }
    }
  }

  private static final double EPSILON = 1e-4d;
  static final double STEP_FACTOR = 0.1;

  private double minimizeEnergy(SpringGraph spring, GraphHelper control) {
    final boolean cancelled = LayoutContext2.Flags.ACTIVE;
    double total = spring.updateEdges();
    // A zero total returns -Double.MAX_VALUE, which doLayout treats as a sign that the layout has
    // converged.
    if(total == 0)
      return -Double.MAX_VALUE;

    // Starting at twice the total lets the first pass run for any positive total. For example,
    // with a total of 5, old is 10 and 10 - 5 > 0.001.
    double old = 2.0d * total;

    ArrayList<NodeInfo> list = spring.getFreeNodes();
    final int nodeCount = list.size();

    // large graphs check the time limit more often
    final int checkInterval = nodeCount > 5000 ? 500 : 1500;
    // The loop stops once a pass lowers the total by no more than EPSILON of the previous total.
    // From 1000, the total must fall by more than 0.1 to continue.
    while (!converged && !cancelled && total > 0.0d && old - total > (EPSILON * old)) {
      this.counter = this.counter + 1;
      old = total;

      for (final NodeInfo nodeInfo : list) {
        double currentValue = nodeInfo.getCurrentValue();
        if(cancelled) break;
        // Nodes whose current value is not positive, and selected nodes, keep their position.
        if (currentValue > 0.0d && !nodeInfo.isSelected()) {
          double averageX = 0;
          double averageY = 0;
          double totalStiffness = 0;
          // Tracks the largest center Y among fixed neighbours. It is used as the floor further
          // below.
          double maxBottomCoordinate = - Double.MAX_VALUE;
          for (int j = 0; j < nodeInfo.getNeighborCount(); j++) {
            SpringEdge sEdge = nodeInfo.getNeighbor(j);
            NodeInfo otherNode = sEdge.getOtherNode(nodeInfo);
            double otherCenterX = otherNode.getCenterX();
            double otherCenterY = otherNode.getCenterY();
            boolean isOtherFixed = otherNode.isFixed();
            if(cancelled) break;
            if(isOtherFixed) {
              final double otherCurrentBottom = otherCenterY;
              if(otherCurrentBottom > maxBottomCoordinate) {
                maxBottomCoordinate = otherCurrentBottom;
              }
            }
            double dx = nodeInfo.getCenterX() - otherCenterX;
            double dy = nodeInfo.getCenterY() - otherCenterY;
            // This is the ratio of desired length to current distance. With the neighbour at
            // (0,0), the node at (20,0) and a desired length of 10, the ratio is 0.5 and the
            // target is (10,0).
            double distance = Math.sqrt((dx * dx) + (dy * dy));
            double newLength = distance > 0 ? sEdge.getDesiredLength() / distance : 0;
            double st = sEdge.getStiffness();

            averageX += st * (otherCenterX + newLength * dx);
            averageY += st * (otherCenterY + newLength * dy);
            totalStiffness += st;
            if(cancelled) break;
          }
          // The new center is the stiffness-weighted average of the targets proposed by all
          // springs.
          double newX = averageX / totalStiffness;
          double newY = averageY / totalStiffness;
          nodeInfo.setCenterX(newX);
          nodeInfo.setCenterY(newY);

          for (int j = 0; j < nodeInfo.getNeighborCount(); j++) {
            SpringEdge sEdge = nodeInfo.getNeighbor(j);
            double originalLength = sEdge.getCurrentLength();
            double sEdgeLength = sEdge.applyForce();
            // The change in spring length is added to the total and is also accumulated on both
            // end nodes.
            double localForce = sEdgeLength - originalLength;
            boolean isFixed = sEdge.getOtherNode(nodeInfo).isFixed();
            if(cancelled) break;
            // The node is selected once a spring to a fixed neighbour did not get shorter.
            if(isFixed && sEdgeLength >= originalLength && sEdgeLength > 0.0)
              nodeInfo.setSelected(true);
            if(localForce != 0.0d)
            {
              total += localForce;
              NodeInfo nodeAInfo = sEdge.getNodeA();
              nodeAInfo.accumulate(localForce);
              NodeInfo nodeBInfo = sEdge.getNodeB();
              nodeBInfo.accumulate(localForce);
            }
          }

          if(nodeInfo.getCurrentValue() >= nodeInfo.getPreviousValue() && nodeInfo.isSelected())
          {
            // With the highest fixed neighbour at y 40, this passes 40.1.
            nodeInfo.updateMinimum(maxBottomCoordinate + STEP_FACTOR);
          }
        }
      }
      if (this.counter >= checkInterval) {
        this.counter = 0;
        Duration duration = TimeUtil.durationSince(this.startTime);

        // Setting converged ends this loop and also both loops in doLayout.
        if (control.isAborted() || DurationUtils.isGreater(duration, getInterval()))
          this.converged = true;
        if(cancelled) break;
      }
    }
    return total;
  }
}
