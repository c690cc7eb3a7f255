/*
 * Assigns nodes to groups by repeated neighbour voting and returns how many distinct groups
 * remain. Each node holds a Slot, which starts as either its own or one shared by all nodes with
 * the same id. In every round the nodes are shuffled with a fixed seed, and each takes a slot from
 * those with the highest summed weight among its allowed neighbours, breaking ties at random.
 * Rounds stop once every node's slot is already among its best candidates, when cancellation is
 * reported, or after maxRounds. countDistinctGroups then numbers the slots and fills the optional
 * result map.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.MapLookup;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

final class OrderingSolver {
  /**
   * Number of rounds used by the two short overloads.
   */
  static final int DEFAULT_LIMIT = 100;
  /**
   * A fixed seed makes the shuffles and tie-breaks the same on every call for the same graph and
   * node order.
   */
  private static final long SEED = 42L;

  private OrderingSolver() {
  }

  public static int computeOrder( Graph graph ) {
    return OrderingSolver.computeOrderFull( graph, null, null, null, null, null, DEFAULT_LIMIT );
  }

  public static int computeOrderWithWeights( Graph graph, ValueMap2<Node, Integer> slotIds, ValueMap2<Node, Integer> result ) {
    return OrderingSolver.computeOrderFull( graph, slotIds, null, null, null, result, DEFAULT_LIMIT );
  }

  /**
   * Any weight map may be null, which gives weight 1.0 for every node or edge; a null directionMap
   * allows every edge in both directions, and a null slotIds gives each node its own slot.
   */
  public static int computeOrderFull( Graph graph, ValueMap2<Node, Integer> slotIds, ValueMap2<Node, Double> nodeWeightMap, ValueMap2<Edge, Double> edgeWeightMap, ValueMap2<Edge, Double> directionMap, ValueMap2<Node, Integer> result, int maxRounds ) {
    boolean abortFlag = Intersections.abortFlag;
    Slot[] slots = new Slot[graph.nodes().size()];
    HashMap<Integer, Slot> slotsById = new HashMap<Integer, Slot>();
    Node[] nodes = graph.nodeArray();
    double[] nodeWeights = new double[nodes.length];
    for ( Node node : nodes ) {
      nodeWeights[node.index()] = nodeWeightMap == null ? 1.0 : nodeWeightMap.get( node ).doubleValue();
      if ( slotIds == null ) {
        slots[node.index()] = new Slot( node.index() );
      } else {
        int id = slotIds.get( node ).intValue();
        // Nodes with a negative id start without a slot; they are ignored as neighbours and report
        // -1 unless a later round gives them a slot.
        if ( id >= 0 ) {
          slots[node.index()] = OrderingSolver.getOrCreateSlot( id, slotsById );
        }
      }
      if ( !abortFlag ) continue;
    }
    double[] directions = directionMap == null ? null : new double[graph.edges().size()];
    double[] edgeWeights = new double[graph.edges().size()];
    for ( Edge edge : graph.edges() ) {
      int index = edge.index();
      edgeWeights[index] = edgeWeightMap == null ? 1.0 : edgeWeightMap.get( edge ).doubleValue();
      if ( directions != null ) {
        Double d = directionMap.get( edge );
        // Edges without a direction entry get 0.0, which makes them usable in both directions.
        directions[index] = d != null ? d.doubleValue() : 0.0;
      }
      if ( !abortFlag ) continue;
      break;
    }
    SeededRandom seededRandom = new SeededRandom( SEED );
    GraphHelper util = graph.getDataRegistry().getUtil();
    for ( int round = 0; round < maxRounds; ++round ) {
      boolean feasible = OrderingSolver.allNodesFeasible( graph, slots, nodeWeights, edgeWeights, directions );
      if ( abortFlag ) return feasible ? 1 : 0;
      if ( feasible || util.isCanceled() ) break;
      seededRandom.shuffle( nodes );
      for ( Node node : nodes ) {
        Slot slot = OrderingSolver.pickCandidate( node, slots, nodeWeights, edgeWeights, directions, seededRandom );
        if ( abortFlag ) break;
        if ( slot != null ) {
          slots[node.index()] = slot;
        }
      }
    }
    // Without slotIds the result holds compact positions 0..k-1; with slotIds it holds the slot
    // ids themselves.
    return OrderingSolver.countDistinctGroups( graph, slots, result, slotIds == null );
  }

  /**
   * Nodes with equal ids share one Slot object, so the votes for that id add up in a single weight
   * field.
   */
  private static Slot getOrCreateSlot( int n, HashMap<Integer, Slot> slotsById ) {
    Integer key = n;
    ValueHolder2<Slot> holder = new ValueHolder2<Slot>();
    if ( !MapLookup.tryGet( slotsById, key, holder ) ) {
      holder.value = new Slot( n );
      slotsById.put( key, holder.value );
    }
    return holder.value;
  }

  /**
   * Positions follow the first appearance in node order: for nodes with slots A, B, A the
   * positions are A=0 and B=1, the results are 0, 1, 0, and the method returns 2.
   */
  private static int countDistinctGroups( Graph graph, Slot[] slots, ValueMap2<Node, Integer> result, boolean usePosition ) {
    boolean abortFlag = Intersections.abortFlag;
    HashSet<Integer> hashSet = new HashSet<Integer>();
    int n = 0;
    Slot slot = null;
    for ( Node node : graph.nodes() ) {
      slot = slots[node.index()];
      if ( slot != null && hashSet.add( slot.index ) ) {
        slot.position = n++;
      }
      if ( result != null ) {
        if ( slot == null ) {
          result.set( node, Integer.valueOf( -1 ) );
        } else {
          result.set( node, Integer.valueOf( usePosition ? slot.position : slot.index ) );
        }
      }
      if ( !abortFlag ) continue;
      break;
    }
    return hashSet.size();
  }

  private static boolean allNodesFeasible( Graph graph, Slot[] slots, double[] nodeWeights, double[] edgeWeights, double[] directions ) {
    boolean abortFlag = Intersections.abortFlag;
    for ( Node node : graph.nodes() ) {
      boolean feasible = OrderingSolver.isNodeFeasible( node, slots, nodeWeights, edgeWeights, directions );
      if ( abortFlag ) return feasible;
      if ( !feasible ) {
        return false;
      }
      if ( !abortFlag ) continue;
      break;
    }
    return true;
  }

  /**
   * A node is stable when it has no edges, when no neighbour offers a slot, or when its current
   * slot is one of the best candidates; a node without a slot is stable only when nothing is
   * offered.
   */
  private static boolean isNodeFeasible( Node node, Slot[] slots, double[] nodeWeights, double[] edgeWeights, double[] directions ) {
    List<Slot> list;
    if ( node.degree() == 0 ) {
      return true;
    }
    list = OrderingSolver.collectCandidates( node, slots, nodeWeights, edgeWeights, directions );
    Slot slot = slots[node.index()];
    if ( slot == null ) return OrderingSolver.isNullOrEmpty( list );
    if ( OrderingSolver.isNullOrEmpty( list ) ) return true;
    if ( !list.contains( slot ) ) return false;
    return true;
  }

  /**
   * A direction of 0 allows the edge from both ends; a negative value allows it only when the node
   * is the target, and a positive value only when it is the source.
   */
  private static boolean isEdgeAllowed( Edge edge, Node node, double[] directions ) {
    if ( directions == null ) {
      return true;
    }
    double d = directions[edge.index()];
    if ( d == 0.0 ) return true;
    if ( d < 0.0 && edge.target() == node ) return true;
    if ( d <= 0.0 || edge.source() != node ) return false;
    return true;
  }

  /**
   * Slot.weight is scratch space that must be 0.0 on entry, and the reset loop below restores this
   * for every touched slot. Each allowed neighbour with a slot adds its node weight times the edge
   * weight to that slot, so two unit edges into slot A beat one into slot B.
   */
  private static List<Slot> collectCandidates( Node node, Slot[] slots, double[] nodeWeights, double[] edgeWeights, double[] directions ) {
    boolean abortFlag = Intersections.abortFlag;
    double d = 0.0;
    ArrayList<Slot> touched = new ArrayList<Slot>();
    Iterator iterator = node.edges().iterator();
    while ( iterator.hasNext() ) {
      Edge edge = (Edge) iterator.next();
      boolean allowed = OrderingSolver.isEdgeAllowed( edge, node, directions );
      if ( abortFlag ) break;
      if ( !allowed && !abortFlag ) continue;
      Node neighbor = edge.opposite( node );
      Slot slot = slots[neighbor.index()];
      if ( slot == null && !abortFlag ) continue;
      if ( slot.weight == 0.0 ) {
        touched.add( slot );
      }
      double weight = nodeWeights[neighbor.index()] * edgeWeights[edge.index()];
      slot.weight += weight;
      d = Math.max( d, slot.weight );
      if ( !abortFlag ) continue;
    }
    // Null is returned only when no slot was touched, so in that case there are no weights to
    // reset.
    if ( !abortFlag ? d <= 0.0 && ListUtils.isEmpty( touched ) : d < 0.0 ) {
      return null;
    }
    // keep the slots with the highest accumulated weight and reset all weights
    ArrayList<Slot> best = new ArrayList<Slot>();
    for ( Slot slot : touched ) {
      if ( d == slot.weight ) {
        best.add( slot );
      }
      slot.weight = 0.0;
      if ( !abortFlag ) continue;
      break;
    }
    return best;
  }

  private static boolean isNullOrEmpty( List<Slot> list ) {
    return list == null || list.isEmpty();
  }

  private static Slot pickCandidate( Node node, Slot[] slots, double[] nodeWeights, double[] edgeWeights, double[] directions, SeededRandom seededRandom ) {
    List<Slot> list = OrderingSolver.collectCandidates( node, slots, nodeWeights, edgeWeights, directions );
    if ( OrderingSolver.isNullOrEmpty( list ) ) return null;
    return list.get( seededRandom.nextInt( list.size() ) );
  }

  /**
   * Holds the group id in index, the number assigned by countDistinctGroups in position (-1 until
   * then), and the temporary vote sum in weight.
   */
  private static final class Slot {
    final int index;
    int position;
    double weight;

    Slot( int n ) {
      this.position = -1;
      this.index = n;
    }
  }
}
