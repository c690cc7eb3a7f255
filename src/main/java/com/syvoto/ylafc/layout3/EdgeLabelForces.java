/*
 * Turns edge labels into length constraints for a layout and later moves the labels along with
 * their edges. initialize wraps the graph's minimum and preferred edge length data so each reads
 * the larger of the stored value and a per-edge force. computeForces fills those forces by laying
 * out each labelled edge alone on a two-node copy. updateLabelPositions and placeLabels then set
 * label boxes from saved or freshly computed placements, and attachToGraph restores the original
 * length data. initialize must run first, since it creates every map the other methods use.
 */
package com.syvoto.ylafc.layout3;

import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

final class EdgeLabelForces {
  
  /**
   * Original minimum and preferred length maps read in initialize; attachToGraph puts them back,
   * and either is null when the graph had none.
   */
  private ValueMap2<Edge, Double> minimumLengths;
  private ValueMap2<Edge, Double> preferredLengths;
  /**
   * Per-edge length demanded by labels, default 0; edges skipped by computeForces keep 0, which
   * updateLabelPositions treats as nothing to move.
   */
  private ValueMap2<Edge, Double> forces;
  /**
   * Placement captured per original label in computeLabelCost and read by updateLabelPositions;
   * labels never captured map to null.
   */
  private ValueMap2<Label, LabelPlacement> labelPlacements;
  /**
   * Marks edges whose labels updateLabelPositions already moved, so placeLabels skips them.
   */
  private ValueMap2<Edge, Boolean> placedEdges;

  /**
   * Records where a label sat relative to its edge in a reference layout and replays that relation
   * on other endpoint positions.
   */
  private static final class LabelPlacement {
    
    private static final Vector2D unitRange = new Vector2D(0, 1);
    private Point labelSize = new Point();
    private Vector2D range;
    private double baseLength;

    /**
     * Stores the label center's offset from the source center (x signed, y absolute), the
     * source-to-target center distance as reference length, and the bounds' max corner as the
     * vector later rotated into the label's orientation.
     */
    final void init(Label l, Edge e) {
      Point s = e.getSource().getLayout().getCenter(),
              t = e.getTarget().getLayout().getCenter();
      Bounds b = l.getBounds();
      final Point center = OrientedRectangles.center(b);
      labelSize = new Point(center.x - s.x, Math.abs(OrientedRectangles.center(b).y - s.y));
      baseLength = Point.distance(s, t);
      range = new Vector2D(b.getMaxX(), b.getMaxY());
    }
    
    /**
     * Rebuilds the label box on the edge's current endpoint centers: the stored offset is scaled
     * along the edge by the ratio of current to reference length, shifted across the edge by the
     * stored x offset, and rotated by the edge's angle to (0, 1).
     */
    final void place(Label l, Edge e) {
      Point s = e.getSource().getLayout().getCenter(),
              t = e.getTarget().getLayout().getCenter();
      Vector2D dir = new Vector2D(t, s);
      
      double alpha = Vector2D.angle(unitRange, dir);
      Vector2D r = range.rotate(alpha);
      // For example, a reference length of 100 and a current distance of 150 give 1.5.
      double lenPercentage = dir.getLength() / baseLength;
      dir.normalize();
      
      Vector2D x = Vector2D.perpendicular(dir);
      x.normalize();
      
      LabelParameters p = l.getParameters();
      Point offsetCenter;
      // Source and centered labels cap the ratio at 1, so with labelSize.y 30 and ratio 1.5 they
      // stay 30 along the edge; shorter edges pull them in proportionally.
      if (p.isAtSource() || p.isCentered()) {
        dir.scale(labelSize.y * Math.min(1, lenPercentage));
        offsetCenter = Vector2D.offsetPoint(s, dir);
      } else if (p.isAtTarget()) {
        dir.scale(labelSize.y * lenPercentage);
        offsetCenter = Vector2D.offsetPoint(s, dir);
      } else {
        dir.scale(-(baseLength - labelSize.y) * Math.min(1, lenPercentage));
        offsetCenter = Vector2D.offsetPoint(t, dir);
      }
      x.scale(-labelSize.x);
      Point position = Vector2D.offsetPoint(offsetCenter, x);
      OrientedRectangle layout = Geometry.createOrientedRectangle(0, 0, l.getSize().width, l.getSize().height, r.getX(), r.getY());
      layout.setCenter(position);
      l.setBox(layout);
    }
  }
  
  /**
   * The wrapper maps read forces at call time, so their values rise once computeForces fills it,
   * with no second registration.
   */
  final void initialize(Graph g, double defaultLength) {
    labelPlacements = ValueMaps.withDefault(LabelPlacement.class, null);
    preferredLengths = g.getDataProvider().get(LayoutContext3.PREFERRED_LENGTH_KEY);
    minimumLengths = g.getDataProvider().get(LayoutContext3.MINIMUM_LENGTH_KEY);
    placedEdges = g.createEdgeMap(Boolean.class, false);
    forces = g.createEdgeMap(Double.class, 0d);

    ValueMap2<Edge, Double> minla = ValueMap2.fromFunction(c -> Math.max(forces.get(c), minimumLength(c)), null);
    g.getDataProvider().set(Double.class, LayoutContext3.MINIMUM_LENGTH_KEY, minla);
    // Preferred length never drops below the wrapped minimum; a minimum of 20, a force of 88 and a
    // preferred length of 50 all read as 88.
    g.getDataProvider().register(Double.class, LayoutContext3.PREFERRED_LENGTH_KEY,
        (Edge x) -> Math.max(minla.get(x), preferredLength(x, defaultLength)), null);
  }

  /**
   * A missing map or entry counts as 0, leaving the force as the only lower bound.
   */
  private double minimumLength(Edge x) {
    return minimumLengths == null || minimumLengths.get(x) == null ? 0 : minimumLengths.get(x);
  }

  /**
   * With no preferred map the layout default applies, but a map that lacks this edge yields 0, so
   * the minimum wins in the wrapper.
   */
  private double preferredLength(Edge x, double defaultLength) {
    if (preferredLengths == null) {
      return defaultLength;
    } else {
      final Double l = preferredLengths.get(x);
      return l != null ? l : 0;
    }
  }

  final void computeForces(Graph g, EdgeFilter ef, ValueMap2<Node, SizeD> boundsPadding) {
    final LayoutContext lb = createLayout();

    final ValueMap2<Node, Double> clearance = ValueMaps.fromArray(ArrayUtil.<Double>fill(new Double[g.getNodes().size()], 0.0));
    for (Node n : g.getNodes()) {
      final SizeD bounds = nodeBoundsOf(n, boundsPadding);
      clearance.put(n, clearanceAround(n, g, bounds));
    }
    for (Edge ce : g.getEdges()) {
      if (CollectionUtils2.toArray(Label.class, ce.getLabels()).length == 0) continue;
      if (ef != null && !ef.accepts(ce)) continue;
      // A cost of 120 with clearances 12 and 20 gives 88; a negative result is stored too and
      // simply loses to the minimum in the wrapped map.
      final double force = computeLabelCost(g, ce, lb) - clearance.get(ce.getSource()) - clearance.get(ce.getTarget());
      forces.put(ce, force);
    }
  }

  @Nonnull
  private static SizeD nodeBoundsOf(Node n, ValueMap2<Node, SizeD> boundsPadding) {
    // A padding entry, when present, replaces the node's layout size rather than adding to it.
    final SizeD padding = boundsPadding != null ? boundsPadding.get(n) : null;
    return padding != null ? padding : new SizeD(n.getLayout().getWidth(), n.getLayout().getHeight());
  }
  
  // lays out the edge's labels on a two-node copy and returns the resulting distance between the node centers
  private double computeLabelCost(Graph g, Edge e, LayoutContext lb) {
    Label[] ls = CollectionUtils2.toArray(Label.class, e.getLabels());
    if (ls.length == 0) return 0;

    final Graph dup = new Graph();
    final Node n1 = dup.createNode(null, null);
    // Each copy node is a square whose side is the diagonal of the original extent, as computed by
    // vectorLength.
    final double sourceRadius = vectorLength(e.getSource().getLayout().getExtent());
    final SizeD s = new SizeD(sourceRadius, sourceRadius);
    n1.getLayout().setSize(s.width, s.height);
    final Node n2 = dup.createNode(null, null);
    final double targetRadius = vectorLength(e.getTarget().getLayout().getExtent());
    final SizeD t = new SizeD(targetRadius, targetRadius);
    n2.getLayout().setSize(t.width, t.height);
    final Edge e1 = dup.createEdge(n1, n2, null, Side.AFTER, null, Side.AFTER);
    Label[] dupLabels = new Label[ls.length];
    // The copy gets a parameters map defaulting to null, so copyLabel can store each original
    // label's parameters for its duplicate.
    if (ls.length > 0) {
      dup.getDataProvider().add(LabelParameters.class, LabelParameters.PARAMETERS_KEY,
          ValueMaps.withDefault(LabelParameters.class, null));
    }
    final ValueMap2<Label, LabelParameters> labelParameters = g.getDataProvider().get(LabelParameters.PARAMETERS_KEY);
    for (int i = 0; i < ls.length; i++) {
      dupLabels[i] = copyLabel(e1, ls[i], labelParameters);
    }
    // The original graph's data provider entries are copied into the copy after the labels are set
    // up.
    dup.getDataProvider().addAll(g.getDataProvider().copy());

    lb.apply(dup);

    for (int i = 0; i < ls.length; i++) {
      // Each original label is linked to its duplicate, and its placement is captured from the
      // copy's laid-out geometry for updateLabelPositions.
      ls[i].setProxy(dupLabels[i]);
      final LabelPlacement lc = new LabelPlacement();
      lc.init(dupLabels[i], e1);
      labelPlacements.put(ls[i], lc);
    }

    return Point.distance(n1.getLayout().getCenter(), n2.getLayout().getCenter());
  }

  private static LayoutContext createLayout() {
    return new PolylineEdgeLayouter();
  }

  /**
   * Adds a duplicate with the same bounds on e and carries over the original's parameters only
   * when both the source map and the target graph's map exist.
   */
  private static Label copyLabel(Edge e, Label label, ValueMap2<Label, LabelParameters> labelParameters) {
    final Label l = e.addLabel(label.getBounds());
    LabelParameters p = labelParameters != null ? labelParameters.get(label) : null;
    ValueMap2<Label, LabelParameters> lparams = e.getGraph().getDataProvider().get(LabelParameters.PARAMETERS_KEY);
    if (p != null && lparams != null) lparams.put(l, p);
    return l;
  }

  /**
   * Diagonal length of the rectangle; 30 by 40 gives 50.
   */
  private static double vectorLength(@Nonnull Rectangle l) {
    return Math.sqrt(l.width * l.width + l.height * l.height);
  }

  /**
   * Room around a node: the smaller of half the width plus the narrower side inset and half the
   * height plus the narrower vertical inset. Width 40, height 20, insets left 5, right 3, top 2,
   * bottom 4 give min(23, 12) = 12.
   */
  private static double clearanceAround(Node n, Graph g, @Nonnull SizeD unpaddedBounds) {
    final InsetsD nodeInsets = LabelInsetsCalculator.calculate(g, n);
    return Math.min(unpaddedBounds.width * 0.5 + Math.min(nodeInsets.left, nodeInsets.right),
        unpaddedBounds.height * 0.5 + Math.min(nodeInsets.top, nodeInsets.bottom));
  }
  
  /**
   * Replays saved placements only for edges with a nonzero force, skips edges with an endpoint the
   * direction excludes, and marks the rest as placed.
   */
  final void updateLabelPositions(Graph g, Direction ef) {
    for (Edge ce : g.getEdges()) {
      if (forces.get(ce) == 0) continue;
      if (ef != null && (ef.excludes(ce.getSource()) || ef.excludes(ce.getTarget()))) continue;

      for (Label label : ce.getLabels()) {
        labelPlacements.get(label).place(label, ce);
      }
      placedEdges.put(ce, true);
    }
  }

  /**
   * Computes a fresh placement for one edge's labels and applies it at once instead of storing it,
   * on a copy whose nodes keep the real endpoint sizes rather than the diagonal squares of
   * computeLabelCost.
   */
  private void placeEdgeLabels(Edge e, Graph g, LayoutContext lb) {

    Label[] labels = CollectionUtils2.toArray(Label.class, e.getLabels());
    if (labels.length == 0) return;

    final Graph dup = new Graph();
    final Node dupSource = dup.createNode(null, null);
    final SizeD sourceSize = new SizeD(e.getSource().getLayout().getWidth(), e.getSource().getLayout().getHeight());
    dupSource.getLayout().setSize(sourceSize.width, sourceSize.height);
    final Node dupTarget = dup.createNode(null, null);
    final SizeD targetSize = new SizeD(e.getTarget().getLayout().getWidth(), e.getTarget().getLayout().getHeight());
    dupTarget.getLayout().setSize(targetSize.width, targetSize.height);
    final Edge dupEdge = dup.createEdge(dupSource, dupTarget, null, Side.AFTER, null, Side.AFTER);
    final Label[] dupLabels = new Label[labels.length];
    if (labels.length > 0) {
      dup.getDataProvider().add(LabelParameters.class, LabelParameters.PARAMETERS_KEY,
          ValueMaps.withDefault(LabelParameters.class, null));
    }
    final ValueMap2<Label, LabelParameters> labelParameters = g.getDataProvider().get(LabelParameters.PARAMETERS_KEY);
    for (int i = 0; i < labels.length; i++) {
      final Label label = labels[i];
      dupLabels[i] = copyLabel(dupEdge, label, labelParameters);
    }
    dup.getDataProvider().addAll(g.getDataProvider().copy());

    // for determining label bounds consider the insets of the nodes
    final ValueMap2<Node, InsetsD> insets = g.getDataProvider().get(LayoutDefaults.NODE_MARGIN_KEY);
    // Maps each duplicate node back to its original endpoint's insets; any other node, or a graph
    // without margins, yields null.
    dup.getDataProvider().register(InsetsD.class, LayoutDefaults.NODE_MARGIN_KEY, n -> {
      if (insets != null) {
        if (n == dupSource) return insets.get(e.getSource());
        if(n == dupTarget) return insets.get(e.getTarget());
      }
      return null;
    }, null);

    lb.apply(dup);
    dup.getDataProvider().remove(LayoutDefaults.NODE_MARGIN_KEY);

    for (int i = 0; i < labels.length; i++) {
      final LabelPlacement lc = new LabelPlacement();
      // The placement is measured on the copy and replayed on the original edge's current endpoint
      // centers.
      lc.init(dupLabels[i], dupEdge);
      lc.place(labels[i], e);
    }
  }

  /**
   * Handles accepted edges that updateLabelPositions left unplaced; ef is called for each such
   * edge, so it must not be null here.
   */
  final void placeLabels(Graph g, EdgeFilter ef) {
    LayoutContext lb = createLayout();

    for (Edge e : g.getEdges()) {
      if (!placedEdges.get(e) && ef.accepts(e)) {
        placeEdgeLabels(e, g, lb);
      }
    }
  }

  /**
   * Undoes initialize: each original length map goes back, or its key is removed when none
   * existed, and the force and placed-edge maps are released from the graph.
   */
  final void attachToGraph(Graph g) {
    if (minimumLengths != null) {
      g.getDataProvider().set(Double.class, LayoutContext3.MINIMUM_LENGTH_KEY, minimumLengths);
    } else if (g.getDataProvider().get(LayoutContext3.MINIMUM_LENGTH_KEY) != null) {
      g.getDataProvider().remove(LayoutContext3.MINIMUM_LENGTH_KEY);
    }
    g.removeMap(forces);
    g.removeMap(placedEdges);
    if (preferredLengths != null) {
      g.getDataProvider().set(Double.class, LayoutContext3.PREFERRED_LENGTH_KEY, preferredLengths);
    } else if (g.getDataProvider().get(LayoutContext3.PREFERRED_LENGTH_KEY) != null) {
      g.getDataProvider().remove(LayoutContext3.PREFERRED_LENGTH_KEY);
    }
  }
}
