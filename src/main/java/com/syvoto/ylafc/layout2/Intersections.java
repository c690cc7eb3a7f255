package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.ElementFlags;
import com.syvoto.ylafc.graph2.ElementPairs;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Finds the graph elements that intersect one another: overlapping node boxes, edge paths that
 * pass through a node box and edge paths that cross.
 */
public final class Intersections {

  private Intersections() {
  }

  /**
   * The pairs of intersecting elements of the kinds in the flags (nodes and edges) among the given
   * elements, or among all nodes and edges of the graph when <code>elements</code> is null. An
   * edge meets its own end nodes and the edges that share a node with it, too; callers that do not
   * count those filter them out.
   */
  @Nonnull
  public static List<ElementPairs.NodeAndParallel> pairsOf(@Nonnull Graph graph, @Nonnull ElementFlags flags,
      @Nullable Iterable elements) {
    boolean withNodes = (flags.getValue() & ElementFlags.NODE.getValue()) != 0;
    boolean withEdges = (flags.getValue() & ElementFlags.EDGE.getValue()) != 0;
    List<Node> nodes = new ArrayList<>();
    List<Edge> edges = new ArrayList<>();
    for (Object element : elements != null ? elements : allElements(graph)) {
      if (withNodes && element instanceof Node) {
        nodes.add((Node) element);
      } else if (withEdges && element instanceof Edge) {
        edges.add((Edge) element);
      }
    }
    Rectangle[] boxes = new Rectangle[nodes.size()];
    for (int i = 0; i < boxes.length; i++) {
      boxes[i] = nodes.get(i).getBounds().getBounds();
    }
    Point[][] paths = new Point[edges.size()][];
    for (int i = 0; i < paths.length; i++) {
      paths[i] = edges.get(i).getPath();
    }

    List<ElementPairs.NodeAndParallel> result = new ArrayList<>();
    for (int i = 0; i < boxes.length; i++) {
      for (int j = i + 1; j < boxes.length; j++) {
        if (Rectangle.intersectsBox(boxes[i].x, boxes[i].y, boxes[i].width, boxes[i].height,
            boxes[j].x, boxes[j].y, boxes[j].width, boxes[j].height)) {
          result.add(new ElementPairs.NodeAndParallel(nodes.get(i), nodes.get(j)));
        }
      }
    }
    for (int i = 0; i < boxes.length; i++) {
      for (int j = 0; j < paths.length; j++) {
        if (crosses(boxes[i], paths[j])) {
          result.add(new ElementPairs.NodeAndParallel(nodes.get(i), edges.get(j)));
        }
      }
    }
    for (int i = 0; i < paths.length; i++) {
      for (int j = i + 1; j < paths.length; j++) {
        if (crosses(paths[i], paths[j])) {
          result.add(new ElementPairs.NodeAndParallel(edges.get(i), edges.get(j)));
        }
      }
    }
    return result;
  }

  private static List<Object> allElements(Graph graph) {
    List<Object> result = new ArrayList<>();
    for (Node node : graph.getNodes()) {
      result.add(node);
    }
    for (Edge edge : graph.getEdges()) {
      result.add(edge);
    }
    return result;
  }

  private static boolean crosses(Rectangle box, Point[] path) {
    for (int k = 0; k + 1 < path.length; k++) {
      if (Segment.intersectsRectangle(box, path[k], path[k + 1])) {
        return true;
      }
    }
    return false;
  }

  private static boolean crosses(Point[] path1, Point[] path2) {
    for (int k = 0; k + 1 < path1.length; k++) {
      Segment s1 = new Segment(path1[k], path1[k + 1]);
      for (int l = 0; l + 1 < path2.length; l++) {
        if (Segment.intersection(s1, new Segment(path2[l], path2[l + 1])) != null) {
          return true;
        }
      }
    }
    return false;
  }
}
