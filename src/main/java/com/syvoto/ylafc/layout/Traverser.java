package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Cache;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  An utility base class which allows to calls to certain functions
 *  when a node an edge are examines, added as edge and so forth.
 *  Make a subclass and override the functions to perform traversal.
 */
@Deprecated @ApiMarker
public class Traverser {

  /**
   * When restricted, only out-edges are followed, to their target, and visitedEdges is not
   * created. Otherwise edges are taken in both directions and each is used once.
   */
  private boolean restricted;
  private boolean iterateAll;
  /**
   * stopped is never reset here; after stop(), every later traversal on this instance enters its
   * start node and goes no further.
   */
  private boolean stopped;
  /**
   * Marks of the nodes: NULL_VALUE while not reached, VISITING while on the stack, VISITED once left.
   */
  @Nullable
  protected Cache<Node, Object> nodeMarks;
  private Cache<Edge, Boolean> visitedEdges;
  private int entryCounter;
  private int exitCounter;
  @Nonnull
  protected static final Object NULL_VALUE = null;
  @Nonnull
  protected static final Object VISITING = new Object();
  @Nonnull
  protected static final Object VISITED = new Object();

  /**
   * Creates new instance. By default the search is continued from every node that has not been reached yet.
   */
  public Traverser() {

    restricted = false;
    iterateAll = true;
    stopped = false;

  }

  public final void setRestricted( boolean restricted ) {

    this.restricted = restricted;
  }


  public final void setIterateAll( boolean iterateAll ) {

    this.iterateAll = iterateAll;
  }


  /**
   * Callback function that is invoked when a node is entered.
   * Does nothing by default.
   */
  protected void onNodeEntered( @Nonnull Node entered, int order ) {
  }


  /**
   * Callback function that is invoked when traverse leave node.
   * Will be called after it lefts node and before picking a new one (or finishing).
   * Does nothing by default.
   */
  protected void onNodeLeft( @Nonnull Node left, int depth, int order ) {
  }


  /**
   * Callback function that is invoked when an edge is examined during the traversal.
   * Does nothing by default.
   */
  protected void onEdgeChecked( @Nonnull Edge checked, @Nonnull Node target, boolean traversed ) {
  }


  /**
   * Callback function that is invoked when an edge is selected to be added to the traversal tree.
   * Does nothing by default.
   */
  protected void onEdgeAdded( @Nonnull Edge added, @Nonnull Node target ) {
  }


  /**
   * Callback function that is invoked when a new separate search goes.
   * Does nothing by default.
   */
  protected void onNodeStarted( @Nonnull Node entered ) {
  }


  /**
   * Stops the traversal.
   */
  protected final void stop() {

    stopped = true;
  }


  /**
   * Starts traversing from the first node of the graph.
   */
  public void traverse( @Nonnull Graph g ) {

    if( g.nodes().size() == 0 )
      return;
    Node first = g.nodes().first();
    traverseFrom( g, first );
  }


  /**
   * Starts traversing from the given node.
   * If root is null - do nothing.
   */
  public final void traverseFrom( @Nonnull Graph g, @Nullable Node root ) {
    boolean abort = Intersections.abortFlag;
    {

      if( root == null )
        return;
      nodeMarks = g.createNodeMap(Object.class, NULL_VALUE );
      if( !restricted )
        visitedEdges = g.createEdgeMap(Boolean.class, false );
      entryCounter = 0;
      exitCounter = 0;
      // This is only the starting capacity; FrameStack.push grows the arrays when they are full.
      int size = Math.min( 60, g.nodes().size() + 3 );
      FrameStack stack = new FrameStack( size );
      try
      {

        // The root is entered without onNodeStarted; only searches begun by the loop below get it.
        expand( stack, root );


        if( iterateAll )
        {
          {
            for( Node node : g.nodes() )
            {
              if( stopped && !abort ) break;
              Node n = node;
              if( nodeMarks.get2( n ) == NULL_VALUE )
              {
                onNodeStarted( n );
                expand( stack, n );
              }
              if( abort ) break;
            }
          }
        }
      }
      finally
      {
        // Runs even if a callback throws; nodeMarks is null outside traverseFrom.
        g.disposeNodeMap( nodeMarks );
        nodeMarks = null;
        if( !restricted )
        {
          g.disposeEdgeMap( visitedEdges );
          visitedEdges = null;
        }
      }
    }
  }

  /** Holds the edge selection state that chooseEdge reads and updates.
   */
  private final byte[] scratch = new byte[1];

  /**
   * flag is the node's edge cursor state: 0 not started, 1 walking out-edges only, 2 walking
   * out-edges with in-edges next, 3 walking in-edges. Returns null once the node's edges are used
   * up; any other flag value throws.
   */
  private Edge chooseEdge( Node enclosingNode, Edge prev, byte[] flag ) {
    {

      Edge result;

      switch( flag[0] ) {
        case 0:
          if( restricted ) {
            flag[0] = 1;
            result = enclosingNode.firstOutEdge();
          } else {
            result = enclosingNode.firstOutEdge();
            if( result == null ) {
              result = enclosingNode.firstInEdge();
              flag[0] = 3;
            } else {
              flag[0] = 2;
            }
          }
          break;

        case 1:
          result = prev.nextOutEdge();
          break;

        case 2:
          result = prev.nextOutEdge();
          if( result == null ) {
            result = enclosingNode.firstInEdge();
            flag[0] = 3;
          }
          break;

        case 3:
          result = prev.nextInEdge();
          break;

        default:
          throw new RuntimeException();
      }

      return result;
    }
  }


  /// <summary>
  /// An auxiliary class for traverser search.
  /// Holds the frames of the search.
  /// </summary>

  static final class FrameStack {

      /*
     * Class for frame stack. The frame stack internally maintains arrays of the data that are present in the frames
     * of the stack. The actual stack consists of the elements of those arrays whose index i lies inside the
     * interval [0, top].
     */

    int top = -1;

    Node[] nodes;
    Edge[] edges;
    byte[] flags;
    int[] depths;

    FrameStack( int size ) {

      depths = new int[size];
      edges = new Edge[size];
      flags = new byte[size];
      nodes = new Node[size];
    }

    final boolean isEmpty() {

      return top < 0;
    }

    /**
     * Pops the top frame from the stack.
     */
    final void pop() {

      // Only top moves; slots above top keep their old values until a push overwrites them.
      --top;
    }


    final Node peekNode() {

      return nodes[top];
    }

    final Edge peekEdge() {

      return edges[top];
    }

    final byte peekFlag() {

      return flags[top];
    }

    final int peekDepth() {

      return depths[top];
    }

    final int push( Node node, Edge edge, byte flag, int depth ) {

      ++top;
      if( top == nodes.length ) {
        // Example: with 60 slots, pushing the 61st frame makes top 60 and grows every array to
        // 122.
        int newLength = ( top + 1 ) * 2;

        Node[] ns = new Node[newLength];
        System.arraycopy( nodes, 0, ns, 0, nodes.length );
        nodes = ns;

        Edge[] es = new Edge[newLength];
        System.arraycopy( edges, 0, es, 0, edges.length );
        edges = es;

        int[] ds = new int[newLength];
        System.arraycopy( depths, 0, ds, 0, depths.length );
        depths = ds;

        byte[] fs = new byte[newLength];
        System.arraycopy( flags, 0, fs, 0, flags.length );
        flags = fs;
      }
      nodes[top] = node;
      edges[top] = edge;
      flags[top] = flag;
      depths[top] = depth;
      return depth;
    }

    final void updateTop( Edge edge, byte flag ) {

      edges[top] = edge;
      flags[top] = flag;
    }
  }


  /**
   * Depth-first search on an explicit frame stack.
   * This procedure examines the node which was required to be examined,
   * maintains necessary constraints for values required to be marked,
   * marks and unmarks proper items.
   */
  private void expand( FrameStack stack, Node enclosingNode ) {
    boolean abort = Intersections.abortFlag;
    {

      Node p, q;
      Edge enclosingEdge;

      scratch[0] = 0;
      p = enclosingNode;
      nodeMarks.put2( p, VISITING );
      onNodeEntered( p, ++entryCounter );

      enclosingEdge = chooseEdge( p, null, scratch );
      // The value stored as depth is entryCounter, so onNodeLeft receives the node's entry number,
      // not its distance from the root.
      stack.push( p, enclosingEdge, scratch[0], entryCounter );

      while( !stack.isEmpty() && !stopped )
      {
        // Resume from the top frame's saved edge and flag, so a node continues where it stopped
        // before its child was explored.
        enclosingEdge = stack.peekEdge();
        scratch[0] = stack.peekFlag();

        // follow edges until the node on top of the stack has none left
        while( enclosingEdge != null && !stopped )
        {
          // An edge already used from its other end is skipped, so each edge is examined once.
          if( !restricted && visitedEdges.get2( enclosingEdge ) )
          {
            enclosingEdge = chooseEdge( p, enclosingEdge, scratch );
            stack.updateTop( enclosingEdge, scratch[0] );
            continue;
          }

          if( !restricted )
          {
            visitedEdges.put2( enclosingEdge, true );
            q = enclosingEdge.opposite( p );
          }
          else
          {
            q = enclosingEdge.target();
          }

          // q is marked VISITING before descending, so an edge leading back to it is reported as
          // not traversed.
          if( nodeMarks.get2( q ) == NULL_VALUE )
          {

            onEdgeChecked( enclosingEdge, q, true );
            nodeMarks.put2( q, VISITING );
            p = q;
            onNodeEntered( p, ++entryCounter );
            scratch[0] = 0;

            enclosingEdge = chooseEdge( p, null, scratch );
            stack.push( p, enclosingEdge, scratch[0], entryCounter );
          }
          else
          {

            onEdgeChecked( enclosingEdge, q, false );

            enclosingEdge = chooseEdge( p, enclosingEdge, scratch );
            stack.updateTop( enclosingEdge, scratch[0] );
          }
        }

        int depth = stack.peekDepth();
        exitCounter++;
        onNodeLeft( p, depth, exitCounter );
        nodeMarks.put2( p, VISITED );
        stack.pop();

        if( !stack.isEmpty() )
        {
          // The parent's edge was not advanced when descending, so it is still the tree edge into
          // p; onEdgeAdded therefore fires when the child is left, not when it is entered.
          Edge treeEdge = stack.peekEdge();
          onEdgeAdded( treeEdge, p );

          p = stack.peekNode();
          scratch[0] = stack.peekFlag();

          enclosingEdge = chooseEdge( p, treeEdge, scratch );
          stack.updateTop( enclosingEdge, scratch[0] );
        }
        if( abort ) return;
      }
    }
  }

}
