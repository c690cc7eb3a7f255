package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph2.EdgeDirection;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helpers that split a graph into breadth-first distance layers.
 */
@Deprecated
@ApiMarker
public final class BfsLayers {

  private BfsLayers() {
    // Instantiation not allowed.
  }

  /**
   * Computes distance layers via BFS traversal.
   *
   * @param graph A graph.
   * @param roots Nodes from which to start the BFS traversal.
   * @param depths Optional layer output map (all nodes outside of a BFS layer will have values smaller zero).
   * @param dir The direction in which to traverse the graph.
   * @param maxDepth Maximum number of layers to collect; values of zero or less mean no limit.
   *
   * @return output[depth] contains the vertices at each BFS depth. The first element contains the roots.
   */
  @Nonnull
  public static NodeList<Node>[] computeLayers(@Nonnull Graph graph, @Nonnull Iterable<Node> roots, @Nullable ValueMap2<Node, Integer> depths, @Nonnull EdgeDirection dir, int maxDepth) {
    boolean abortFlag = Intersections.abortFlag;
    // Without a caller map, a temporary node map with default 0 holds the depths.
    final ValueMap2<Node, Integer> depthsMap = depths != null ? depths : ValueMaps.forNodes(Integer.class, 0);
    // BOTH is handled as two directed searches, one against and one along the edges, whose depths
    // are merged per node.
    if (dir == EdgeDirection.BOTH) {
      final ValueMap2<Node, Integer> depthsWest = ValueMaps.forNodes(Integer.class, 0);
      final ValueMap2<Node, Integer> depthsEast = ValueMaps.forNodes(Integer.class, 0);
      final NodeList<Node>[] layersWest = breadthFirstLayers(graph, roots, EdgeDirection.PREDECESSOR, depthsWest, maxDepth);
      final NodeList<Node>[] layersEast = breadthFirstLayers(graph, roots, EdgeDirection.SUCCESSOR, depthsEast, maxDepth);
      // The merged depth of a node never exceeds its depth in either direction, so it always
      // indexes into this array.
      final int N = Math.max(layersWest.length, layersEast.length);
      final NodeList<Node>[] ret = new NodeList[N];
      for (int i = 0; i < N; i++) {
        ret[i] = new NodeList<Node>();
        if (abortFlag) {
          break;
        }
      }
      // Merge the two layer values:
      for (final Node v : graph.nodes()) {
        final int dw = depthsWest.get2(v);
        final int de = depthsEast.get2(v);
        final int d;
        // A value of -1 means unreached. A node reached in one direction only keeps that depth.
        // For example, west 3 and east -1 give 3, while west 3 and east 1 give 1.
        if (dw < 0) {
          d = de;
        } else if (de < 0) {
          d = dw;
        } else {
          d = Math.min(dw, de);
        }
        depthsMap.put2(v, d);
        if (d >= 0) {
          ret[d].add(v);
        }
        if (abortFlag) {
          break;
        }
      }
      return ret;
    } else {
      return breadthFirstLayers(graph, roots, dir, depthsMap, maxDepth);
    }
  }

  /**
   * Computes the distance or BFS layers of graph.
   * 
   * @param graph Input graph.
   * @param roots Roots.
   * @param dir Direction to follow.
   * @param depths Map to store the computed depth for each node.
   * @param maxDepth Maximum number of layers to collect; values of zero or less mean no limit.
   * 
   * @return First element of array is the bfs layer of the roots.
   */
  @Nonnull
  private static NodeList<Node>[] breadthFirstLayers(@Nonnull final Graph graph, @Nonnull final Iterable<Node> roots,
                                                     @Nonnull final EdgeDirection dir, @Nonnull ValueMap2<Node, Integer> depths,
                                                     int maxDepth) {
    boolean abortFlag = Intersections.abortFlag;
    // This holds the finished layers in order. Index 0 is the roots.
    final NodeList<NodeList<Node>> layers = new NodeList<NodeList<Node>>();
    // An empty graph gives an empty array and leaves the depths map untouched.
    if (graph.isEmpty()) {
      return new NodeList[0];
    }
    NodeList<Node> nextLayer = new NodeList<Node>();
    int depth = 0;
    for (final Node v : graph.nodes()) {
      // Every node starts at -1, marking it unreached, before the roots are set to 0. A root
      // listed twice appears twice in layer 0.
      depths.put2(v, -1);
      if (abortFlag) {
        break;
      }
    }
    for (final Node r : roots) {
      depths.put2(r, depth);
      nextLayer.append(r);
      if (abortFlag) {
        break;
      }
    }
    // Each pass closes the current layer and collects its unreached neighbours as the next layer.
    // The loop ends when no new node is found.
    while (nextLayer.size != 0) {
      final NodeList<Node> layer = nextLayer;
      layers.append(layer);
      nextLayer = new NodeList<Node>();
      // depth counts the layers collected so far. For example, maxDepth 2 keeps layers 0 and 1,
      // and deeper nodes stay at -1.
      depth++;
      // Stop as soon as maxDepth layers have been collected.
      if (maxDepth > 0 && depth == maxDepth) {
        break;
      }
      for (final Node v : layer) {
        for (final Node w : dir == EdgeDirection.PREDECESSOR ? v.predecessors() : dir == EdgeDirection.SUCCESSOR ? v.successors() : v.neighbors()) {
          // Testing for -1 means each node is assigned on first reach, which is its smallest hop
          // count from any root.
          if (depths.get2(w) == -1) {
            depths.put2(w, depth);
            nextLayer.append(w);
          }
          if (abortFlag) {
            break;
          }
        }
        if (abortFlag) {
          break;
        }
      }
    }
    return CollectionUtils2.toArray(NodeList.class, layers);
  }
}
