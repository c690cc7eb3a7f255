package com.syvoto.ylafc.core;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph2.ElementFlags;
import com.syvoto.ylafc.graph2.EndpointPairType;
import com.syvoto.ylafc.graph2.GraphUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds the pairs of intersecting graph items (nodes, edges, node labels, edge labels) for
 * graph2.GraphUtils.intersections. An item is not paired with the items it belongs to or that
 * belong to it (an edge and its end nodes, a label and its owner), and two edges do not count as
 * intersecting where they only meet at a shared end point.
 */
public final class Intersections {

  /** Tolerance for touching items. */
  private static final double EPSILON = 1e-08;

  private Intersections() {
  }

  /** A label together with its box, the form in which labels take part in the pairs. */
  public static final class LabelItem {
    private final Label label;
    private final Bounds bounds;

    public LabelItem(@Nonnull Label label) {
      this.label = label;
      this.bounds = label.getLayoutBox();
    }

    /** The label. */
    @Nonnull
    public Label getLabel() {
      return label;
    }

    /** The box of the label. */
    @Nonnull
    public Bounds getBounds() {
      return bounds;
    }

    /** The node or edge the label belongs to. */
    Object owner() {
      return label instanceof NodeLabel ? ((NodeLabel) label).getOwner() : label.getEdge();
    }
  }

  /**
   * The intersecting pairs among the given items (nodes, edges and labels), or among all items of
   * the graph when items is null, limited to the item kinds in types.
   */
  @Nonnull
  public static List<GraphUtils.ObjectPair> find(@Nonnull Graph graph, @Nonnull ElementFlags types,
                                                 @Nullable Iterable<Object> items) {
    boolean withNodes = (types.getValue() & ElementFlags.NODE.getValue()) != 0;
    boolean withEdges = (types.getValue() & ElementFlags.EDGE.getValue()) != 0;
    boolean withNodeLabels = (types.getValue() & ElementFlags.NODE_LABEL.getValue()) != 0;
    boolean withEdgeLabels = (types.getValue() & ElementFlags.EDGE_LABEL.getValue()) != 0;
    List<Node> nodes = new ArrayList<>();
    List<Edge> edges = new ArrayList<>();
    List<LabelItem> labels = new ArrayList<>();
    if (items == null) {
      List<Object> all = new ArrayList<>();
      for (Node node : graph.getNodes()) {
        all.add(node);
        for (NodeLabel label : node.getLabels()) {
          all.add(label);
        }
      }
      for (Edge edge : graph.getEdges()) {
        all.add(edge);
        for (Label label : edge.getLabels()) {
          all.add(label);
        }
      }
      items = all;
    }
    for (Object item : items) {
      if (item instanceof Node) {
        if (withNodes) {
          nodes.add((Node) item);
        }
      } else if (item instanceof Edge) {
        if (withEdges) {
          edges.add((Edge) item);
        }
      } else if (item instanceof NodeLabel) {
        if (withNodeLabels) {
          labels.add(new LabelItem((Label) item));
        }
      } else if (item instanceof Label) {
        if (withEdgeLabels) {
          labels.add(new LabelItem((Label) item));
        }
      }
    }

    List<GraphUtils.ObjectPair> result = new ArrayList<>();
    Rectangle[] boxes = new Rectangle[nodes.size()];
    for (int i = 0; i < boxes.length; i++) {
      boxes[i] = nodes.get(i).bounds().getBounds();
    }
    Segment[][] segments = new Segment[edges.size()][];
    for (int i = 0; i < segments.length; i++) {
      Point[] path = edges.get(i).getPath();
      segments[i] = new Segment[Math.max(0, path.length - 1)];
      for (int k = 0; k + 1 < path.length; k++) {
        segments[i][k] = new Segment(path[k], path[k + 1]);
      }
    }

    // node - node
    for (int i = 0; i < boxes.length; i++) {
      for (int j = i + 1; j < boxes.length; j++) {
        if (Rectangle.intersectsBox(boxes[i].x - EPSILON, boxes[i].y - EPSILON, boxes[i].width + 2 * EPSILON,
            boxes[i].height + 2 * EPSILON, boxes[j].x, boxes[j].y, boxes[j].width, boxes[j].height)) {
          result.add(new GraphUtils.ObjectPair(EndpointPairType.NODE_NODE, nodes.get(i), nodes.get(j)));
        }
      }
    }
    // node - edge: one pair per crossed segment
    for (int i = 0; i < boxes.length; i++) {
      Node node = nodes.get(i);
      OrientedRectangle box = new OrientedRectangle(boxes[i]);
      for (int j = 0; j < segments.length; j++) {
        Edge edge = edges.get(j);
        if (edge.source() == node || edge.target() == node) {
          continue;
        }
        for (int k = 0; k < segments[j].length; k++) {
          Segment s = segments[j][k];
          if (OrientedRectangles.intersectsSegment(box, s.getStart(), s.getEnd(), EPSILON)) {
            result.add(new GraphUtils.ObjectPair(EndpointPairType.NODE_EDGE, node, edge, s, null, k, 0));
          }
        }
      }
    }
    // edge - edge: one pair per pair of crossing segments
    for (int i = 0; i < segments.length; i++) {
      for (int j = i + 1; j < segments.length; j++) {
        for (int k = 0; k < segments[i].length; k++) {
          for (int l = 0; l < segments[j].length; l++) {
            Point p = Segment.intersection(segments[i][k], segments[j][l]);
            if (p != null && !isSharedEnd(edges.get(i), edges.get(j), p)) {
              result.add(new GraphUtils.ObjectPair(EndpointPairType.EDGE_EDGE, edges.get(i), edges.get(j),
                  segments[i][k], segments[j][l], k, l));
            }
          }
        }
      }
    }
    // label - label
    for (int i = 0; i < labels.size(); i++) {
      for (int j = i + 1; j < labels.size(); j++) {
        if (OrientedRectangles.intersects(labels.get(i).getBounds(), labels.get(j).getBounds(), EPSILON)) {
          result.add(new GraphUtils.ObjectPair(EndpointPairType.LABEL_LABEL, labels.get(i), labels.get(j)));
        }
      }
    }
    // node - label
    for (int i = 0; i < boxes.length; i++) {
      OrientedRectangle box = new OrientedRectangle(boxes[i]);
      for (LabelItem label : labels) {
        if (label.owner() != nodes.get(i) && OrientedRectangles.intersects(box, label.getBounds(), EPSILON)) {
          result.add(new GraphUtils.ObjectPair(EndpointPairType.NODE_LABEL, nodes.get(i), label));
        }
      }
    }
    // edge - label: one pair per segment that meets the label
    for (int j = 0; j < segments.length; j++) {
      for (LabelItem label : labels) {
        if (label.owner() == edges.get(j)) {
          continue;
        }
        for (int k = 0; k < segments[j].length; k++) {
          Segment s = segments[j][k];
          if (OrientedRectangles.intersectsSegment(label.getBounds(), s.getStart(), s.getEnd(), EPSILON)) {
            result.add(new GraphUtils.ObjectPair(EndpointPairType.EDGE_LABEL, edges.get(j), label, s));
          }
        }
      }
    }
    return result;
  }

  /** Whether p is the end point at a node that both edges share. */
  private static boolean isSharedEnd(Edge e1, Edge e2, Point p) {
    Point[] path1 = e1.getPath();
    Point[] path2 = e2.getPath();
    Node[] ends1 = {e1.source(), e1.target()};
    Point[] points1 = {path1[0], path1[path1.length - 1]};
    Node[] ends2 = {e2.source(), e2.target()};
    Point[] points2 = {path2[0], path2[path2.length - 1]};
    for (int a = 0; a < 2; a++) {
      for (int b = 0; b < 2; b++) {
        if (ends1[a] == ends2[b] && near(points1[a], p) && near(points2[b], p)) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean near(Point a, Point b) {
    return Math.abs(a.x - b.x) <= EPSILON && Math.abs(a.y - b.y) <= EPSILON;
  }
}
