package com.syvoto.cytoscape.contrib.layout.internal;

import com.syvoto.ylafc.A.UB;
import com.syvoto.ylafc.A.c;
import com.syvoto.ylafc.A.mA;
import com.syvoto.ylafc.C.BB;
import com.syvoto.ylafc.C.LB;
import com.syvoto.ylafc.C.QB;
import com.syvoto.ylafc.C.TA;
import com.syvoto.ylafc.C.TB;
import com.syvoto.ylafc.C.lA;

/**
 * Readjusts the end points of edges in order to
 * have proper intersections with the node shapes.
 */
class EdgeIntersectionAdjuster extends BB {

  /**
   * When no map is registered under a key, that end of every edge is left as it is. The same holds
   * when the map yields no calculator for an edge.
   */
  static final com.syvoto.ylafc.C.L.B<IntersectionCalculator> SOURCE_CALCULATOR_KEY =
      new com.syvoto.ylafc.C.L.B<IntersectionCalculator>("SourceIntersectionCalculatorDpKey", null);

  static final com.syvoto.ylafc.C.L.B<IntersectionCalculator> TARGET_CALCULATOR_KEY =
      new com.syvoto.ylafc.C.L.B<IntersectionCalculator>("TargetIntersectionCalculatorDpKey", null);

  private c<Object, com.syvoto.ylafc.E.O> pendingBends;
  private UB<com.syvoto.ylafc.C.L.C> dirtyEdges;
  private mA<com.syvoto.ylafc.C.L.C, com.syvoto.ylafc.E.S> sourceOffsets;
  private mA<com.syvoto.ylafc.C.L.C, com.syvoto.ylafc.E.S> targetOffsets;
  private LB delegate;
  private static final double TOLERANCE = 0.2;

  @Override
  protected void Ĉ(com.syvoto.ylafc.C.L.J g) {
    sourceOffsets = new c<com.syvoto.ylafc.C.L.C, com.syvoto.ylafc.E.S>(com.syvoto.ylafc.E.S.class, new com.syvoto.ylafc.E.S());
    targetOffsets = new c<com.syvoto.ylafc.C.L.C, com.syvoto.ylafc.E.S>(com.syvoto.ylafc.E.S.class, new com.syvoto.ylafc.E.S());
    for (com.syvoto.ylafc.C.L.C edge : g.Z()) {
      sourceOffsets.A(edge, edge.___2());
      if (CyActivator.guard != 0) break;
      targetOffsets.A(edge, edge.Y());
    }
    final LB layoutContext = Ч();
    if (layoutContext != null) {
      layoutContext.A(g);
    }
    // Bend data collected while fixing endpoints is applied only after every edge has been
    // processed.
    fixEndpoints(g);
    applyBends();
  }

  private void fixEndpoints(com.syvoto.ylafc.C.L.J g) {
    // Segments shorter than this have no usable direction and are skipped. The value also serves
    // as the off-line tolerance.
    final double epsilon = 0.001;
    final mA<com.syvoto.ylafc.C.L.C, IntersectionCalculator> sourceCalculators =
        g.S().A(SOURCE_CALCULATOR_KEY);
    final mA<com.syvoto.ylafc.C.L.C, IntersectionCalculator> targetCalculators =
        g.S().A(TARGET_CALCULATOR_KEY);

    final mA<com.syvoto.ylafc.C.L.C, lA> nodeLabels =
        g.S().A(lA.C);
    final mA<com.syvoto.ylafc.C.L.C, lA> edgeLabels =
        g.S().A(lA.B);

    for (final com.syvoto.ylafc.C.L.C e : g.Z()) {
      {
        IntersectionCalculator calculator = null;
        if (sourceCalculators != null &&
            !hasFixedPoint(intersectionPoints(nodeLabels, e), e.___2(), sourceOffsets.B(e))) {
          calculator = sourceCalculators.B(e);
        }
        if (calculator != null) {
          final com.syvoto.ylafc.C.L.R src = e.e();
          final com.syvoto.ylafc.E.S pSrc;
          // The direction runs from the first bend, or from the other end when there are no bends,
          // toward the current source end point.
          if (e.g().size() > 0) {
            pSrc = ((com.syvoto.ylafc.C.L.Q)e.g().G()).Ï();
          } else {
            pSrc = e.T();
          }
          final com.syvoto.ylafc.E.S pTgt = e.h();
          final double nextX = pTgt.£;
          final double nextY = pTgt.ª;
          double dX = nextX-pSrc.£;
          double dY = nextY-pSrc.ª;
          double m = Math.sqrt(dX*dX + dY*dY);
          if (m > epsilon) {
            dX /= m;
            dY /= m;

            // the calculated point is relative to the node center
            final com.syvoto.ylafc.E.S center = src.x().ė();
            // calculate works relative to the node center, so the result is shifted back by adding
            // the center.
            final com.syvoto.ylafc.E.S p = calculator.calculate(src.x(), nextX-center.£, nextY-center.ª, dX, dY);
            // A result within TOLERANCE (0.2) of the current end in both axes is not applied.
            if (p != null && !isNear(center.£+p.£, center.ª+p.ª, nextX, nextY)) {
              // This is the cross product of the unit direction with the offset of the new point
              // from pSrc. Above epsilon, the new point lies off the segment's line, so the old
              // end point is passed to g.A to keep the path through it.
              if (Math.abs(-dX*(center.ª+p.ª-pSrc.ª)+dY*(center.£+p.£-pSrc.£)) > epsilon) {
                g.A(e, pTgt.£, pTgt.ª, (com.syvoto.ylafc.C.L.Q)e.g().G(), TB.BEFORE);
              }
              recordBends(e);
              e.C(p);
            }
          }
        }
      }
      {
        IntersectionCalculator calculator = null;
        if (targetCalculators != null &&
            !hasFixedPoint(intersectionPoints(edgeLabels, e), e.Y(), targetOffsets.B(e))) {
          calculator = targetCalculators.B(e);
        }
        if (calculator != null) {
          final com.syvoto.ylafc.E.S pSrc;
          // Mirrors the source end: the direction runs from the last bend, or the source end
          // point, toward the target end point.
          if (e.g().size() > 0) {
            pSrc = ((com.syvoto.ylafc.C.L.Q)e.g().I()).Ï();
          } else {
            pSrc = e.h();
          }
          final com.syvoto.ylafc.E.S pTgt = e.T();
          final double nextX = pTgt.£;
          final double nextY = pTgt.ª;
          double dX = nextX-pSrc.£;
          double dY = nextY-pSrc.ª;
          double m = Math.sqrt(dX*dX + dY*dY);
          if (m > epsilon) {
            dX /= m;
            dY /= m;
            final com.syvoto.ylafc.C.L.R tgt = e.Q();
            final com.syvoto.ylafc.E.S center = tgt.x().ė();
            final com.syvoto.ylafc.E.S p = calculator.calculate(tgt.x(), nextX-center.£, nextY-center.ª, dX, dY);
            if (p != null && !isNear(center.£+p.£, center.ª+p.ª, nextX, nextY)) {
              if (Math.abs(-dX*(center.ª+p.ª-pSrc.ª)+dY*(center.£+p.£-pSrc.£)) > epsilon) {
                g.A(e, pTgt.£, pTgt.ª, (com.syvoto.ylafc.C.L.Q)null, TB.AFTER);
              }
              recordBends(e);
              e.E(p);
            }
          }
        }
      }
      if (CyActivator.guard != 0) break;
    }
  }

  private static Iterable<TA> intersectionPoints(final mA<com.syvoto.ylafc.C.L.C, lA> labelMap, final com.syvoto.ylafc.C.L.C e) {
    if (labelMap == null) return null;
    final lA elementList = labelMap.B(e);
    return elementList == null ? null : elementList.B();
  }

  private static boolean isNear(final double x0, final double y0, final double x1, final double y1) {
    return Math.abs(x0-x1) < TOLERANCE && Math.abs(y0-y1) < TOLERANCE;
  }

  /**
   * An end counts as fixed when a FIXED_FROM_SKETCH set exists and the end did not move, or a
   * FIXED_OFFSET set holds exactly this point. Null label sets mean not fixed.
   */
  private static boolean hasFixedPoint(Iterable<TA> labelSets, com.syvoto.ylafc.E.S fixedNodePoint, com.syvoto.ylafc.E.S fixedEndPoint) {
    if (labelSets == null) return false;
    final boolean isEndPointFixed = fixedNodePoint.equals(fixedEndPoint);
    for (TA labelSet : labelSets) {
      if ((labelSet.A() == QB.FIXED_FROM_SKETCH && isEndPointFixed) ||
          (labelSet.A() == QB.FIXED_OFFSET && fixedNodePoint.equals(labelSet.K()))) {
        return true;
      }
      if (CyActivator.guard != 0) break;
    }
    return false;
  }
  
  private void recordBends(com.syvoto.ylafc.C.L.C e) {
    if (pendingBends == null) {
      pendingBends = new c<Object, com.syvoto.ylafc.E.O>(com.syvoto.ylafc.E.O.class, null);
      dirtyEdges = new UB<com.syvoto.ylafc.C.L.C>();
    }
    // Each edge is recorded only once, even when both of its ends change.
    if (pendingBends.containsKey(e)) return;
    pendingBends.put(e, null);
    for (com.syvoto.ylafc.C.L.H l : com.syvoto.cytoscape.contrib.layout.internal.R()) {
      final com.syvoto.ylafc.E.F b = l.K();
      pendingBends.put(l, new com.syvoto.ylafc.E.O(b));
      if (CyActivator.guard != 0) return;
    }
    dirtyEdges.add(e);
  }

  private void applyBends() {
    if (pendingBends != null) {
      for (com.syvoto.ylafc.C.L.C e : dirtyEdges) {
        if (CyActivator.guard != 0) break;
        for (com.syvoto.ylafc.C.L.H l : com.syvoto.cytoscape.contrib.layout.internal.R()) {
          l.A((com.syvoto.ylafc.E.O) pendingBends.get(l));
          if (CyActivator.guard != 0) break;
        }
      }
    }
    // Cleared after every run so the next run starts with fresh maps.
    pendingBends = null;
    dirtyEdges = null;
  }
}
