/*
 * Reorders the layers of a layered graph by collecting ordering constraints between nodes and then
 * letting a TightTreeLayouter assign new layer ids. `arrange` runs only when the sequencing config
 * is present and enabled and the graph is not a forest. It records the original node and edge
 * order and adds a left and right dummy node around each chain, nested chains first. It then feeds
 * constraints from edges, split nodes, partition grid layers and the graph's own placement
 * constraints into one NodePlacement and runs the layouter. Afterwards it swaps the ends of the
 * edges the layouter reports, deletes the dummy and bend nodes, rebuilds the layers from compacted
 * ids and restores the recorded order. A span here is the [min, max] slot index range of a node or
 * chain; chain spans are kept in spanIndices under the chain's dummy nodes.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * The fields below hold state that the helper methods share during one enabled arrange call;
 * arrange clears them again at its end.
 */
final class EdgeSequencer
{
    private Graph graph;
    private GraphItemContext nodeInfo;
    /**
     * Keyed by each node for which ChainIndex.isInChain holds; lookups for other nodes return the
     * null default, which callers check.
     */
    private ValueMap2< Node, Node > leftDummies, rightDummies;
    /**
     * Minimum slot index of a chain stored under its left dummy and maximum under its right dummy;
     * any other node reads as 0.
     */
    private ValueMap2< Node, Integer > spanIndices;

    /**
     * Only the enabled branch sets and later nulls the fields, so every helper below must run
     * inside that branch.
     */
    public final void arrange( final Graph graph, final PartitionGrid grid, final GraphItemContext nodeInfo )
    {
        // Without a sequencing config the method returns at once, with neither reset nor release
        // on the config.
        final ConfigValue cv = graph.getDataMap().getValue( DataKeys.SEQUENCING_CONFIG );
        if ( cv == null )
        {
            return;
        }
        this.graph = graph;
        this.nodeInfo = nodeInfo;

        // Each reset is paired with exactly one release: after the constraints are built in the
        // enabled branch, or directly in the else branch.
        cv.reset();
        if ( cv.isEnabled() && !EdgePaths.isForest( graph ) )
        {
            leftDummies = graph.createNodeMap( Node.class, null );
            rightDummies = graph.createNodeMap( Node.class, null );

            final Indexable< Layer > layers = nodeInfo.getItems();
            // Saves each layered node's current index, so the node order can be restored after
            // dummy and bend nodes are added and removed.
            final ValueMap2< Node, Integer > nodeIds = graph.createNodeMap( Integer.class, 0 );
            final ValueMap2< Edge, Integer > edgeSlotsOut = graph.createEdgeMap( Integer.class, 0 );
            final ValueMap2< Edge, Integer > edgeSlotsIn = graph.createEdgeMap( Integer.class, 0 );
            // Keeps each old layer's nodes. The array length gives how many old layers to remove,
            // and the lists give the order in which nodes are re-added.
            final NodeList< Node >[] originalOrder = new NodeList[ layers.size() ];
            for ( int i = 0; i < layers.size(); i++ )
            {
                originalOrder[ i ] = layers.get3( i ).getNodes();
                for ( final Node node : originalOrder[ i ] )
                {
                    nodeIds.put2( node, node.getIndex() );

                    // The counter restarts per node, so an edge's value is its position in its
                    // source's out list and in its target's in list; a node's third out edge gets
                    // 2.
                    int slot = 0;
                    for ( Edge e = node.getFirstOutEdge(); e != null; e = e.getNextOutEdge() )
                    {
                        edgeSlotsOut.put2( e, slot++ );
                    }
                    slot = 0;
                    for ( Edge e = node.getFirstInEdge(); e != null; e = e.getNextInEdge() )
                    {
                        edgeSlotsIn.put2( e, slot++ );
                    }
                }
            }

            final TightTreeLayouter layouter = new TightTreeLayouter();
            final NodePlacement baseConstraints = NodePlacement.ofGraphWithMapping( graph );
            final NodePlacement edgeConstraints = NodePlacement.ofOptionalGraph( graph );
            final NodeList< Node > dummyEdgeNodes = new NodeList<>();
            // Must exist before createDummyNodes, which writes chain spans into it that later
            // steps read.
            spanIndices = graph.createNodeMap( Integer.class, 0 );

            //create a left and a right dummy node for every chain
            createDummyNodes( edgeConstraints, null, dummyEdgeNodes );
            // Runs after the dummies exist but skips any edge touching a node for which isInChain
            // holds, so only plain nodes are ordered here.
            addOrderingConstraints( edgeConstraints );

            //order split nodes relative to the nodes at the other end of their edges
            resolveCrossings( edgeConstraints );

            //create one bend node per grid layer boundary
            final Node[] bendNodes = createBendNodes( edgeConstraints, grid );

            // Needs the dummy maps and spanIndices filled by the steps above, because spans of
            // constrained nodes are read from them.
            applyEdgeConstraints( edgeConstraints, baseConstraints );

            cv.release();

            //compute new layer ids
            final ValueMap2< Node, Integer > ids = graph.createNodeMap( Integer.class, 0 );
            final NodeList< Edge > sequencedEdges = new NodeList<>();
            layouter.setFlipped( true );
            // Fills ids with a layer id for each node and collects into sequencedEdges the edges
            // whose ends are swapped below.
            layouter.position( graph, ids, sequencedEdges );

            //re-connect the edges reported by the layouter
            for ( final Edge ee : sequencedEdges )
            {
                // Reconnects the edge with its target in the source position and its source in the
                // target position, both on Side.AFTER.
                graph.setPorts( ee, ee.getTarget(), ee.getSource(), null, Side.AFTER, null, Side.AFTER );
            }

            //now remove our dummy and bend nodes
            for ( final Node dummy : dummyEdgeNodes )
            {
                // Dummy nodes were never added to any layer in originalOrder, so deleting them
                // here keeps them out of the rebuilt layers.
                graph.removeNode( dummy );
            }
            // bendNodes is null when arrange was called without a partition grid.
            if ( bendNodes != null )
            {
                for ( final Node bend : bendNodes )
                {
                    graph.removeNode( bend );
                }
            }

            //compact the layer ids and rebuild the layers
            final ValueMap2< Node, Integer > targetLayers = graph.createNodeMap( Integer.class, 0 );
            // nLayers is the count of distinct layer ids after compaction, and targetLayers maps
            // each node to its compacted id.
            final int nLayers = LayerSequencer3.compactLayerIds( graph, ids, targetLayers );
            for ( int i = 0; i < originalOrder.length; i++ )
            {
                // Always removes the item at position 0, once per old layer, which drops all the
                // layers that existed at the start.
                nodeInfo.removeItemAt( 0 );
            }
            for ( int i = 0; i < nLayers; i++ )
            {
                // Every new layer has the same type, so inserting each at position 0 gives nLayers
                // layers.
                nodeInfo.insertItem( NodeType.REGULAR, 0 );
            }
            //now re-introduce nodes to layers with new indices
            for ( final NodeList< Node > nodes : originalOrder )
            {
                // Walking the old layers in order keeps the nodes' previous relative order inside
                // each new layer.
                for ( final Node node : nodes )
                {
                    layers.get3( targetLayers.get2( node ) ).addNode( node );
                }
            }
            edgeConstraints.flushPending();
            graph.disposeNodeMap( ids );
            graph.disposeNodeMap( targetLayers );
            graph.disposeNodeMap( spanIndices );

            //restore the original order of nodes and edges
            graph.sortNodes( ( n, m ) -> Comparators.compareInts( ( int ) nodeIds.get2( n ), ( int ) nodeIds.get2( m ) ) );
            for ( final Node n : graph.getNodes() )
            {
                // Sorts each node's out and in edge lists by the positions recorded at the start,
                // undoing any reordering the rewiring caused.
                n.setOutOrder( ( l, r ) -> Comparators.compareInts( edgeSlotsOut.get2( l ), edgeSlotsOut.get2( r ) ) );
                n.setInOrder( ( l, r ) -> Comparators.compareInts( edgeSlotsIn.get2( l ), edgeSlotsIn.get2( r ) ) );
            }
            graph.disposeNodeMap( nodeIds );
            graph.disposeEdgeMap( edgeSlotsOut );
            graph.disposeEdgeMap( edgeSlotsIn );
            graph.disposeNodeMap( rightDummies );
            graph.disposeNodeMap( leftDummies );
            // The shared fields are nulled so a later call cannot see maps that were disposed
            // above.
            this.graph = null;
            this.nodeInfo = null;
            leftDummies = null;
            rightDummies = null;
            spanIndices = null;
        }
        else
        {
            cv.release();
        }
    }

    /**
     * For each edge of a split node that has both dummies, the nodes at the other end are placed
     * before, after or aligned with the node's span. The choice depends on how the two slot ranges
     * overlap.
     */
    private void resolveCrossings( final NodePlacement constraints )
    {
        // Marks edges already handled, so an edge between two split nodes is processed from only
        // one of its ends.
        final ValueMap2< Edge, Boolean > settled = graph.createEdgeMap( Boolean.class, false );
        for ( final Node n : graph.getNodes() )
        {
            if ( graph.isSplit( n ) )
            {
                final Node l = leftDummies.get2( n );
                final Node r = rightDummies.get2( n );
                // Split nodes for which isInChain does not hold have no dummies and are skipped
                // whole.
                if ( l != null && r != null )
                {
                    final int leftS = spanIndices.get2( l );
                    final int rightS = spanIndices.get2( r );
                    for ( final Edge e : CollectionUtils2.collect( Edge.class, n.getAllEdges() ) )
                    {
                        if ( settled.get2( e ) )
                        {
                            continue;
                        }

                        final Node m = e.getOpposite( n );
                        final Node meetingNode = findMeetingNode( n, m );
                        // If either node lies on the other's nextNode path, no constraint is added
                        // for the edge.
                        if ( meetingNode == n || meetingNode == m )
                        {
                            settled.put2( e, true );
                            continue;
                        }

                        final int midLeft;
                        final int midRight;
                        Node midLeftNode = m;
                        Node midRightNode = m;
                        // A split opposite node uses its own dummy for each side it has; a missing
                        // dummy falls back to the node and its slot index.
                        if ( graph.isSplit( m ) )
                        {
                            final Node mLeft = leftDummies.get2( m );
                            if ( mLeft != null )
                            {
                                midLeftNode = mLeft;
                                midLeft = spanIndices.get2( midLeftNode );
                            }
                            else
                            {
                                midLeft = nodeInfo.getNodeContext( m ).getSlotIndex();
                            }
                            final Node mRight = rightDummies.get2( m );
                            if ( mRight != null )
                            {
                                midRightNode = mRight;
                                midRight = spanIndices.get2( midRightNode );
                            }
                            else
                            {
                                midRight = nodeInfo.getNodeContext( m ).getSlotIndex();
                            }
                        }
                        else
                        {
                            midLeft = nodeInfo.getNodeContext( midLeftNode ).getSlotIndex();
                            midRight = nodeInfo.getNodeContext( midRightNode ).getSlotIndex();
                        }

                        // Disjoint ranges: with leftS 2, rightS 4 and midLeft 5, the right dummy r
                        // is placed before midLeftNode with first numeric argument 1.
                        if ( rightS < midLeft )
                        {
                            constraints.placeBeforeAt( r, midLeftNode, 1, 0, 1 );
                        }
                        else if ( midRight < leftS )
                        {
                            constraints.placeBeforeAt( midRightNode, l, 1, 0, 1 );
                        }
                        else
                        {
                            if ( leftS < midLeft )
                            {
                                constraints.placeBeforeAt( l, midLeftNode, 0, 0, 1 );
                            }
                            else if ( leftS > midLeft )
                            {
                                constraints.placeBeforeAt( midLeftNode, l, 0, 0, 1 );
                            }

                            if ( rightS < midRight )
                            {
                                constraints.placeBeforeAt( r, midRightNode, 0, 0, 1 );
                            }
                            else if ( rightS > midRight )
                            {
                                constraints.placeBeforeAt( midRightNode, r, 0, 0, 1 );
                            }
                        }
                        settled.put2( e, true );
                    }
                }
            }
        }
        graph.disposeEdgeMap( settled );
    }

    //first node on the nextNode path of m that also lies on the nextNode path of n
    private static Node findMeetingNode( final Node n, final Node m )
    {
        // The same node counts as its own meeting point, before any null check.
        if ( n == m )
        {
            return n;
        }
        if ( n == null || m == null )
        {
            return null;
        }
        final Graph g = n.getGraph();
        // Marks are indexed by node index, so every node reached must have an index below the
        // graph's node count.
        final int[] marks = new int[ g.getNodes().size() ];
        for ( Node mark = n; mark != null; mark = g.nextNode( mark ) )
        {
            marks[ mark.getIndex() ]++;
        }
        // Returns the first node on m's path that was marked on n's path, or null if the paths
        // never share a node.
        for ( Node test = m; test != null; test = g.nextNode( test ) )
        {
            if ( marks[ test.getIndex() ] > 0 )
            {
                return test;
            }
        }
        return null;
    }

    /**
     * Builds a fresh ChainIndex on every call, including each recursive call from
     * collectDummyNodes. A null limit stands for the top level.
     */
    private void createDummyNodes( final NodePlacement adj, final Node limit, final NodeList< Node > target )
    {
        final ChainIndex chainIndex = ChainIndex.of( graph );
        collectDummyNodes( chainIndex, limit, adj, target );
    }

    /**
     * Recurses into nested chains before handling limit itself. Inner dummies and their spans
     * therefore exist when the enclosing chain reads them.
     */
    private void collectDummyNodes( final ChainIndex chainIndex, final Node limit, final NodePlacement adj, final NodeList< Node > target )
    {
        for ( final Node n : chainIndex.getChain( limit ) )
        {
            if ( chainIndex.isInChain( n ) )
            {
                createDummyNodes( adj, n, target );
            }
        }

        // The top-level call with a null limit creates no dummies of its own and only recurses.
        if ( limit != null )
        {
            final Node dummyNodeLeft = graph.createNode( null, null );
            dummyNodeLeft.getCenter().setLocation( 0, 0 );
            final Node dummyNodeRight = graph.createNode( null, null );
            dummyNodeRight.getCenter().setLocation( 0, 0 );
            leftDummies.put2( limit, dummyNodeLeft );
            rightDummies.put2( limit, dummyNodeRight );
            // Recorded in the list arrange uses to delete every dummy after layout.
            target.add( dummyNodeLeft );
            target.add( dummyNodeRight );

            //place all members of the chain between the left and the right dummy node
            int minSpan = Integer.MAX_VALUE;
            int maxSpan = 0;
            for ( final Node n : chainIndex.getChain( limit ) )
            {
                final Node ll;
                final Node rr;
                // A nested chain is bounded through its own dummies, so outer dummies enclose
                // inner dummies rather than its members.
                if ( chainIndex.isInChain( n ) )
                {
                    ll = leftDummies.get2( n );
                    rr = rightDummies.get2( n );
                    adj.placeBeforeAt( dummyNodeLeft, ll, 0, 0, 1 );
                    adj.placeBeforeAt( rr, dummyNodeRight, 0, 0, 1 );
                    minSpan = Math.min( minSpan, spanIndices.get2( ll ) );
                    maxSpan = Math.max( maxSpan, spanIndices.get2( rr ) );
                }
                else
                {
                    ll = rr = n;
                    adj.placeBeforeAt( dummyNodeLeft, ll, 0, 0, 1 );
                    adj.placeBeforeAt( rr, dummyNodeRight, 0, 0, 1 );
                    // A plain member adds its slot index to both bounds; members at slots 3 and 5
                    // plus a nested span [1, 4] give span [1, 5].
                    minSpan = Math.min( minSpan, nodeInfo.getNodeContext( ll ).getSlotIndex() );
                    maxSpan = Math.max( maxSpan, nodeInfo.getNodeContext( rr ).getSlotIndex() );
                }
            }

            //link the two dummy nodes, weighted by the number of edges
            adj.placeBeforeAt( dummyNodeLeft, dummyNodeRight, 0, graph.getEdges().size() * 1000, 1 );
            // An empty chain would leave minSpan at Integer.MAX_VALUE and maxSpan at 0.
            spanIndices.put2( dummyNodeLeft, minSpan );
            spanIndices.put2( dummyNodeRight, maxSpan );
        }
    }

    /**
     * Returns [min, max] slots: a chain's bounds from its dummies, or a plain node's slot twice,
     * or null if neither applies.
     */
    private int[] getSpan( final Node n, final ChainIndex chainIndex )
    {
        if ( n == null )
        {
            return null;
        }
        if ( chainIndex != null && chainIndex.isInChain( n ) )
        {
            final Node l = leftDummies.get2( n );
            final Node r = rightDummies.get2( n );
            if ( l != null && r != null )
            {
                return new int[] { spanIndices.get2( l ), spanIndices.get2( r ) };
            }
            // With debugFlags at 0, a node for which isInChain holds but that lacks dummies yields
            // null; otherwise it falls through to its slot index.
            if ( !( GraphItemContext.debugFlags != 0 ) )
            {
                return null;
            }
        }
        final NodeInfo ci = nodeInfo.getNodeContext( n );
        if ( ci != null )
        {
            return new int[] { ci.getSlotIndex(), ci.getSlotIndex() };
        }
        return null;
    }

    /**
     * Makes one bend node per boundary between grid layers, chained in order. Each non-fixed node
     * with a grid cell is kept between the bend nodes bounding its grid layer range.
     */
    private Node[] createBendNodes( NodePlacement constraints, final PartitionGrid compGrid )
    {
        if ( compGrid == null )
        {
            return null;
        }
        // Snapshots the nodes before the bend nodes are created, so bend nodes never get range
        // constraints themselves.
        Node[] baseNodes = graph.getNodeArray();
        final int nLayers = compGrid.getLayers().size();
        // Four grid layers give three bend nodes b0, b1 and b2, each placed before the next with
        // first numeric argument 1.
        Node[] bendNodes = new Node[ nLayers - 1 ];
        for ( int i = 0; i < bendNodes.length; i++ )
        {
            bendNodes[ i ] = graph.createNode( null, null );
            if ( i > 0 )
            {
                final Node last = bendNodes[ i ];
                constraints.placeBeforeAt( bendNodes[ i - 1 ], last, 1, 0, 1 );
            }
        }
        final ValueMap2< Node, PartitionGrid.GridCell > cells = graph.getDataMap().getMap( PartitionGrid.GRID_KEY );
        for ( final Node n : baseNodes )
        {
            final PartitionGrid.GridCell cell = cells != null ? cells.get2( n ) : null;
            // Nodes without a cell, or with a fixed cell, get no bend constraints.
            if ( cell == null || cell.isFixed() )
            {
                continue;
            }
            //keep the node between the bend nodes that bound its range of grid layers
            final IndexRange crossedCells = IndexRange.computeIndexRange( n, graph );
            // For a range [1, 2] in four layers, b0 is placed before the node here, and below the
            // node is placed before b2; a range starting at 0 has no bend node on its left.
            if ( crossedCells.getMin() > 0 )
            {
                // Split nodes are bounded through their left dummy here and their right dummy
                // below, so the whole span stays inside the bend nodes.
                final Node crossed = graph.isSplit( n ) ? leftDummies.get2( n ) : n;
                constraints.placeBeforeAt( bendNodes[ crossedCells.getMin() - 1 ], crossed, 1, 0, 1 );
            }
            if ( crossedCells.getMax() < nLayers - 1 )
            {
                final Node crossed = graph.isSplit( n ) ? rightDummies.get2( n ) : n;
                constraints.placeBeforeAt( crossed, bendNodes[ crossedCells.getMax() ], 1, 0, 1 );
            }
        }
        return bendNodes;
    }

    /**
     * Turns each SAME, BEFORE, AT_HEAD or AT_TAIL relation in the graph's base constraints into
     * dummy-aware constraints in adj. Each relation is chosen by whether isInChain holds for each
     * end.
     */
    private void applyEdgeConstraints( final NodePlacement adj, final NodePlacement baseConstraints )
    {
        // With no base constraints there is nothing to translate, so no ChainIndex is built.
        if ( baseConstraints.isEmpty() )
        {
            return;
        }
        final ChainIndex chainIndex = ChainIndex.of( graph );
        for ( final Node n : graph.getNodes() )
        {
            if ( baseConstraints.hasConstraints( n ) )
            {
                final Iterable< Pair< Neighbor, Node > > constraints = baseConstraints.getConstraints( n );
                final int[] spanA = getSpan( n, chainIndex );
                // Nodes with no span are skipped unless debugFlags is non-zero.
                if ( spanA == null && !( GraphItemContext.debugFlags != 0 ) )
                {
                    continue;
                }
                for ( final Pair< Neighbor, Node > p : constraints )
                {
                    final Neighbor a = p.getFirst();
                    final Node m = p.getSecond();
                    final int[] spanB = getSpan( m, chainIndex );
                    final RelativePosition position = a.getRelation();
                    if ( position == RelativePosition.SAME )
                    {
                        if ( spanB == null && !( GraphItemContext.debugFlags != 0 ) )
                        {
                            continue;
                        }
                        // Both ends have dummies: their spans are compared in ensureSeparation.
                        if ( chainIndex.isInChain( n ) && chainIndex.isInChain( m ) )
                        {
                            ensureSeparation( n, spanA, m, spanB, adj );
                        }
                        else if ( chainIndex.isInChain( n ) )
                        {
                            // Only n has dummies, so m's single slot spanB[0] is tested against
                            // n's span.
                            connectIfInRange( n, spanA, m, spanB[ 0 ], adj );
                        }
                        else if ( chainIndex.isInChain( m ) )
                        {
                            connectIfInRange( m, spanB, n, spanA[ 0 ], adj );
                        }
                        else
                        {
                            // Two plain nodes are only linked when they share a slot.
                            if ( spanA[ 0 ] == spanB[ 0 ] )
                            {
                                adj.placeAfterBy( m, n, 1 );
                            }
                        }
                    }
                    // Each BEFORE case passes the slot gap minRight - maxLeft as the first numeric
                    // argument and the neighbor spacing as the second, and adds nothing when the
                    // gap is not positive.
                    if ( position == RelativePosition.BEFORE )
                    {
                        if ( spanB == null && !( GraphItemContext.debugFlags != 0 ) )
                        {
                            continue;
                        }
                        if ( chainIndex.isInChain( n ) && chainIndex.isInChain( m ) )
                        {
                            final int maxLeft = spanA[ 1 ];
                            final int minRight = spanB[ 0 ];
                            final Node ll = rightDummies.get2( n );
                            final Node rr = leftDummies.get2( m );
                            // With n's span [2, 4] and m's span [7, 9], n's right dummy is placed
                            // before m's left dummy with gap 3.
                            if ( maxLeft < minRight && ll != null && rr != null )
                            {
                                adj.placeBeforeAt( ll, rr, minRight - maxLeft, a.getSpacing(), 1 );
                            }

                        }
                        else if ( chainIndex.isInChain( n ) )
                        {
                            final int maxLeft = spanA[ 1 ];
                            final int minRight = spanB[ 0 ];
                            final Node ll = rightDummies.get2( n );
                            if ( maxLeft < minRight && ll != null )
                            {
                                adj.placeBeforeAt( ll, m, minRight - maxLeft, a.getSpacing(), 1 );
                            }
                        }
                        else if ( chainIndex.isInChain( m ) )
                        {
                            // A plain n has one slot, so spanA[0] is its only value.
                            final int maxLeft = spanA[ 0 ];
                            final int minRight = spanB[ 0 ];
                            final Node rr = leftDummies.get2( m );
                            if ( maxLeft < minRight && rr != null )
                            {
                                adj.placeBeforeAt( n, rr, minRight - maxLeft, a.getSpacing(), 1 );
                            }
                        }
                        else
                        {
                            final int maxLeft = spanA[ 0 ];
                            final int minRight = spanB[ 0 ];
                            if ( maxLeft < minRight )
                            {
                                adj.placeBeforeAt( n, m, minRight - maxLeft, a.getSpacing(), 1 );
                            }
                        }
                    }
                    // The relation is handled for all of n's chain at once, independent of m.
                    if ( position == RelativePosition.AT_HEAD || position == RelativePosition.AT_TAIL )
                    {
                        connectAtHeadOrTail( n, spanA, position, adj, chainIndex, baseConstraints );
                    }
                }
            }
        }
    }

    /**
     * When the two spans overlap, each chain's left dummy is placed before the other chain's right
     * dummy; disjoint spans add nothing.
     */
    private void ensureSeparation( final Node a, final int[] spanA, final Node b, final int[] spanB, final NodePlacement g )
    {
        final int minA = spanA[ 0 ];
        final int maxA = spanA[ 1 ];
        final int minB = spanB[ 0 ];
        // Spans [1, 3] and [4, 6] are disjoint and return early, while [1, 3] and [3, 5] share
        // slot 3 and get both constraints.
        if ( ( minA > spanB[ 1 ] ) || ( maxA < minB ) )
        {
            return;
        }
        final Node ll = leftDummies.get2( a );
        final Node rl = leftDummies.get2( b );
        final Node lr = rightDummies.get2( a );
        final Node rr = rightDummies.get2( b );
        g.placeBeforeAt( ll, rr, 0, 0, 1 );
        g.placeBeforeAt( rl, lr, 0, 0, 1 );
    }

    /**
     * Places b between a's left and right dummies when b's slot lies within a's span, inclusive at
     * both ends.
     */
    private void connectIfInRange( final Node a, final int[] spanA, final Node b, final int spanB, final NodePlacement g )
    {
        // For a span [2, 5], slot 5 is inside and gets constraints, while slot 6 returns with
        // none.
        if ( ( spanB < spanA[ 0 ] ) || ( spanB > spanA[ 1 ] ) )
        {
            return;
        }
        g.placeBeforeAt( b, rightDummies.get2( a ), 0, 0, 1 );
        g.placeBeforeAt( leftDummies.get2( a ), b, 0, 0, 1 );
    }

    /**
     * Orders limit against the other members of the chain headed by getHead(limit). Only members
     * lying entirely past limit's span in the chosen direction get constraints.
     */
    private void connectAtHeadOrTail( final Node limit, final int[] spanA, @Nonnull
    final RelativePosition relationA, final NodePlacement adj, final ChainIndex chainIndex, final NodePlacement baseConstraints )
    {
        // atTail is true for AT_HEAD and drives every choice below: which dummies are used and
        // which side counts as past the span.
        final boolean atTail = relationA == RelativePosition.AT_HEAD;

        final Node target;
        if ( chainIndex.isInChain( limit ) )
        {
            target = atTail ? rightDummies.get2( limit ) : leftDummies.get2( limit );
        }
        else
        {
            target = limit;
        }
        // Members that carry their own constraint of the same relation are skipped, so each keeps
        // its own placement.
        for ( final Node head : chainIndex.getChain( chainIndex.getHead( limit ) ) )
        {
            if ( head == limit )
            {
                continue;
            }
            if ( hasConstraintOfType( head, baseConstraints, relationA ) )
            {
                continue;
            }
            final int[] spanB = getSpan( head, chainIndex );
            if ( spanB == null && !( GraphItemContext.debugFlags != 0 ) )
            {
                continue;
            }
            final Node h2;
            if ( chainIndex.isInChain( head ) )
            {
                h2 = atTail ? leftDummies.get2( head ) : rightDummies.get2( head );
            }
            else
            {
                h2 = head;
            }
            // With atTail, spanA [2, 3] and a member span [5, 6], 5 > 3 holds, so limit's right
            // dummy is placed before the member's left dummy.
            boolean after = atTail ? spanB[ 0 ] > spanA[ 1 ] : spanB[ 1 ] < spanA[ 0 ];
            if ( after )
            {
                if ( atTail )
                {
                    adj.placeBeforeAt( target, h2, 0, 0, 1 );
                    // When debugFlags is non-zero, the reverse constraint is added too, so both
                    // directions are present.
                    if ( GraphItemContext.debugFlags != 0 )
                    {
                        adj.placeBeforeAt( h2, target, 0, 0, 1 );
                    }
                }
                else
                {
                    adj.placeBeforeAt( h2, target, 0, 0, 1 );
                }
            }
        }
    }

    /**
     * True when any of the node's base constraints has the given relation.
     */
    private boolean hasConstraintOfType( final Node node, final NodePlacement baseConstraints, @Nonnull
    final RelativePosition relativePosition )
    {
        return CollectionUtils.any( baseConstraints.getConstraints( node ), arg -> arg.getFirst().getRelation() == relativePosition );
    }

    /**
     * Orders each edge's two plain endpoints by their slot indices. Edges whose ends share a chain
     * head get a larger second numeric argument when the source's slot is lower.
     */
    private void addOrderingConstraints( final NodePlacement adj )
    {
        final ChainIndex chainIndex = ChainIndex.of( graph );
        for ( final Edge e : graph.getEdges() )
        {
            final Node source = e.getSource();
            final Node target = e.getTarget();

            final NodeInfo n1 = nodeInfo.getNodeContext( source );
            final NodeInfo n2 = nodeInfo.getNodeContext( target );
            // Edges with an end lacking NodeInfo, or an end for which isInChain holds, are left to
            // the dummy-based constraints.
            if ( n1 == null || n2 == null || chainIndex.isInChain( source ) || chainIndex.isInChain( target ) )
            {
                continue;
            }

            final int slotA = n1.getSlotIndex();
            final int slotB = n2.getSlotIndex();
            final Node headA = chainIndex.getHead( source );
            final Node headB = chainIndex.getHead( target );

            if ( headA == headB )
            {
                if ( slotA < slotB )
                {
                    // With 10 edges and slots 2 and 5, this calls placeBeforeAt(source, target, 1,
                    // 1000, 1), scaling the value with the edge count.
                    adj.placeBeforeAt( source, target, 1, 100 * graph.getEdges().size(), 1 );
                }
                else
                {
                    if ( slotB < slotA )
                    {
                        adj.placeBeforeAt( target, source, 1, 0, 1 );
                    }
                    else
                    {
                        // Equal slots use placeAfterBy instead of a before relation.
                        adj.placeAfterBy( source, target, 1 );
                    }
                }
                continue;
            }
            // Ends with different chain heads get the same ordering but always with second numeric
            // argument 0.
            if ( slotA < slotB )
            {
                adj.placeBeforeAt( source, target, 1, 0, 1 );
            }
            else if ( slotB < slotA )
            {
                adj.placeBeforeAt( target, source, 1, 0, 1 );
            }
            else
            {
                adj.placeAfterBy( source, target, 1 );
            }
        }
    }
}
