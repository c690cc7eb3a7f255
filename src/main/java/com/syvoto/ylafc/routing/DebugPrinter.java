package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DebugLog;

/**
 * Writes an embedding to the debug log: the cyclic order of the out-edges around each node and
 * the faces with their darts.
 */
final class DebugPrinter {

  final void print(LayoutContext context) {
    for (Node node : context.getGraph().nodes()) {
      StringBuilder line = new StringBuilder("node ").append(node.index()).append(':');
      for (Edge edge : node.outEdges()) {
        line.append(' ').append(edge.source().index()).append("->").append(edge.target().index());
      }
      DebugLog.log(line.toString());
    }
    int index = 0;
    for (EdgeList face : context.getEdgeLists()) {
      StringBuilder line = new StringBuilder("face ").append(index++).append(':');
      for (Edge edge : face.getEdges()) {
        line.append(' ').append(edge.source().index()).append("->").append(edge.target().index());
      }
      DebugLog.log(line.toString());
    }
  }
}
