/*
 * Places the labels of edges at one node next to that node and registers each placed label as a
 * polygon on a RouteObstacle. placeLabels is the entry point: it reads the edge-slot data map,
 * handles the labels of the edge stored in this node's NodeInfo, and then the labels of incoming
 * and outgoing edges. Each pass collects candidate labels, each with an anchor point, and hands
 * them to arrangeLabels, which sorts them, stacks them vertically, shifts them, registers them and
 * finally makes their locations relative to the node's bounds. placeNodeLabels and
 * applyLabelTransform feed node-label bounds and label insets into the obstacle. The static
 * Config.state is read throughout and selects alternative branches.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

final class LabelPlacer2 {
  
  private final com.syvoto.ylafc.graph.Node node;
  private final com.syvoto.ylafc.graph.Graph layout;
  /**
   * A non-null entry for this node is what hasLabels tests; its edge supplies the labels that
   * placeSourceLabels anchors at the node center.
   */
  private final ValueMap2<com.syvoto.ylafc.graph.Node, Config.NodeInfo> nodeLayouts;
  /**
   * canPlaceLabel reads the flag of an edge's entry here to decide whether source-only labels may
   * be placed at that edge's source end.
   */
  private final ValueMap2<com.syvoto.ylafc.graph.Edge, Config.EdgeInfo> edgeLayouts;
  
  LabelPlacer2(final com.syvoto.ylafc.graph.Node node, final com.syvoto.ylafc.graph.Graph layout, final ValueMap2<com.syvoto.ylafc.graph.Node, Config.NodeInfo> nodeLayouts, final ValueMap2<com.syvoto.ylafc.graph.Edge, Config.EdgeInfo> edgeLayouts) {
    
    this.node = node;
    this.layout = layout;
    this.nodeLayouts = nodeLayouts;
    this.edgeLayouts = edgeLayouts;
  }
  
  /**
   * Returns at once when the graph has no edge-slot map or the node reports no labels. When the
   * node has a NodeInfo and Config.state is 0, only its source labels are placed and the in/out
   * passes are skipped. The anchor lists are only consulted for nodes with distributed ports.
   */
  final void placeLabels(final RouteObstacle obstacle, final RoutingContext config, final List<RouteObstacle.PortAnchor> inAnchors, final List<RouteObstacle.PortAnchor> outAnchors) {
    final ValueMap2<com.syvoto.ylafc.graph.Edge, ChildNode[]> labels;
    // Unchecked cast: the map is expected to give, for each edge, the array of its label nodes.
    labels = (ValueMap2<com.syvoto.ylafc.graph.Edge, ChildNode[]>)this.layout.getDataMaps().getMap(EdgeStyleKeys.EDGE_SLOTS_KEY);
    if (labels == null || this.node.getLabelCount() == 0) {
      return;
    }
    if (this.hasLabels()) {
      this.placeSourceLabels(obstacle, labels, config);
      if (Config.state == 0) {
        return;
      }
    }
    if (this.node.getInLabelCount() > 0) {
      this.placeEdgeLabels(obstacle, labels, inAnchors, outAnchors, config, true);
    }
    if (this.node.getOutLabelCount() > 0) {
      this.placeEdgeLabels(obstacle, labels, inAnchors, outAnchors, config, false);
    }
  }
  
  private boolean hasLabels() {
    return this.nodeLayouts.get2(this.node) != null;
  }
  
  /**
   * Applies the label model in direction DOWN to each label of the edge recorded in the node's
   * NodeInfo. It keeps labels that allow the source position and have positive width and height,
   * anchors each of them at the node's center, and arranges them with AT_CENTER.
   */
  private void placeSourceLabels(final RouteObstacle obstacle, final ValueMap2<com.syvoto.ylafc.graph.Edge, ChildNode[]> labels, final RoutingContext config) {
    final int state = Config.state;
    final com.syvoto.ylafc.graph.Edge edge = this.nodeLayouts.get2(this.node).getEdge();
    final Map<ChildNode, Point> pointMap = new DefaultHashMap<>(Point.class, new Point());
    final List<ChildNode> candidates = new ArrayList<>();
    final ChildNode[] nodeLabels = labels.get2(edge);
    boolean placeholder;
    collect: {
      if (nodeLabels != null) {
        for (final ChildNode nodeLabel : nodeLabels) {
          final OrientedRectangle rect = nodeLabel.getRectangle();
          config.getLabelModel().apply(this.layout, nodeLabel, Direction3.DOWN);
          placeholder = nodeLabel.getParameters().allowsSource();
          if (state != 0) {
            break collect;
          }
          if (placeholder && rect.getWidth() > 0.0 && rect.getHeight() > 0.0) {
            candidates.add(nodeLabel);
            pointMap.put(nodeLabel, this.node.getBoundsRect().getCenter());
          }
        }
      }
      // placeholder is reused here as the "no candidates" flag, so arrangeLabels runs only when at
      // least one label qualified.
      placeholder = candidates.isEmpty();
    }
    if (!placeholder) {
      this.arrangeLabels(obstacle, candidates, pointMap, PortAlignment.AT_CENTER, config);
    }
  }
  
  /**
   * Uses one of two strategies. With distributed ports, a non-null anchor list and more than one
   * label on that side, labels are anchored beside each port anchor. Otherwise each in-edge or
   * out-edge anchors its labels at its own port position. All candidates are then arranged with
   * AT_TARGET or AT_SOURCE alignment.
   */
  private void placeEdgeLabels(final RouteObstacle obstacle, final ValueMap2<com.syvoto.ylafc.graph.Edge, ChildNode[]> labels, final List<RouteObstacle.PortAnchor> inAnchors, final List<RouteObstacle.PortAnchor> outAnchors, final RoutingContext config, final boolean atTarget) {
    final int state = Config.state;
    final Map<ChildNode, Point> pointMap = new DefaultHashMap<>(Point.class, new Point());
    final List<ChildNode> candidates = new ArrayList<>();
    final List<RouteObstacle.PortAnchor> anchors = atTarget ? inAnchors : outAnchors;
    // This is a label count, not an edge count, so a side with a single label always takes the
    // per-edge path.
    final double size = atTarget ? (double)this.node.getInLabelCount() : this.node.getOutLabelCount();
    boolean placeholder;
    arrange: {
      edges: {
        if (config.hasDistributedPorts(this.node) && anchors != null && size > 1.0) {
          // labels are placed next to the port anchors of the edges
          final ValueMap2 layouts = config.getNodeInfos();
          final Iterator<RouteObstacle.PortAnchor> anchorIterator = anchors.iterator();
          anchorLoop:
          while (true) {
            boolean proceed = anchorIterator.hasNext();
            step:
            while (true) {
              if (proceed) {
                final RouteObstacle.PortAnchor anchor = anchorIterator.next();
                com.syvoto.ylafc.graph.Edge edge = anchor.getNode();
                placeholder = atTarget;
                if (state != 0) {
                  break arrange;
                }
                // If the opposite end node has a NodeInfo, its recorded edge replaces the anchor's
                // edge as the source of labels.
                final com.syvoto.ylafc.graph.Node endNode = placeholder ? edge.getSourceNode() : edge.getTargetNode();
                if (layouts.get2(endNode) != null) {
                  edge = ((Config.NodeInfo)layouts.get2(endNode)).getEdge();
                }
                final ChildNode[] nodeLabels = labels.get2(edge);
                if (nodeLabels != null) {
                  for (int i = 0; i < nodeLabels.length; i++) {
                    final ChildNode nodeLabel = nodeLabels[i];
                    final OrientedRectangle rect = nodeLabel.getRectangle();
                    config.getLabelModel().apply(this.layout, nodeLabel, Direction3.DOWN);
                    proceed = this.canPlaceLabel(rect, nodeLabel.getParameters(), edge, atTarget);
                    if (state != 0) {
                      continue step;
                    }
                    if (proceed) {
                      candidates.add(nodeLabel);
                      final Point edgePoint = this.boundsOf(edge, atTarget);
                      final Point anchorPoint = anchor.toPoint();
                      final SegmentLengths lengths = config.getEdgeStyle(edge);
                      final double minLength = atTarget ? lengths.getMinLastSegmentLength() : lengths.getMinFirstSegmentLength();
                      final com.syvoto.ylafc.graph.BoundsRect bounds = this.node.getBoundsRect();
                      // The anchor point is pushed outward, away from the node. For example, with
                      // node x = 100, minLength = 20 and anchor x = 90, a port to the right gives
                      // min(80, 90) = 80. A port to the left gives at least the node's right side
                      // plus minLength. Equal x keeps the anchor point.
                      if (edgePoint.x > anchorPoint.x) {
                        pointMap.put(nodeLabel, new Point(Math.min(bounds.getX() - minLength, anchorPoint.x), anchorPoint.y));
                        if (state == 0) {
                          continue;
                        }
                      }
                      if (edgePoint.x < anchorPoint.x) {
                        pointMap.put(nodeLabel, new Point(Math.max(bounds.getX() + bounds.getWidth() + minLength, anchorPoint.x), anchorPoint.y));
                        if (state != 0) {
                          pointMap.put(nodeLabel, anchorPoint);
                        }
                      }
                      else {
                        pointMap.put(nodeLabel, anchorPoint);
                      }
                    }
                  }
                }
                // With Config.state 0 this leaves the inner loop after one anchor, and the outer
                // loop re-reads hasNext for the next one.
                if (state == 0) {
                  break;
                }
              }
              if (state != 0) {
                break anchorLoop;
              }
              // Reached when the anchors are exhausted; it skips the per-edge loop so the same
              // labels are not collected twice.
              break edges;
            }
          }
        }
        final Iterator<com.syvoto.ylafc.graph.Edge> edgeIterator = this.chooseCandidates(atTarget).iterator();
        edgeLoop:
        while (true) {
          boolean proceed = edgeIterator.hasNext();
          edgeStep:
          while (proceed) {
            final com.syvoto.ylafc.graph.Edge edge = edgeIterator.next();
            final ChildNode[] nodeLabels = labels.get2(edge);
            if (state != 0) {
              return;
            }
            if (nodeLabels != null) {
              for (int i = 0; i < nodeLabels.length; i++) {
                final ChildNode nodeLabel = nodeLabels[i];
                final OrientedRectangle rect = nodeLabel.getRectangle();
                config.getLabelModel().apply(this.layout, nodeLabel, Direction3.DOWN);
                proceed = this.canPlaceLabel(rect, nodeLabel.getParameters(), edge, atTarget);
                if (state != 0) {
                  continue edgeStep;
                }
                if (proceed) {
                  candidates.add(nodeLabel);
                  // The anchor is the edge's target port position when handling incoming edges and
                  // its source port position otherwise.
                  pointMap.put(nodeLabel, this.boundsOf(edge, atTarget));
                }
              }
            }
            if (state != 0) {
              break;
            }
            // Restarts the outer loop so that proceed is re-read from hasNext, because
            // canPlaceLabel overwrote it inside the label loop.
            continue edgeLoop;
          }
          break;
        }
      }
      placeholder = candidates.isEmpty();
    }
    if (!placeholder) {
      this.arrangeLabels(obstacle, candidates, pointMap, atTarget ? PortAlignment.AT_TARGET : PortAlignment.AT_SOURCE, config);
    }
  }
  
  /**
   * Labels with zero width or height are never placed. At the target end only allowsTarget counts.
   * At the source end, allowsAnywhere suffices; otherwise allowsSource is accepted only if the
   * edge is not flagged.
   */
  private boolean canPlaceLabel(final OrientedRectangle rect, final LabelParameters parameters, final com.syvoto.ylafc.graph.Edge edge, final boolean atTarget) {
    if (rect.getWidth() > 0.0 && rect.getHeight() > 0.0) {
      if (atTarget) {
        return parameters.allowsTarget();
      }
      final Config.EdgeInfo edgeFlags = this.edgeLayouts.get2(edge);
      // instanceof is false for null, so an edge without an EdgeInfo counts as unflagged.
      final boolean unflagged = !(edgeFlags instanceof Config.EdgeInfo && edgeFlags.isFlagged());
      return parameters.allowsAnywhere() || unflagged && parameters.allowsSource();
    }
    return false;
  }
  
  private TypedIterable<com.syvoto.ylafc.graph.Edge> chooseCandidates(final boolean atTarget) {
    return atTarget ? this.node.getInEdges() : this.node.getOutEdges();
  }
  
  @Nonnull
  private Point boundsOf(final com.syvoto.ylafc.graph.Edge edge, final boolean atTarget) {
    return atTarget ? edge.getTargetPosition() : edge.getSourcePosition();
  }
  
  /**
   * Sorts the labels, places each one horizontally around its anchor x, and moves it vertically by
   * an offset derived from the running interval and minDistance, then widens the interval to
   * include it. The running low/high extent feeds the centering shift for AT_CENTER.
   */
  private void arrangeLabels(final RouteObstacle obstacle, final List<ChildNode> labels, final Map<ChildNode, Point> pointMap, @Nonnull final PortAlignment alignment, final RoutingContext config) {
    final int state = Config.state;
    final com.syvoto.ylafc.graph.BoundsRect bounds = this.node.getBoundsRect();
    final Direction3 labelPlacement = Direction3.DOWN;
    // within a group order by leading/centered, otherwise by target/source preference
    Collections.sort(labels, (o1, o2) -> {
      final LabelParameters lp1 = o1.getParameters();
      final LabelParameters lp2 = o2.getParameters();
      int rank1;
      int rank2;
      if (lp1.getGroup().equals(lp2.getGroup())) {
        // Ranks within one group: on-edge labels (-1) come before centered ones (0), which come
        // before the rest (1). Across groups, target-allowing labels (1) come after
        // source-allowing ones (0).
        rank1 = lp1.isOnEdgeAllowed() ? -1 : lp1.isCentered() ? 0 : 1;
        rank2 = lp2.isOnEdgeAllowed() ? -1 : lp2.isCentered() ? 0 : 1;
        if (Config.state != 0) {
          rank1 = lp1.allowsTarget() ? 1 : lp1.allowsSource() ? 0 : -1;
          rank2 = lp2.allowsTarget() ? 1 : lp2.allowsSource() ? 0 : -1;
        }
      }
      else {
        rank1 = lp1.allowsTarget() ? 1 : lp1.allowsSource() ? 0 : -1;
        rank2 = lp2.allowsTarget() ? 1 : lp2.allowsSource() ? 0 : -1;
      }
      return Comparators.compareInts(rank1, rank2);
    });
    // Source and center alignments start stacking from obstacle.getMaxX(); target alignment starts
    // from obstacle.getMinX().
    final boolean fromMax = alignment == PortAlignment.AT_SOURCE || alignment == PortAlignment.AT_CENTER;
    double low = Double.MAX_VALUE;
    double high = -1.7976931348623157E308;
    Interval interval;
    init: {
      if (fromMax) {
        interval = new Interval(-1.7976931348623157E308, Double.MAX_VALUE, obstacle.getMaxX());
        low = obstacle.getMaxX();
        if (state == 0) {
          break init;
        }
      }
      interval = new Interval(-1.7976931348623157E308, Double.MAX_VALUE, obstacle.getMinX());
      high = obstacle.getMinX();
    }
    final double minDistance = config.getMinDistance();
    LabelParameters previous = null;
    final Iterator<ChildNode> iterator = labels.iterator();
    double shift;
    while (true) {
      skip: {
        if (iterator.hasNext()) {
          final ChildNode label = iterator.next();
          final double x = pointMap.get(label).x;
          final LabelParameters parameters = label.getParameters();
          if (state != 0) {
            break skip;
          }
          // a new group starts from the current extent of the previous ones
          if (previous != null && !previous.getGroup().equals(parameters.getGroup())) {
            if (fromMax) {
              interval.reset(-1.7976931348623157E308, Double.MAX_VALUE, interval.getMax());
              if (state != 0) {
                interval.reset(-1.7976931348623157E308, Double.MAX_VALUE, interval.getMin());
              }
            }
            else {
              interval.reset(-1.7976931348623157E308, Double.MAX_VALUE, interval.getMin());
            }
          }
          // Negative gaps are clamped to 0.
          final double gap = Math.max(0.0, parameters.getGap());
          final LabelPosition side = this.sideOf(label, labelPlacement);
          final double width = label.getWidth();
          place: {
            // For example, with x = 200, width = 40 and gap = 5: LEFT puts the label at 155, RIGHT
            // at 205, and any other side centers it at 180.
            if (side == LabelPosition.LEFT) {
              label.setLocation(x - width - gap, label.getY());
              if (state == 0) {
                break place;
              }
            }
            if (side == LabelPosition.RIGHT) {
              label.setLocation(x + gap, label.getY());
              if (state != 0) {
                label.setLocation(x - width * 0.5, label.getY());
              }
            }
            else {
              label.setLocation(x - width * 0.5, label.getY());
            }
          }
          final OrientedRectangle rect = label.getRectangle();
          double offset;
          if (fromMax) {
            offset = -interval.distanceTo(com.syvoto.ylafc.labeling.BoundsCalculator.computeTop(rect)) + minDistance;
            if (state != 0) {
              offset = com.syvoto.ylafc.labeling.BoundsCalculator.computeRight(rect).distanceTo(interval) - minDistance;
            }
          }
          else {
            offset = com.syvoto.ylafc.labeling.BoundsCalculator.computeRight(rect).distanceTo(interval) - minDistance;
          }
          // Only y changes; the horizontal placement above is kept.
          label.setLocation(label.getX(), label.getY() + offset);
          if (fromMax) {
            interval.includeMax(com.syvoto.ylafc.labeling.BoundsCalculator.computeRight(rect));
            high = interval.getMax();
            if (state != 0) {
              interval.includeMin(com.syvoto.ylafc.labeling.BoundsCalculator.computeTop(rect));
              low = interval.getMin();
            }
          }
          else {
            interval.includeMin(com.syvoto.ylafc.labeling.BoundsCalculator.computeTop(rect));
            low = interval.getMin();
          }
          previous = parameters;
          if (state == 0) {
            continue;
          }
        }
        if (alignment == PortAlignment.AT_CENTER) {
          // Centers the stacked extent on the node. For example, low = 100, high = 160 and centerY
          // = 150 give a shift of 150 - 130 = 20. Other alignments fall through to a shift of 0.
          shift = this.node.getBoundsRect().getCenterY() - (high + low) * 0.5;
          break;
        }
      }
      shift = 0.0;
      break;
    }
    // move the labels, register them as obstacles and make them relative to the node
    for (final ChildNode nodeLabel : labels) {
      nodeLabel.setLocation(nodeLabel.getX(), nodeLabel.getY() + shift);
      // Registration happens before the node offset is subtracted, so the obstacle receives
      // absolute coordinates. The offset uses bounds captured at the start of the method.
      obstacle.addPolygon(nodeLabel.getRectangle());
      nodeLabel.setLocation(nodeLabel.getX() - bounds.getX(), nodeLabel.getY() - bounds.getY());
      if (state != 0) {
        break;
      }
    }
  }
  
  @Nonnull
  private LabelPosition sideOf(final ChildNode label, @Nonnull final Direction3 direction) {
    final LabelParameters parameters = label.getParameters();
    if (!parameters.isOnEdgeAllowed()) {
      final boolean horizontal = direction == Direction3.LEFT || direction == Direction3.RIGHT;
      final boolean vertical = direction == Direction3.UP || direction == Direction3.DOWN;
      if (parameters.isSideFixed() && direction == Direction3.UP && parameters.isCentered()
          || parameters.isSideFixed() && direction == Direction3.DOWN && parameters.isRightOfEdgeAllowed()
          || parameters.isFlexible() && vertical && parameters.isCentered()
          || parameters.isAttached() && vertical && parameters.isCentered()) {
        return LabelPosition.LEFT;
      }
      if (parameters.isSideFixed() && direction == Direction3.UP && parameters.isRightOfEdgeAllowed()
          || parameters.isSideFixed() && direction == Direction3.DOWN && parameters.isCentered()
          || parameters.isFlexible() && vertical && parameters.isRightOfEdgeAllowed()
          || parameters.isAttached() && vertical && parameters.isRightOfEdgeAllowed()) {
        return LabelPosition.RIGHT;
      }
      if (parameters.isSideFixed() && direction == Direction3.LEFT && parameters.isRightOfEdgeAllowed()
          || parameters.isSideFixed() && direction == Direction3.RIGHT && parameters.isCentered()
          || parameters.isFlexible() && horizontal && parameters.isCentered()
          || parameters.isAttached() && horizontal && parameters.isRightOfEdgeAllowed()) {
        return LabelPosition.ABOVE;
      }
      if (parameters.isSideFixed() && direction == Direction3.LEFT && parameters.isCentered()
          || parameters.isSideFixed() && direction == Direction3.RIGHT && parameters.isRightOfEdgeAllowed()
          || parameters.isFlexible() && horizontal && parameters.isRightOfEdgeAllowed()
          || parameters.isAttached() && horizontal && parameters.isCentered()) {
        return LabelPosition.BELOW;
      }
    }
    return LabelPosition.ON_EDGE;
  }
  
  /**
   * Treats each node label's rectangle as relative to the node's center and passes it, translated
   * to absolute coordinates, to setSideBounds. It does nothing when the node-slot map or this
   * node's entry is missing. For example, center (50, 30) and a label at (-10, -5) give (40, 25).
   */
  final void placeNodeLabels(final RouteObstacle obstacle) {
    final int state = Config.state;
    final com.syvoto.ylafc.graph.BoundsRect boundsRect = this.node.getBoundsRect();
    final ValueMap2 labels = this.layout.getDataMaps().getMap(EdgeStyleKeys.NODE_SLOTS_KEY);
    if (labels == null) {
      return;
    }
    final ChildNode[] nodeLabels = (ChildNode[])labels.get2(this.node);
    if (nodeLabels == null) {
      return;
    }
    final double centerX = boundsRect.getX() + boundsRect.getWidth() / 2.0;
    final double centerY = boundsRect.getY() + boundsRect.getHeight() / 2.0;
    for (final ChildNode nodeLabel : nodeLabels) {
      final com.syvoto.ylafc.geometry.Rectangle rect = nodeLabel.getRectangle().toRectangle();
      obstacle.setSideBounds(rect.x + centerX, rect.y + centerY, rect.width, rect.height);
      if (state != 0) {
        break;
      }
    }
  }
  
  /** Same as {@link #applyLabelTransform(RouteObstacle)}. */
  final void applyCompact(final RouteObstacle obstacle) {
    applyLabelTransform(obstacle);
  }

  /** Same as {@link #placeNodeLabels(RouteObstacle)}. */
  final void addLabels(final RouteObstacle obstacle) {
    placeNodeLabels(obstacle);
  }

  /**
   * The obstacle's bounding box becomes the node's bounds shrunk by the insets that
   * LabelInsetsCalculator computes for this node.
   */
  final void applyLabelTransform(final RouteObstacle obstacle) {
    final InsetsD insets = LabelInsetsCalculator.computeInsets(this.layout, this.node);
    obstacle.setBoundingBox(this.node.getBoundsRect().getBounds().shrink(insets));
  }
}
