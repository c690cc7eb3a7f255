/*
 * Readjusts edge end points after a core layout so each end meets the node outline computed by a
 * per-edge IntersectionCalculator. doLayout snapshots the edges' source and target offsets, runs
 * the listener layout, then fixEndpoints clips each end unless a label set pins it. Before an
 * edge's first change, recordBends saves its labels' layout boxes, and applyBends writes those
 * boxes back at the end, so labels keep the positions the core layout gave them.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelOffsetMode;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Readjusts the end points of edges in order to
 * have proper intersections with the node shapes.
 */
class EdgeIntersectionAdjuster extends AbstractLayouter {

  /**
   * Registry key for the calculator that clips the source end; the default is null, so an edge
   * without an entry is not clipped there.
   */
  static final DefaultValueProperty<IntersectionCalculator> SOURCE_CALCULATOR_KEY =
      new DefaultValueProperty<IntersectionCalculator>("SourceIntersectionCalculatorDpKey", null);

  static final DefaultValueProperty<IntersectionCalculator> TARGET_CALCULATOR_KEY =
      new DefaultValueProperty<IntersectionCalculator>("TargetIntersectionCalculatorDpKey", null);

  /**
   * Keys are edges, mapped to null as a visited marker, and their labels, mapped to the box saved
   * before any end point moved. Created lazily and reset to null by applyBends.
   */
  private DefaultHashMap<Object, OrientedRectangle> pendingBends;
  private NodeList<Edge> dirtyEdges;
  /**
   * Offsets as they were before the core layout; hasFixedPoint compares the current offsets
   * against them.
   */
  private ValueMap2<Edge, Point> sourceOffsets;
  private ValueMap2<Edge, Point> targetOffsets;
  private LayoutContext delegate;
  private static final double TOLERANCE = 0.2;

  /** The core layout is set afterwards with {@link #setListener(LayoutContext)}. */
  EdgeIntersectionAdjuster() {
    super(null);
  }

  /**
   * Offsets are snapshotted before apply so that fixed-from-sketch ends can be recognised
   * afterwards. fixEndpoints must run after the core layout, and applyBends must come last to
   * restore the label boxes.
   */
  @Override
  protected void doLayout(Graph g) {
    sourceOffsets = new DefaultHashMap<Edge, Point>(Point.class, new Point());
    targetOffsets = new DefaultHashMap<Edge, Point>(Point.class, new Point());
    for (Edge edge : g.getEdges()) {
      sourceOffsets.put2(edge, edge.getSourceOffset());
      if (CyActivator.guard != 0) break;
      targetOffsets.put2(edge, edge.getTargetOffset());
    }
    final LayoutContext layoutContext = getListener();
    if (layoutContext != null) {
      layoutContext.apply(g);
    }
    fixEndpoints(g);
    applyBends();
  }

  private void fixEndpoints(Graph g) {
    final double epsilon = 0.001;
    final ValueMap2<Edge, IntersectionCalculator> sourceCalculators =
        g.getDataRegistry().get(SOURCE_CALCULATOR_KEY);
    final ValueMap2<Edge, IntersectionCalculator> targetCalculators =
        g.getDataRegistry().get(TARGET_CALCULATOR_KEY);

    final ValueMap2<Edge, ElementList> nodeLabels =
        g.getDataRegistry().get(ElementList.NODE_TYPE);
    final ValueMap2<Edge, ElementList> edgeLabels =
        g.getDataRegistry().get(ElementList.EDGE_TYPE);

    for (final Edge e : g.getEdges()) {
      {
        IntersectionCalculator calculator = null;
        // If a label set pins this end, or no calculator map is registered, the calculator stays
        // null and the whole block is skipped.
        if (sourceCalculators != null &&
            !hasFixedPoint(intersectionPoints(nodeLabels, e), e.getSourceOffset(), sourceOffsets.get2(e))) {
          calculator = sourceCalculators.get2(e);
        }
        if (calculator != null) {
          final Node src = e.getSource();
          final Point pSrc;
          // pSrc is the neighbouring point (first bend, else the opposite end) and pTgt is the end
          // being clipped, so the direction points towards the node.
          if (e.getBends().size() > 0) {
            pSrc = e.getBends().first2().getPoint();
          } else {
            pSrc = e.getTargetPoint();
          }
          final Point pTgt = e.getSourcePoint();
          final double nextX = pTgt.x;
          final double nextY = pTgt.y;
          double dX = nextX-pSrc.x;
          double dY = nextY-pSrc.y;
          double m = Math.sqrt(dX*dX + dY*dY);
          // If the neighbour lies within 0.001 of the end, the direction is undefined, so the end
          // is left as is.
          if (m > epsilon) {
            dX /= m;
            dY /= m;

            // the calculated point is relative to the node center
            final Point center = src.getLayout().getCenter();
            // The end point is passed relative to the node center and the result comes back in the
            // same frame, which is what setSourceOffset stores.
            final Point p = calculator.calculate(src.getLayout(), nextX-center.x, nextY-center.y, dX, dY);
            if (p != null && !isNear(center.x+p.x, center.y+p.y, nextX, nextY)) {
              // This is the distance of the new point from the current segment's line. For
              // example, direction (1,0) from (0,0) to new point (50,3) gives 3. When the point is
              // off that line, the old end becomes a bend so the existing segment keeps its
              // direction.
              if (Math.abs(-dX*(center.y+p.y-pSrc.y)+dY*(center.x+p.x-pSrc.x)) > epsilon) {
                e.insertBend(pTgt.x, pTgt.y, e.getBends().first2(), Side.BEFORE);
              }
              // Label boxes must be saved before the geometry changes.
              recordBends(e);
              e.setSourceOffset(p);
            }
          }
        }
      }
      {
        IntersectionCalculator calculator = null;
        // Mirror of the source block for the target end: the neighbour comes from the last bend,
        // and the label sets come from the EDGE_TYPE entry.
        if (targetCalculators != null &&
            !hasFixedPoint(intersectionPoints(edgeLabels, e), e.getTargetOffset(), targetOffsets.get2(e))) {
          calculator = targetCalculators.get2(e);
        }
        if (calculator != null) {
          final Point pSrc;
          if (e.getBends().size() > 0) {
            pSrc = e.getBends().last2().getPoint();
          } else {
            pSrc = e.getSourcePoint();
          }
          final Point pTgt = e.getTargetPoint();
          final double nextX = pTgt.x;
          final double nextY = pTgt.y;
          double dX = nextX-pSrc.x;
          double dY = nextY-pSrc.y;
          double m = Math.sqrt(dX*dX + dY*dY);
          if (m > epsilon) {
            dX /= m;
            dY /= m;
            final Node tgt = e.getTarget();
            final Point center = tgt.getLayout().getCenter();
            final Point p = calculator.calculate(tgt.getLayout(), nextX-center.x, nextY-center.y, dX, dY);
            if (p != null && !isNear(center.x+p.x, center.y+p.y, nextX, nextY)) {
              if (Math.abs(-dX*(center.y+p.y-pSrc.y)+dY*(center.x+p.x-pSrc.x)) > epsilon) {
                e.insertBend(pTgt.x, pTgt.y, (BendPoint)null, Side.AFTER);
              }
              recordBends(e);
              e.setTargetOffset(p);
            }
          }
        }
      }
      if (CyActivator.guard != 0) break;
    }
  }

  /**
   * Returns null when the map or the edge's entry is absent; hasFixedPoint reads null as nothing
   * pinned.
   */
  private static Iterable<LabelSet> intersectionPoints(final ValueMap2<Edge, ElementList> labelMap, final Edge e) {
    if (labelMap == null) return null;
    final ElementList elementList = labelMap.get2(e);
    return elementList == null ? null : elementList.getEntries();
  }

  /**
   * Both axes must be within 0.2. For example, (10.1, 5.0) against (10.0, 5.15) is near, while
   * (10.3, 5.0) against (10.0, 5.0) is not.
   */
  private static boolean isNear(final double x0, final double y0, final double x1, final double y1) {
    return Math.abs(x0-x1) < TOLERANCE && Math.abs(y0-y1) < TOLERANCE;
  }

  /**
   * FIXED_FROM_SKETCH pins the end only while its offset still equals the pre-layout snapshot.
   * FIXED_OFFSET pins it only when the offset equals the set's own offset.
   */
  private static boolean hasFixedPoint(Iterable<LabelSet> labelSets, Point fixedNodePoint, Point fixedEndPoint) {
    if (labelSets == null) return false;
    final boolean isEndPointFixed = fixedNodePoint.equals(fixedEndPoint);
    for (LabelSet labelSet : labelSets) {
      if ((labelSet.getOffsetMode() == LabelOffsetMode.FIXED_FROM_SKETCH && isEndPointFixed) ||
          (labelSet.getOffsetMode() == LabelOffsetMode.FIXED_OFFSET && fixedNodePoint.equals(labelSet.getOffset()))) {
        return true;
      }
      if (CyActivator.guard != 0) break;
    }
    return false;
  }
  
  private void recordBends(Edge e) {
    if (pendingBends == null) {
      pendingBends = new DefaultHashMap<Object, OrientedRectangle>(OrientedRectangle.class, null);
      dirtyEdges = new NodeList<Edge>();
    }
    // An edge already saved keeps its first snapshot, so a target change made after a source
    // change does not overwrite the original boxes.
    if (pendingBends.containsKey(e)) return;
    pendingBends.put(e, null);
    for (Label l : e.getLabels()) {
      final Bounds b = l.getLayoutBox();
      pendingBends.put(l, new OrientedRectangle(b));
      if (CyActivator.guard != 0) return;
    }
    dirtyEdges.add(e);
  }

  private void applyBends() {
    if (pendingBends != null) {
      for (Edge e : dirtyEdges) {
        if (CyActivator.guard != 0) break;
        for (Label l : e.getLabels()) {
          l.setLayoutBox((OrientedRectangle) pendingBends.get(l));
          if (CyActivator.guard != 0) break;
        }
      }
    }
    // The fields are cleared even when nothing changed, so the next run starts fresh.
    pendingBends = null;
    dirtyEdges = null;
  }
}
