/*
 * Merges leaf nodes that hang off the same hub inside one layer so that the wrapped layout step
 * sees only one of them, then puts the others back next to it. apply reads the node-type map,
 * constraint sources, router and selection map from the graph into fields. It then builds groups
 * for each layer through a chain of splitting stages and hands each group of two or more leaves to
 * a NodeGroup. Each NodeGroup takes out its extra members before the delegate runs and restores
 * them afterwards with the representative's port index, so assignLayers must run before
 * shiftLayers on the same group.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Wraps another LayoutApplier. Every field except delegate and filterEnabled is set again at the
 * start of each apply call and read by the grouping stages, so those stages only work during
 * apply.
 */
final class ChainGrouper implements LayoutApplier {
    /**
     * Shared key for nodes whose key map is missing or yields null, so such nodes fall into one
     * group in groupByMappedKey instead of being lost.
     */
    private static final Object sentinel = new Object();
    private final LayoutApplier delegate;
    /**
     * When true, nodes whose selection value is false are left out of grouping.
     */
    private final boolean filterEnabled;
    private ValueMap2<Node, Object> keyFunction;
    private GraphItemContext graphContext;
    private ChannelRouter exclusionRule;
    private ConstraintProvider ruleSet;
    private SequenceConstraint parentFilter;
    private ValueMap2<Node, Boolean> selectionMap;

    ChainGrouper( LayoutApplier delegate, boolean filterEnabled ) {
        this.delegate = delegate;
        this.filterEnabled = filterEnabled;
    }

    @Override
    public final void apply( Graph graph, GraphItemContext context ) {
        // When the shared debug flags are nonzero, each loop in this class stops after its first
        // item.
        int flags = GraphItemContext.debugFlags;
        this.graphContext = context;
        // Any of these lookups may return null. The filter stage checks the constraint, sequence,
        // router and selection sources for null before using them, and a null key map makes the
        // key stage return its input.
        this.keyFunction = graph.getDataMap().getMap( LayoutDefaults.NODE_TYPE_KEY );
        this.ruleSet = ConstraintProvider.forGraph( graph );
        this.exclusionRule = ( ChannelRouter ) graph.getDataMap().getItem( DataKeys.ROUTER_KEY );
        this.parentFilter = SequenceConstraint.forGraph( graph );
        this.selectionMap = graph.getDataMap().getMap( DataKeys.SELECTION_KEY );

        // Groups are collected before anything is removed, so every grouping stage sees the full
        // layers.
        ArrayList collectedGroups = this.collectNodeGroups( context );
        Iterator groupIterator = collectedGroups.iterator();

        ConfigValue config;
        while ( groupIterator.hasNext() ) {
            NodeGroup group = ( NodeGroup ) groupIterator.next();
            // Removes every member except the representative from its layer and from the graph
            // before the delegate runs.
            group.assignLayers( graph, context );
            if ( flags != 0 ) {
                break;
            }
        }

        // The config value is read here but used only when at least one group exists.
        Object configObj = graph.getDataMap().getItem( DataKeys.CONFIG_KEY );
        config = ( ConfigValue ) configObj;

        if ( !ListUtils.isEmpty( collectedGroups ) ) {
            config.begin( context );
            config.end( context );
        }

        // The delegate lays out the graph while only each group's representative is present.
        this.delegate.apply( graph, context );

        if ( !ListUtils.isEmpty( collectedGroups ) ) {
            groupIterator = collectedGroups.iterator();

            while ( groupIterator.hasNext() ) {
                NodeGroup group = ( NodeGroup ) groupIterator.next();
                // Restores the removed members next to their representative; this depends on the
                // recorder that assignLayers created in the first loop.
                group.shiftLayers( context );
                if ( flags != 0 ) {
                    break;
                }
            }
            config.begin( context );
            config.end( context );
        }
    }

    /**
     * Returns the column index of the node's descriptor, or -1 when there is no descriptor or it
     * has no index, so all such nodes share the key -1.
     */
    private static int getLayerIndex( NodeInfo nodeInfo ) {
        PartitionGrid.Column column = nodeInfo.getDescriptor();
        Integer index = column != null ? column.getIndex() : null;
        return index != null ? index : -1;
    }

    /**
     * Splits each group by layer index. A new sub-group is appended to the result the first time
     * its index is seen, so sub-groups keep the order of their first member. Example: a group
     * whose nodes have indices 2, -1, 2 yields [first, third] and then [second].
     */
    private NodeList<NodeList<Node>> groupByLayerIndex( NodeList<NodeList<Node>> groups ) {
        int flags = GraphItemContext.debugFlags;
        NodeList result = new NodeList();
        Iterator groupIterator = groups.iterator();

        while ( groupIterator.hasNext() ) {
            NodeList group = ( NodeList ) groupIterator.next();
            HashMap subGroups = new HashMap();
            Iterator nodeIterator = group.iterator();

            while ( nodeIterator.hasNext() ) {
                Node node = ( Node ) nodeIterator.next();
                NodeInfo info = this.graphContext.getNodeContext( node );
                // Boxed indices compare by value in the HashMap, so equal indices always land in
                // the same sub-group.
                Integer layerIndex = getLayerIndex( info );

                if ( subGroups.containsKey( layerIndex ) ) {
                    ( ( NodeList ) subGroups.get( layerIndex ) ).add( node );
                } else {
                    NodeList newGroup = new NodeList( node );
                    subGroups.put( layerIndex, newGroup );
                    result.add( newGroup );
                }

                if ( flags != 0 ) {
                    break;
                }
            }

            if ( flags != 0 ) {
                break;
            }
        }

        return result;
    }

    /**
     * Returns the shared sentinel when there is no provider or when the provider has no value for
     * the node.
     */
    private static Object lookupOrDefault( Node node, ValueMap2<Node, Object> provider ) {
        if ( provider == null ) {
            return sentinel;
        } else {
            Object value = provider.getValue( node );
            return value != null ? value : sentinel;
        }
    }

    /**
     * Keeps the nodes that pass every exclusion check, in input order. A node is dropped when it
     * is deselected, when the rule set constrains it, when its context node is sequenced by the
     * parent filter, or when the router reports it as routable in its graph.
     */
    private NodeList<Node> filterNodes( NodeList<Node> nodes ) {
        int flags = GraphItemContext.debugFlags;
        NodeList result = new NodeList();
        Iterator nodeIterator = nodes.iterator();

        while ( nodeIterator.hasNext() ) {
            Node node = ( Node ) nodeIterator.next();
            if ( isExcluded( node ) || this.ruleSet != null && this.ruleSet.isConstrained( node ) && flags == 0 ) {
                continue;
            }

            NodeInfo info = this.graphContext.getNodeContext( node );
            // The context node is checked for null before the sequence test, so nodes without one
            // pass that test.
            if ( info.getNode() != null && this.parentFilter != null && this.parentFilter.isSequenced( info.getNode() ) && flags == 0
                    || this.exclusionRule != null && this.exclusionRule.isRoutable( node.getGraph(), node ) && flags == 0 ) {
                continue;
            }

            result.add( node );
            if ( flags != 0 ) {
                break;
            }
        }

        return result;
    }

    private boolean isExcluded( Node node ) {
        // booleanValue is called on the selection value, so when filtering is on, the selection
        // map must give a non-null value for every node it is asked about.
        return this.filterEnabled && this.selectionMap != null && !this.selectionMap.getValue( node ).booleanValue();
    }

    /**
     * Keeps only leaves and groups them by their single neighbour. A node qualifies when it has
     * degree 1, an index of at most 0 and kind REGULAR, and its neighbour has degree above 1 and
     * kind REGULAR. Every other node is dropped here. Example: a hub H with leaves A, B, C and a
     * hub K with leaf D give [A, B, C] and [D].
     */
    private NodeList<NodeList<Node>> groupByParent( NodeList<Node> nodes ) {
        int flags = GraphItemContext.debugFlags;
        NodeList result = new NodeList();
        HashMap parentMap = new HashMap();
        Iterator nodeIterator = nodes.iterator();

        while ( nodeIterator.hasNext() ) {
            Node node = ( Node ) nodeIterator.next();
            NodeInfo info = this.graphContext.getNodeContext( node );
            if ( node.getDegree() == 1 && info.getIndex() <= 0 && ( info.getKind() == NodeType2.REGULAR || flags != 0 ) ) {
                // With degree 1 the neighbour list holds the one adjacent node, so last() returns
                // it.
                Node parent = node.getNeighbors().last();
                // Requiring degree above 1 stops two leaves joined only to each other from being
                // treated as hub and leaf.
                if ( parent.getDegree() > 1 && ( this.graphContext.getNodeContext( parent ).getKind() == NodeType2.REGULAR || flags != 0 ) ) {
                    if ( parentMap.containsKey( parent ) ) {
                        ( ( NodeList ) parentMap.get( parent ) ).add( node );
                    } else {
                        NodeList newGroup = new NodeList( node );
                        parentMap.put( parent, newGroup );
                        result.add( newGroup );
                    }
                }
            }

            if ( flags != 0 ) {
                break;
            }
        }

        return result;
    }

    /**
     * Splits groups by the arrow style at the end of the leaf's edge that touches the leaf. The
     * leaf has exactly one edge, so the first incident edge is that edge.
     */
    private NodeList<NodeList<Node>> groupByStyleKey( NodeList<NodeList<Node>> groups ) {
        int flags = GraphItemContext.debugFlags;
        NodeList result = new NodeList();
        Iterator groupIterator = groups.iterator();

        NodeList group;
        do {
            if ( !groupIterator.hasNext() ) {
                return result;
            }

            group = ( NodeList ) groupIterator.next();
            // A fresh map for each group means keys never match across groups. Leaves whose arrow
            // styles are equal under StyleKey.equals share one sub-group.
            DefaultHashMap styleMap = new DefaultHashMap( NodeList.class, ( Object ) null );
            Iterator nodeIterator = group.iterator();

            while ( nodeIterator.hasNext() ) {
                Node node = ( Node ) nodeIterator.next();
                Edge edge = node.getIncidentEdges().getFirst();
                EdgeLayoutData data = this.graphContext.getEdgeContext( edge );
                Node target = edge.getTargetNode();
                // Takes the arrow at the leaf's own end: the target arrow when the leaf is the
                // edge's target, otherwise the source arrow.
                LabelSet style = target == node ? data.getTargetArrow() : data.getSourceArrow();
                StyleKey key = new StyleKey( style );
                if ( styleMap.containsKey( key ) ) {
                    ( ( NodeList ) styleMap.get( key ) ).add( node );
                } else {
                    NodeList newGroup = new NodeList( node );
                    styleMap.put( key, newGroup );
                    result.add( newGroup );
                }

                if ( flags != 0 ) {
                    break;
                }
            }
        } while ( flags == 0 );

        return result;
    }

    /**
     * Splits each group by the data object stored on the leaf's end of its edge. Leaves with null
     * data share one sub-group, which is created and appended when the first null appears. Other
     * values are matched with equals and hashCode.
     */
    private NodeList<NodeList<Node>> groupByNullableRef( NodeList<NodeList<Node>> groups ) {
        int flags = GraphItemContext.debugFlags;
        NodeList result = new NodeList();
        Iterator groupIterator = groups.iterator();

        while ( groupIterator.hasNext() ) {
            NodeList group = ( NodeList ) groupIterator.next();
            HashMap refMap = new HashMap();
            NodeList nullGroup = null;
            Iterator nodeIterator = group.iterator();

            while ( nodeIterator.hasNext() ) {
                Node node = ( Node ) nodeIterator.next();
                Edge edge = node.getIncidentEdges().getFirst();
                EdgeLayoutData data = this.graphContext.getEdgeContext( edge );
                Node target = edge.getTargetNode();
                // As in the style stage, the end chosen is the one that belongs to the leaf.
                Object ref = target == node ? data.getTargetData() : data.getSourceData();

                if ( ref == null ) {
                    if ( nullGroup == null ) {
                        nullGroup = new NodeList();
                        result.add( nullGroup );
                    }

                    nullGroup.add( node );
                } else if ( refMap.containsKey( ref ) ) {
                    ( ( NodeList ) refMap.get( ref ) ).add( node );
                } else {
                    NodeList newGroup = new NodeList( node );
                    refMap.put( ref, newGroup );
                    result.add( newGroup );
                }

                if ( flags != 0 ) {
                    break;
                }
            }

            if ( flags != 0 ) {
                break;
            }
        }

        return result;
    }

    /**
     * Splits each group by the value the node-type map gives each node. When the graph has no such
     * map, the input list itself is returned unsplit. Nodes with no value all share the sentinel
     * key.
     */
    private NodeList<NodeList<Node>> groupByMappedKey( NodeList<NodeList<Node>> groups ) {
        int flags = GraphItemContext.debugFlags;
        if ( this.keyFunction == null ) {
            return groups;
        } else {
            NodeList result = new NodeList();
            Iterator groupIterator = groups.iterator();

            while ( groupIterator.hasNext() ) {
                NodeList group = ( NodeList ) groupIterator.next();
                DefaultHashMap keyMap = new DefaultHashMap( NodeList.class, ( Object ) null );
                Iterator nodeIterator = group.iterator();

                while ( nodeIterator.hasNext() ) {
                    Node node = ( Node ) nodeIterator.next();
                    // Missing values map to the shared sentinel, so those nodes form one sub-group
                    // rather than being dropped.
                    Object key = lookupOrDefault( node, this.keyFunction );
                    if ( keyMap.containsKey( key ) ) {
                        ( ( NodeList ) keyMap.get( key ) ).add( node );
                    } else {
                        NodeList newGroup = new NodeList( node );
                        keyMap.put( key, newGroup );
                        result.add( newGroup );
                    }

                    if ( flags != 0 ) {
                        break;
                    }
                }

                if ( flags != 0 ) {
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Runs the stages in a fixed order. Each stage only splits groups further and keeps first-seen
     * order, so the final groups hold leaves that share hub, arrow style, end data, type value,
     * context node and layer index.
     */
    private NodeList<NodeList<Node>> groupEdgeChains( NodeList<Node> nodes ) {
        NodeList<Node> filtered = this.filterNodes( nodes );
        NodeList<NodeList<Node>> parentGroups = this.groupByParent( filtered );
        NodeList<NodeList<Node>> styleGroups = this.groupByStyleKey( parentGroups );
        NodeList<NodeList<Node>> refGroups = this.groupByNullableRef( styleGroups );
        NodeList<NodeList<Node>> keyGroups = this.groupByMappedKey( refGroups );
        NodeList<NodeList<Node>> ownerGroups = this.groupByOwnerKey( keyGroups );
        return this.groupByLayerIndex( ownerGroups );
    }

    /**
     * Splits each group by the node stored in each node's context. Nodes with a null context node
     * share a sentinel key created fresh on each call.
     */
    private NodeList<NodeList<Node>> groupByOwnerKey( NodeList<NodeList<Node>> groups ) {
        int flags = GraphItemContext.debugFlags;
        Object nullKeySentinel = new Object();
        NodeList result = new NodeList();
        Iterator groupIterator = groups.iterator();

        while ( groupIterator.hasNext() ) {
            NodeList group = ( NodeList ) groupIterator.next();
            HashMap ownerMap = new HashMap();
            Iterator nodeIterator = group.iterator();

            while ( nodeIterator.hasNext() ) {
                Node node = ( Node ) nodeIterator.next();
                NodeInfo info = this.graphContext.getNodeContext( node );
                Object owner = info.getNode();
                Object key = owner != null ? owner : nullKeySentinel;
                if ( ownerMap.containsKey( key ) ) {
                    ( ( NodeList ) ownerMap.get( key ) ).add( node );
                } else {
                    NodeList newGroup = new NodeList( node );
                    ownerMap.put( key, newGroup );
                    result.add( newGroup );
                }

                if ( flags != 0 ) {
                    break;
                }
            }

            if ( flags != 0 ) {
                break;
            }
        }

        return result;
    }

    /**
     * Every item must be a Layer. Groups of one are skipped because there is nothing to
     * merge.
     */
    private ArrayList<NodeGroup> collectNodeGroups( GraphItemContext context ) {
        int flags = GraphItemContext.debugFlags;
        Indexable items = context.getItems();
        ArrayList result = new ArrayList();
        int i = 0;

        while ( i < items.size() ) {
            // NodeGroup later finds a member's layer in this same item list through the member's
            // slot index.
            Layer edge = ( Layer ) items.getAt( i );
            NodeList<Node> nodes = edge.getNodes();
            NodeList<NodeList<Node>> groups = this.groupEdgeChains( nodes );
            Iterator groupIterator = groups.iterator();

            while ( groupIterator.hasNext() ) {
                NodeList group = ( NodeList ) groupIterator.next();
                if ( group.size() > 1 ) {
                    result.add( new NodeGroup( group ) );
                }

                if ( flags != 0 ) {
                    break;
                }
            }

            ++i;
            if ( flags != 0 ) {
                break;
            }
        }

        return result;
    }

    /**
     * Holds one group of leaves. The first member stays in the graph as representative, and the
     * others are taken out and later put back. The recorder exists only after assignLayers has
     * run.
     */
    private static final class NodeGroup {
        private final Node representative;
        private final NodeList<Node> members;
        private GraphEditor recorder;

        NodeGroup( NodeList<Node> group ) {
            this.members = group;
            // Every stage keeps first-seen order, so the earliest leaf in the layer becomes the
            // representative.
            this.representative = group.getFirst();
        }

        final void assignLayers( Graph graph, GraphItemContext context ) {
            int flags = GraphItemContext.debugFlags;
            NodeInfo info = context.getNodeContext( this.representative );
            // The layer is found through the representative's slot index, so all members are
            // taken out of that layer.
            Layer layer = context.getItems().getAt( info.getSlotIndex() );
            // A new editor is made on each call, and shiftLayers uses this instance, so
            // shiftLayers must run after this method.
            this.recorder = new GraphEditor( graph );
            Iterator nodeIterator = this.members.iterator();

            while ( true ) {
                while ( true ) {
                    Node node;
                    do {
                        if ( !nodeIterator.hasNext() ) {
                            return;
                        }

                        node = ( Node ) nodeIterator.next();
                    } while ( node == this.representative && flags == 0 );

                    // Each non-representative member leaves the layer, then is removed
                    // together with its edges. The recorder keeps these changes for shiftLayers.
                    layer.removeNode( node );
                    this.recorder.removeNodeWithEdges( node );
                    if ( flags != 0 ) {
                        return;
                    }
                }
            }
        }

        /**
         * Puts the removed members back into the representative's layer. It works on a copy of the
         * layer's node list, inserts each member after the representative's cell, gives each
         * member's edge the representative's port index on the matching end, and then writes the
         * copy back.
         */
        final void shiftLayers( GraphItemContext context ) {
            int flags = GraphItemContext.debugFlags;
            NodeInfo info = context.getNodeContext( this.representative );
            Layer layer = context.getItems().getAt( info.getSlotIndex() );
            NodeList<Node> updatedNodes = new NodeList( layer.getNodes() );
            Node2 anchorNode = updatedNodes.nodeOf( this.representative );
            // The representative is a leaf, so its first incident edge is its only edge.
            EdgeLayoutData edgeData = context.getEdgeContext( this.representative.getIncidentEdges().getFirst() );
            // A representative with an outgoing edge is the source of that edge, so the source
            // port index is copied; otherwise the target port index is copied.
            boolean isSource = this.representative.getOutDegree() > 0;
            int portIndex = isSource ? edgeData.getSourcePortIndex() : edgeData.getTargetPortIndex();
            Iterator nodeIterator = this.members.iterator();

            while ( true ) {
                while ( true ) {
                    Node node;
                    EdgeLayoutData data;
                    do {
                        do {
                            if ( !nodeIterator.hasNext() ) {
                                // The copy replaces the layer's node list only after every member
                                // has been placed.
                                layer.setNodes( updatedNodes );
                                return;
                            }

                            node = ( Node ) nodeIterator.next();
                            if ( flags != 0 ) {
                                return;
                            }
                        } while ( node == this.representative && flags == 0 );

                        this.recorder.removeNodeAndEdges( node, true );
                        layer.removeNode( node );
                        // Every member is inserted after the same anchor cell, the one holding the
                        // representative.
                        updatedNodes.insertAfter( node, anchorNode );
                        data = context.getEdgeContext( node.getIncidentEdges().getFirst() );
                        if ( isSource ) {
                            data.setSourcePortIndex( portIndex );
                            if ( flags != 0 ) {
                                data.setTargetPortIndex( portIndex );
                            }
                        } else {
                            data.setTargetPortIndex( portIndex );
                        }
                    } while ( flags == 0 );

                    return;
                }
            }
        }
    }

    /**
     * Grouping key for arrow styles. Two styles match when both have a point or both lack one,
     * their positions are equal, and, if they have points, Point.samePoint holds for those points.
     */
    private static class StyleKey {
        private static final LabelSet DEFAULT_STYLE;
        private final LabelSet style;

        StyleKey( LabelSet style ) {
            // A null style is replaced by a shared default, so equals and hashCode never see null.
            this.style = style != null ? style : DEFAULT_STYLE;
        }

        @Override
        public boolean equals( Object obj ) {
            if ( this == obj ) {
                return true;
            } else if ( obj != null && this.getClass() == obj.getClass() ) {
                StyleKey key = ( StyleKey ) obj;
                if ( this.style.hasPoint() == key.style.hasPoint() && this.style.getPosition().equals( key.style.getPosition() ) ) {
                    return !this.style.hasPoint() || Point.samePoint( this.style.getPoint(), key.style.getPoint() );
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.style.hashCode();
        }

        static {
            DEFAULT_STYLE = LabelSet.create( PortSide.ANY, 0.0D, 1, null );
        }
    }
}
