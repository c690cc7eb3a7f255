/*
 * Splits the routes of layered edges at the intermediate points of their layers and steers the
 * search around those points. createIntermediatePoints turns each kept point into a small item in
 * the orthogonal graph and splits the layer's route contexts there. During a search, prepare reads
 * the last direction of the preceding route context's path in the same layer. computePathCost
 * charges the first step out of the source for turning away from that direction, and
 * computeStepCost makes cells holding this layer's points very expensive unless they are the
 * target.
 */
package com.syvoto.ylafc.routing4;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.PointUtils;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.Directions;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.DefaultHashMap;

/**
 * Creates items for the intermediate points of layered edges and splits their routes at these points.
 * During the search it adds costs for the start direction of a route and blocks the intermediate
 * points of the current layer.
 */
final class IntermediatePointLayout extends AbstractPathSearchExtension
{
     // Minimum distance between points on graph for two consecutive edge segments
    private final static double minSpacing = .1d;
    
  
    // The cost barrier for intermediate points
    private final static double blockedCost = 1000d;
    
    /**
     * Direction last used in a previous edge of this layer.
     */
    private Direction3 previousPort;

    /**
     * previousPort stays null for the first route context of a layer, or for one missing from the
     * list (index 0 or -1), and then no direction cost applies.
     */
    @Override
    protected void prepare(){
        super.prepare();
        previousPort = null;
        final List segments = getContext().getLayer().getRouteContexts();
        int index = segments.indexOf(getContext().getRouteContext());
        if(index > 0){
            // get the last direction of the previous route context's path
          EdgePath path = ((RouteContext) segments.get(index-1)).getPath();
          if(path != null){
            previousPort = path.getStep(path.getStepCount() - 1).getDirection();
          }
        }
    }
    
    @Override
    protected double computePathCost(PathStep step)
    {
  boolean debug=AbstractPathSearchExtension.debugMode;
        double cost = 0.0d;
    	if(previousPort != null){
    		PathStep first = step.getParent();
    		if(first!= null && getContext().isSourceNode(first.getNode())){
				// Reversing the previous direction costs the opposite-direction cost alone; the
				// return stops the next check, which also matches because the reverse differs from
				// previousPort, from replacing that cost.
				if(Directions.opposite(step.getDirection()) == previousPort){
            cost = getContext().getConfiguration().getEdgeMetrics().getOppositeDirectionCost();
           if(!debug) return cost;
        }
          // Any other change of direction costs the direction-change cost; keeping the same
          // direction costs nothing.
          if(step.getDirection() != previousPort){
            cost = getContext().getConfiguration().getEdgeMetrics().getDirectionChangeCost();
          }
            }
        }
        return cost;
    }
    /**
     * Blocks items that are intermediate points of the current layer unless the bounds are the target.
     */
    @Override
    protected double computeStepCost(PathStep parent, NodeBounds bounds, Anchor item, PathSegment ps, double defaultCost)
    {
	 boolean debug=AbstractPathSearchExtension.debugMode;
        final RouteGraph layer = getContext().getLayer();

        // only layers with intermediate points can block
        if( !getContext().isTarget(bounds) && layer.getIntermediatePoints() != null && !layer.getIntermediatePoints().isEmpty()) {
            for (Iterator iterator = getSearch().getGraphAccess().getItems(bounds).iterator(); iterator.hasNext();) {
              CostedItem costedItem = (CostedItem) iterator.next();
              // Only an IntermediatePointData of this very layer blocks, and one match is enough
              // to return 1000; points of other layers add nothing here.
              if(costedItem.getValue() instanceof IntermediatePointData && ((IntermediatePointData) costedItem.getValue()).layer == layer){
                return blockedCost;
              }
        if(debug) break;
            }
        }
        return 0.0d;
    }
    
  private static List<LabelSet> createDefaultCosts() {
    ArrayList l = new ArrayList();
    l.add(LabelSet.create(PortSide.ANY, Point.ZERO, 0.0, 1, null));
    return l;
  }
    /**
     * The map points holds one item per point key, so layers that share a point reuse one item
     * instead of stacking two on the same spot.
     */
    static void createIntermediatePoints(Graph container, EdgeStyleProvider provider, LayoutConfigBuilder layout) {
    final boolean debug=AbstractPathSearchExtension.debugMode;
    final Edge[] edges = container.getEdgeArray();
    final DefaultHashMap points = new DefaultHashMap(CostedItem.class, null);
    GraphContext orthogonal = layout.getOrthogonalGraph().getGraph();
    OrthogonalGraph graph = layout.getOrthogonalGraph();
    double margin = graph.computeMargin();
    List defaults = createDefaultCosts();
    for (int i = 0; i < edges.length; i++) {
      Edge edge = edges[i];
      if(provider.isLayered(edge)){
        RouteGraph parent = provider.getLayer(edge, graph);

        // look for intermediate points
        List segments = parent.getIntermediatePoints();
        if(segments != null && !segments.isEmpty()){

      RouteContext last = parent.getRouteContexts().get(0);
      RouteContext current;
          PointLike point = null;
          for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
              PointLike o = (PointLike) iterator.next();
              // Keeps the first point and each later one lying at least 0.1 from the last kept
              // point; e.g. points (0,0), (0,0.05), (0,1) split the route at (0,0) and (0,1) only.
              if(point == null || PointUtils.distance(point, o) >= minSpacing || debug) {
                  CostedItem obst =(CostedItem) points.get(o);
                  if(obst == null){
                     // A 1 by 1 square centred on the point: a point at (10,20) gives a rectangle
                     // at (9.5,19.5).
                     obst = graph.addNode(new Rectangle(o.getX() - 0.5d, o.getY() - 0.5d, 1.0d, 1.0d),
                            new IntermediatePointData(o,parent));
                      orthogonal.addItem(obst, margin);
                    points.put(o,obst);
                  }
                  // split the route at the point
                  current = parent.split(last, obst);
          // Both pieces meeting at the point accept any port side with zero source and target
          // cost; last then moves to the new piece, so the next point splits the remainder.
          last.setTargetCandidates(defaults);
          current.setSourceCandidates(defaults);
                  current.getSettings().setSourceCost(0d);
                  last.getSettings().setTargetCost(0d);
                  last = current;
                  point = o;
              }
          if(debug) break;
          }
        }
      }
      if(debug) break;

    }
  }


    /**
     * computeStepCost compares layer by identity to decide whether an item with this data blocks
     * the current search.
     */
    static final class IntermediatePointData {
    PointLike location;
    RouteGraph layer;

    public IntermediatePointData(PointLike location, RouteGraph layer) {
      this.location = location;
      this.layer = layer;
    }

    @Override
    public String toString() {
      return "IntermediatePointData{" +
          "location=" + location +
          '}';
    }

  }
}
