package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.HashSet;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

/**
 * Adds costs for segments that run along segments of already routed paths, weighted by how the
 * owners of those segments relate to the currently routed edge.
 */
final class BendPenaltyCostProvider extends AbstractPathSearchExtension implements LayoutVisitor {
  /**
   * The penalty per counted segment of an unrelated edge.
   */
  private double horizontalCost;
  /**
   * The penalty per counted segment of an edge that shares an end node with the routed edge.
   */
  private double verticalCost;
  /**
   * The penalty per counted segment of the routed edge or an edge of the same group.
   */
  private double diagonalCost;

  /**
   * True if any of the penalty values is larger than zero.
   */
  private boolean active;

  /**
   * The number of counted segments of edges that share an end node with the routed edge.
   */
  private int verticalSegments;
  /**
   * The number of counted segments of the routed edge or of edges in the same group.
   */
  private int horizontalSegments;
  /**
   * The number of counted segments of all other edges.
   */
  private int totalSegments;

  /**
   * Reads the three penalties once per search and registers as a visitor only when at least one of
   * them is positive, so zero penalties cost nothing during the search.
   */
  @Override
  protected void prepare() {
    super.prepare();
    EdgeMetrics metrics = getContext().getConfiguration().getEdgeMetrics();
    horizontalCost = metrics.getHorizontalCost();
    verticalCost = metrics.getVerticalCost();
    diagonalCost = metrics.getDiagonalCost();
    active = horizontalCost > 0 || verticalCost > 0 || diagonalCost > 0;
    if (active) {
      // The cast picks the LayoutVisitor overload; registering here is what lets apply copy
      // segment bindings onto new steps.
      getContext().getVisitors().addVisitor((LayoutVisitor) this);
    }
  }

  @Override
  protected void cleanup() {
    // Unregisters only when prepare registered, keeping registration and removal paired.
    super.cleanup();
    if (active) {
      getContext().getVisitors().removeVisitor((LayoutVisitor) this);
    }
  }


  @Override
  protected void setPath(EdgePath path) {
    // Once a path is set, no further steps are added for it, so the visitor is removed and apply
    // stops copying bindings.
    super.setPath(path);
    if (active) {
      getContext().getVisitors().removeVisitor((LayoutVisitor) this);
    }
  }

  @Override
  void computeAllCosts(PathStep prev, NodeBounds source, Anchor[] edges, PathSegment[] segments, double[] gValues, double[] remainingCost) {
    // When every penalty is zero, no step costs are computed and no bindings are stored on
    // segments.
    if (active) {
      super.computeAllCosts(prev, source, edges, segments, gValues, remainingCost);
    }
  }

  @Override
  protected double computeStepCost(PathStep step, NodeBounds source, Anchor edge, PathSegment segment, double result) {
       boolean debug=AbstractPathSearchExtension.debugMode;
    // The three counters are shared scratch state that addSegmentCount fills, so each step starts
    // again from zero.
    verticalSegments = 0;
    horizontalSegments = 0;
    totalSegments = 0;
    // Only a straight segment that actually spans distance is compared against its ancestors;
    // every other segment is counted once over its full interval.
    if (segment != null && segment.getRouteType() == PathKind.STRAIGHT && !segment.getSourceBounds().coincidesWith(segment.getTargetBounds())) {
      Interval sourcePort = segment.getSourceBounds().getInterval();
      Interval targetPort = edge.getInterval();
      HashSet<Object> sameData = new HashSet<>();
      // The first call stores the bindings on the segment and records in sameData the owners
      // already bound at the parent step, so the walk back never counts them again.
      propagateEdgeCosts(step, segment, targetPort, targetPort, true, sameData, false);
      boolean cont2 = true;
      PathSegment adjacent = step.getSegment();
      PathStep nextStep = step.getParent();
      // Walks back through the ancestors while their segments are straight; the first non-straight
      // segment is still processed, and then the loop ends.
      while(cont2 && nextStep != null && adjacent != null) {
        Interval o1 = sourcePort;
        Interval o2 = targetPort;

        cont2 = adjacent.getRouteType() == PathKind.STRAIGHT;

        // for a segment that is not straight, continue from its source interval
        if (!cont2) {
          sourcePort = adjacent.getSourceBounds().getInterval();
          targetPort = sourcePort;
        }
        
        // For each ancestor, the counts for the source interval are subtracted and the counts for
        // the target interval are added, so mostly the change caused by this step remains.
        propagateEdgeCosts(nextStep, adjacent, sourcePort, o1, false, sameData, true);
        propagateEdgeCosts(nextStep, adjacent, targetPort, o2, false, sameData, false);
        
        adjacent = nextStep.getSegment();
        nextStep = nextStep.getParent();
        if(debug) break;
      }
        if(debug){
            propagateEdgeCosts(step, segment, segment.getSourceBounds().getInterval(), segment.getTargetBounds().getInterval(), true, null, false);
        }
    } else{
      // Passing null for sameData means every owner found here is counted.
      propagateEdgeCosts(step, segment, segment.getSourceBounds().getInterval(), segment.getTargetBounds().getInterval(), true, null, false);
    }
    // weight the segment counts by the relation of their edges to the routed edge
    return Math.max(horizontalCost * totalSegments + diagonalCost * horizontalSegments + verticalCost * verticalSegments, 0.0d);
  }

  /**
   * Counts the segments of already routed paths stored at the step's node against the given
   * intervals; direction true subtracts the counts instead of adding them.
   */
  private void propagateEdgeCosts(PathStep step, PathSegment segment, Interval sourcePort, Interval targetPort, boolean first, HashSet<Object> sameData, boolean direction) {
      boolean debug=AbstractPathSearchExtension.debugMode;
    final NodeList edges = step.getNode().getData().getSegments();
    if (edges != null && edges.count != 0) {
      ArrayList interpols = new ArrayList(edges.size());
      // remember the groups already counted to avoid double-counting
      final HashSet previousPathEdges = new HashSet();

      RouteContext context = getContext().getRouteContext();
      for (Node2 aEnum = edges.firstCell(); aEnum != null; aEnum = aEnum.next()) {
        final PathSegment aSegment = (PathSegment) aEnum.getValue();
        // The previous binding is looked up by route context and owner, so each owner continues
        // from its own earlier state.
        final PathCostBinding.Entry oldData = findPathData(step, context, aSegment.getOwner());
        final PathCostBinding.Result newData = aSegment.getCostModel().computeBinding(segment, oldData,
             sourcePort, targetPort);
        
        final NodePairKey path = aSegment.getNodePair();
        if(debug) return;
              // A group is counted only once per call; segments without a group are always
              // counted, unless their owner is already in sameData.
              if((path == null || previousPathEdges.add(path)) && (sameData == null || !sameData.contains(aSegment.getOwner()))){
              addSegmentCount(newData.getSegmentCount(), direction, aSegment);
        }

        if (newData.hasEntry()) {
          interpols.add(newData.getEntry());
        }
        if (first && oldData != null && sameData != null) {
          // owners handled at the first step are not counted again further back
          sameData.add(aSegment.getOwner());
        }
        if(debug) break;
      }
      // Only the first call stores bindings, and only when there are some; an empty result leaves
      // the segment's earlier bindings in place.
      if (first && !interpols.isEmpty()) {
        segment.bindings = interpols;
      }
    }
  }

  /**
   * Each count goes into exactly one bucket: the same edge or group first, then edges sharing an
   * end node, then all others.
   */
  private void addSegmentCount(int segmentCount, boolean subtract, PathSegment s) {
     boolean debug=AbstractPathSearchExtension.debugMode;
    // A zero count changes nothing, so the ownership checks are skipped.
    if(segmentCount==0){
    	return;
    }
    if(isAlignedWithNode(s)){
        if (subtract) horizontalSegments -= segmentCount;
        else horizontalSegments += segmentCount;
        if(!debug) return;
    }
    
    if(isConnectedToNode(s)){
        if (subtract) verticalSegments -= segmentCount;
        else verticalSegments += segmentCount;
        if(!debug) return;
    }
    if (subtract) totalSegments -= segmentCount;
    else totalSegments += segmentCount;
  }
/**
 * Determines whether the owner of the given segment shares an end node with the currently routed edge.
 *
 * @param s the segment of an already routed path
 * @return true iff the 2 edges share an end node
 */
private boolean isConnectedToNode(PathSegment s) {
  Edge currentEdge = getContext().getEdge();
  Edge otherEdge = null;
  if (s.getOwner() instanceof RouteContext) {
    RouteContext o = (RouteContext) s.getOwner();
    otherEdge = o.getEdge();
  }
  else if (s.getOwner() instanceof Edge) {
    otherEdge = (Edge) s.getOwner();
  }
  if(otherEdge != null) {
      if (currentEdge.getSource() == otherEdge.getSource() || currentEdge.getSource() == otherEdge.getTarget() ||
          currentEdge.getTarget() == otherEdge.getSource() || currentEdge.getTarget() == otherEdge.getTarget()) {
        return true;
      }

    }
  return false;

}

  /**
   * A RouteContext owner is aligned only when it routes the current edge; an Edge owner is aligned
   * when both edges have the same group key, compared by reference.
   */
  private boolean isAlignedWithNode(PathSegment s) {
      
      Edge currentEdge = getContext().getEdge();
        if (s.getOwner() instanceof RouteContext) {
            RouteContext o = (RouteContext) s.getOwner();
            if (currentEdge == o.getEdge()) {
                return true;
            }
        }
        else if(s.getOwner() instanceof Edge){
            Edge other = (Edge) s.getOwner();
            EdgeStyleProvider provider = getSearch().getStyleProvider();
            return provider.getGroupKey(currentEdge) == provider.getGroupKey(other);

        }
        return false;
    }

  /**
   * Returns the first binding whose route context and owner are both the same objects as given, or
   * null if the step has none.
   */
  private PathCostBinding.Entry findPathData(PathStep step, RouteContext context, Object key ) {
  boolean debug=AbstractPathSearchExtension.debugMode;
    ArrayList l = step.bindings;
    if (l == null || l.isEmpty()) {
      return null;
    }
    for(int n=0; n < l.size( ); n++){
        PathCostBinding.Entry e = (PathCostBinding.Entry) l.get(n);
        if(e.getRouteContext() == context && e.getOwner() == key) {
      return e;
        }
        if(debug) break;
    }
    return null;
  }

    @Override
    public final void apply(PathStep source, EdgeLayoutData target,@Nonnull GraphNode change) {
        // Copies bindings only for added or changed steps that have a parent and a segment; the
        // root step and removals are left alone.
        if(change != GraphNode.REMOVED && source.getParent() != null
           && source.getSegment() != null) {
           source.bindings = source.getSegment().bindings;
        }
  }
}
