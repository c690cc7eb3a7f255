package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Collects ordering constraints and comparators for the nodes within a layer.
@param <TNode> The type of the nodes.
 */
public final class NodeOrdering<TNode> {

   /**
    * Holds the explicit constraints keyed by node. The comparators are created lazily.
    */
   private final SequenceMap<TNode> constraints = new SequenceMap<>();
   private Lookup<TNode, Comparable> comparators = null;

   /**
    * Ensures that the upper node (i.e. the one with less layer) is above the lower one (i.e. the one
    * with more layer) with the given relation and offset.
    * @param upper The node that must be placed above the other node
    * @param lower The node that must be placed below the other node
    * @param relation The order relation for upper and lower.
    * @param distance The minimal spacing that should be seen as described in the coordinate assignment model
    */
   public final void addBeforeWithOffset( @Nonnull final TNode upper, @Nonnull final TNode lower, final int relation, final int distance ) {
      // Priority 1 is the default that every shortcut method uses.
      this.addBeforeWithOptions( upper, lower, relation, distance, 1 );
   }

   /**
    * Ensures that the upper node (i.e. the one with less layer) is above the lower one (i.e. the one
    * with more layer) with the given relation.
    * @param upper The node that must be placed above the other node
    * @param lower The node that must be placed below the other node
    * @param relation The order relation for upper and lower.
    */
   public final void addBeforeWithPriority( @Nonnull final TNode upper, @Nonnull final TNode lower, final int relation ) {
      this.addBeforeWithOptions( upper, lower, relation, 0, 1 );
   }

   /**
    * Ensures that the upper node (i.e. the one with less layer) is above the lower one (i.e. the one with
    * more layer).
    * @param upper The node that must be placed above the other node
    * @param lower The node that must be placed below the other node
    */
   public final void addBefore( @Nonnull final TNode upper, @Nonnull final TNode lower ) {
      // Relation 1 and distance 0 are the defaults for a plain ordering.
      this.addBeforeWithOptions( upper, lower, 1, 0, 1 );
   }

   /**
    * Ensures that the upper node (i.e. the one with less layer) is above the lower one (i.e. the one
    * with more layer) with offset and priority.
    * @param upper The node that must be placed above the other node
    * @param lower The node that must be placed below the other node
    * @param relation The order relation for upper and lower.
    * @param distance The minimal spacing that should be seen as described in the coordinate assignment
    * model
    * @param priority The priority of the ordering.
    */
   public final void addBeforeWithOptions( @Nonnull final TNode upper, @Nonnull final TNode lower, final int relation, final int distance, final int priority ) {
      // The null checks run even with @Nonnull, since that annotation is not enforced at runtime.
      if ( upper == null )
         throw ArgumentExceptions.nullNamedArgument( "upperNode" );
      if ( lower == null )
         throw ArgumentExceptions.nullNamedArgument( "lowerNode" );
      constraints.addEntry( upper, new Neighbor( RelativePosition.BEFORE, relation, distance, priority ), lower, false );
   }

   /**
    * Ensures that the moving node is placed on the same layer as the reference node.
    * @param node The node whose layer a moving node should keep
    * @param movingNode The node that should be re-layered
    */
   public final void addSameLayer( @Nonnull final TNode node, @Nonnull final TNode movingNode ) {
      this.addSameLayerWithPriority( node, movingNode, 1 );
   }

   /**
    * Ensures that the moving node is placed on the same layer as the reference node.
    * @param node The node whose layer a moving node should keep
    * @param movingNode The node that should be re-layered
    * @param priority The priority of the ordering.
    */
   public final void addSameLayerWithPriority( @Nonnull final TNode node, @Nonnull final TNode movingNode, final int priority ) {
      if ( node == null )
         throw ArgumentExceptions.nullNamedArgument( "referenceNode" );
      if ( movingNode == null )
         throw ArgumentExceptions.nullNamedArgument( "sameLayerNode" );
      // Priority 1 reuses the shared DEFAULT_SAME instance. Other priorities allocate a new
      // Neighbor.
      constraints.addEntry( node, priority == 1 ? Neighbor.DEFAULT_SAME : new Neighbor( RelativePosition.SAME, 0, 0, priority ), movingNode, false );
   }

   /**
    * Forces a node to be ordered before all other nodes in the same layer.
    * @param node The node.
    */
   public final void addFirst( @Nonnull final TNode node ) {
      this.addAtHead( node, 1 );
   }

   /**
    * Forces a node to be ordered before all other nodes in the same layer.
    * @param node The node.
    * @param priority The priority.
    */
   public final void addAtHead( @Nonnull final TNode node, final int priority ) {
      if ( node == null )
         throw ArgumentExceptions.nullNamedArgument( "node" );
      // Head and tail constraints have no partner node, so null is passed.
      constraints.addEntry( node, priority == 1 ? Neighbor.DEFAULT_AT_HEAD : new Neighbor( RelativePosition.AT_HEAD, 0, 0, priority ), null, false );
   }

   /**
    * Forces a node to be ordered after all other nodes in the same layer.
    * @param node The node.
    */
   public final void addLast( @Nonnull final TNode node ) {
      this.addAtTail( node, 1 );
   }

   /**
    * Forces a node to be ordered after all other nodes in the same layer.
    * @param node The node.
    * @param priority The priority.
    */
   public final void addAtTail( @Nonnull final TNode node, final int priority ) {
      if ( node == null )
         throw ArgumentExceptions.nullNamedArgument( "node" );
      constraints.addEntry( node, priority == 1 ? Neighbor.DEFAULT_AT_TAIL : new Neighbor( RelativePosition.AT_TAIL, 0, 0, priority ), null, false );
   }

   public final void clear() {
      constraints.clear();
   }

   /**
    * Gets a provider for the individual node comparators.
    * @return A provider for the individual node comparators.
    */
   @Nonnull
   public final Lookup<TNode, Comparable> getComparator() {
      // Created with a null default on first access. After any getter or setter call, comparators
      // is non-null, so applyOrdering runs the comparator pass.
      return comparators = comparators != null ? comparators : new Lookup<>( ( Comparable ) null );
   }

   public final void setComparator( @Nonnull final Lookup<TNode, Comparable> obj ) {
      comparators = obj;
   }

   /**
    * Sets the function that yields the comparable value of a node.
    * @param function The new function.
    */
   @SuppressWarnings ( "unchecked" )
   public final void setComparatorFunction( @Nullable final Function<TNode, ? extends Comparable> function ) {
      getComparator().setFunction( ( Function<TNode, Comparable> ) function );
   }

   /**
    * Sets the mapping that yields the comparable value of a node.
    * @param provider The new mapping.
    */
   @SuppressWarnings ( "unchecked" )
   public final void setComparatorProvider( @Nonnull ValueMap2<TNode, ? extends Comparable> provider ) {
      getComparator().setMapping( ( ValueMap2<TNode, Comparable> ) provider );
   }

   /**
    * Sets the map that yields the comparable value of a node.
    * @param value The new map.
    */
   @SuppressWarnings ( "unchecked" )
   public final void setComparators( @Nullable final Map<TNode, ? extends Comparable> value ) {
      getComparator().setDictionary( ( Map<TNode, Comparable> ) value );
   }

   /**
    * Sets the comparable value that is used for nodes that have no other value.
    * @param value The new default value.
    */
   public final void setDefaultComparator( @Nullable final Comparable value ) {
      getComparator().setDefaultValue( value );
   }

   // Registers the ordering constraints, including those derived from the comparators, for the accessor's nodes.
   @SuppressWarnings ( "unchecked" )
   final <TEdge, TNodeLabel, TEdgeLabel> void applyOrdering( final Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> accessor ) {
      int flags = GraphItemContext.debugFlags;
      // With no constraints and no comparators, no node provider is set.
      if ( constraints.isEmpty() && comparators == null )
         return;

      final int nodeNumber = accessor.nodes().size();
      SequenceMap<TNode> buffer = constraints;
      if ( comparators != null && nodeNumber > 0 ) {
         // Here we create a copy of the buffer containing the constraints
         buffer = constraints.clone();

         final ValueMap2<TNode, Comparable> keys = comparators.toMapping();
         final NodeComparator<TNode> comparator = new NodeComparator<>( keys );

         // Sorted by value, with nodes whose value is null at the end.
         final TNode[] sortedNodes = ( TNode[] ) CollectionUtils.toArray( Object.class, accessor.nodes() );
         Collections2.sort( sortedNodes, ( o1, o2 ) -> comparator.compare( o1, o2 ) );

         // Each node is ordered after all nodes of the preceding group with a smaller value.
         ArrayList<TNode> lastVector = new ArrayList<>();
         ArrayList<TNode> curVector = new ArrayList<>();
         Comparable last = null;
         sortLoop: for ( int i = 0; i < nodeNumber; i++ ) {
            TNode node = sortedNodes[ i ];
            Comparable c = keys.get( node );
            if( flags != 0 ) return;
            // Nodes without a value are sorted last and get no constraints.
            if ( c == null ) {
               if( flags == 0 ) break;
            }
            if ( last != null ) {
               int cmp = c.compareTo( last );
               if ( cmp > 0 ) {
                  ArrayList<TNode> tmp1 = lastVector;
                  tmp1.clear();
                  lastVector = curVector;
                  curVector = tmp1;
               } 
            }
            last = c;
            curVector.add( node ); 
            if ( lastVector.size() > 0 ) {
               for ( TNode othernode : lastVector ) {
                  // Each node of the previous group must precede this node.
                  buffer.addEntry( othernode, Neighbor.DEFAULT_BEFORE, node, false );
                  if( flags != 0) continue sortLoop;
               }
            }
         }
      }
      // Constraints are mapped for the accessor's nodes only and published under
      // NODE_ORDERING_CONSTRAINTS.
      ValueMap2<TNode, Handle> mapping = buffer.toMapping( accessor.nodes() );
      ValueMapping.setNodeProvider( Handle.class, accessor, Attributes2.NODE_ORDERING_CONSTRAINTS, mapping );
   }

   private static final class NodeComparator<TNode> implements Comparator<TNode> {
      private final ValueMap2<TNode, Comparable> valueProvider;

      public NodeComparator( @Nonnull final ValueMap2<TNode, Comparable> provider ) {
         valueProvider = provider;
      }

      @Override
      public final int compare( final TNode item1, final TNode item2 ) {
         // Look up the comparators.
         final Comparable c1 = valueProvider.get( item1 );
         final Comparable c2 = valueProvider.get( item2 );
         // A null counts as greater than any value, and two nulls count as equal.
         if ( c1 == null && c2 == null )
            return 0;
         if ( c1 == null )
            return 1;
         if ( c2 == null )
            return -1;

         return ( c1.compareTo( c2 ) );
      }
   }
}
