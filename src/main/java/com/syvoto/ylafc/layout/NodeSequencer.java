/*
 * Splits a graph into groups of nodes, each of at least a minimum size, and returns them as
 * NodeEdgeGroups. buildGroups checks the size, prepares per-node labels and edge weights, and then
 * runs one pass per distinct key. In each pass the whole graph becomes a single group when every
 * node's degree equals its label and the graph is connected. Otherwise, nodes with a differing
 * degree are tied to two temporary nodes, and collectSplitGroups picks either connected components
 * or the tree-peeling search in collectComponentGroups. The temporary nodes are removed and
 * reverseEdges runs before the next pass starts.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph2.NodeEdgeGroups;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class NodeSequencer extends CompactionBase {
  /**
   * Smallest group size that gets reported; buildGroups also gives up on graphs with fewer than
   * minSize nodes or fewer than minSize - 1 edges, so the default of 3 needs at least 3 nodes and
   * 2 edges.
   */
  private int minSize = 3;

  public final int getMinSize() {
    return minSize;
  }

  public final void setMinSize( int i ) {
    minSize = i;
  }

  @Override
  List<NodeEdgeGroups> buildGroups( Graph graph ) {
    boolean abortFlag = Intersections.abortFlag;
    ArrayList arrayList = new ArrayList();
    if ( graph.nodes().size() < getMinSize() || graph.edges().size() < getMinSize() - 1 ) {
      return arrayList;
    }
    // Every node starts with label 0 until fillValues writes it; each pass compares these labels
    // with node degrees, and the map is disposed at the end.
    Cache labels = graph.createNodeMap( Integer.class, Integer.valueOf( 0 ) );
    fillValues( graph, labels );
    GraphEditor graphEditor = new GraphEditor( graph );
    forEachFlagged( graph, graphEditor );
    ValueMap2 weights = graph.getDataRegistry().getDataMap( ClusterFactory.weightKey );
    // With more than one key, a LabelIndex is built once, activated for each key before that key's
    // pass, and cleared after the last pass.
    List keys = distinctKeys( graph );
    LabelIndex labelIndex = null;
    if ( keys.size() > 1 ) {
      Cache objects = graph.getDataRegistry().getDataMap( ClusterFactory.objectKey );
      labelIndex = new LabelIndex( graph, objects );
    }
    for ( Iterator iterator = keys.iterator();
          !abortFlag && iterator.hasNext(); ) {
      Object key = iterator.next();
      if ( labelIndex != null ) {
        labelIndex.activate( key );
      }
      NodeList reversedEdges = new NodeList();
      // processWeights returns two flags, ignore-direction and skip-directed, which steer both the
      // connectivity test and the grouping; the edges it collects are handed to reverseEdges at
      // the end of the same pass.
      boolean[] flags = processWeights( graph, weights, reversedEdges );
      boolean ignoreDirection = flags[0];
      boolean skipDirected = flags[1];
      // The shortcut yields exactly one group holding every node of the graph.
      if ( allMatchLabel( graph.nodes(), labels ) && isSplitAllowed( graph, flags ) ) {
        arrayList.add( new NodeEdgeGroups( CollectionUtils2.collect( Node.class, graph.nodes() ) ) );
      } else {
        NodeList<Node> addedNodes = new NodeList<Node>();
        Node hub = null;
        Node secondHub = null;
        // nodes whose degree differs from their label get linked to a pair of temporary nodes
        Iterator nodeIterator = graph.nodes().iterator();
        while ( !abortFlag && nodeIterator.hasNext() ) {
          Node node = (Node) nodeIterator.next();
          int degree = node.degree();
          if ( degree != ( (Integer) labels.get( node ) ).intValue() ) {
            // The two temporary nodes are created at most once per pass and joined by an edge;
            // each mismatched node gets an edge to both, so its degree rises by two, it can never
            // be a degree-one leaf in collectComponentGroups, and any component search puts all
            // mismatched nodes into one component through the pair.
            if ( hub == null ) {
              hub = graph.createNode( (Node) null, (Rectangle) null );
              addedNodes.add( hub );
              secondHub = graph.createNode( (Node) null, (Rectangle) null );
              addedNodes.add( secondHub );
              graph.createEdge( hub, secondHub, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
            }
            graph.createEdge( node, hub, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
            graph.createEdge( node, secondHub, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
          }
        }
        if ( !abortFlag ) {
          // Groups are computed while the temporary nodes are still in the graph; only afterwards
          // are they removed again.
          ListUtils.addAllIfNotEmpty( arrayList, NodeSequencer.collectSplitGroups( graph, weights, ignoreDirection, skipDirected, getMinSize() ) );
          Iterator addedIterator = addedNodes.iterator();
          while ( !abortFlag && addedIterator.hasNext() ) {
            graph.removeNode( (Node) addedIterator.next() );
          }
        }
      }
      if ( abortFlag ) break;
      // reverseEdges runs only after the temporary nodes are gone and is skipped when the abort
      // flag ends the loop.
      reverseEdges( graph, reversedEdges );
    }
    if ( labelIndex != null ) {
      labelIndex.clearAll();
    }
    // Cleanup happens once after all passes, in the order label index, editor, then label map.
    graphEditor.clear();
    graph.disposeNodeMap( labels );
    return arrayList;
  }

  /**
   * Returns false at the first node whose degree differs from its label and true otherwise,
   * including for a graph with no nodes.
   */
  private static boolean allMatchLabel( TypedIterable<Node> nodes, ValueMap2<Node, Integer> labels ) {
    boolean abortFlag = Intersections.abortFlag;
    for ( Node node : nodes ) {
      int label = labels.get( node ).intValue();
      if ( abortFlag ) return ( label & 1 ) != 0;
      if ( label != node.degree() ) {
        return false;
      }
      if ( !abortFlag ) continue;
      break;
    }
    return ( 1 & 1 ) != 0;
  }

  /**
   * With ignore-direction set, the result is undirected connectivity; otherwise it is directed
   * connectivity unless skip-directed is also set, in which case the answer is false and
   * buildGroups never takes the one-group shortcut.
   */
  private static boolean isSplitAllowed( Graph graph, boolean[] flags ) {
    boolean ignoreDirection = flags[0];
    boolean skipDirected = flags[1];
    boolean allowed = false;
    if ( ignoreDirection ) {
      allowed = GraphUtil.isConnected( graph, false );
      if ( !Intersections.abortFlag ) return allowed;
    }
    if ( !skipDirected ) {
      allowed = GraphUtil.isConnected( graph, true );
    }
    return allowed;
  }

  /**
   * Unless direction is respected and skip-directed is set, the result is the components
   * (undirected when ignoreDirection, directed otherwise) that have at least minSize nodes; in the
   * remaining case the tree-peeling search of collectComponentGroups is used instead.
   */
  private static List<NodeEdgeGroups> collectSplitGroups( Graph graph, ValueMap2<Edge, Double> weights, boolean ignoreDirection, boolean skipDirected, int minSize ) {
    boolean abortFlag = Intersections.abortFlag;
    ArrayList arrayList = new ArrayList();
    if ( ignoreDirection || !ignoreDirection && !skipDirected ) {
      for ( NodeList nodeList : GraphUtil.components( graph, !ignoreDirection ) ) {
        if ( !abortFlag ) {
          if ( nodeList.size() < minSize ) continue;
          arrayList.add( new NodeEdgeGroups( nodeList ) );
          continue;
        }
        return arrayList;
      }
      if ( !abortFlag ) return arrayList;
    }
    ListUtils.addAllIfNotEmpty( arrayList, NodeSequencer.collectComponentGroups( graph, weights, minSize ) );
    return arrayList;
  }

  /**
   * A missing weight counts as 0.0, so edges without an entry are treated like zero-weight edges.
   */
  private static boolean isZeroValued( Edge edge, ValueMap2<Edge, Double> weights ) {
    double d = 0.0;
    Double value = weights.get( edge );
    if ( value != null ) {
      d = value;
    }
    return d == 0.0;
  }

  /**
   * Peels tree-shaped branches off the graph in two stages, first along weighted edges followed in
   * their direction, then along zero-weight edges in either direction, and reports each branch
   * root with its collected nodes once the total reaches minSize. The arrays are indexed by node
   * index, and the used set stops a root from being reported twice.
   */
  private static List<NodeEdgeGroups> collectComponentGroups( Graph graph, ValueMap2<Edge, Double> weights, int minSize ) {
    boolean abortFlag = Intersections.abortFlag;
    ArrayList<NodeEdgeGroups> arrayList = new ArrayList<NodeEdgeGroups>();
    NodeList<Node>[] outSubtrees = new NodeList[graph.nodes().size()];
    NodeList<Node>[] zeroSubtrees = new NodeList[graph.nodes().size()];
    int[] outCounts = new int[graph.nodes().size()];
    int[] zeroCounts = new int[graph.nodes().size()];
    NodeList<Node> outQueue = new NodeList<Node>();
    NodeList<Node> zeroQueue = new NodeList<Node>();
    HashSet<Node> queued = new HashSet<Node>();
    ValueMap2<Node, Edge> parentEdges = graph.createNodeMap( Edge.class, null );
    // leaves whose single weighted edge starts at them seed the directed subtrees
    Iterator iterator = graph.nodes().iterator();
    while ( !abortFlag && iterator.hasNext() ) {
      Node node = (Node) iterator.next();
      if ( node.degree() != 1 ) continue;
      Edge edge = node.anyEdge();
      if ( !NodeSequencer.isZeroValued( edge, weights ) && edge.source() == node ) {
        outQueue.add( node );
        outSubtrees[node.index()] = new NodeList<Node>();
      }
    }
    // grow the directed subtrees towards their parents
    while ( !abortFlag && outQueue.count != 0 ) {
      Node node = outQueue.pop();
      Node parent = node.firstOutEdge().target();
      int parentIndex = parent.index();
      if ( outSubtrees[parentIndex] == null ) {
        outSubtrees[parentIndex] = new NodeList<Node>();
      }
      NodeList<Node> subtree = outSubtrees[parentIndex];
      subtree.add( node );
      subtree.splice( outSubtrees[node.index()] );
      outCounts[parentIndex]++;
      // A parent is pushed only when all but one of its edges came from absorbed children and that
      // last edge is its single weighted out-edge; for a path a→b→c→d with nonzero weights, a
      // seeds the queue, b and c are pushed in turn, and d (degree 1) ends up with c, b and a but
      // is not pushed.
      if ( outCounts[parentIndex] == parent.degree() - 1 && parent.outDegree() == 1 && !NodeSequencer.isZeroValued( parent.firstOutEdge(), weights ) ) {
        outQueue.push( parent );
      }
    }
    // emit directed subtrees; leaves on zero weighted edges seed the undirected subtrees
    HashSet<Node> used = new HashSet<Node>();
    Iterator nodeIter = graph.nodes().iterator();
    while ( !abortFlag && nodeIter.hasNext() ) {
      Node node = (Node) nodeIter.next();
      NodeList<Node> subtree = outSubtrees[node.index()];
      if ( subtree != null ) {
        // The root itself counts toward the size, so in the path example d's three collected nodes
        // plus d give 4, which passes the default minimum of 3.
        if ( subtree.size() + 1 >= minSize && !used.contains( node ) ) {
          used.add( node );
          subtree.prepend( node );
          arrayList.add( new NodeEdgeGroups( subtree ) );
        }
      } else if ( node.degree() == 1 ) {
        Edge edge = node.anyEdge();
        // A zero-weight leaf seeds the second stage only when neither it nor its neighbour already
        // belongs to a directed subtree, which keeps the two stages apart.
        if ( NodeSequencer.isZeroValued( edge, weights ) && outSubtrees[edge.opposite( node ).index()] == null ) {
          zeroQueue.add( node );
          zeroSubtrees[node.index()] = new NodeList<Node>();
          queued.add( node );
          parentEdges.set( node, edge );
        }
      }
    }
    // grow the undirected subtrees along zero weighted edges
    while ( !abortFlag ) {
      if ( zeroQueue.count == 0 ) break;
      Node node = zeroQueue.pop();
      Node parent = parentEdges.get( node ).opposite( node );
      int parentIndex = parent.index();
      if ( zeroSubtrees[parentIndex] == null ) {
        zeroSubtrees[parentIndex] = new NodeList<Node>();
      }
      NodeList<Node> subtree = zeroSubtrees[parentIndex];
      subtree.add( node );
      subtree.splice( zeroSubtrees[node.index()] );
      zeroCounts[parentIndex]++;
      // A parent is examined only once every edge but one has delivered a child.
      if ( zeroCounts[parentIndex] != parent.degree() - 1 ) continue;
      boolean extend = false;
      Iterator edgeIterator = parent.edges().iterator();
      while ( edgeIterator.hasNext() ) {
        Edge edge = (Edge) edgeIterator.next();
        Node neighbor = edge.opposite( parent );
        boolean seen = queued.contains( neighbor );
        if ( abortFlag ) return arrayList;
        // The parent climbs further only across a zero-weight edge to a neighbour that is neither
        // queued nor part of a directed subtree; when several qualify, the last one in edge order
        // becomes its parent edge.
        if ( !seen && outSubtrees[neighbor.index()] == null && NodeSequencer.isZeroValued( edge, weights ) ) {
          extend = true;
          parentEdges.set( parent, edge );
        }
      }
      if ( extend ) {
        zeroQueue.push( parent );
        queued.add( parent );
      }
    }
    for ( Node node : graph.nodes() ) {
      NodeList<Node> subtree = zeroSubtrees[node.index()];
      if ( abortFlag ) return arrayList;
      // Roots already reported in the directed stage are skipped here through the shared used set.
      if ( subtree != null && subtree.size() + 1 >= minSize && !used.contains( node ) ) {
        used.add( node );
        subtree.prepend( node );
        arrayList.add( new NodeEdgeGroups( subtree ) );
      }
    }
    graph.disposeNodeMap( parentEdges );
    return arrayList;
  }
}
