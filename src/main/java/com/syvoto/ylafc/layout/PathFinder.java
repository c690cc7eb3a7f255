/*
 * Collects chains of nodes for compaction. buildGroups first removes, through a GraphEditor, every
 * node of degree above two and every flagged node. It then passes to the editor the edges whose
 * end labels differ and, unless processWeights reports otherwise, certain edges at degree-two
 * nodes. Each large enough remaining component is walked from a degree-one node until a node whose
 * degree is not two is reached. Each walk becomes a NodeEdgeGroups; after the editor is cleared
 * and reverseEdges has run, the edges at both ends of each path are added to it.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Collects chains of nodes that run between two nodes of degree one, after nodes of
 * higher degree and marked nodes have been removed.
 */
class PathFinder extends CompactionBase {
  /**
   * Compared both with the node count of the whole graph, as an early exit, and with the size of
   * each component; the setter accepts any value without checking.
   */
  private int minSize = 3;

  /**
   * Returns the minimum required size of a path.
   * 
   * Components with fewer nodes are skipped.
   * 
   * @see #setMinSize(int)
   */
  public final int getMinSize() {
    return this.minSize;
  }

  /**
   * Sets the minimum required size of a path.
   * 
   * @see #getMinSize()
   */
  public final void setMinSize(final int minSize) {
    this.minSize = minSize;
  }

  @Override
  List<NodeEdgeGroups> buildGroups(final Graph graph) {
    final List<NodeEdgeGroups> insertionOrderPaths = new ArrayList<>();
    // A graph with fewer nodes than the minimum cannot hold a component of that size, so the empty
    // list is returned before the editor is ever touched.
    if (graph.getNodes().size() < this.getMinSize()) {
      return insertionOrderPaths;
    }

    final ValueMap2<Node, Boolean> onPath = graph.getProperties().lookup(ClusterFactory.flagKey);

    final NodeList<Node> buffer = new NodeList<>();
    for (final Node n : graph.getNodes()) {
      // && binds tighter than ||, so a node is collected when its degree exceeds two, or when the
      // flag map exists and marks it.
      if (n.degree() > 2 || onPath != null && onPath.get2(n)) {
        buffer.add(n);
      }
      if (Intersections.abortFlag) {
        break;
      }
    }

    final GraphEditor editor = new GraphEditor(graph);
    // All collected nodes are removed together after the scan, so the degree test above is not
    // affected by earlier removals in the same loop.
    editor.removeNodes(buffer);

    // Only edges whose end labels differ go to the editor; see hasDifferentValue for how missing
    // labels count.
    final Cache<Node, Object> labelingMap = graph.getProperties().lookup(ClusterFactory.objectKey);
    if (labelingMap != null) {
      for (final Edge e : graph.getEdges()) {
        if (hasDifferentValue(e, labelingMap)) {
          editor.addEdge(e);
        }
        if (Intersections.abortFlag) {
          break;
        }
      }
    }

    final ValueMap2<Edge, Double> weightedEdges = graph.getProperties().lookup(ClusterFactory.weightKey);
    final NodeList<Edge> reversalBuffer = new NodeList<>();

    // processWeights fills reversalBuffer, which is handed to reverseEdges only after the editor
    // is cleared; the degree-two pass below runs only when the first returned flag is false.
    final boolean[] result = this.processWeights(graph, weightedEdges, reversalBuffer);
    if (!result[0]) {
      for (final Node node : graph.getNodes()) {
        if (node.degree() == 2) {
          final Buffer<Edge> buf = node.incidentEdges(null);
          final Edge firstEdge = buf.current();
          final boolean firstIsHidden = weightedEdges.get2(firstEdge) != null
              && weightedEdges.get2(firstEdge) != 0.0d;
          buf.next();
          final Edge secondEdge = buf.current();
          final boolean secondIsHidden = weightedEdges.get2(secondEdge) != null
              && weightedEdges.get2(secondEdge) != 0.0d;
          // An edge counts as hidden when its weight is non-null and non-zero; the second edge
          // goes to the editor when exactly one of the two is hidden, or when both are and the
          // node lacks exactly one incoming and one outgoing edge.
          final boolean different = firstIsHidden != secondIsHidden;
          if (different || firstIsHidden
              && (node.inDegree() != 1 || node.outDegree() != 1)) {
            editor.addEdge(secondEdge);
          }
        }
        if (Intersections.abortFlag) {
          break;
        }
      }
    }

    // A LabelIndex is built only for two or more categories; a single category means one pass over
    // the graph as it stands, and no category means no components are searched.
    List<?> labelCategories = this.distinctKeys(graph);
    LabelIndex<Object> labelIndexNodes = null;
    if (labelCategories.size() > 1) {
      labelIndexNodes = new LabelIndex<>(graph, labelingMap);
    }
    for (final Object category : labelCategories) {
      if (Intersections.abortFlag) {
        break;
      }
      if (labelIndexNodes != null) {
        labelIndexNodes.select(category);
      }
      final NodeList<Node>[] components = BiconnectedComponents.nodeComponents(
          graph, null);
      for (int i = 0, n = components.length; i < n; i++) {
        final NodeList<Node> component = components[i];
        if (component.size() >= this.getMinSize()) {
          Node start = null;
          Node end = null;
          // Only the first two degree-one nodes in iteration order are taken; in a component that
          // is a simple chain these are its two ends.
          for (final Node current : component) {
            if (current.degree() == 1) {
              if (start == null) {
                start = current;
                continue;
              }

              end = current;
              break;
            }
            if (Intersections.abortFlag) {
              break;
            }
          }
          // A component without two degree-one nodes, such as a cycle, yields no path.
          if (start != null && end != null) {
            final NodeList<Node> nodes = new NodeList<>();
            final NodeList<Edge> edges = new NodeList<>();
            Node current = start;
            nodes.add(current);

            // The walk follows degree-two nodes and stops at the first node of another degree, so
            // end is used only to prove a second end exists. Example: chain a–b–c–d gives nodes
            // [a, b, c, d] and edges [ab, bc, cd].
            Edge next = start.anyEdge();
            while (next != null) {
              edges.add(next);

              current = next.opposite(current);
              nodes.add(current);

              if (current.degree() == 2) {
                // continue over the edge that was not just traversed
                for (final Edge e : current.getEdges()) {
                  if (next != e) {
                    next = e;
                    break;
                  }
                  if (Intersections.abortFlag) {
                    break;
                  }
                }
              } else {
                next = null;
              }
              if (Intersections.abortFlag) {
                break;
              }
            }
            insertionOrderPaths.add(new NodeEdgeGroups(nodes, edges, null));
          }
        }
        if (Intersections.abortFlag) {
          break;
        }
      }
    }
    if (labelIndexNodes != null) {
      labelIndexNodes.clearAll();
    }

    // The editor is cleared only after every category has been walked, since all the degree tests
    // above run while its edits are in effect.
    editor.clear();

    reverseEdges(graph, reversalBuffer);

    for (final NodeEdgeGroups p : insertionOrderPaths) {
      // The set starts with the path's own edges and is shared by the calls for both end nodes.
      final HashSet<Edge> alreadyVisitedEdges = CollectionUtils.newHashSet(p.getInternalEdges());
      this.addIncidentEdges(p.getNodes().first(), p, alreadyVisitedEdges);
      this.addIncidentEdges(p.getNodes().last(), p, alreadyVisitedEdges);
      if (Intersections.abortFlag) {
        break;
      }
    }
    return insertionOrderPaths;
  }

  /**
   * True when exactly one end has a label, or both have unequal labels; two null labels count as
   * equal. Example: labels x and null give true, null and null give false.
   */
  private static boolean hasDifferentValue(final Edge e,
      final ValueMap2<Node, Object> labelMap) {
    if (labelMap == null) {
      return false;
    }
    final Object source = labelMap.get2(e.source());
    final Object target = labelMap.get2(e.target());
    return source == null && target != null || source != null && !source.equals(target);
  }
}
