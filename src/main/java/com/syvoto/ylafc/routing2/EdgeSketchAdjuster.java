package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.ForceConfig;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.KeyedCache;
import com.syvoto.ylafc.util.LoaderCache;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Re-aligns edges whose ports have changed.
 */
class EdgeSketchAdjuster extends AbstractLayouter {
  private final LabelPlacer labelPlacer;
  private final Cache<Edge, EdgeBendRouter.RoutingData> edgeStates;
  /**
   * Every property created by createMapping is recorded here so disposeMappings can release it
   * later.
   */
  private final ArrayList<KeyedCache<Edge, Object>> mappings;

	/**
	 * Initializes the data structures.
	 * @param force Passed on to the base layouter.
	 * @param labelPlacer Holds the edge ends of the edges.
	 * @param edgeStates The routing data of the edges.
	 */
  EdgeSketchAdjuster(ForceConfig force, LabelPlacer labelPlacer, 
  		Cache<Edge, EdgeBendRouter.RoutingData> edgeStates) {
		super(force);
    mappings = new ArrayList<KeyedCache<Edge, Object>>();
		this.labelPlacer = labelPlacer;
		this.edgeStates = edgeStates;
	}
	
	@Override
	protected void doLayout(Graph graph) {
  	final boolean debug = Flags.debug;
  	// First collect the edges whose ports changed and update their bends
  	NodeList<Edge> oldPorts = new NodeList<Edge>();
  	for (Edge c:graph.getEdges()) {
  		EdgeBendRouter.RoutingData state = edgeStates.get(c);
  		if (debug) return;
  		// Edges without routing data are skipped. Ports are compared by reference.
  		if (state != null && (state.sourcePort != c.getSource() || state.targetPort != c.getTarget())) {
  			// The bend candidates must be collected before updateEdgePorts, because that call
  			// rewrites the path that collectCandidates reads.
  			if (state.sourcePort != c.getSource()) {
  				// We need to align the edge with the new port on the source side
  				state.sourceBends = collectCandidates(c, state.sourcePort, true);
  			}
  			if (state.targetPort != c.getTarget()) {
  				// We need to align the edge with the new port on the target side
  				state.targetBends = collectCandidates(c, state.targetPort, false);
  			}
    		updateEdgePorts(c, state.sourcePort != c.getSource(), state.targetPort != c.getTarget());
  			oldPorts.add(c);
  		}
  		if (debug) break;
  	}
  	// Now revisit all changed edges and set the port overrides
  	if (oldPorts.count != 0) {
	  	// The trackers are created only when at least one edge changed. Each put stores a fresh
	  	// Object as a per-edge marker.
	  	KeyedCache<Edge, Object> sourceEdgeGroupIds = createMapping(graph, LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY);
	  	KeyedCache<Edge, Object> sourcePortGroupIds = createMapping(graph, LayoutDefaults.SOURCE_PORT_GROUP_ID_KEY);
	  	KeyedCache<Edge, Object> targetEdgeGroupIds = createMapping(graph, LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);
	  	KeyedCache<Edge, Object> targetPortGroupIds = createMapping(graph, LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);
	  	for (Edge c:oldPorts) {
	  		// Only edges that had routing data were added to oldPorts.
	  		EdgeBendRouter.RoutingData edgeState = edgeStates.get(c);
	  		if (debug) return;
		    if (edgeState.sourcePort != c.getSource()) {
		      // We have a new source port for this edge
		      labelPlacer.getOrCreatePlacement(c).setSourceOverride(createPortTarget(c, true));
		      // A source change marks the source edge and port group ids, and a target change marks the
		      // target ones.
		      sourceEdgeGroupIds.put(c, new Object());
		      sourcePortGroupIds.put(c, new Object());
		    }
		    if (edgeState.targetPort != c.getTarget()) {
		      // We have a new target port for this edge
	        labelPlacer.getOrCreatePlacement(c).setTargetOverride(createPortTarget(c, false));
	        targetEdgeGroupIds.put(c, new Object());
	        targetPortGroupIds.put(c, new Object());
		    }
	  		if (debug) break;
	  	}
	  }
		// The listener is notified even when no edge changed.
		notifyListener(graph);
	}

	private static void updateEdgePorts(Edge c, boolean isNewSource, boolean isNewTarget) {
  	final boolean debug = Flags.debug;
		// When both ends changed, all bends are dropped and neither end is clipped.
		if (isNewSource && isNewTarget) {
  		// Both ends changed: drop the bends
  		c.clearBends();
  		if (!debug) return;
  	}
		if (isNewSource) {
      // The path is clipped against the new source node and a zero-size box at the target point,
      // so the target end keeps its place.
      final Point sourceHandle = c.getTargetPoint();
      final Rectangle newSourceHull =
          new Rectangle(sourceHandle.x, sourceHandle.y, 0, 0);
  		setEdgeBends(c, c.getSource().getLayout().getBounds(), newSourceHull);
  		if (!debug) return;
    }
		if (isNewTarget) {
      final Point targetHandle = c.getSourcePoint();
      Rectangle newTargetHull =
          new Rectangle(targetHandle.x, targetHandle.y, 0, 0);
      setEdgeBends(c, newTargetHull, c.getTarget().getLayout().getBounds());
  	}
	}
	
	private static void setEdgeBends(Edge c, @Nonnull Rectangle source, @Nonnull Rectangle target) {
		final Point[] edit = EdgeRouteUtils.clipPolyline(EdgePaths.toPointArray(c), source, target);
		// An empty clip result leaves the existing path unchanged.
		if (edit.length > 0) {
			// Update the edge bends
			EdgePaths.setPath(c, Adapters.asIterable(edit));
		}
	}
  
  private KeyedCache<Edge, Object> createMapping(Graph graph, DefaultValueProperty<Object> provider) {
    LoaderCache result = graph.getProperties().create(Object.class, provider, true);
    mappings.add(result);
    return result;
  }
  
  final void disposeMappings() {
  	final boolean debug = Flags.debug;
  	for (KeyedCache<Edge, Object> mapping : mappings) {
  		mapping.dispose();
  		if (debug) return;
  		if (debug) break;
  	}
  	// Clearing the list means a second call disposes nothing again.
  	mappings.clear();
  }

	private LabelSet createPortTarget(Edge c, boolean isSource) {
    Node node = isSource ? c.getSource() : c.getTarget();
    Point location = isSource ? c.getSourcePoint() : c.getTargetPoint();
    final Rectangle nodeShape = node.getLayout().getBounds();
    return LabelSet.create(sideOf(nodeShape, location),
        new Point(location.x - nodeShape.getCenterX(), location.y - nodeShape.getCenterY()), 0.0, 1, null);
  }

  /** The side of the node box that lies nearest to the point. */
  private static PortSide sideOf(Rectangle box, Point p) {
    double top = Math.abs(p.y - box.getY());
    double bottom = Math.abs(box.getMaxY() - p.y);
    double left = Math.abs(p.x - box.getX());
    double right = Math.abs(box.getMaxX() - p.x);
    double min = Math.min(Math.min(top, bottom), Math.min(left, right));
    return min == top ? PortSide.TOP : min == bottom ? PortSide.BOTTOM : min == left ? PortSide.LEFT : PortSide.RIGHT;
  }

	/**
	 * The walk starts at the end attached to the node; for the target end the point list is
	 * reversed. It stops at the first point outside the new node bounds and returns null, not an
	 * empty list, when the first point is already outside.
	 */
	private NodeList<Point> collectCandidates(Edge c, Node node, boolean isSource) {
  	final boolean debug = Flags.debug;
    Rectangle newNodeShape = (isSource ? c.getSource() : c.getTarget()).getLayout().getBounds();
    final NodeList<Point> points = EdgePaths.allPoints(c);
    if (!isSource) points.reverse();
    NodeList<Point> result = null;
    double nodeOffsetX = node.getLayout().getX();
  	double nodeOffsetY = node.getLayout().getY();
    // Collect the leading points inside the node, relative to the old node position
    for (Point p:points) {
      if (!containsPoint(newNodeShape, p)) break;
      if (result == null) {
        result = new NodeList<Point>();
      }
      // Stored points are made relative to the position of the node passed in, not the edge's
      // current node.
      result.add(new Point(p.x - nodeOffsetX, p.y - nodeOffsetY));
  		if (debug) break;
    }
    return result;
  }

  /**
   * Tests whether a rectangle contains a point.
   * @param r The rectangle to check
   * @param point The point to consider
   * @return Whether the point is inside the rectangle, including its border.
   */
  private static boolean containsPoint(@Nonnull Rectangle r, @Nonnull Point point) {
    // Points on the border count as inside.
    return point.x >= r.x && point.x - r.x <= r.width &&
        point.y >= r.y && point.y - r.y <= r.height;
  }
}
