/*
 * Pulls each non-root node, together with the nodes gathered under it, toward the source of its
 * first incoming edge in halving steps, and keeps a step only if it creates no new overlap among
 * nodes, node labels, edges and edge bends. doLayout reads per-node levels, per-node label
 * rectangles and per-edge bends from the graph's data provider. It then orders the nodes deepest
 * first, lighter weight next and angular slot last, so deeper nodes move before shallower ones.
 * buildItems wraps every node, label, edge and bend in a LayoutItem and records in pairCache every
 * pair that already overlaps, so later checks report only pairs missing from that cache. For each
 * move, splitCandidates marks the moving items as placed and limits the checks to the area the
 * move sweeps, and ItemVisitor decides for each kind of pair whether contact counts as a
 * collision.
 */
package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.layout.BfsLayers;
import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.ElementType3;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.geometry.BoundedItem;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph2.EdgeDirection;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@ApiMarker
public class NodeOverlapRemover
        extends AbstractLayouter
{
  /**
   * Per-node values read as ints, where 0 marks a top-level node and 1 a level-one node for
   * isTopLevel and isLevelOne; this is not the BFS level that doLayout computes.
   */
  public static final NamedKey<Integer> DEGREE_KEY = LayoutDataKeys.treeCompactorNodeShape;
  /**
   * Per-node lists whose entries are cast to Rectangle, with x and y taken as offsets from the
   * node center, giving the node's label boxes.
   */
  public static final NamedKey<NodeList<Object>> ROUTE_KEY = LayoutDataKeys.treeCompactorNodeToLabelBoxes;
  /**
   * Per-edge lists of EdgeBend segments; each one becomes its own LayoutItem and must stay at
   * least minDistance long.
   */
  public static final DefaultValueProperty<NodeList<EdgeBend>> BEND_KEY = LayoutDataKeys.treeCompactorEdgeToMultiEdges;

  public final static int FLAG_OFF = 0;

  public final static int FLAG_ON = 1;

  /**
   * Default for minDistance and padding, and also the length at which the bisection in relaxEdge
   * stops.
   */
  private final static double SHORT_GAP = 10.0;

  /**
   * Weight difference that NodeComparator needs before weight decides the order of two nodes.
   */
  private final static double LONG_GAP = 100.0;

  /**
   * Extra clearance added around a node in isNodeClear; doLayout raises it to at least 1.
   */
  private int nodeGap = 1;

  private Graph graph;

  /**
   * Used as a set: each ItemPair is stored as its own value, filled by the recording visitor in
   * buildItems and looked up by the checking visitors in collides.
   */
  private DefaultHashMap<Object, Object> pairCache;

  /**
   * Filled in doLayout from DEGREE_KEY; the helpers below treat a null map as missing data.
   */
  private ValueMap2<Node,Integer> levels;

  private ValueMap2<Node,NodeList<Object>> labelsByNode;

  private ValueMap2<Edge,NodeList<EdgeBend>> bendsByEdge;

  /**
   * isEdgeFree rejects a step that leaves the edge, or any of its bends, shorter than this.
   */
  private double minDistance = SHORT_GAP;

  /**
   * Margin around each moving node's box during collision tests; doLayout raises it to at least 1.
   */
  private double padding = SHORT_GAP;

  private final byte FLAG_NONE = FLAG_OFF;

  private final byte FLAG_SET = FLAG_ON;

  public NodeOverlapRemover()
  {
    super( (LayoutContext) null );
  }

  public final double getMinDistance()
  {
    return minDistance;
  }

  public final void setMinDistance( double minDistance )
  {
    this.minDistance = minDistance;
  }

  public final double getPadding()
  {
    return padding;
  }

  public final void setPadding( double padding )
  {
    this.padding = padding;
  }

  /**
   * Returns null when no label map was provided, so callers check both null and an empty list.
   */
  private NodeList<Object> labelsOf( Node node )
  {
    if ( labelsByNode == null )
    {
      return null;
    }

    return labelsByNode.get2( node );
  }

  private NodeList<EdgeBend> bendsOf( Edge edge )
  {
    if ( bendsByEdge == null )
    {
      return null;
    }

    return bendsByEdge.get2( edge );
  }

  /**
   * With no level map every node counts as top-level, and overlapsWith then reports any box
   * overlap between two nodes.
   */
  private boolean isTopLevel( Node node )
  {
    return levels == null || levels.get2( node ).intValue() == 0;
  }

  /**
   * Always false when no level map was provided.
   */
  private boolean isLevelOne( Node node )
  {
    return levels != null && levels.get2( node ).intValue() == 1;
  }

  @Override
  protected void doLayout( Graph layoutGraph )
  {
    // Fresh cache for each run; the recording ItemVisitor that buildItems creates clears it again
    // before filling it.
    pairCache = new DefaultHashMap<Object,Object>( Object.class, null );
    
    graph = layoutGraph;

    // The three maps are read once here and then used by labelsOf, bendsOf, isTopLevel, isLevelOne
    // and buildItems during the run.
    levels = layoutGraph.getDataProvider().createMap( DEGREE_KEY );
    labelsByNode = layoutGraph.getDataProvider().createMap( ROUTE_KEY );
    bendsByEdge = layoutGraph.getDataProvider().createMap( BEND_KEY );

    // Keeps padding and nodeGap at least 1, so moving nodes always carry a margin.
    setPadding( Math.max( 1, getPadding() ) );

    nodeGap = Math.max( 1, nodeGap );

    // The root never moves; its edges are collected here, before any move, and removed after all
    // moves.
    Node root = getRoot();
    NodeList<Edge> edgesOfRoot = GraphUtil.collectEdges( layoutGraph, root );
    NodeList<Node> nodesByIndex = CollectionUtils2
            .collect( Node.class, layoutGraph.nodes() );
    // BFS depth from the root with edge direction ignored, starting at 0; the comparator puts
    // larger depths first.
    ValueMap2<Node, Integer> nodeToLevel = layoutGraph.createCache( Integer.class, Integer.valueOf( 0 ) );
    computeLevels( root, nodeToLevel );
    // Each node's own area plus the weights reached through its edges; see accumulateWeight.
    ValueMap2<Node, Double> nodeToWeight = layoutGraph.createCache( Double.class, Double.valueOf( 0.0 ) );
    computeWeights( root, nodeToWeight );
    // Nodes that assignSlots never numbers keep the default slot 0.
    ValueMap2<Node, Integer> nodeToSlot = layoutGraph.createCache( Integer.class, Integer.valueOf( 0 ) );
    assignSlots( nodeToSlot );

    // After sorting, nodes run from the deepest level up, so a subtree has already moved toward
    // its parent before the parent itself moves.
    nodesByIndex.sort( new NodeComparator( nodeToLevel, nodeToWeight, nodeToSlot ) );

    // Built after the sort but before any move, so the overlaps recorded here are the ones present
    // in the input layout, and only later overlaps count as collisions.
    NodeList<BoundsProvider> itemsByIndex = buildItems();

    // Scratch map that relaxEdge uses to undo a rejected step; one map serves every edge.
    ValueMap2<Node, Point> savedCenters = layoutGraph.createCache( Point.class, new Point() );

    // For each non-root node, findEdgeTo picks its first incoming edge, and relaxEdge shortens
    // that edge by moving the node and the nodes gathered under it.
    for ( Node node : nodesByIndex )
    {
      if ( node != root )
      {
        Edge edge = findEdgeTo( node );
        relaxEdge( edge, savedCenters, itemsByIndex );
      }
    }

    // Removes the edges that GraphUtil.collectEdges returned for the root; this happens only after
    // every relaxEdge call.
    for ( Edge edge : edgesOfRoot )
    {
      layoutGraph.removeEdge( edge );
    }

    // Frees the caches made with createCache; the maps read from the data provider are not
    // disposed here.
    layoutGraph.dispose( savedCenters );
    layoutGraph.dispose( nodeToSlot );
    layoutGraph.dispose( nodeToLevel );
    layoutGraph.dispose( nodeToWeight );
  }

  // Numbers the targets of nodes with a degree above 4, sorted by angle, in
  // rounds that take every second remaining target.
  private void assignSlots( final ValueMap2<Node, Integer> orders )
  {
    // Only nodes with more than four adjacent edges get slots; every other node keeps slot 0.
    for ( Object o : graph.nodes() )
    {
      final Node node = (Node) o;

      if ( node.degree() > 4 )
      {
        final Point center = node.getLayout().getCenter();
        // The direction toward the source of the first incoming edge is the reference for the
        // angles; a node with no incoming edge uses pi instead.
        final Point parentCenter = node.getInDegree() > 0
                ? node.getFirstInEdge().getSource().getLayout().getCenter()
                : null;
        final double start = parentCenter == null ? Math.PI : angleBetween( center,
                parentCenter );
        final NodeList<Edge> edges = CollectionUtils2.collect( Edge.class, node
                .getAdjacentEdges() );
        // Angles below start are raised by 2 pi, so every angle is measured from the reference
        // direction. The comparator returns 1 when angle1 is smaller, which sorts larger angles
        // first. Example: start 0 with targets at 0.5 and -0.5; -0.5 becomes about 5.78, so that
        // target comes first.
        edges.sort( ( edge1, edge2 ) -> {
          final Point firstTarget = edge1.getTarget().getLayout().getCenter();

          final Point secondTarget = edge2.getTarget().getLayout().getCenter();

          double angle1 = angleBetween( center, firstTarget );

          if ( angle1 < start )
          {
            angle1 += Math.PI * 2;
          }

          double angle2 = angleBetween( center, secondTarget );

          if ( angle2 < start )
          {
            angle2 += Math.PI * 2;
          }

          return angle1 < angle2 ? 1 : angle1 > angle2 ? -1 : 0;
        } );
        final NodeList targets = new NodeList();

        for ( Edge edge : edges )
        {
          targets.add( edge.getTarget() );
        }

        // Each round gives its targets the next number; the outer loop runs until every target has
        // been removed and numbered.
        int number = 1;

        while ( targets.count != 0 )
        {
          // Parity restarts at 1 in each round, so each round takes the first target still in the
          // list.
          int parity = 1;

          Buffer cursor = targets.cursor();

          while ( cursor.ok() )
          {
            if ( parity != 0 )
            {
              ( (ValueMap2) orders ).put( targets.removeAt( cursor ), Integer.valueOf( number ) );
            }

            parity = parity == 0 ? 1 : 0;

            cursor.next();
          }

          number++;
        }
      }
    }
  }

  /**
   * Angle of the line from {@code from} to {@code to} against the x axis, as
   * given by {@link Math#atan2(double, double)}.
   */
  private static double angleBetween( @Nonnull Point from, @Nonnull Point to )
  {
    final double d1 = to.x - from.x;

    return Math.atan2( to.y - from.y, d1 );
  }

  @Nonnull
  private Point centerOf( Segment segment )
  {
    // Midpoint of the segment; relaxEdge uses it to halve the remaining move.
    return Point.midpoint( segment.getStart(), segment.getEnd() );
  }

  /**
   * Moves the subtree of the edge's target towards the edge's source by
   * bisection, as long as the edge stays free of collisions.
   */
  private void relaxEdge( Edge edge, ValueMap2<Node, Point> savedCenters,
          NodeList<BoundsProvider> itemsByIndex )
  {
    Node target = edge.getTarget();

    // Nodos que intervendran en las mediciones
    boolean[] flags = new boolean[graph.nodes().size()];

    // The target itself is in the list, so it moves along with the nodes that
    // GraphUtil.collectInto adds; flags then marks their indices.
    NodeList<Node> subtree = collectNeighbours( target );

    for ( Node node : subtree )
    {
      flags[node.getIndex()] = true;
    }

    // Runs from the target point to the source point and stands for the distance still to be
    // moved; each step moves the nodes by half of it.
    Segment segment = new Segment( edge.getTargetPoint(), edge.getSourcePoint() );

    // Crear particion dentro/fuera de subarbol
    NodeList<LayoutItem>[] candidates = splitCandidates( flags, boundsOfNodes(
            segment, subtree, getPadding() ), itemsByIndex );

    // Bisection on the move distance. Example with an edge 80 long: move 40; if the edge is free,
    // the far 40 remains and the next try adds 20; if it is blocked, the nodes go back and the
    // next try moves 20 from the same spot. The length goes 40, 20, 10 and the loop stops at 10,
    // since it needs more than SHORT_GAP, so there are three trial moves.
    while ( segment.getLength() > SHORT_GAP )
    {
      // Centers are saved before every trial so that a rejected trial can go back exactly to the
      // previous accepted position.
      storeNodePositions( subtree, savedCenters );

      Point start = segment.getStart();

      Point middle = centerOf( segment );

      // Moves by middle minus start, which is half the remaining segment, toward the edge's
      // source.
      EdgeRouteUtils.moveNodesAndBends( graph, subtree, middle.x - start.x, middle.y
              - start.y );

      // A failed check keeps the near half as the new segment and restores the centers, so the
      // next trial moves less from the same place.
      if ( !isEdgeFree( edge, candidates ) )
      {
        segment = new Segment( segment.getStart(), centerOf( segment ) );
        applyNodePositions( subtree, savedCenters );
      }
      else
      {
        // A successful trial keeps the new positions and goes on with the far half, which is the
        // distance still left.
        segment = new Segment( centerOf( segment ), segment.getEnd() );
      }
    }
  }

  /**
   * Returns two lists limited to the area swept by the move: index 0 holds the moving items
   * (subtree nodes, their labels and any edge touching the subtree), and index 1 holds those items
   * plus every item that stays still. It also resets the placed flag, so that from here on placed
   * means moving during this relaxEdge call.
   */
  private NodeList<LayoutItem>[] splitCandidates( boolean[] flags,
          @Nonnull Rectangle area, NodeList<BoundsProvider> itemsByIndex )
  {
    NodeList<LayoutItem>[] candidates = new NodeList[2];

    candidates[0] = new NodeList();
    candidates[1] = new NodeList();

    for ( BoundsProvider provider : itemsByIndex )
    {
      LayoutItem item = (LayoutItem) provider;

      if ( item.isNode() )
      {
        Node node = (Node) item.getTarget();

        // flags is indexed by node index, so each LayoutItem is classified through the node it
        // belongs to.
        boolean isOptimised = flags[node.getIndex()];

        if ( isOptimised )
        {
          Rectangle nodeBounds = node.getLayout().getBounds();
          // Moving nodes are tested with a box grown by padding, while their bounds field keeps
          // the unpadded rectangle that isEdgeNear reads.
          Rectangle inflated = inflate( nodeBounds, getPadding() );

          item.setBox( new BoundedItem( inflated, inflated ) );

          item.setBounds( nodeBounds );
          item.setPlaced( isOptimised );

          if ( Geometry.intersects( inflated, area ) )
          {
            candidates[0].add( item );
            candidates[1].add( item );
          }
        }
        else if ( item.isPlaced() )
        {
          // A node that moved in an earlier call loses its padded box and its placed flag, and is
          // then treated as a still obstacle.
          Rectangle nodeBounds = node.getLayout().getBounds();

          item.setBox( new BoundedItem( nodeBounds, nodeBounds ) );
          item.setBounds( nodeBounds );
          item.setPlaced( false );

          if ( Geometry.intersects( nodeBounds, area ) )
          {
            candidates[1].add( item );
          }
        }
        else if ( Geometry.intersects( item.getBounds(), area ) )
        {
          // A still item that was never placed keeps the box it got in buildItems or in an earlier
          // reset.
          candidates[1].add( item );
        }
      }
      else if ( item.isLabel() )
      {
        // A label belongs to a moving node exactly when its own node is flagged.
        boolean isOptimained = flags[( (Node) item.getTarget() ).getIndex()];

        if ( isOptimained || item.isPlaced() )
        {
          Node node = (Node) item.getTarget();

          // For labels the bounds field holds the offset from the node center, so the absolute box
          // is rebuilt from the current center.
          Rectangle offset = item.getBounds2();

          Rectangle labelBounds = new Rectangle( node.getLayout().getCenterX()
                  + offset.x, node.getLayout().getCenterY() + offset.y, offset.width,
                  offset.height );
          item.setBox( new BoundedItem( labelBounds, labelBounds ) );

          item.setPlaced( isOptimained );

          if ( Geometry.intersects( labelBounds, area ) )
          {
            if ( isOptimained )
            {
              candidates[0].add( item );
            }

            candidates[1].add( item );
          }
        }
        else if ( Geometry.intersects( item.getBounds(), area ) )
        {
          candidates[1].add( item );
        }
      }
      else
      {
        Edge edge = (Edge) item.getTarget();

        // An edge moves with the subtree if either end node is flagged, because at least one of
        // its end points then shifts.
        boolean isOptimained = flags[edge.getSource().getIndex()] || flags[edge
                .getTarget().getIndex()];

        if ( isOptimained || item.isPlaced() )
        {
          // A bend item's box is rebuilt from its offsets, and a plain edge's box is rebuilt from
          // its current end points.
          Segment segment = item.hasBend() ? item.getBend().toSegment( graph ) : edgeBox( edge );

          item.setBox( segment );
          item.setPlaced( isOptimained );

          if ( Geometry.intersects( segment.getBounds(), area ) )
          {
            if ( isOptimained )
            {
              candidates[0].add( item );
            }

            candidates[1].add( item );
          }
        }
        else if ( Geometry.intersects( item.getBounds(), area ) )
        {
          candidates[1].add( item );
        }
      }
    }

    return candidates;
  }

  /**
   * Area swept by the subtree's node-and-label boxes when they move by the full segment vector,
   * grown by padding on every side. Example: one node box with x 0 and width 10 and dx -30 gives x
   * from -30 to 10, so a box from -31 to 11 with padding 1.
   */
  @Nonnull
  private Rectangle boundsOfNodes( Segment segment, NodeList<Node> subtree,
          double padding )
  {
    double x1, y1, x2, y2;

    Point start = segment.getStart();
    Point end = segment.getEnd();

    double dx = end.x - start.x;
    double dy = end.y - start.y;

    x1 = Double.MAX_VALUE;

    y1 = Double.MAX_VALUE;

    x2 = -Double.MAX_VALUE;

    y2 = -Double.MAX_VALUE;

    for ( Node node : subtree )
    {
      Rectangle nodeBounds = computeNodeBounds( node );

      // With a positive shift the far edge is extended; otherwise the near edge is pulled back by
      // dx, which is zero or negative.
      if ( dx > 0.0 )
      {
        x1 = Math.min( x1, nodeBounds.x );
        x2 = Math.max( x2, nodeBounds.x + nodeBounds.width + dx );
      }
      else
      {
        x1 = Math.min( x1, nodeBounds.x + dx );
        x2 = Math.max( x2, nodeBounds.x + nodeBounds.width );
      }

      if ( dy > 0.0 )
      {
        y1 = Math.min( y1, nodeBounds.y );
        y2 = Math.max( y2, nodeBounds.y + nodeBounds.height + dy );
      }
      else
      {
        y1 = Math.min( y1, nodeBounds.y + dy );
        y2 = Math.max( y2, nodeBounds.y + nodeBounds.height );
      }
    }

    return new Rectangle( x1 - padding, y1 - padding, x2 - x1 + 2
            * padding, y2 - y1 + 2 * padding );
  }

  @Nonnull
  private Rectangle computeNodeBounds( Node node )
  {
    double min_x, min_y, max_x, max_y;

    double local_x2 = -Double.MAX_VALUE;
    double local_y2 = -Double.MAX_VALUE;
    BoundsRect layout = node.getLayout();

    min_x = Math.min( Double.MAX_VALUE, layout.getX() );

    min_y = Math.min( Double.MAX_VALUE, layout.getY() );

    max_x = Math.max( local_x2,
            layout.getX() + layout.getWidth() );

    max_y = Math.max( local_y2, layout.getY()
            + layout.getHeight() );

    NodeList<Object> labels = labelsOf( node );

    if ( labels != null && labels.count != 0 )
    {
      Point center = node.getLayout().getCenter();

      for ( Object o : labels )
      {
        Rectangle offset = (Rectangle) o;

        min_x = Math.min( min_x, center.x + offset.x );

        min_y = Math.min( min_y, center.y + offset.y );
        max_x = Math.max( max_x, center.x + offset.x + offset.width );

        max_y = Math.max( max_y, center.y + offset.y + offset.height );
      }
    }

    Rectangle nodeBounds = new Rectangle( min_x, min_y, max_x - min_x,
            max_y - min_y );
    return nodeBounds;
  }

  /**
   * Records the current center of each node, overwriting the values from the previous trial.
   */
  private void storeNodePositions( TypedIterable<Node> nodes,
          ValueMap2<Node, Point> map )
  {
    for ( Node node : nodes )
    {
      map.put( node, node.getLayout().getCenter() );
    }
  }

  /**
   * Puts each node back at its saved center; EdgeBend offsets are relative to the centers, so
   * restoring the centers also moves the bend segments back.
   */
  private void applyNodePositions( TypedIterable<Node> nodes,
          ValueMap2<Node, Point> savedCenters )
  {
    for ( Node node : nodes )
    {
      Point center = savedCenters.get2( node );

      node.getLayout().setCenterLocation( center.x, center.y );
    }
  }

  /**
   * Half the larger side of the node's layout box, used as the radius of level-one nodes in
   * isNodeClear.
   */
  private double halfDiagonal( Node node )
  {
    return 0.5 * Math.max( node.getLayout().getWidth(), node.getLayout().getHeight() );
  }

  /**
   * Rejects a step that leaves the edge shorter than minDistance or any of its bends shorter than
   * that; only then does it run the full collision test in collides.
   */
  private boolean isEdgeFree( Edge edge, NodeList<LayoutItem>[] candidates )
  {
    if ( Point.distance( edge.getSourcePoint(),
            edge.getTargetPoint() ) < getMinDistance() )
    {
      return false;
    }

    NodeList<EdgeBend> bends = bendsOf( edge );

    if ( bends != null )
    {
      for ( EdgeBend bend : bends )
      {
        if ( bend.toSegment( graph ).getLength() < getMinDistance() )
        {
          return false;
        }
      }
    }

    boolean collision = collides( candidates, edge );

    if ( collision )
    {
      return false;
    }

    return true;
  }

  /**
   * Returns true only if the two node boxes intersect and the level rule holds. Two top-level
   * nodes overlap whenever their boxes meet. Two level-one nodes are compared as circles of half
   * their larger side. Otherwise a circle of half the diagonal is used for the top-level node.
   */
  final boolean overlapsWith( LayoutItem a1, LayoutItem a2 )
  {
    Node node1 = (Node) a1.getTarget();
    Node node2 = (Node) a2.getTarget();
    Rectangle arect1 = a1.getBounds();
    Rectangle arect2 = a2.getBounds();

    if ( !Geometry.intersects( arect1, arect2 ) )
    {
      return false;
    }

    if ( isTopLevel( node1 ) && isTopLevel( node2 ) )
    {
      return true;
    }

    if ( isLevelOne( node1 ) && isLevelOne( node2 ) )
    {
      double size1 = 0.5 * Math.max( arect1.width, arect1.height );
      double size2 = 0.5 * Math.max( arect2.width, arect2.height );

      double delta = Point.distance( node1.getLayout().getCenter(), node2
              .getLayout().getCenter() )
              - size1 - size2;
      return delta < 0;
    }

    // If node1 is neither top-level nor level one, a2 fills both roles, so both radii come from
    // a2's box.
    LayoutItem topItem = isTopLevel( node1 ) ? a1 : a2;
    LayoutItem levelOneItem = isLevelOne( node1 ) ? a1 : a2;

    Rectangle topBounds = topItem.getBounds();
    double width = topBounds.width;
    double height = topBounds.height;
    double size1 = 0.5 * Math.sqrt( height * height + width * width );

    Rectangle levelOneBounds = levelOneItem.getBounds();
    double size2 = 0.5 * Math.max( levelOneBounds.width, levelOneBounds.height );

    double distance = Point.distance( node1.getLayout().getCenter(), node2
            .getLayout().getCenter() )
            - size2 - size1;
    return distance < 0.0;
  }

  /**
   * Returns true when the segment comes closer to the node center than radius plus nodeGap, which
   * ItemVisitor counts as a node-edge collision; nodes whose box does not meet the segment's
   * bounding box return false.
   */
  final boolean isNodeClear( Node node, Segment segment )
  {
    if ( !Geometry.intersects( node.getLayout().getBounds(), segment.getBounds() ) )
    {
      return false;
    }

    double clearance;

    if ( isLevelOne( node ) )
    {
      clearance = distanceToSegment( segment,
              node.getLayout().getCenter() ) - halfDiagonal( node ) - nodeGap;
    }
    else
    {
      // Nodes that are not level one use the distance from the center to the layout's anchor as
      // their radius.
      double radius = Point.distance( node.getLayout().getCenter(),
              node.getLayout().getAnchor() );

      clearance = distanceToSegment( segment,
              node.getLayout().getCenter() ) - radius - nodeGap;
    }

    return clearance < 0.0;
  }

  @Nonnull
  private static Rectangle inflate( @Nonnull Rectangle rect, double w )
  {
    Point location = rect.getLocation();

    return new Rectangle( location.x - w, location.y - w, 2.0 * w + rect.width, 2.0 * w
            + rect.height );
  }

  /**
   * a1 must be a node item and a2 a label item; the node's unpadded bounds field is used, not its
   * possibly padded box. A top-level node collides on any contact; other nodes are compared as
   * circles: half the larger node side against half the label's diagonal.
   */
  final boolean isEdgeNear( LayoutItem a1, LayoutItem a2 )
  {
    Node node = (Node) a1.getTarget();

    Rectangle otherBounds = a2.getBounds();

    if ( !Geometry.intersects( a1.getBounds2(), otherBounds ) )
    {
      return false;
    }

    if ( isTopLevel( node ) )
    {
      return true;
    }

    double size2 = 0.5 * Math.sqrt( ( otherBounds.height * otherBounds.height + otherBounds.width
            * otherBounds.width ) );

    double size1 = 0.5 * Math.max( a1.getBounds2().width, a1.getBounds2().height );

    Point otherCenter = new Point( otherBounds.x + otherBounds.width * 0.5, otherBounds.y + otherBounds.height
            * 0.5 );

    double position = Point.distance( node.getLayout().getCenter(),
            otherCenter ) - size1 - size2;

    return position < 0.0;
  }

  /**
   * True when exactly one of the two items is placed, meaning that one moves and the other stays
   * still in the current relaxEdge call.
   */
  final boolean hasSingleLabel( LayoutItem a1, LayoutItem a2 )
  {
    return ( a1.isPlaced() ? 1 : 0 ) + ( a2.isPlaced() ? 1 : 0 ) == 1;
  }

  /**
   * Shortest distance from point to the segment. Example: segment (0,0)-(10,0) and point (5,3): d
   * is (5,3) with a positive dot product, it becomes (5,-3) with dot 50, the projection is
   * 2500/100 = 25, and the result is the square root of 34 - 25, which is 3. A zero-length segment
   * gives the distance to its start.
   */
  private static double distanceToSegment( Segment segment, @Nonnull Point point )
  {
    double p1x = segment.getStart().x;
    double p2x = segment.getEnd().x;

    double p1y = segment.getStart().y;
    double p2y = segment.getEnd().y;

    double x01 = point.x;
    double y01 = point.y;

    final double px = p2x - p1x;
    final double py = p2y - p1y;

    double dx = x01 - p1x;
    double dy = y01 - p1y;

    double projection = 0.0;

    // Beyond the start point: measure against the end point instead.
    if ( dx * px + dy * py > 0.0 )
    {
      dx = px - dx;
      dy = py - dy;

      double dot = dx * px + dy * py;

      if ( dot <= 0.0 )
      {
        projection = 0.0;
      }
      else
      {
        projection = dot * dot / ( px * px + py * py );
      }
    }

    // Squared distance minus the squared projection along the segment; with no projection, this is
    // the squared distance to the chosen end point.
    double distance = dx * dx + dy * dy - projection;

    // Rounding can leave a tiny negative value, which is clamped to 0 before the square root.
    if ( distance < 0.0 )
    {
      return 0.0;
    }

    return Math.sqrt( distance );
  }

  /**
   * 
   * @param candidates
   *          Posibles solapamientos
   * @param edge
   *          Arco que se edita
   * @return Indicador de colision
   */
  private boolean collides( NodeList<LayoutItem>[] candidates, final Edge edge )
  {
    // The first pass refreshes the box of every moving item to its current position and grows a
    // bounding area over them. This area picks out which items in candidates[1] need testing.
    double min_x = Double.MAX_VALUE;

    double min_y = Double.MAX_VALUE;

    double max_x = -Double.MAX_VALUE;

    double max_y = -Double.MAX_VALUE;

    // Node boxes get the padding again, since their positions changed in the last trial.
    for ( LayoutItem item : candidates[0] )
    {
      if ( item.isNode() )
      {
        Rectangle nodeBounds = ( (Node) item.getTarget() ).getLayout()
                .getBounds();
        Rectangle paddedBounds = inflate( nodeBounds, getPadding() );

        item.setBounds( nodeBounds );
        item.setBox( new BoundedItem( paddedBounds, paddedBounds ) );

        min_x = Math.min( min_x, paddedBounds.x );

        min_y = Math.min( min_y, paddedBounds.y );

        max_x = Math.max( max_x, paddedBounds.x + paddedBounds.width );

        max_y = Math.max( max_y, paddedBounds.y + paddedBounds.height );
      }
      else if ( item.isEdge() )
      {
        Edge other = (Edge) item.getTarget();

        Segment segment = item.hasBend() ? item.getBend().toSegment( graph ) : edgeBox( other );

        item.setBox( segment );

        // The edge itself counts only through its bends
        if ( other != edge || item.hasBend() )
        {
          // The straight edge being relaxed is left out of the area, so its own span does not
          // widen the search.
          Rectangle aux = segment.getBounds();

          min_x = Math.min( min_x, aux.x );

          min_y = Math.min( min_y, aux.y );

          max_x = Math.max( max_x, aux.x + aux.width );

          max_y = Math.max( max_y, aux.y + aux.height );
        }
      }
      else
      {
        Point center = ( (Node) item.getTarget() ).getLayout().getCenter();

        Rectangle offset = item.getBounds2();

        Rectangle labelBounds = new Rectangle( center.x + offset.x, center.y + offset.y, offset.width,
                offset.height );

        item.setBox( new BoundedItem( labelBounds, labelBounds ) );

        min_x = Math.min( min_x, labelBounds.x );

        min_y = Math.min( min_y, labelBounds.y );

        max_x = Math.max( max_x, labelBounds.x + labelBounds.width );

        max_y = Math.max( max_y, labelBounds.y + labelBounds.height );
      }
    }

    // If candidates[0] is empty, the bounds stay at their start values and the area has negative
    // size.
    Rectangle area = new Rectangle( min_x, min_y, max_x - min_x,
            max_y - min_y );

    NodeList<LayoutItem> otros = new NodeList();

    // Moving items are always tested; still items are tested only when they touch the refreshed
    // area.
    for ( LayoutItem item : candidates[1] )
    {
      if ( item.isPlaced() )
      {
        otros.add( item );
      }
      else if ( Geometry.intersects( item.getBounds(), area ) )
      {
        otros.add( item );
      }
    }

    // A checking visitor (not recording) reports true only for a colliding pair that buildItems
    // did not record as already overlapping.
    ItemVisitor itemvisitor = new ItemVisitor( this, false );
    Intersections.intersect( otros, itemvisitor );

    return itemvisitor.isFound();
  }

  /**
   * Gives every node, label, edge and bend one LayoutItem with a distinct index starting at 1,
   * ordered as nodes each followed by their labels, then edges each followed by their bends.
   */
  private NodeList<BoundsProvider> buildItems()
  {
    NodeList<BoundsProvider> itemsByIndex = new NodeList();

    int number = 1;

    for ( Object o : graph.nodes() )
    {
      Node node = (Node) o;

      // Node items use the layout box both as their box and as their bounds field.
      itemsByIndex.add(
              new LayoutItem( node, number++, node.getLayout().getBounds(),
                      node.getLayout().getBounds(), ElementType3.NODE ) );

      NodeList<Object> labels = labelsOf( node );

      if ( labels != null && labels.count != 0 )
      {
        Point center = node.getLayout().getCenter();

        for ( Object label : labels )
        {
          Rectangle offset = (Rectangle) label;

          Rectangle labelBounds = new Rectangle( center.x + offset.x,
                  center.y + offset.y, offset.width, offset.height );
          // Label items have the absolute rectangle as their box and the center offset as their
          // bounds field, which splitCandidates and collides use to rebuild the box.
          itemsByIndex.add( new LayoutItem( node, number++, labelBounds, offset,
                  ElementType3.LABEL ) );
        }
      }
    }

    TypedIterable<Edge> edges = graph.getEdges();

    for ( Edge edge : edges )
    {
      // Plain edge items have the source-to-target segment as their box and no bounds field.
      itemsByIndex.add( new LayoutItem( edge, number++, edgeBox( edge ), ElementType3.EDGE ) );

      NodeList<EdgeBend> bends = bendsOf( edge );

      if ( bends != null && bends.count != 0 )
      {
        for ( EdgeBend bend : bends )
        {
          Segment segment = bend.toSegment( graph );

          // Each bend gets its own edge item that carries the EdgeBend, so its box can be rebuilt
          // from the current centers.
          itemsByIndex.add( new LayoutItem( edge, number++, segment,
                  ElementType3.EDGE, bend ) );
        }
      }
    }

    // Record the initial collisions without reporting them
    Intersections.intersect( itemsByIndex, new ItemVisitor( this, true ) );
    // The list order fixes the indices that ItemPair compares, so later lookups in pairCache match
    // these items.
    return itemsByIndex;
  }

  private Segment edgeBox( Edge edge )
  {
    return new Segment( edge.getSourcePoint(), edge.getTargetPoint() );
  }

  private NodeList<Node> collectNeighbours( Node node )
  {
    // The list starts with the node itself, and GraphUtil.collectInto then adds to it.
    NodeList<Node> nodes = new NodeList( node );
    GraphUtil.collectInto( node, nodes );
    return nodes;
  }

  /**
   * Returns the first incoming edge or null.
   */
  private Edge findEdgeTo( Node node )
  {
    final Buffer buffer = node.inEdges().cursor();
    return buffer.ok() ? (Edge) buffer.current() : null;
  }

  public final void computeWeights( Node node, final ValueMap2<Node, Double> nodeToWeight )
  {
    accumulateWeight( node, nodeToWeight );
  }

  /**
   * Weight is the node's area plus the recursively computed weights of the targets of the edges
   * reached from getFirstEdge through getNextEdge; each node's total is stored before it is
   * returned.
   */
  private double accumulateWeight( Node node,
          final ValueMap2<Node, Double> nodeToWeight )
  {
    double weight = node.getLayout().getWidth() * node.getLayout().getHeight();

    Edge edge = node.getFirstEdge();

    while ( edge != null )
    {
      weight += accumulateWeight( edge.getTarget(), nodeToWeight );
      edge = edge.getNextEdge();
    }

    nodeToWeight.put( node, Double.valueOf( weight ) );

    return weight;
  }

  public final void computeLevels( Node node,
          ValueMap2<Node, Integer> levelMap )
  {
    // Layers from the given node with direction ignored, with the start node at layer 0.
    BfsLayers.computeLayers( graph, new NodeList( node ), levelMap,
            EdgeDirection.UNDIRECTED, 0 );
  }

  public final Node getRoot()
  {
    return GraphUtil.findRoot( graph );
  }

  /**
   * Sorts nodes by deeper level first, then by lower weight when the weights differ by more than
   * LONG_GAP, then by lower slot.
   */
  static final class NodeComparator
          implements Comparator<Node>
  {
    ValueMap2<Node, Integer> depths;

    ValueMap2<Node, Double> weights;

    ValueMap2<Node, Integer> orders;

    public NodeComparator( ValueMap2<Node, Integer> nodeToLevel,
            ValueMap2<Node, Double> nodeToWeight,
            ValueMap2<Node, Integer> nodeToSlot )
    {
      this.depths = nodeToLevel;

      this.weights = nodeToWeight;

      this.orders = nodeToSlot;
    }

    @Override
    public final int compare( Node first, Node second )
    {
      // A larger depth gives -1, so deeper nodes sort earlier.
      if ( depths.get2( first ).intValue() < depths.get2( second ).intValue() )
      {
        return 1;
      }

      if ( depths.get2( first ).intValue() > depths.get2( second ).intValue() )
      {
        return -1;
      }

      // Weights 50 and 200 differ by 150, above LONG_GAP, so the first node comes first; weights
      // 50 and 120 differ by only 70, so the slots decide.
      if ( isLessByAngle( weights.get2( first ).doubleValue(), weights
              .get2( second ).doubleValue() ) )
      {
        return -1;
      }

      if ( isLessByAngle( weights.get2( second ).doubleValue(), weights
              .get2( first ).doubleValue() ) )
      {
        return 1;
      }

      // Slots from assignSlots break ties; unnumbered nodes have slot 0 and come before numbered
      // ones.
      if ( orders.get2( first ).intValue() < orders.get2( second ).intValue() )
      {
        return -1;
      }

      if ( orders.get2( first ).intValue() > orders.get2( second ).intValue() )
      {
        return 1;
      }

      return 0;
    }

    /**
     * True when angle2 exceeds angle1 by more than LONG_GAP; both branches test that same
     * difference.
     */
    private boolean isLessByAngle( double angle1, double angle2 )
    {
      if ( angle1 < angle2 )
      {
        if ( angle1 > -1.0 )
        {
          return LONG_GAP < angle2 - angle1;
        }

        return angle1 + LONG_GAP < angle2;
      }

      return false;
    }
  }

  /**
   * A segment given by offsets from the centers of an edge's source and
   * target nodes.
   */
  @Deprecated
  @ApiMarker
  public final static class EdgeBend
  {
    private final Edge edge;

    private final Point from;

    private final Point to;

    EdgeBend( Edge edge, @Nonnull Point source, @Nonnull Point target )
    {
      this.edge = edge;
      from = source;
      to = target;
    }

    /**
     * Rebuilds the segment from the current centers of the edge's end nodes plus the stored
     * offsets, so it follows the nodes as they move.
     */
    final Segment toSegment( Graph graph )
    {
      Point sourceCenter = edge.getSource().getLayout().getCenter();
      Point targetCenter = edge.getTarget().getLayout().getCenter();

      return new Segment( Point.plus( sourceCenter, from ),
              Point.plus( targetCenter, to ) );
    }
  }

  /**
   * Callback for Intersections.intersect. In recording mode it stores every colliding pair in the
   * owner's pairCache; in checking mode it sets found for the first colliding pair not already in
   * that cache.
   */
  static final class ItemVisitor
          implements Intersections.IntersectionHandler
  {
    /**
     * True only for the visitor that buildItems uses to record the overlaps already present.
     */
    private final boolean stashEnabled;

    private boolean found;

    private final NodeOverlapRemover owner;

    public ItemVisitor( NodeOverlapRemover owner, boolean stashEnabled )
    {
      this.owner = owner;
      this.stashEnabled = stashEnabled;
      setFound( false );

      // Clearing here makes each recording pass replace the earlier baseline rather than add to
      // it.
      if ( stashEnabled )
      {
        this.owner.pairCache.clear();
      }
    }

    public final boolean isFound()
    {
      return found;
    }

    private final void setFound( boolean found )
    {
      this.found = found;
    }

    private boolean isNewPair( ItemPair pair )
    {
      return !owner.pairCache.containsKey( pair );
    }

    /**
     * Rejects pairs whose boxes do not meet, then applies a separate rule for each kind of pair.
     * Except for label-label and node-label pairs, a check is made only when exactly one item is
     * moving, or while recording.
     */
    @Override
    public final void accept( Object o1, Object o2 )
    {
      LayoutItem a1 = (LayoutItem) o1;

      LayoutItem a2 = (LayoutItem) o2;

      if ( !Geometry.intersects( a1.getBounds(), a2.getBounds() ) )
      {
        return;
      }

      // ItemPair equality ignores order, so a pair found as (b, a) matches one recorded as (a, b).
      ItemPair key = new ItemPair( a1, a2 );

      if ( a1.isLabel() || a2.isLabel() )
      {
        // label - label
        if ( a1.isLabel() && a2.isLabel() )
        {
          // Any two labels whose boxes meet count; this case has no test on which item is moving.
          if ( stashEnabled )
          {
            owner.pairCache.put( key, key );
            return;
          }

          if ( !isNewPair( key ) )
          {
            return;
          }

          setFound( true );
          return;
        }

        // node - label
        if ( a1.isNode() || a2.isNode() )
        {
          LayoutItem nodeItem = a1.isNode() ? a1 : a2;

          LayoutItem labelItem = a1.isLabel() ? a1 : a2;

          // A node and a label count only if isEdgeNear confirms the contact beyond the box test.
          if ( owner.isEdgeNear( nodeItem, labelItem ) )
          {
            if ( stashEnabled )
            {
              owner.pairCache.put( key, key );
            }
            else if ( isNewPair( key ) )
            {
              setFound( true );
            }
          }

          return;
        }

        // label - edge
        LayoutItem labelItem = a1.isLabel() ? a1 : a2;

        LayoutItem edgeItem = a1.isLabel() ? a2 : a1;

        // The label's box has to cross the edge's actual segment; a bounding-box contact alone is
        // not enough.
        if ( ( owner.hasSingleLabel( a1, a2 ) || stashEnabled )
                && ( (Segment) edgeItem.getBox() ).intersectsRectangle(
                        labelItem.getBox().getBounds() ) )
        {
          if ( stashEnabled )
          {
            owner.pairCache.put( key, key );
          }
          else if ( isNewPair( key ) )
          {
            setFound( true );
          }
        }

        return;
      }

      // node - node
      if ( a1.isNode() && a2.isNode() )
      {
        // Parsed as (not single and not recording) or not overlapping: pairs where both items move
        // or both stay still are skipped while checking, and a pair that fails overlapsWith is
        // skipped in both modes.
        if ( !owner.hasSingleLabel( a1, a2 ) && !stashEnabled || !owner.overlapsWith( a1, a2 ) )
        {
          return;
        }

        if ( stashEnabled )
        {
          owner.pairCache.put( key, key );
          return;
        }

        if ( !isNewPair( key ) )
        {
          return;
        }

        setFound( true );
        return;
      }

      // edge - edge
      if ( a1.isEdge() && a2.isEdge() )
      {
        // An edge is never tested against its own bend items; the segments must cross within a
        // tolerance of 1e-8.
        if ( (Edge) a1.getTarget() != (Edge) a2.getTarget()
                && ( owner.hasSingleLabel( a1, a2 ) || stashEnabled )
                && Segment.intersection( (Segment) a1.getBox(), (Segment) a2
                        .getBox(), 1e-8 ) != null )
        {
          if ( stashEnabled )
          {
            owner.pairCache.put( key, key );
          }
          else if ( isNewPair( key ) )
          {
            setFound( true );
          }
        }

        return;
      }

      // node - edge
      if ( ( a1.isNode() && a2.isEdge() ) || ( a1.isEdge() && a2.isNode() ) )
      {
        Node node = (Node) ( a1.isNode() ? a1.getTarget() : a2
                .getTarget() );

        Edge edge = (Edge) ( a1.isEdge() ? a1.getTarget() : a2
                .getTarget() );

        // Incident edges are allowed to touch the node
        if ( edge.getSource() != node && edge.getTarget() != node
                && ( owner.hasSingleLabel( a1, a2 ) || stashEnabled ) )
        {
          // The edge's box is a Segment here, because both edges and bends store segments as their
          // box.
          Segment segment = (Segment) ( a1.isEdge() ? a1.getBox() : a2
                  .getBox() );

          // isNodeClear returns true when the segment passes too close to the node, and that is
          // the case recorded or reported.
          if ( owner.isNodeClear( node, segment ) )
          {
            if ( stashEnabled )
            {
              owner.pairCache.put( key, key );
              return;
            }

            if ( isNewPair( key ) )
            {
              setFound( true );
            }
          }
        }
      }
    }
  }

  /**
   * Unordered pair of items, keyed by the item indices, used as the key in pairCache.
   */
  static final class ItemPair
  {
    final LayoutItem first;

    final LayoutItem second;

    public ItemPair( LayoutItem first, LayoutItem second )
    {
      this.first = first;
      this.second = second;
    }

    @Override
    public boolean equals( Object key )
    {
      if ( key instanceof ItemPair )
      {
        ItemPair other = (ItemPair) key;
        // Matches in either order: items with indices 3 and 5 equal the pair with 5 and 3.
        return first.index == other.first.index && second.index == other.second.index
                || first.index == other.second.index
                && second.index == other.first.index;
      }

      return false;
    }

    @Override
    public int hashCode()
    {
      // XOR ignores order, so both orders hash alike; indices 3 and 5 give 6 either way.
      return first.index ^ second.index;
    }
  }

  /**
   * A node, label or edge (or edge bend) of the layout together with its
   * current box.
   */
  static final class LayoutItem
          implements BoundsProvider
  {
    /**
     * One of NODE, LABEL or EDGE; it selects the branch in splitCandidates, collides and
     * ItemVisitor.
     */
    private final ElementType3 kind;

    /**
     * Distinct across the items built in buildItems; equality, hashing and ItemPair all depend on
     * it.
     */
    final int index;

    private EdgeBend bend = null;

    /**
     * Set by splitCandidates to mark items that move in the current relaxEdge call.
     */
    private boolean placed;

    /**
     * For nodes, the unpadded layout box; for labels, the offset from the node center; null for
     * edges.
     */
    private Rectangle bounds;

    private final Object target;

    /**
     * The shape used for intersection tests: a BoundedItem for nodes and labels, a Segment for
     * edges and bends.
     */
    private BoundsProvider box;

    /**
     * Used for nodes and labels; the box rectangle is wrapped in a BoundedItem, and the bounds
     * field is kept only when the kind is not EDGE.
     */
    public LayoutItem( Object target, int index, @Nonnull Rectangle box, @Nonnull Rectangle bounds,
            @Nonnull ElementType3 kind )
    {
      setBounds( null );

      this.bend = null;

      this.index = index;
      this.target = target;
      storeBox( new BoundedItem( box, box ) );

      this.kind = kind;

      if ( kind != ElementType3.EDGE )
      {
        setBounds( bounds );
      }
    }

    /**
     * Used for plain edges; the bounds field stays null and there is no bend.
     */
    public LayoutItem( Object target, int index, BoundsProvider box,
            @Nonnull ElementType3 kind )
    {
      setBounds( null );

      this.index = index;
      this.target = target;
      storeBox( box );
      this.kind = kind;
    }

    /**
     * Used for bend items; the bend is stored only when the kind is EDGE.
     */
    public LayoutItem( Object target, int index, BoundsProvider box,
            @Nonnull ElementType3 kind, EdgeBend bend )
    {
      setBounds( null );

      this.bend = null;

      this.index = index;
      this.target = target;
      storeBox( box );
      this.kind = kind;

      if ( kind == ElementType3.EDGE )
      {
        this.bend = bend;
      }
    }

    public final boolean hasBend()
    {
      return getBend() != null;
    }

    public final EdgeBend getBend()
    {
      return bend;
    }

    public final boolean isPlaced()
    {
      return placed;
    }

    public final void setPlaced( boolean placed )
    {
      this.placed = placed;
    }

    public final boolean isPlacedNode()
    {
      return isPlaced() && kind == ElementType3.NODE;
    }

    /**
     * Bounds kept apart from the box; for labels relative to the node center.
     * 
     * @return Bounding box
     */
    @Nullable
    public final Rectangle getBounds2()
    {
      return bounds;
    }

    public final void setBounds( @Nullable Rectangle bounds )
    {
      this.bounds = bounds;
    }

    public final void setBox( BoundsProvider box )
    {
      storeBox( box );
    }

    public final boolean isNode()
    {
      return this.kind == ElementType3.NODE;
    }

    public final boolean isEdge()
    {
      return this.kind == ElementType3.EDGE;
    }

    public final boolean isLabel()
    {
      return this.kind == ElementType3.LABEL;
    }

    public final Object getTarget()
    {
      return target;
    }

    public final BoundsProvider getBox()
    {
      return box;
    }

    private final void storeBox( BoundsProvider box )
    {
      this.box = box;
    }

    @Override
    @Nonnull
    public final Rectangle getBounds()
    {
      // Bounds of the current box, not the separate bounds field; for moving nodes this includes
      // the padding.
      return getBox().getBounds();
    }

    @Override
    public boolean equals( Object key )
    {
      // Items are equal exactly when their indices match, whatever their kind or box.
      if ( key instanceof LayoutItem )
      {
        return ( (LayoutItem) key ).index == index;
      }

      return false;
    }

    @Override
    public int hashCode()
    {
      return index;
    }
  }
}
