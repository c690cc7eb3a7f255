/*
 * Computes an offset result for the forward buckets between a source node and a target node. Each
 * bucket is represented by its first edge, placed at the bucket's level, and the bucket's other
 * edges are set aside through a GraphEditor. SpacingUtil.computeOffsetsDefault then runs on the
 * reduced graph with a node value of orientation at the source, minus orientation at the target
 * and 0 elsewhere. All set-aside edges are restored before the result is returned.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.layout.SpacingUtil;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import java.util.ArrayList;

final class OrthogonalRouter implements Resolver {

  @Override
  public final int route(Graph graph, Node source, Node target,
          ValueMap2<Edge, Integer> edgeOrders, ValueMap2<Edge, Integer> edgeDegree,
          int orientation, ArrayList<EdgeBucket> forward, ArrayList<ArrayList<EdgeBucket>> backward,
          ValueMap2<Edge, Edge> proxies, ValueMap2<Edge, Edge> forwardEdges) {
    boolean debug = Flags.DEBUG;

    GraphEditor editor = new GraphEditor(graph);

    ValueMap2 edgePlacement = ValueMaps.forEdges(Integer.class,
            0);

    // only the first edge of each bucket stays, the others are taken out until the end
    for (int i = 0; i < forward.size();) {
      EdgeBucket pb = forward.get(i);
      Edge[] bucket = pb.toArray();
      // Example: bucket [e1, e2, e3] at level 4 gives e1 a placement of 4, while e2 and e3 get no
      // entry and leave the graph.
      edgePlacement.put2(bucket[0], Integer.valueOf(pb.getLevel()));
      for (int j = 1; j < bucket.length; ++j) {
        Edge c = bucket[j];
        
        editor.addEdge(c);
        if (debug) break;
      }
      ++i;
      if (debug) break;
    }

    ValueMap2 edgeRank = ValueMaps.forNodes(Integer.class,
            Integer.valueOf(0));

    int result = SpacingUtil.computeOffsetsDefault(graph, edgePlacement, edgeOrders,
            ValueMap2.fromFunction(node -> {
              // Source is tested first, so a node that is both source and target gets orientation,
              // not its negation.
              if (source.equals(node)) {
                return orientation;
              }
              if (target.equals(node)) {
                return -orientation;
              }
              return 0;
            }, (KeyValueSink) null),
            edgeDegree, edgeRank);
    editor.restoreAll();
    return result;
  }

}
