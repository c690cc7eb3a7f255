/*
 * Adapts an edge router to this routing context. configure() sets the fixed gap, the routing style
 * and the axis mode on one LayoutConfigBuilder. apply() runs that builder on the graph. For
 * vertical routing it first swaps in a temporary per-edge gaps map and fills two port-side caches.
 * It restores the caller's gaps map after the run. configure() must run before apply(), since
 * apply() copies the default gaps it prepared.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.routing4.AxisMode;
import com.syvoto.ylafc.routing4.EdgeLabelMode;
import com.syvoto.ylafc.routing4.LayoutConfigBuilder;
import com.syvoto.ylafc.routing4.NodeGaps;
import com.syvoto.ylafc.routing4.RoutingStyle2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.KeyedCache;

/**
 * Configures the edge router for orthogonal or octilinear routing and, for vertical routing, constrains the
 * port sides of labeled edges whose end nodes are separated far enough vertically.
 */
final class OrthogonalEdgeStyler implements LayoutHook {
  private final LayoutConfigBuilder layoutConfig;
  
  OrthogonalEdgeStyler() {
    // No layout context is given; the builder is only configured and then run directly through
    // applyLayout.
    this.layoutConfig = new LayoutConfigBuilder((LayoutContext) null);

    // The router ignores edge labels; label space is handled here through the margins and port
    // sides.
    this.layoutConfig.setEdgeLabelMode(EdgeLabelMode.IGNORE);
  }

  @Override
  public final void configure(RoutingContext ctx) {
    final double gap = 4.0;
    layoutConfig.setGap(gap);
  
    final NodeGaps gaps = layoutConfig.getDefaultGaps();
    // Edge styles other than these two leave the routing style as it was.
    if (ctx.getEdgeStyle() == EdgeStyle.ORTHOGONAL) {
      gaps.setRoutingStyle(RoutingStyle2.ORTHOGONAL);
    }
    else if (ctx.getEdgeStyle() == EdgeStyle.OCTILINEAR) {
      gaps.setRoutingStyle(RoutingStyle2.OCTILINEAR);
    }
    gaps.setSpacingValue(5.0);
    gaps.setAxisMode(ctx.isVertical() ? AxisMode.VERTICAL : AxisMode.NONE);
  }

  /**
   * Layout configuration for the edge router.
   */
  @Override
  public final LayoutContext getLayout() {
    return layoutConfig;
  }

  @Override
  public final void apply(RoutingContext ctx) {
    final Graph g = ctx.getGraph();
    // These maps are read before the caches below are created under the same keys. They hold
    // port-side constraints that already existed.
    final ValueMap2<Edge, ElementList> nodeTypes = g.getData().getMap(ElementList.NODE_TYPE);
    final ValueMap2<Edge, ElementList> edgeTypes = g.getData().getMap(ElementList.EDGE_TYPE);
    // A node with a value here belongs to a port group and gets no port side from this code.
    final ValueMap2<Node, Object> nodeFlags = g.getData().getMap(LayoutDefaults.TARGET_PORT_GROUP_ID_KEY);

    ValueMap2<Edge,Double> lineDrawerMap = null;
    
    // The caller's gaps map is kept so it can be put back after routing.
    final ValueMap2<Edge,NodeGaps> nodeGapsIn = g.getData().getMap(LayoutConfigBuilder.EDGE_GAPS_KEY); 

    KeyedCache<Edge,ElementList> sourceLabels = null;
    KeyedCache<Edge,ElementList> targetLabels = null;

    if (ctx.isVertical()) {
      lineDrawerMap = g.getData().getMap(Flags.LINE_DRAWING_KEY);
      // Gaps for edges that are drawn vertically.
      final NodeGaps gaps = layoutConfig.getDefaultGaps().copy();
      gaps.setAxisMode(AxisMode.VERTICAL);

      // Gaps for all other edges.
      final NodeGaps outgoing = gaps.copy();
      outgoing.setAxisMode(AxisMode.NONE);
      
      // A temporary map holds the gaps of each edge while the router runs.
      final ValueMap2<Edge, NodeGaps> nodeGapsOut = ValueMaps.forEdges(NodeGaps.class, (NodeGaps) null);

      // While the router runs, the temporary map stands in under EDGE_GAPS_KEY.
      g.getData().addMap(NodeGaps.class, LayoutConfigBuilder.EDGE_GAPS_KEY, nodeGapsOut);

      sourceLabels = g.getData().create(ElementList.class, ElementList.NODE_TYPE, true);      
      targetLabels = g.getData().create(ElementList.class, ElementList.EDGE_TYPE, true);

      final ValueMap2<Edge,Boolean> labelProvider = g.getData().getMap(LayoutDefaults.ROUTE_EDGES_KEY);

      for (Edge e : g.edges()) {

          // Edges without a factor count as vertical ones.
          final Double perEdgeFactor = lineDrawerMap != null ? lineDrawerMap.get2(e) : null;
          // A missing factor counts as 1.0, so only an explicit 0 marks an edge as not vertical.
          final boolean vertical = (perEdgeFactor != null ? perEdgeFactor : 1.0) != 0;

          final NodeGaps forThisEdge;
          if (nodeGapsIn == null || nodeGapsIn.get2(e) == null) {
            forThisEdge = vertical ? gaps : outgoing;
          } else {
            // The edge's own gaps are copied, so setting the axis mode leaves the caller's object
            // unchanged.
            forThisEdge = nodeGapsIn.get2(e).copy();
            forThisEdge.setAxisMode(vertical ? AxisMode.VERTICAL : AxisMode.NONE);
          }
          nodeGapsOut.put2(e, forThisEdge);

          // The margin is the gaps of the edge plus the label insets on the facing sides of both end nodes.
        final double margin;
        {
            // For example, a start gap of 2 and an end gap of 3 give 2 + 3 + 5 = 10.
            final double horizontalGap = forThisEdge.getStartGap() + forThisEdge.getEndGap() + 5.0;
            final InsetsD labelInsetsSource = LabelInsetsCalculator.compute(g, e.getSource());
            final InsetsD labelInsetsTarget = LabelInsetsCalculator.compute(g, e.getTarget());

            final double labelWidthSourceTarget = labelInsetsSource.bottom + labelInsetsTarget.top;
            final double labelWidthTargetSource = labelInsetsSource.top + labelInsetsTarget.bottom;

            // Only the insets on the sides facing each other count. If the source is above, that
            // is the source bottom plus the target top, e.g. 12 + 8. With the 10 above, this gives
            // a margin of 30.
            margin = horizontalGap + (e.getSource().getLayout().getCenterY() < e.getTarget().getLayout().getCenterY() ? labelWidthSourceTarget : labelWidthTargetSource);
        }


        final boolean hasLabel = labelProvider.get2(e); 
        // A side is fixed only for labeled vertical edges whose vertical gap between the end nodes
        // is at least the margin.
        if (hasLabel && (vertical && gapBetween(e) >= margin )) {
          final boolean sourceAboveTarget = e.getSource().getLayout().getCenterY() < e.getTarget().getLayout().getCenterY();

          // An existing source constraint or a port group on the source node takes precedence, so
          // nothing is added for that end.
          if (!Flags.hasEdgeValue(e, nodeTypes) && !Flags.hasNodeValue(e.getSource(), nodeFlags)) {
            // The source port faces the target: BOTTOM when the source lies above it.
            final PortSide ps = sourceAboveTarget ? PortSide.BOTTOM : PortSide.TOP;
            sourceLabels.put(e, new ElementList().addValueWithData( ps, 0.0, null));
          }

          if (!Flags.hasEdgeValue(e, edgeTypes) && !Flags.hasNodeValue(e.getTarget(), nodeFlags)) {
            final PortSide ps = sourceAboveTarget ? PortSide.TOP : PortSide.BOTTOM;
            targetLabels.put(e, new ElementList().addValueWithData( ps, 0.0, null));
          }
        }

      }
    }

    // The scope must be set before applyLayout, which routes with the temporary gaps and caches
    // still in place.
    layoutConfig.setScope(ctx.getScope());
    layoutConfig.applyLayout(g);

    // Without vertical routing nothing was swapped in, so there is nothing to undo.
    if (!ctx.isVertical()) {
      return;
    }
    
    if (sourceLabels != null) sourceLabels.dispose();
    if (targetLabels != null) targetLabels.dispose();
    
    // Removing the temporary map and then re-adding the saved one leaves the key as it was before
    // apply(). If there was no map before, it stays absent.
    g.getData().removeMap((TypedKey)LayoutConfigBuilder.EDGE_GAPS_KEY);


    if (nodeGapsIn != null) {
      g.getData().addMap(NodeGaps.class, LayoutConfigBuilder.EDGE_GAPS_KEY, nodeGapsIn);
    }
  }

  private static double gapBetween(Edge e) {
    final Rectangle rs = e.getSource().getLayout().getBounds();
    final Rectangle rt = e.getTarget().getLayout().getBounds();
    
    final double labelGap;
    // This gives the vertical distance between the two boxes, or 0 when their vertical spans touch
    // or overlap. For example, a source at y 0 with height 30 and a target at y 50 give 20.
    if (rs.y + rs.height < rt.y) {
      // There is a vertical gap between source and target.
      labelGap = rt.y - (rs.y + rs.height);
    } else if (rt.y + rt.height < rs.y) {
      labelGap = rs.y - (rt.y + rt.height);
    }
    else {
      labelGap = 0.0;
    }
    
    return labelGap;
  }

}
