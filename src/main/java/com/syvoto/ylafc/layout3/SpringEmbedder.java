/*
 * Computes a force-directed layout by registering displacement forces and layout steps on a
 * LayoutEngine in configure, with each force wrapped in a BoundedForce. NodeRepulsionForce pushes
 * nodes apart, and NodeOverlapForce pulls each node toward its edge neighbours; their exponents
 * are driven by the size and scale sliders. LayoutData adds a partition grid. ConstraintBuilder
 * inserts channel nodes at the grid boundaries, binds each unlocked node to the channels around
 * its cell, and afterwards writes the channel positions back and removes those nodes.
 * ConstraintLayout and three channel forces keep channels ordered and nodes inside cells. When
 * enabled, ClusterState sizes cluster nodes from a ChainIndex and pulls members toward them.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout.LayoutTimer;
import com.syvoto.ylafc.layout.TreeEdgeUtils;
import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.LayoutRunner;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.layout3.LayoutContext2.Flags;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.KeyValueSink;

import java.time.Duration;
import java.util.Iterator;

/**
 * A layout algorithm based on a spring embedding model.
 */
class SpringEmbedder extends SliderSettings {

  /**
   * Only configure reads this flag; when it is false, none of the ClusterState steps or forces are
   * registered.
   */
  private final boolean clusteringEnabled;
  /**
   * Grid state shared by the builder, ConstraintLayout and the three channel forces; its per-run
   * fields are filled by ConstraintBuilder and cleared in its afterLayout.
   */
  private final LayoutData data;
  /**
   * Cluster state shared by the cluster steps and forces through its chainIndex and clusterNodes
   * fields; it is built even when clustering is off, but is then never registered.
   */
  private final ClusterState clusters;

  /**
   * Creates the layout algorithm.
   *
   * @param enableClusters whether the cluster steps and forces are installed
   */
  public SpringEmbedder( boolean enableClusters ) {
    clusteringEnabled = enableClusters;
    clusters = new ClusterState();
    data = new LayoutData();
  }

  @Override
  public void configure( LayoutEngine engine ) {
    // The superclass configures first. The builder is then registered twice: as graph listener for
    // its beforeLayout and afterLayout, and as before-layout step for its layout. Its layout needs
    // the channel nodes that beforeLayout created, so beforeLayout must have run first.
    super.configure( engine );
    engine.addGraphListener( data.getApplier() );
    engine.addBeforeLayoutStep( data.getBuilder() );
    // ConstraintLayout runs as a layout step and does nothing when the builder found no grid.
    engine.addLayoutStep( data.getConstraintLayout() );
    // Every force registered in this method goes through a BoundedForce with the default mode and
    // the same limits 0 and 200.
    engine.addEdgeListener( new BoundedForce( data.getSpringForce(), BoundedForce.DEFAULT_MODE, 0, 200 ) );
    engine.addEdgeListener( new BoundedForce( data.getAlignmentForce(), BoundedForce.DEFAULT_MODE, 0, 200 ) );
    engine.addEdgeListener( new BoundedForce( data.getEdgeForce(), BoundedForce.DEFAULT_MODE, 0, 200 ) );
    // In cluster mode the context's LayoutRunner is switched off. Bounds are computed before
    // layout and radii are smoothed after it. A resetter clears the chain index before routing, so
    // the cluster forces go idle.
    if ( clusteringEnabled ) {
      engine.getContext().find( LayoutRunner.class ).setEnabled( false );
      engine.addBeforeLayoutStep( clusters.getBoundsCalculator() );
      engine.addAfterLayoutStep( clusters.getSizeAdjuster() );
      // createResetter gives a new ClusterResetter on each configure call, while the other cluster
      // steps are shared instances.
      engine.addBeforeRoutingStep( clusters.createResetter() );
      engine.addEdgeListener( new BoundedForce( clusters.getParentSpring(), BoundedForce.DEFAULT_MODE, 0, 200 ) );
      engine.addEdgeListener( new BoundedForce( clusters.getAttractionForce(), BoundedForce.DEFAULT_MODE, 0, 200 ) );
    }
  }

  /**
   * The scale slider drives the edge-neighbour pull. getScaleLevel and setScaleLevel cast the
   * slider model back to NodeOverlapForce, so that model must be the one created here.
   */
  @Override
  Displacer newScaleModel() {
    return new NodeOverlapForce( this );
  }

  /**
   * The size slider drives the all-pairs repulsion, whose exponent getSizeLevel and setSizeLevel
   * read and write through a cast to NodeRepulsionForce.
   */
  @Override
  Displacer newSizeModel() {
    return new NodeRepulsionForce();
  }

  @Override
  public int getSizeLevel() {
    return ( (NodeRepulsionForce) sizeSlider.getModel() ).getExponent();
  }

  @Override
  public void setSizeLevel( int value ) {
    ( (NodeRepulsionForce) sizeSlider.getModel() ).setExponent( value );
  }

  @Override
  public int getScaleLevel() {
    return ( (NodeOverlapForce) scaleSlider.getModel() ).getExponent();
  }

  @Override
  public void setScaleLevel( int value ) {
    ( (NodeOverlapForce) scaleSlider.getModel() ).setExponent( value );
  }

  /**
   * A mass of exactly 1 marks a node as fixed for the grid code. Such nodes bound the channels
   * through addBeforeNode and addAfterNode, feed collectFixedNodes and fixedMap, and are skipped
   * by adjustToChannels.
   */
  static boolean hasUnitMass( Flags node ) {
    return node.getMass() == 1;
  }

  /**
   * ConstraintBuilder marks its channel nodes with markAsRow or markAsColumn, so locked nodes are
   * the grid channels; repulsion and cell clamping skip them.
   */
  static boolean isLocked( Flags node ) {
    return node.isInRow() || node.isInColumn();
  }

  /**
   * Tests whether node is a proper ancestor of descendant by walking descendant's parent chain; a
   * node that is not a cluster returns false at once. With cluster A, B under A and C under B,
   * isDescendantOf(A, C) is true, while isDescendantOf(C, C) is false because the walk starts at
   * C's parent.
   */
  static boolean isDescendantOf( Flags node, Flags descendant ) {
    if ( !node.isCluster() ) {
      return false;
    }
    for ( Flags ancestor = descendant.getParent(); ancestor != null; ancestor = ancestor.getParent() ) {
      if ( ancestor == node ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Pulls a node toward each neighbour it shares an edge with, using the edge length as the spring
   * scale. The length grows with the grid distance between the two cells and is scaled when the
   * nodes have different parents.
   */
  static final class NodeOverlapForce implements Displacer {

    /**
     * Each grid step between two cells adds 100 to the spring length.
     */
    private static final int GRID_DISTANCE_WEIGHT = 100;
    /**
     * Exponent for neighbours in the same or touching cells under the same parent; 2 makes the
     * pull quadratic in distance over length.
     */
    private int exponent = 2;
    /**
     * Exponent used when the two nodes have different parents and no grid separation.
     */
    private int interGroupExponent = 1;
    /**
     * Exponent used when the cells are separated by at least one grid step.
     */
    private int gridExponent = 1;
    /**
     * Multiplies the spring length across parents; 1.0 leaves it as it is.
     */
    private double interGroupFactor = 1.0;
    /**
     * Read only for its grid data in getGridDistance.
     */
    private final SpringEmbedder owner;

    public final int getExponent() {
      return exponent;
    }

    public final void setExponent( int exponent ) {
      this.exponent = exponent;
    }

    public final int getInterGroupExponent() {
      return interGroupExponent;
    }

    public final void setInterGroupExponent( int interGroupExponent ) {
      this.interGroupExponent = interGroupExponent;
    }

    public final int getGridExponent() {
      return gridExponent;
    }

    public final void setGridExponent( int gridExponent ) {
      this.gridExponent = gridExponent;
    }

    public final double getInterGroupFactor() {
      return interGroupFactor;
    }

    public final void setInterGroupFactor( double interGroupFactor ) {
      this.interGroupFactor = interGroupFactor;
    }

    // number of grid rows and columns that lie between the cells of both nodes
    private double getGridDistance( Flags first, Flags second ) {
      // With no grid (rows null), or no constraint for either node, the distance is 0, which keeps
      // the plain spring settings.
      if ( owner.data.rows == null ) {
        return 0;
      }
      final LayoutData.NodeConstraint firstEntry = owner.data.getNodeEntry( first );
      final LayoutData.NodeConstraint secondEntry = owner.data.getNodeEntry( second );
      if ( firstEntry != null && secondEntry != null ) {
        final int firstRowMin = firstEntry.getRowBefore().getIndex();
        final int firstRowMax = firstEntry.getRowAfter().getIndex();
        final int secondRowMin = secondEntry.getRowBefore().getIndex();
        final int secondRowMax = secondEntry.getRowAfter().getIndex();
        final int rowDistance;
        // Each node spans channels rowBefore..rowAfter, and two nodes are apart on this axis when
        // one's lower index reaches the other's upper one. Channels 3..4 against 0..1 give 3 - 1 +
        // 1 = 3. Touching cells 1..2 and 0..1 give 1, and the same cell gives 0.
        if ( firstRowMin >= secondRowMax ) {
          rowDistance = firstRowMin - secondRowMax + 1;
        } else if ( secondRowMin >= firstRowMax ) {
          rowDistance = secondRowMin - firstRowMax + 1;
        } else {
          rowDistance = 0;
        }
        final int firstColumnMin = firstEntry.getColumnBefore().getIndex();
        final int firstColumnMax = firstEntry.getColumnAfter().getIndex();
        final int secondColumnMin = secondEntry.getColumnBefore().getIndex();
        final int secondColumnMax = secondEntry.getColumnAfter().getIndex();
        final int columnDistance;
        // The same separation test on the column axis.
        if ( firstColumnMin >= secondColumnMax ) {
          columnDistance = firstColumnMin - secondColumnMax + 1;
        } else if ( secondColumnMin >= firstColumnMax ) {
          columnDistance = secondColumnMin - firstColumnMax + 1;
        } else {
          columnDistance = 0;
        }
        // If one axis is 0, the other distance is returned unchanged; two nonzero axes combine as
        // a diagonal, so 1 and 1 give about 1.414.
        if ( columnDistance == 0 ) {
          return rowDistance;
        }
        if ( rowDistance == 0 ) {
          return columnDistance;
        }
        return Math.sqrt( rowDistance * rowDistance + columnDistance * columnDistance );
      }
      return 0;
    }

    @Override
    public final Point3D displace( Flags node, LayoutContext context, Point3D result ) {
      final Node n = node.getNode();
      final Point3D pos = node.getPosition();
      // result is zeroed and then summed over all edges, so anything the caller left in it is
      // discarded.
      result.setZero();
      for ( Iterator it = n.getEdges().iterator(); it.hasNext(); ) {
        final Edge edge = (Edge) it.next();
        final Node other = edge.getOppositeNode( n );
        // A self-loop gives no direction and is skipped.
        if ( other == n ) {
          continue;
        }
        final LayoutContext2 graph = context.getGraph();
        final Flags otherFlags = graph.getFlags( other );
        // Edges between a cluster and its own descendants give no pull here; the parent and
        // cluster forces act on those pairs.
        if ( isDescendantOf( node, otherFlags ) || isDescendantOf( otherFlags, node ) ) {
          continue;
        }
        // The rest length starts from the edge info. A grid separation adds 100 per step and
        // switches to gridExponent, so length 50 with grid distance 2 becomes 250. Otherwise,
        // nodes under different parents scale the length by interGroupFactor and use
        // interGroupExponent.
        double length = graph.getEdgeInfo( edge ).getLength();
        int exp = getExponent();
        final double gridDistance = getGridDistance( node, otherFlags );
        if ( gridDistance > 0 ) {
          length += gridDistance * GRID_DISTANCE_WEIGHT;
          exp = getGridExponent();
        } else if ( node.getParent() != otherFlags.getParent() ) {
          length *= getInterGroupFactor();
          exp = getInterGroupExponent();
        }
        // An exponent of 0 switches this edge's pull off.
        if ( exp == 0 ) {
          continue;
        }
        final Point3D otherPos = otherFlags.getPosition();
        final double dx = otherPos.getXComponent() - pos.getXComponent();
        final double dy = otherPos.getYComponent() - pos.getYComponent();
        final double dz = otherPos.getZComponent() - pos.getZComponent();
        final double distance = Math.sqrt( dx * dx + dy * dy + dz * dz );
        // Nearly coincident nodes are skipped, since their direction dx/distance is undefined or
        // huge.
        if ( distance < 0.001 ) {
          continue;
        }
        // A zero rest length would divide by zero below, so 0.001 replaces it.
        if ( length == 0 ) {
          length = 0.001;
        }
        double df;
        // df times distance is the pull magnitude. Exponent 1 gives distance/length, and exponent
        // 2 gives distance squared over length squared. Other exponents pass the ratio and
        // exponent to PowerMath.pow, divided by distance. With distance 100, length 50 and
        // exponent 2, df is 100/2500 = 0.04 and the magnitude is 4, pointing toward the neighbour.
        switch ( exp ) {
          case 1:
            df = 1d / length;
            break;
          case 2:
            df = distance / ( length * length );
            break;
          default:
            df = PowerMath.pow( distance / length, exp ) / distance;
        }
        result.addComponents( dx * df, dy * df, dz * df );
      }
      return result;
    }

    NodeOverlapForce( SpringEmbedder owner ) {
      this.owner = owner;
    }
  }

  /**
   * Pushes the node away from every other graph node, so each call loops over the whole graph. The
   * push grows as the clearance between the two radii shrinks.
   */
  static final class NodeRepulsionForce implements Displacer {

    /**
     * Default 3; each pair chooses its formula through getExponent.
     */
    private int exponent = 3;

    public final int getExponent() {
      return exponent;
    }

    public final void setExponent( int exponent ) {
      this.exponent = exponent;
    }

    @Override
    public final Point3D displace( Flags node, LayoutContext context, Point3D result ) {
      // A channel node receives no push, and result comes back untouched rather than zeroed.
      if ( isLocked( node ) ) {
        return result;
      }
      final Node n = node.getNode();
      final Point3D pos = node.getPosition();
      final LayoutContext2 graph = context.getGraph();
      final double radius = node.getRadius();
      for ( Iterator it = graph.getGraph().getNodes().iterator(); it.hasNext(); ) {
        final Node other = (Node) it.next();
        if ( other == n ) {
          continue;
        }
        final Flags otherFlags = graph.getFlags( other );
        // Frozen nodes and channel nodes exert no push, and neither do the node's cluster
        // ancestors or descendants.
        if ( otherFlags.isFrozen() || isLocked( otherFlags )
                || isDescendantOf( node, otherFlags ) || isDescendantOf( otherFlags, node ) ) {
          continue;
        }
        final Point3D otherPos = otherFlags.getPosition();
        // dx points from the other node to this one, so a positive df pushes the two apart.
        final double dx = pos.getXComponent() - otherPos.getXComponent();
        final double dy = pos.getYComponent() - otherPos.getYComponent();
        final double dz = pos.getZComponent() - otherPos.getZComponent();
        final double distance = Math.sqrt( dx * dx + dy * dy + dz * dz );
        // Identical positions give no direction, so the pair is skipped.
        if ( distance == 0 ) {
          continue;
        }
        // gap is the clearance between the two circles, floored at 0.001 so overlapping nodes get
        // a large but finite push.
        final double gap = Math.max( distance - ( radius + otherFlags.getRadius() ), 0.001 );
        // For exponents 1 and 2, a clearance equal to context.getX() gives a push of magnitude 1.
        final double preferred = context.getX();
        double df;
        // The magnitude is preferred/gap for exponent 1 and its square for exponent 2, so
        // preferred 100 and gap 50 give 2 and 4. Other exponents pass preferred/gap to
        // PowerMath.pow.
        switch ( getExponent() ) {
          case 1:
            df = preferred / ( gap * distance );
            break;
          case 2:
            df = preferred * preferred / ( gap * gap * distance );
            break;
          default:
            df = PowerMath.pow( preferred / gap, getExponent() ) / distance;
        }
        result.addComponents( dx * df, dy * df, dz * df );
      }
      return result;
    }
  }

  /**
   * Per-run state shared by the cluster parts. The bounds calculator fills chainIndex and
   * clusterNodes, the size adjuster and attraction force read them, and the resetter clears
   * chainIndex.
   */
  static final class ClusterState {

    /**
     * Null when the graph is not grouped or after the resetter ran; each reader here checks it
     * before use.
     */
    ChainIndex chainIndex;
    /**
     * Members of the index's root node, walked by the bounds calculator and the size adjuster.
     */
    private NodeList<Node> clusterNodes;
    private final LayoutStep sizeAdjuster = new ClusterSizeAdjuster( this );
    private final LayoutStep boundsCalculator = new ClusterBoundsCalculator( this );
    private final Displacer attractionForce = new ClusterAttractionForce( this );
    private final ParentSpringForce parentSpring = new ParentSpringForce();

    public ClusterState() {
    }

    public final LayoutStep getSizeAdjuster() {
      return sizeAdjuster;
    }

    public final LayoutStep getBoundsCalculator() {
      return boundsCalculator;
    }

    public final Displacer getAttractionForce() {
      return attractionForce;
    }

    public final ParentSpringForce getParentSpring() {
      return parentSpring;
    }

    public final LayoutStep createResetter() {
      return new ClusterResetter( this );
    }

    /**
     * Pulls a node back toward its parent's centre once it lies further out than half the parent's
     * size; inside that circle it exerts nothing.
     */
    static final class ParentSpringForce implements Displacer {

      private int exponent = 1;

      public final int getExponent() {
        return exponent;
      }

      public final void setExponent( int exponent ) {
        this.exponent = exponent;
      }

      @Override
      public final Point3D displace( Flags node, LayoutContext context, Point3D result ) {
        Flags parent = node.getParent();
        // A node with no parent, or with a frozen parent, gets result back unchanged.
        if ( parent != null && !parent.isFrozen() ) {
          final Point3D pos = node.getPosition();
          final Point3D parentPos = parent.getPosition();
          final double dx = parentPos.getXComponent() - pos.getXComponent();
          final double dy = parentPos.getYComponent() - pos.getYComponent();
          final double dz = parentPos.getZComponent() - pos.getZComponent();
          final double distance = Math.sqrt( dx * dx + dy * dy + dz * dz );
          // d is how far the node sits beyond half the parent's size; below 0.001 the node counts
          // as inside.
          final double d = distance - parent.getSize() * 0.5;
          if ( d < 0.001 ) {
            return result;
          }

          // Half the parent's size is the spring scale, floored at 0.001 so the division stays
          // finite.
          double l = parent.getSize() * 0.5;
          if ( l == 0 ) {
            l = 0.001;
          }
          double df;

          // The magnitude is d/l for exponent 1 and its square for exponent 2. Parent size 200 and
          // distance 150 give d 50, l 100 and magnitude 0.5 for exponent 1.
          switch ( getExponent() ) {
            case 1:
              df = d / ( l * distance );
              break;
            case 2:
              df = d * d / ( l * l * distance );
              break;
            default:
              final double dd = PowerMath.pow( d / l, getExponent() ) / distance;
              df = dd;
          }
          // A parent whose radius exceeds its size pulls harder by the square root of the ratio,
          // so radius 400 over size 100 doubles df.
          if ( parent.getRadius() > parent.getSize() ) {
            df *= Math.sqrt( parent.getRadius() / parent.getSize() );
          }

          // set replaces result's components instead of adding to them.
          result.set( df * dx, df * dy, df * dz );
        }

        return result;
      }
    }

    /**
     * Before layout, builds the chain index and tags nodes with their cluster. Each non-frozen
     * chain node among the root's members gets a size from its members' radii and a radius from
     * their bounding box.
     */
    static final class ClusterBoundsCalculator implements LayoutStep {

      private final ClusterState owner;

      @Override
      public final void layout( LayoutContext context, LayoutContext2 state ) {
        // Cleared first, so an ungrouped graph leaves no index from an earlier run for the forces
        // to read.
        owner.chainIndex = null;
        owner.clusterNodes = null;
        final Graph g = state.getGraph();
        if ( !EdgePaths.isGrouped( g ) ) {
          return;
        }

        owner.chainIndex = ChainIndex.create( g );
        for ( Iterator nit = g.getNodes().iterator(); nit.hasNext(); ) {
          final Node n = (Node) nit.next();
          final Flags fn = state.getFlags( n );
          // Chain nodes are marked. A node whose root differs from the index's root node gets that
          // root's flags as its cluster.
          if ( owner.chainIndex.isChainNode( n ) ) {
            fn.setMarked( true );
          }
          if ( owner.chainIndex.getRootOf( n ) != owner.chainIndex.getRootNode() ) {
            fn.setCluster( state.getFlags( owner.chainIndex.getRootOf( n ) ) );
          }
        }
        owner.clusterNodes = CollectionUtils.collect(
                Node.class, owner.chainIndex.getMembers( owner.chainIndex.getRootNode() ) );
        // gap mixes half the minimum node distance with half of context.getX(), so 20 and 40 give
        // 30.
        final double gap = context.getMinimumNodeDistance() * 0.5 + context.getX() * 0.5;
        for ( Node2 cell = owner.clusterNodes.getHead(); cell != null; cell = cell.getNextLink() ) {
          final Node n = (Node) cell.getValue();
          if ( owner.chainIndex.isChainNode( n ) && !state.getFlags( n ).isFrozen() ) {
            // avgRadius sums 3r² per member. Dividing by the member count plus 1, taking the root
            // and adding 0.9 gap gives a padded mean radius.
            double avgRadius = 0;
            final TypedIterable children = owner.chainIndex.getChain( n );
            double minx = Double.MAX_VALUE;
            double maxx = -Double.MAX_VALUE;
            double miny = Double.MAX_VALUE;
            double maxy = -Double.MAX_VALUE;
            double minz = Double.MAX_VALUE;
            double maxz = -Double.MAX_VALUE;
            for ( Iterator it = children.iterator(); it.hasNext(); ) {
              final Node c = (Node) it.next();
              final Flags fc = state.getFlags( c );
              final double radius = fc.getRadius();
              avgRadius += radius * radius * 3;
              final double x = fc.getX();
              final double y = fc.getY();
              final double z = fc.getZ();
              // The member's radius serves as the half extent of its box.
              final double size = fc.getRadius();
              minx = Math.min( minx, x - size );
              maxx = Math.max( maxx, x + size );
              miny = Math.min( miny, y - size );
              maxy = Math.max( maxy, y + size );
              minz = Math.min( minz, z - size );
              maxz = Math.max( maxz, z + size );
            }
            // Two members of radius 10 with gap 20 give sqrt(600 / 3) + 18 ≈ 32.1; with no members
            // the result is just 0.9 gap.
            avgRadius = Math.sqrt( avgRadius / ( children.size() + 1 ) ) + gap * 0.9;
            // The size grows with the square root of the member count. The example gives
            // sqrt(32.1² × 2) × 0.5 + 20 ≈ 42.7, which is stored as about 38.5 after the 0.9
            // factor; with no members, gap × 0.9 is stored.
            final double size = Math.sqrt( avgRadius * avgRadius * children.size() ) * 0.5 + gap;
            final Flags fn = state.getFlags( n );
            fn.setSize( size * 0.9 );
            // The radius is half the largest extent of the members' bounding box, at least 50.
            // With no members the extents come out as negative infinity, so the floor of 50
            // applies.
            final double cradius = Math.max( 50.0d, Math.max( Math.max( ( maxx - minx ) / 2.0, ( maxy - miny ) / 2.0 ), ( maxz - minz ) / 2.0 ) );
            fn.setRadius( cradius );
          }
        }
      }

      ClusterBoundsCalculator( ClusterState owner ) {
        this.owner = owner;
      }
    }

    /**
     * After layout, moves each non-frozen chain node's radius 60 percent of the way toward the
     * half extent of its members' current bounding box.
     */
    static final class ClusterSizeAdjuster implements LayoutStep {

      private final ClusterState state;

      @Override
      public final void layout( LayoutContext context, LayoutContext2 graph ) {
        final ChainIndex chainIndex = state.chainIndex;
        // Nothing to do when the graph was not grouped or the index was already reset.
        if ( chainIndex != null ) {
          for ( Node2 cell = state.clusterNodes.getHead(); cell != null; cell = cell.getNextLink() ) {
            final Node n = (Node) cell.getValue();
            if ( chainIndex.isChainNode( n ) && !graph.getFlags( n ).isFrozen() ) {
              final TypedIterable children = chainIndex.getChain( n );
              double minx = Double.MAX_VALUE;
              double maxx = -Double.MAX_VALUE;
              double miny = Double.MAX_VALUE;
              double maxy = -Double.MAX_VALUE;
              double minz = Double.MAX_VALUE;
              double maxz = -Double.MAX_VALUE;
              for ( Iterator it = children.iterator(); it.hasNext(); ) {
                final Node c = (Node) it.next();
                final Flags fc = graph.getFlags( c );
                final double x = fc.getX();
                final double y = fc.getY();
                final double z = fc.getZ();
                final double size = fc.getRadius();
                minx = Math.min( minx, x - size );
                maxx = Math.max( maxx, x + size );
                miny = Math.min( miny, y - size );
                maxy = Math.max( maxy, y + size );
                minz = Math.min( minz, z - size );
                maxz = Math.max( maxz, z + size );
              }
              final Flags fn = graph.getFlags( n );
              final double cradius =
                      Math.max( 50d, Math.max( Math.max( ( maxx - minx ) / 2.0, ( maxy - miny ) / 2.0 ), ( maxz - minz ) / 2.0 ) );
              // Old radius 100 and a half extent of 50 give 40 + 30 = 70; the floor of 50 on the
              // half extent applies here too.
              fn.setRadius( fn.getRadius() * 0.4 + cradius * 0.6 );
            }
          }
        }
      }

      ClusterSizeAdjuster( ClusterState state ) {
        this.state = state;
      }
    }

    /**
     * Pulls a cluster node toward each of its chain members, with its own radius as the spring
     * scale, so a wider cluster pulls more gently.
     */
    static final class ClusterAttractionForce implements Displacer {

      private int exponent = 1;
      private final ClusterState state;

      public final int getExponent() {
        return exponent;
      }

      public final void setExponent( int exponent ) {
        this.exponent = exponent;
      }

      @Override
      public final Point3D displace( Flags node, LayoutContext context, Point3D result ) {
        final Node n = node.getNode();
        // Acts only while the chain index exists and the node is one of its chain nodes; otherwise
        // result comes back unchanged.
        if ( state.chainIndex != null && state.chainIndex.isChainNode( n ) ) {
          final Point3D pos = node.getPosition();
          final LayoutContext2 graph = context.getGraph();
          final double radius = node.getRadius();
          for ( Iterator it = state.chainIndex.getChain( n ).iterator(); it.hasNext(); ) {
            final Node ch = (Node) it.next();
            final Point3D cpos = graph.getFlags( ch ).getPosition();
            final double dx = cpos.getXComponent() - pos.getXComponent();
            final double dy = cpos.getYComponent() - pos.getYComponent();
            final double dz = cpos.getZComponent() - pos.getZComponent();
            final double distance = Math.sqrt( dx * dx + dy * dy + dz * dz );
            if ( distance < 0.001 ) {
              continue;
            }

            // The scale is the cluster's radius, floored at 0.001. Exponent 1 gives magnitude
            // distance/radius, so 120 over 60 is 2, and exponent 2 gives its square.
            double l = radius;
            if ( l == 0 ) {
              l = 0.001;
            }
            double df;

            switch ( getExponent() ) {
              case 1:
                df = 1d / l;
                break;
              case 2:
                df = distance / ( l * l );
                break;
              default:
                final double d = PowerMath.pow( distance / l, getExponent() ) / distance;
                df = d;
            }

            result.addComponents( df * dx, df * dy, df * dz );
          }
        }

        return result;
      }

      ClusterAttractionForce( ClusterState state ) {
        this.state = state;
      }
    }

    /**
     * Clears only chainIndex, which idles the size adjuster and attraction force; clusterNodes is
     * replaced by the next bounds calculation.
     */
    private static final class ClusterResetter implements LayoutStep {

      private final ClusterState state;

      public ClusterResetter( ClusterState state ) {
        this.state = state;
      }

      @Override
      public final void layout( LayoutContext context, LayoutContext2 graph ) {
        state.chainIndex = null;
      }
    }
  }

  /**
   * Per-run partition grid state: channel groups on both axes, the grid infos between them, and
   * each node's bounding channels.
   */
  static final class LayoutData {

    /**
     * Null when the graph carries no partition layout; the builder, ConstraintLayout and
     * EdgeDistanceForce test it first.
     */
    private PartitionGrid gridData;
    /**
     * The largest radius of a node in a spanning cell, counted on both sides of every row and
     * column span.
     */
    private double padding;
    /**
     * One RowGroup per channel node on the x axis, one more than rowInfos, in the same order as
     * the channel nodes.
     */
    RowGroup[] rows;
    private ColumnGroup[] columns;
    // Rows are stacked along x here (see RowGroup), so they are the grid's columns, and columns
    // are the grid's rows.
    private PartitionGrid.Column[] rowInfos;
    private PartitionGrid.NodeOrder[] columnInfos;
    /**
     * Constraint per node flags; a node never put in the map gives null.
     */
    private DefaultHashMap<Flags, NodeConstraint> nodeMap;
    private final ConstraintLayout constraintLayout = new ConstraintLayout( this );
    private final ConstraintBuilder builder;
    private final ChannelSpringForce springForce;
    private final EdgeDistanceForce edgeForce;
    private final SideAlignmentForce alignmentForce = new SideAlignmentForce( this );

    public LayoutData() {
      springForce = new ChannelSpringForce( this );
      builder = new ConstraintBuilder( this );
      edgeForce = new EdgeDistanceForce( this );
    }

    public final LayoutStep getConstraintLayout() {
      return constraintLayout;
    }

    public final LayoutStep getBuilder() {
      return builder;
    }

    public final LayoutListener getApplier() {
      return builder;
    }

    public final Displacer getSpringForce() {
      return springForce;
    }

    public final EdgeDistanceForce getEdgeForce() {
      return edgeForce;
    }

    public final SideAlignmentForce getAlignmentForce() {
      return alignmentForce;
    }

    /**
     * Out-of-range indices give null, which leaves the first channel without a before info and the
     * last without an after info.
     */
    final PartitionGrid.Column getRowInfo( int index ) {
      if ( index < 0 || index >= rowInfos.length ) {
        return null;
      }
      return rowInfos[ index ];
    }

    final PartitionGrid.NodeOrder getColumnInfo( int index ) {
      if ( index < 0 || index >= columnInfos.length ) {
        return null;
      }
      return columnInfos[ index ];
    }

    /**
     * vertical selects the column axis, the y direction.
     */
    final double getSpan( int channel, boolean vertical ) {
      if ( vertical ) {
        return getColumnSpan( channel );
      } else {
        return getRowSpan( channel );
      }
    }

    final double getRowSpan( int index ) {
      final PartitionGrid.Column rowInfo = getRowInfo( index );
      if ( rowInfo == null ) {
        return 0;
      }
      // A row's span is its minimum size, or both insets plus the padding on each side if that is
      // larger. Minimum 40, insets 10 and 10, and padding 15 give 50.
      return Math.max( rowInfo.getMinimumSize(), rowInfo.getLeadingInset() + rowInfo.getTrailingInset() + 2 * padding );
    }

    final double getColumnSpan( int index ) {
      final PartitionGrid.NodeOrder columnInfo = getColumnInfo( index );
      if ( columnInfo == null ) {
        return 0;
      }
      return Math.max( columnInfo.getMinimumSize(), columnInfo.getLeadingInset() + columnInfo.getTrailingInset() + 2 * padding );
    }

    final NodeConstraint getNodeEntry( Flags node ) {
      return nodeMap.get( node );
    }

    /**
     * Checks that each row channel sits within its fixed-node bounds and lies far enough past the
     * previous one. rows has one entry more than the grid rows, so rows[0] exists.
     */
    final boolean rowsAreValid() {
      RowGroup last = rows[ 0 ];
      if ( !last.isInRange() ) {
        return false;
      }
      for ( int i = 1; i < rows.length; ++i ) {
        final RowGroup current = rows[ i ];
        // Between channels i-1 and i lie both insets of row i-1, or its minimum size if that is
        // larger. With the last channel at 0, insets 10 and 5 and minimum 30, the current channel
        // must be at 30 or more.
        final double gap = Math.max( current.getBeforeGap() + last.getAfterGap(), rowInfos[ i - 1 ].getMinimumSize() );
        if ( !current.isInRange() || current.getPosition() < last.getPosition() + gap ) {
          return false;
        }
        last = current;
      }
      return true;
    }

    /**
     * The same test on the y axis for the column channels.
     */
    final boolean columnsAreValid() {
      ColumnGroup last = columns[ 0 ];
      if ( !last.isInRange() ) {
        return false;
      }
      for ( int i = 1; i < columns.length; ++i ) {
        final ColumnGroup current = columns[ i ];
        final double gap = Math.max( current.getBeforeGap() + last.getAfterGap(), columnInfos[ i - 1 ].getMinimumSize() );
        if ( !current.isInRange() || current.getPosition() < last.getPosition() + gap ) {
          return false;
        }
        last = current;
      }
      return true;
    }

    /**
     * A boundary at its channel node's y, between the grid rows previousInfo and nextInfo.
     */
    static final class ColumnGroup extends ChannelBase {

      private final PartitionGrid.NodeOrder previousInfo;
      private final PartitionGrid.NodeOrder nextInfo;

      ColumnGroup( Flags node, int index, PartitionGrid.NodeOrder prevInfo, PartitionGrid.NodeOrder nextInfo ) {
        super( node, index );
        previousInfo = prevInfo;
        this.nextInfo = nextInfo;
      }

      @Override
      public double getPosition() {
        return node.getY();
      }

      @Override
      public void setPosition( double position ) {
        node.setY( position );
      }

      @Override
      public double getBeforeGap() {
        // The first column channel has no grid row before it and the last none after, so their
        // gaps are 0.
        return previousInfo == null ? 0 : previousInfo.getTrailingInset();
      }

      @Override
      public double getAfterGap() {
        return nextInfo == null ? 0 : nextInfo.getLeadingInset();
      }

      @Override
      public void addBeforeNode( Flags node ) {
        // A fixed node before this channel raises its lower bound to the node's maxY plus the
        // before gap. Nodes of other mass are recorded without bounding the channel.
        if ( hasUnitMass( node ) ) {
          maxPos = Math.max( maxPos, node.getMaxY() + getBeforeGap() );
        }

        beforeNodes.add( node );
      }

      @Override
      public void addAfterNode( Flags node ) {
        if ( hasUnitMass( node ) ) {
          // A fixed node after the channel lowers its upper bound to the node's minY minus the
          // after gap.
          minPos = Math.min( minPos, node.getMinY() - getAfterGap() );
        }

        afterNodes.add( node );
      }
    }

    /**
     * The same boundary on the x axis, carried by the channel node's x, between grid columns.
     */
    static final class RowGroup extends ChannelBase {

      final PartitionGrid.Column previousInfo;
      final PartitionGrid.Column nextInfo;

      RowGroup( Flags node, int index, PartitionGrid.Column prevInfo, PartitionGrid.Column nextInfo ) {
        super( node, index );
        this.nextInfo = nextInfo;
        this.previousInfo = prevInfo;
      }

      @Override
      public double getPosition() {
        return getNode().getX();
      }

      @Override
      public void setPosition( double position ) {
        getNode().setX( position );
      }

      @Override
      public double getBeforeGap() {
        return previousInfo == null ? 0 : previousInfo.getTrailingInset();
      }

      @Override
      public double getAfterGap() {
        return nextInfo == null ? 0 : nextInfo.getLeadingInset();
      }

      @Override
      public void addBeforeNode( Flags node ) {
        // On x, fixed nodes before the channel raise maxPos and fixed nodes after it lower minPos,
        // just as ColumnGroup does on y.
        if ( hasUnitMass( node ) ) {
          maxPos = Math.max( maxPos, node.getMaxX() + getBeforeGap() );
        }

        beforeNodes.add( node );
      }

      @Override
      public void addAfterNode( Flags node ) {
        if ( hasUnitMass( node ) ) {
          minPos = Math.min( minPos, node.getMinX() - getAfterGap() );
        }

        afterNodes.add( node );
      }
    }

    /**
     * Shared part of a channel: its node, its index, the nodes registered on each side, and the
     * allowed position range from maxPos to minPos.
     */
    abstract static class ChannelBase {

      protected final Flags node;
      protected final NodeList<Flags> beforeNodes;
      protected final NodeList<Flags> afterNodes;
      protected int index;
      /**
       * maxPos is the lowest allowed position and minPos the highest. They start at -MAX and MAX,
       * so a channel without fixed neighbours accepts any position.
       */
      protected double maxPos;
      protected double minPos;

      ChannelBase( Flags node, int index ) {
        super();
        this.node = node;
        this.index = index;
        maxPos = -Double.MAX_VALUE;
        beforeNodes = new NodeList<>();
        minPos = Double.MAX_VALUE;
        afterNodes = new NodeList<>();
      }

      public final int getIndex() {
        return index;
      }

      /**
       * If fixed nodes push maxPos above minPos, no position is in range.
       */
      public final boolean isInRange() {
        final double pos = getPosition();
        return pos >= maxPos && pos <= minPos;
      }

      public final Flags getNode() {
        return node;
      }

      /**
       * Clamps into range with the lower bound tested first, so when maxPos exceeds minPos the
       * result is maxPos.
       */
      public final double getClampedPosition() {
        final double pos = getPosition();
        if ( pos < maxPos ) {
          return maxPos;
        }
        if ( pos > minPos ) {
          return minPos;
        }
        return pos;
      }

      public abstract double getPosition();

      public abstract void setPosition( double position );

      public abstract double getBeforeGap();

      public abstract double getAfterGap();

      public final NodeList<Flags> getBeforeNodes() {
        return beforeNodes;
      }

      public final NodeList<Flags> getAfterNodes() {
        return afterNodes;
      }

      public abstract void addBeforeNode( Flags node );

      public abstract void addAfterNode( Flags node );
    }

    /**
     * Binds a node to the channels around it. Row and column constraints serve the channel nodes;
     * the CLUSTER kind serves each other unlocked node.
     */
    static final class NodeConstraint {

      public static final byte ROW = 0;
      public static final byte COLUMN = 1;
      public static final byte CLUSTER = 2;
      private final byte kind;
      private final Flags node;
      private final ColumnGroup columnAfter;
      private final RowGroup rowBefore;
      private final RowGroup rowAfter;
      private final ColumnGroup columnBefore;
      private final LayoutData owner;

      /**
       * For a row channel node, before and after are its own group and the column channels stay
       * null; nothing is registered on the groups.
       */
      NodeConstraint( LayoutData owner, Flags node, RowGroup before, RowGroup after ) {
        super();
        this.owner = owner;
        rowBefore = before;
        rowAfter = after;
        this.node = node;
        columnAfter = null;
        columnBefore = null;
        kind = ROW;
      }

      /**
       * The column counterpart: the row channels stay null and nothing is registered.
       */
      NodeConstraint( LayoutData owner, Flags node, ColumnGroup before, ColumnGroup after ) {
        super();
        this.owner = owner;
        columnAfter = after;
        columnBefore = before;
        this.node = node;
        rowAfter = null;
        rowBefore = null;
        kind = COLUMN;
      }

      NodeConstraint( LayoutData owner, Flags node, PartitionGrid.GridCell cell ) {
        super();
        this.owner = owner;
        this.node = node;
        kind = CLUSTER;
        // Without a grid cell the node is bounded by the outermost channels, so it may lie
        // anywhere in the grid.
        if ( cell == null ) {
          RowGroup[] rows = owner.rows;
          rowBefore = rows[ 0 ];
          rowAfter = rows[ rows.length - 1 ];
          ColumnGroup[] columns = owner.columns;
          columnBefore = columns[ 0 ];
          columnAfter = columns[ columns.length - 1 ];
        } else {
          // The cell's entries give the index ranges, where a grid column is a row here and a grid
          // row a column. A cell on grid columns 1 and 2 gets rows[1] before and rows[3] after.
          int minRow = Integer.MAX_VALUE;
          int maxRow = Integer.MIN_VALUE;
          int minColumn = Integer.MAX_VALUE;
          int maxColumn = Integer.MIN_VALUE;
          for ( Iterator it = cell.getEntries().iterator(); it.hasNext(); ) {
            final PartitionGrid.GridEntry entry = (PartitionGrid.GridEntry) it.next();
            final int row = entry.getColumn().getIndex();
            minRow = Math.min( minRow, row );
            maxRow = Math.max( maxRow, row );
            final int column = entry.getRow().getIndex();
            minColumn = Math.min( minColumn, column );
            maxColumn = Math.max( maxColumn, column );
          }
          RowGroup[] rows = owner.rows;
          rowBefore = rows[ minRow ];
          rowAfter = rows[ maxRow + 1 ];
          ColumnGroup[] columns = owner.columns;
          columnBefore = columns[ minColumn ];
          columnAfter = columns[ maxColumn + 1 ];
          // A spanning cell widens the shared padding to this node's radius, which enlarges every
          // span.
          if ( cell.isSpanning() ) {
            owner.padding = Math.max( owner.padding, node.getRadius() );
          }
        }
        // Registers the node on all four channels; it bounds them only if its mass is 1.
        getRowBefore().addAfterNode( node );
        getRowAfter().addBeforeNode( node );
        getColumnBefore().addAfterNode( node );
        getColumnAfter().addBeforeNode( node );
      }

      public final boolean isRow() {
        return kind == ROW;
      }

      public final boolean isColumn() {
        return kind == COLUMN;
      }

      public final Flags getNode() {
        return node;
      }

      public final ColumnGroup getColumnAfter() {
        return columnAfter;
      }

      public final RowGroup getRowBefore() {
        return rowBefore;
      }

      public final RowGroup getRowAfter() {
        return rowAfter;
      }

      public final ColumnGroup getColumnBefore() {
        return columnBefore;
      }
    }

    /**
     * Keeps nodes and channels apart. A channel is pushed off the nodes registered on its sides,
     * and an ordinary node off the four channels around its cell.
     */
    static final class EdgeDistanceForce implements Displacer {

      /**
       * Added to every gap; at 0.0 the gaps are the plain insets.
       */
      private static final double BASE_OFFSET = 0.0;
      private int exponent = 3;
      private final LayoutData owner;

      public final int getExponent() {
        return exponent;
      }

      public final void setExponent( int exponent ) {
        this.exponent = exponent;
      }

      /**
       * negative false means pos should lie beyond target, and true means before it. On the wrong
       * side, equality included, a push built with PowerMath.pow of distance plus extent plus gap
       * points back. Otherwise the push points away from target and grows as the clearance beyond
       * extent shrinks.
       */
      private double computeForce( double pos, double target, double extent, double gap, boolean negative ) {
        final double delta = pos - target;
        final boolean invert = negative && delta >= 0 || !negative && delta <= 0;
        final double distance = Math.abs( delta );
        if ( invert ) {
          final double d = PowerMath.pow( distance + extent + gap, getExponent() );
          if ( negative ) {
            return -d;
          }
          return d;
        }
        // The clearance beyond extent, floored at 0.001. The magnitude is gap/d for exponent 1 and
        // its square for exponent 2, so gap 20, distance 30 and extent 20 give d 10 and magnitudes
        // 2 and 4. Delta 0 was handled above, so distance is not 0 here.
        double d = Math.max( distance - extent, 0.001 );
        double ff;
        switch ( getExponent() ) {
          case 1:
            ff = gap / ( d * distance );
            break;
          case 2:
            ff = gap * gap / ( d * d * distance );
            break;
          default:
            final double pd = PowerMath.pow( gap / d, getExponent() ) / distance;
            return delta * pd;
        }
        return delta * ff;
      }

      @Override
      public final Point3D displace( Flags node, LayoutContext context, Point3D result ) {
        // No grid, or a cluster node, means no force; result comes back untouched.
        if ( owner.gridData == null || node.isCluster() ) {
          return result;
        }
        final double x = node.getX();
        final double y = node.getY();
        double force = 0;
        // A column channel's constraint names its own group as column before, so cg is the node's
        // own group. Nodes before it push it forward and nodes after it push it back, in y only.
        // Each registered node counts, not only the fixed ones.
        if ( node.isInColumn() ) {
          final ColumnGroup cg = owner.getNodeEntry( node ).getColumnBefore();

          double g = cg.getBeforeGap() + BASE_OFFSET;
          for ( Iterator it2 = cg.getBeforeNodes().iterator(); it2.hasNext(); ) {
            final Flags other = (Flags) it2.next();
            force += computeForce( y, other.getY(), other.getRadius(), g, false );
          }

          g = cg.getAfterGap() + BASE_OFFSET;
          for ( Iterator it2 = cg.getAfterNodes().iterator(); it2.hasNext(); ) {
            final Flags other = (Flags) it2.next();
            force += computeForce( y, other.getY(), other.getRadius(), g, true );
          }
          result.set( 0, force, 0 );
        } else if ( node.isInRow() ) {
          // The same for a row channel, in x only.
          final RowGroup rg = owner.getNodeEntry( node ).getRowBefore();

          double g = rg.getBeforeGap() + BASE_OFFSET;
          for ( Iterator it2 = rg.getBeforeNodes().iterator(); it2.hasNext(); ) {
            final Flags other = (Flags) it2.next();
            force += computeForce( x, other.getX(), other.getRadius(), g, false );
          }

          g = rg.getAfterGap() + BASE_OFFSET;
          for ( Iterator it2 = rg.getAfterNodes().iterator(); it2.hasNext(); ) {
            final Flags other = (Flags) it2.next();
            force += computeForce( x, other.getX(), other.getRadius(), g, true );
          }
          result.set( force, 0, 0 );
        } else {
          // An ordinary node is kept off its four bounding channels, with its own radius as
          // extent. The before channels push it forward using their after gaps, and the after
          // channels push it back using their before gaps. This needs the constraint the builder
          // gives each unlocked node.
          double fx = 0;
          double fy = 0;

          final RowGroup rg1 = owner.getNodeEntry( node ).getRowBefore();
          fx += computeForce( x, rg1.getPosition(), node.getRadius(), rg1.getAfterGap() + BASE_OFFSET, false );

          final RowGroup rg2 = owner.getNodeEntry( node ).getRowAfter();
          fx += computeForce( x, rg2.getPosition(), node.getRadius(), rg2.getBeforeGap() + BASE_OFFSET, true );

          final ColumnGroup cg1 = owner.getNodeEntry( node ).getColumnBefore();
          fy += computeForce( y, cg1.getPosition(), node.getRadius(), cg1.getAfterGap() + BASE_OFFSET, false );

          final ColumnGroup cg2 = owner.getNodeEntry( node ).getColumnAfter();
          result.set( fx, fy + computeForce( y, cg2.getPosition(), node.getRadius(), cg2.getBeforeGap() + BASE_OFFSET, true ), 0 );
        }
        return result;
      }

      EdgeDistanceForce( LayoutData owner ) {
        this.owner = owner;
      }
    }

    /**
     * Keeps each channel at least its span, and no less than 30, from its neighbouring channels on
     * the same axis; ordinary nodes get no force.
     */
    static final class SideAlignmentForce implements Displacer {

      private static final double MIN_GAP = 30;
      private int exponent = 3;
      private final LayoutData owner;

      public final int getExponent() {
        return exponent;
      }

      public final void setExponent( int exponent ) {
        this.exponent = exponent;
      }

      /**
       * Works like EdgeDistanceForce.computeForce without extent or floor. Delta 0 falls into the
       * wrong-side case, so the divisions below never see distance 0. Exponent 1 gives magnitude
       * gap/distance, so gap 60 at distance 30 gives 2.
       */
      private double computeForce( double pos, double target, double gap, boolean negative ) {
        final double delta = pos - target;
        final boolean invert = negative && delta >= 0 || !negative && delta <= 0;
        final double distance = Math.abs( delta );
        if ( invert ) {
          final double d = PowerMath.pow( distance + gap, getExponent() );
          if ( negative ) {
            return -d;
          }
          return d;
        }

        double ff;
        switch ( getExponent() ) {
          case 1:
            ff = gap / ( distance * distance );
            break;
          case 2:
            ff = gap * gap / ( distance * distance * distance );
            break;
          default:
            final double pd = PowerMath.pow( gap / distance, getExponent() ) / distance;
            return delta * pd;
        }
        return delta * ff;
      }

      private double computeHorizontalForce( Flags node ) {
        double force = 0;
        // A row channel's row before is itself, so row is its own index. The previous channel
        // pushes it forward and the next one back, each using the span of the row between them.
        final int row = owner.getNodeEntry( node ).getRowBefore().getIndex();
        if ( row > 0 ) {
          force += computeForce( node.getX(), owner.rows[ row - 1 ].getPosition(), Math.max( MIN_GAP, owner.getRowSpan( row - 1 ) ), false );
        }
        if ( row + 1 < owner.rows.length ) {
          force += computeForce( node.getX(), owner.rows[ row + 1 ].getPosition(), Math.max( MIN_GAP, owner.getRowSpan( row ) ), true );
        }
        return force;
      }

      private double computeVerticalForce( Flags node ) {
        double force = 0;
        // The same on y: the previous column channel pushes forward, the next pushes back.
        final int column = owner.getNodeEntry( node ).getColumnBefore().getIndex();
        if ( column > 0 ) {
          force += computeForce( node.getY(), owner.columns[ column - 1 ].getPosition(), Math.max( MIN_GAP, owner.getColumnSpan( column - 1 ) ), false );
        }
        if ( column + 1 < owner.columns.length ) {
          force += computeForce( node.getY(), owner.columns[ column + 1 ].getPosition(), Math.max( MIN_GAP, owner.getColumnSpan( column ) ), true );
        }
        return force;
      }

      @Override
      public final Point3D displace( Flags node, LayoutContext context, Point3D result ) {
        double d;
        if ( node.isInRow() ) {
          d = computeHorizontalForce( node );
          result.set( d, 0, 0 );
          return result;
        }
        if ( node.isInColumn() ) {
          d = computeVerticalForce( node );
          result.set( 0, d, 0 );
        }
        return result;
      }

      SideAlignmentForce( LayoutData owner ) {
        this.owner = owner;
      }
    }

    /**
     * Pulls each channel toward its neighbouring channels on the same axis, with the span between
     * them as the spring scale, at least 300.
     */
    static final class ChannelSpringForce implements Displacer {

      private static final double DEFAULT_LENGTH = 300;
      private int exponent = 2;
      private final LayoutData owner;

      public final int getExponent() {
        return exponent;
      }

      public final void setExponent( int exponent ) {
        this.exponent = exponent;
      }

      private double computeForce( double pos, double target, double preferredDistance ) {
        // distance is signed toward target, and nearly coincident channels give 0. With exponent 1
        // the result is distance/l, so a neighbour 600 away across span 100 uses l 300 and gives
        // 2; exponent 2 gives 4 with the same sign.
        final double distance = target - pos;
        final double d = Math.abs( distance );
        if ( d < 0.001 ) {
          return 0;
        }

        final double l = Math.max( DEFAULT_LENGTH, preferredDistance );
        double ff;

        switch ( getExponent() ) {
          case 1:
            ff = ( 1d / l );
            return ( ff * distance );
          case 2:
            ff = ( d / ( l * l ) );
            return ( ff * distance );
          default:
            final double dd = PowerMath.pow( d / l, getExponent() ) / d;
            return ( dd * distance );
        }
      }

      private double computeHorizontalForce( Flags node ) {
        double force = 0;
        // As in SideAlignmentForce, row is the channel's own index; row 0 has no previous channel
        // and the last row no next one.
        final int row = owner.getNodeEntry( node ).getRowBefore().getIndex();
        if ( row > 0 ) {
          force += computeForce( node.getX(), owner.rows[ row - 1 ].getPosition(), owner.getRowSpan( row - 1 ) );
        }
        if ( row + 1 < owner.rows.length ) {
          force += computeForce( node.getX(), owner.rows[ row + 1 ].getPosition(), owner.getRowSpan( row ) );
        }
        return force;
      }

      private double computeVerticalForce( Flags node ) {
        double force = 0;
        final int column = owner.getNodeEntry( node ).getColumnBefore().getIndex();
        if ( column > 0 ) {
          force += computeForce( node.getY(), owner.columns[ column - 1 ].getPosition(), owner.getColumnSpan( column - 1 ) );
        }
        if ( column + 1 < owner.columns.length ) {
          force += computeForce( node.getY(), owner.columns[ column + 1 ].getPosition(), owner.getColumnSpan( column ) );
        }
        return force;
      }

      @Override
      public final Point3D displace( Flags node, LayoutContext context, Point3D result ) {
        double d;
        if ( node.isInRow() ) {
          d = computeHorizontalForce( node );
          result.set( d, 0, 0 );
          return result;
        }
        if ( node.isInColumn() ) {
          d = computeVerticalForce( node );
          result.set( 0, d, 0 );
        }
        return result;
      }

      ChannelSpringForce( LayoutData owner ) {
        this.owner = owner;
      }
    }

    /**
     * Builds the grid model for one run. beforeLayout adds the channel nodes to the graph, and
     * layout wraps them and each unlocked node in groups and constraints. afterLayout writes
     * channel positions back to the grid and removes the channel nodes, so the three calls must
     * come in this order.
     */
    static final class ConstraintBuilder implements LayoutStep, LayoutListener {

      /**
       * Set when any node had mass 1 during layout; passed to TrackAligner.align and reset in
       * afterLayout.
       */
      private boolean hasFixedNodes;
      /**
       * Channel nodes added in beforeLayout, one more than the grid rows; afterLayout removes them
       * from the graph.
       */
      private Node[] columnNodes;
      /**
       * Channel nodes for the x axis, one more than the grid columns.
       */
      private Node[] rowNodes;
      /**
       * Whether each node had mass 1 when layout ran; dropped in afterLayout.
       */
      private Cache<Node, Boolean> fixedMap;
      private final LayoutData owner;

      @Override
      public final void afterLayout( Graph graph ) {
        if ( owner.gridData == null ) {
          return;
        }
        // Row i spans from channel i to channel i + 1, which exists because rows has one entry
        // more than rowInfos. Positions are clamped into each channel's allowed range.
        for ( int i = 0; i < owner.rowInfos.length; ++i ) {
          final PartitionGrid.Column ri = owner.rowInfos[ i ];
          ri.setPosition( owner.rows[ i ].getClampedPosition() );
          double gap = owner.rows[ i + 1 ].getClampedPosition() - owner.rows[ i ].getClampedPosition();
          ri.setSize( Math.max( 0, gap ) );
          // A row shorter than its minimum pushes channel i + 1 out to the minimum distance, but
          // only if that stays below its upper bound; the next iteration then reads the moved
          // channel. Channels at 0 and 20 with minimum 30 move channel 1 to 30 and give size 30.
          // If the move is refused, the size stays 20.
          if ( gap < ri.getMinimumSize() ) {
            final double newPos = owner.rows[ i ].getClampedPosition() + ri.getMinimumSize();
            if ( newPos < owner.rows[ i + 1 ].minPos ) {
              owner.rows[ i + 1 ].setPosition( newPos );
              ri.setSize( Math.max( 0, ri.getMinimumSize() ) );
            }
          }
        }
        // The same write-back and minimum-size push for the grid rows along y.
        for ( int i = 0; i < owner.columnInfos.length; ++i ) {
          final PartitionGrid.NodeOrder ci = owner.columnInfos[ i ];
          ci.setPosition( owner.columns[ i ].getClampedPosition() );
          double gap = owner.columns[ i + 1 ].getClampedPosition() - owner.columns[ i ].getClampedPosition();
          ci.setSize( Math.max( 0, gap ) );
          if ( gap < ci.getMinimumSize() ) {
            final double newPos = owner.columns[ i ].getClampedPosition() + ci.getMinimumSize();
            if ( newPos < owner.columns[ i + 1 ].minPos ) {
              owner.columns[ i + 1 ].setPosition( newPos );
              ci.setSize( Math.max( 0, ci.getMinimumSize() ) );
            }
          }
        }
        // The channel nodes are removed before the bounds are taken, so only the real nodes and
        // edges define the bounds below.
        for ( int i = 0; i < rowNodes.length; i++ ) {
          graph.removeNode( rowNodes[ i ] );
        }
        for ( int i = 0; i < columnNodes.length; i++ ) {
          graph.removeNode( columnNodes[ i ] );
        }

        final Rectangle bounds = EdgeRouteUtils.computeBoundsFor( graph, graph.getNodes(), graph.getEdges(), true, true, false );
        // The first row keeps its right edge x2 and stretches left to the bounds minus its leading
        // inset, or further to reach its minimum size. With x2 150, bounds.x 80, inset 10 and
        // minimum 40, x1 is 70 and the size 80.
        final PartitionGrid.Column first = owner.rowInfos[ 0 ];
        double x2 = first.getPosition() + first.getSize();
        double x1 = Math.min( bounds.x - first.getLeadingInset(), x2 - first.getMinimumSize() );
        first.setPosition( x1 );
        first.setSize( Math.max( 0, x2 - x1 ) );

        final PartitionGrid.Column last = owner.rowInfos[ owner.rowInfos.length - 1 ];
        // The last row reaches the right edge of the bounds plus its trailing inset, and is at
        // least its minimum size.
        last.setSize( Math.max( last.getMinimumSize(), Geometry.maxX( bounds ) + last.getTrailingInset() - last.getPosition() ) );

        // The first and last grid rows are stretched the same way along y.
        final PartitionGrid.NodeOrder firstc = owner.columnInfos[ 0 ];
        double y2 = firstc.getPosition() + firstc.getSize();
        double y1 = Math.min( bounds.y - firstc.getLeadingInset(), y2 - firstc.getMinimumSize() );
        firstc.setPosition( y1 );
        firstc.setSize( Math.max( 0, y2 - y1 ) );

        final PartitionGrid.NodeOrder lastc = owner.columnInfos[ owner.columnInfos.length - 1 ];
        lastc.setSize( Math.max( lastc.getMinimumSize(), Geometry.maxY( bounds ) + lastc.getTrailingInset() - lastc.getPosition() ) );

        TrackAligner.align( graph, hasFixedNodes, null, null );
        hasFixedNodes = false;

        // All per-run references are dropped; with gridData null, EdgeDistanceForce and
        // ConstraintLayout do nothing until a later beforeLayout finds a grid.
        rowNodes = null;
        columnNodes = null;
        owner.rowInfos = null;
        owner.columnInfos = null;
        owner.rows = null;
        owner.columns = null;
        owner.gridData = null;
        fixedMap = null;
      }

      @Override
      public final void beforeLayout( Graph graph ) {
        // A graph without a partition layout leaves gridData null, which skips the rest of this
        // run's grid work.
        owner.gridData = EdgePaths.getLayout( graph );
        if ( owner.gridData == null ) {
          return;
        }
        PartitionGrid.NodeOrder nc;
        PartitionGrid.Column rc;

        // Grid columns become the x-axis rows here. Each info is stored at its own index, so the
        // indices must run from 0 to count - 1.
        final int rowCount = owner.gridData.getColumns().size();
        owner.rowInfos = new PartitionGrid.Column[rowCount];
        for ( Iterator it = owner.gridData.getColumns().iterator(); it.hasNext(); ) {
          rc = (PartitionGrid.Column) it.next();
          owner.rowInfos[ rc.getIndex() ] = rc;
        }
        final int columnCount = owner.gridData.getRows().size();
        owner.columnInfos = new PartitionGrid.NodeOrder[columnCount];
        for ( Iterator it = owner.gridData.getRows().iterator(); it.hasNext(); ) {
          nc = (PartitionGrid.NodeOrder) it.next();
          owner.columnInfos[ nc.getIndex() ] = nc;
        }
        // one channel node more than there are rows and columns
        rowNodes = new Node[rowCount + 1];
        for ( int i = 0; i < rowNodes.length; i++ ) {
          // Channel nodes go into the real graph and stay there until afterLayout removes them.
          rowNodes[ i ] = graph.createNode( (Node) null, (Rectangle) null );
        }
        columnNodes = new Node[columnCount + 1];
        for ( int i = 0; i < columnNodes.length; i++ ) {
          columnNodes[ i ] = graph.createNode( (Node) null, (Rectangle) null );
        }
      }

      @Override
      public final void layout( LayoutContext context, LayoutContext2 state ) {
        if ( owner.gridData == null ) {
          return;
        }
        // A lookup for a node never put in the map gives null.
        owner.nodeMap = new DefaultHashMap<>( NodeConstraint.class, null );
        owner.rows = new RowGroup[rowNodes.length];
        for ( int i = 0; i < rowNodes.length; i++ ) {
          final Flags row = state.getFlags( rowNodes[ i ] );
          // Marking happens before the node loop below, so isLocked already excludes the channel
          // nodes there.
          row.markAsRow();
          // RowGroup i lies between grid rows i - 1 and i. For 3 grid columns, channel 0 gets no
          // previous info and channel 3 no next info.
          RowGroup rg = new RowGroup( row, i, owner.getRowInfo( i - 1 ), owner.getRowInfo( i ) );
          owner.rows[ i ] = rg;
          // The channel's own constraint names its group as both before and after, which the
          // channel forces use to find its index.
          owner.nodeMap.put( row, new NodeConstraint( owner, row, rg, rg ) );
        }

        owner.columns = new ColumnGroup[columnNodes.length];
        for ( int i = 0; i < columnNodes.length; i++ ) {
          final Flags col = state.getFlags( columnNodes[ i ] );
          col.markAsColumn();
          ColumnGroup cg = new ColumnGroup( col, i, owner.getColumnInfo( i - 1 ), owner.getColumnInfo( i ) );
          owner.columns[ i ] = cg;
          owner.nodeMap.put( col, new NodeConstraint( owner, col, cg, cg ) );
        }

        // Reset before the constraints are built, since spanning cells raise it.
        owner.padding = 0;
        final Graph g = state.getGraph();
        Cache cm = g.getDataRegistry().getOrCreateMap( PartitionGrid.GRID_CELL_KEY );
        fixedMap = ValueMaps.withDefault( Boolean.class, Boolean.valueOf( false ) );
        for ( Iterator it2 = g.getNodes().iterator(); it2.hasNext(); ) {
          final Node n = (Node) it2.next();
          final Flags na = state.getFlags( n );
          boolean hasMass = hasUnitMass( na );
          fixedMap.put( n, Boolean.valueOf( hasMass ) );
          // The OR keeps the flag set once any node has mass 1; afterLayout clears it.
          hasFixedNodes |= hasMass;
          if ( !isLocked( na ) ) {
            // The node's cell comes from the grid cell map; a node without a cell gets a
            // constraint over the whole grid.
            final PartitionGrid.GridCell gc = (PartitionGrid.GridCell) cm.get( n );
            owner.nodeMap.put( na, new NodeConstraint( owner, na, gc ) );
          }
        }
      }

      ConstraintBuilder( LayoutData owner ) {
        this.owner = owner;
      }
    }

    /**
     * Algorithm to slightly adjust the layout depending on rows and columns if necessary.
     */
    static final class ConstraintLayout implements LayoutStep {

      private final LayoutData owner;

      /**
       * Prunes the auxiliary graph before it is solved. Unless it is already biconnected, edges
       * from an item into a channel are hidden in rounds, each together with that item's in-edges
       * from other nodes. The chains are then restored one at a time, and a chain is removed for
       * good if the graph is not biconnected with it back.
       */
      private void buildGroups( Graph g, Cache<Node, Boolean> fixedMap ) {
        if ( BiconnectedComponents.isBiconnected( g ) ) {
          return;
        }

        final Cache chainInfo = ValueMaps.withDefault( NodeList.class, (NodeList) null );
        final NodeList modified = new NodeList<>();
        final GraphEditor ed = new GraphEditor( g );
        NodeList roots;
        // Rounds continue until TreeEdgeUtils.collectVisited reports no edges; each round hides at
        // most one chain, taken from the first matching edge.
        while ( ( roots = TreeEdgeUtils.collectVisited( g, true ) ).size != 0 ) {
          for ( Iterator it = roots.iterator(); it.hasNext(); ) {
            final Edge edge = (Edge) it.next();
            final Node src = edge.getSourceNode();
            // fixedMap is true for item nodes here, so a chain starts at an edge from an item to a
            // non-item.
            if ( fixedMap.get( src ).booleanValue() && !fixedMap.get( edge.getTargetNode() ).booleanValue() ) {
              modified.add( src );
              final NodeList chain = new NodeList<>();
              chainInfo.put( src, chain );
              chain.add( edge );
              ed.hide( edge );

              for ( Iterator iti = src.getInEdges().iterator(); iti.hasNext(); ) {
                final Edge in = (Edge) iti.next();
                if ( !fixedMap.get( in.getSourceNode() ).booleanValue() ) {
                  chain.add( in );
                  ed.hide( in );
                }
              }
              break;
            }
          }
        }

        for ( Iterator it = modified.iterator(); it.hasNext(); ) {
          final Node src = (Node) it.next();
          final NodeList chain = (NodeList) chainInfo.get( src );
          ed.unhide( chain );
          if ( !BiconnectedComponents.isBiconnected( g ) ) {
            for ( Iterator it2 = chain.iterator(); it2.hasNext(); ) {
              g.removeEdge( (Edge) it2.next() );
            }
          }
        }
      }

      /**
       * Fallback placement that lays the channels one after another from position, each advanced
       * by its span. Spans 50 and 70 starting at 0 give 0, 50 and 120. The channel node's layout
       * centre moves too, with 0 on the other axis.
       */
      private void positionChannels( boolean columns, double position ) {
        final ChannelBase[] channels;
        if ( columns ) {
          channels = owner.columns;
        } else {
          channels = owner.rows;
        }
        for ( int i = 0; i < channels.length; ++i ) {
          final ChannelBase channel = channels[ i ];
          channel.setPosition( position );
          if ( columns ) {
            channel.getNode().getNode().getLayout().setCenter( 0, position );
          } else {
            channel.getNode().getNode().getLayout().setCenter( position, 0 );
          }
          position += owner.getSpan( i, columns );
        }
      }

      /**
       * Places one axis's channels around the fixed nodes by solving an auxiliary graph. Fixed
       * nodes and channels become nodes, and the required distances become integer edge weights.
       */
      private void layoutChannel( NodeList<Flags> items, boolean columns ) {
        // Without fixed nodes, the channels are simply stacked from 0.
        if ( items.size == 0 ) {
          positionChannels( columns, 0 );
          return;
        }
        final Graph g = Graph.create();
        final Cache<Edge, Integer> weights = ValueMaps.forEdges( Integer.class, 0 );
        final Cache<Node, ChannelItem> citems = ValueMaps.withDefault( ChannelItem.class, (ChannelItem) null );
        final DefaultHashMap<Flags, Node> mapping = new DefaultHashMap<>( Node.class, null );
        // The fixed nodes, sorted on this axis, form a chain whose weights are the rounded-up gaps
        // between neighbours, so x values 10 and 22.4 give 13.
        items.sort( ( first, second ) -> {
          if ( columns ) {
            return Comparators.compareDoubles( first.getY(), second.getY() );
          } else {
            return Comparators.compareDoubles( first.getX(), second.getX() );
          }
        } );

        Flags previous = null;
        Flags loc;
        Node src = null;
        Node tgt;
        Edge edge;
        for ( Iterator it = items.iterator(); it.hasNext(); ) {
          loc = (Flags) it.next();
          tgt = g.createNode( (Node) null, (Rectangle) null );
          citems.put( tgt, new ChannelItem( loc, ChannelItem.FIRST ) );
          mapping.put( loc, tgt );
          if ( src != null ) {
            edge = g.createEdge( src, tgt, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
            weights.put( edge, Integer.valueOf( columns ? (int) Math.ceil( loc.getY() - previous.getY() ) : (int) Math.ceil( loc.getX() - previous.getX() ) ) );
          }
          previous = loc;
          src = tgt;
        }
        Node last = null;
        final ChannelBase[] channels;
        if ( columns ) {
          channels = owner.columns;
        } else {
          channels = owner.rows;
        }
        int d = 0;
        // The channels form a second chain weighted by their rounded-up spans; d sums those
        // weights for the item-chain weight used below.
        for ( int i = 0; i < channels.length; ++i ) {
          final ChannelBase pr = channels[ i ];
          tgt = g.createNode( (Node) null, (Rectangle) null );
          citems.put( tgt, new ChannelItem( pr.getNode(), ChannelItem.SECOND ) );
          mapping.put( pr.getNode(), tgt );
          if ( i > 0 ) {
            edge = g.createEdge( last, tgt, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
            int w = (int) Math.ceil( owner.getSpan( i - 1, columns ) );
            weights.put( edge, Integer.valueOf( w ) );
            d += w;
          }
          // A fixed node before a channel needs the before gap plus its radius up to it, and one
          // after needs the after gap plus its radius. items uses the same mass test, so mapping
          // has a node for each loc kept here.
          for ( Iterator it = pr.getBeforeNodes().iterator(); it.hasNext(); ) {
            loc = (Flags) it.next();
            if ( !hasUnitMass( loc ) ) {
              continue;
            }

            edge = g.createEdge( mapping.get( loc ), tgt, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
            weights.put( edge, Integer.valueOf( (int) Math.ceil( pr.getBeforeGap() + loc.getRadius() ) ) );
          }
          for ( Iterator it = pr.getAfterNodes().iterator(); it.hasNext(); ) {
            loc = (Flags) it.next();
            if ( !hasUnitMass( loc ) ) {
              continue;
            }

            edge = g.createEdge( tgt, mapping.get( loc ), (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
            weights.put( edge, Integer.valueOf( (int) Math.ceil( pr.getAfterGap() + loc.getRadius() ) ) );
          }
          last = tgt;
        }
        // buildGroups must run before insertSpacer, since it looks up a ChannelItem for every node
        // and spacer nodes have none.
        buildGroups( g, Cache.fromFunction( ( Node n ) -> citems.get( n ).isFirst(), (KeyValueSink) null ) );
        if ( BiconnectedComponents.isConnected( g ) ) {
          final Cache<Edge, Integer> weights2 = ValueMaps.forEdges( Integer.class, 0 );
          // Item-to-item edges get twice the summed spans in the second weight map. Every other
          // edge is split through a spacer and its own weights set to 0. The edge array is a
          // snapshot, so spacer edges added meanwhile are not visited.
          int ww = 2 * d;
          Node prev, next;
          final Edge[] edges = g.getEdgeArray();
          for ( int i = 0; i < edges.length; i++ ) {
            edge = edges[ i ];
            prev = edge.getSourceNode();
            next = edge.getTargetNode();
            final ChannelItem ci1 = citems.get( prev );
            final ChannelItem ci2 = citems.get( next );

            if ( ci1.isFirst() && ci2.isFirst() ) {
              weights2.put( edge, Integer.valueOf( ww ) );
            } else {
              insertSpacer( g, edge, weights, weights2 );
              weights.put( edge, Integer.valueOf( 0 ) );
              weights2.put( edge, Integer.valueOf( 0 ) );
            }
          }

          final Cache<Node, Integer> positions = ValueMaps.forNodes( Integer.class, Integer.valueOf( 0 ) );
          // LayoutTimer.runTimed fills positions from the auxiliary graph and both weight maps.
          LayoutTimer.runTimed( g, positions, weights2, weights, (Duration) null, (Cache) null, (Node) null, false );
          // src still holds the node of the last, largest item, and the offset matches its solved
          // position to its real coordinate. An item at 500 solved at 420 gives offset 80, so a
          // channel solved at 100 moves to 180.
          final ChannelItem li = citems.get( src );
          final double offset = ( columns ? li.getNode().getY() : li.getNode().getX() ) - positions.get( src ).intValue();

          for ( Iterator nit = g.getNodes().iterator(); nit.hasNext(); ) {
            final Node n = (Node) nit.next();
            final ChannelItem chi = citems.get( n );
            // Only channel nodes move; items keep their coordinates, and spacers have no item.
            if ( chi == null || chi.isFirst() ) {
              continue;
            }

            final Integer val = positions.get( n );
            final int pos = val.intValue();
            if ( columns ) {
              chi.getNode().setY( pos + offset );
            } else {
              chi.getNode().setX( pos + offset );
            }
          }
        } else {
          // On a disconnected auxiliary graph, stacking starts at the minimum edge of the last
          // sorted item, which has the largest coordinate.
          loc = items.getLast();
          positionChannels( columns, columns ? loc.getMinY() : loc.getMinX() );
        }
      }

      // replaces the edge by two edges that both lead to a new spacer node
      private void insertSpacer( Graph g, Edge edge, Cache<Edge, Integer> w1, Cache<Edge, Integer> w2 ) {
        // The original edge stays in the graph, and the caller zeroes its weights. Both new edges
        // point into the spacer: source to spacer carries the old first weight and 0, and target
        // to spacer carries 0 and 1.
        final Node node = g.createNode( (Node) null, (Rectangle) null );
        Edge t = g.createEdge( edge.getSourceNode(), node, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
        w1.put( t, w1.get( edge ) );
        w2.put( t, Integer.valueOf( 0 ) );
        t = g.createEdge( edge.getTargetNode(), node, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER );
        w1.put( t, Integer.valueOf( 0 ) );
        w2.put( t, Integer.valueOf( 1 ) );
      }

      @Override
      public final void layout( LayoutContext context, LayoutContext2 state ) {
        if ( owner.gridData == null ) {
          return;
        }
        // The fixed nodes are collected once and serve both axes.
        final NodeList<Flags> fixedNodes = collectFixedNodes( state );

        // Each axis is solved only when its channels are out of range or too close. The columns
        // are tested after the rows may have moved, which only changes x.
        if ( !owner.rowsAreValid() ) {
          layoutChannel( fixedNodes, false );
        }

        if ( !owner.columnsAreValid() ) {
          layoutChannel( fixedNodes, true );
        }

        // Runs on every grid run, whether the channels were valid or not.
        adjustToChannels( state );
      }

      private NodeList<Flags> collectFixedNodes( LayoutContext2 state ) {
        final NodeList<Flags> fixedNodes = new NodeList<>();
        for ( Iterator nit = state.getGraph().getNodes().iterator(); nit.hasNext(); ) {
          final Node n = (Node) nit.next();
          final Flags f = state.getFlags( n );
          if ( hasUnitMass( f ) ) {
            fixedNodes.add( f );
          }
        }
        return fixedNodes;
      }

      /**
       * Moves each ordinary, non-fixed node back inside its cell, which relies on its constraint
       * from the builder. If its circle crosses the lower wall, it is set one radius past that
       * wall, but not past the cell middle; otherwise the upper wall is handled the same way.
       * Walls 100 and 140, radius 30 and x 110 give x 120, the middle.
       */
      public final void adjustToChannels( LayoutContext2 state ) {
        for ( Iterator nit = state.getGraph().getNodes().iterator(); nit.hasNext(); ) {
          final Node n = (Node) nit.next();
          final Flags f = state.getFlags( n );
          if ( !f.isCluster() && !isLocked( f ) && !hasUnitMass( f ) ) {
            final NodeConstraint ci = owner.getNodeEntry( f );
            final double minx = ci.getRowBefore().getPosition() + ci.getRowBefore().getAfterGap();
            final double maxx = ci.getRowAfter().getPosition() - ci.getRowAfter().getBeforeGap();
            final double mid = ( maxx + minx ) / 2;
            if ( minx > f.getX() - f.getRadius() ) {
              f.setX( Math.min( mid, minx + f.getRadius() ) );
            } else if ( maxx < f.getX() + f.getRadius() ) {
              f.setX( Math.max( mid, maxx - f.getRadius() ) );
            }
            final double miny = ci.getColumnBefore().getPosition() + ci.getColumnBefore().getAfterGap();
            final double maxy = ci.getColumnAfter().getPosition() - ci.getColumnAfter().getBeforeGap();
            final double mid2 = ( maxy + miny ) / 2;
            if ( miny > f.getY() - f.getRadius() ) {
              f.setY( Math.min( mid2, miny + f.getRadius() ) );
            } else if ( maxy < f.getY() + f.getRadius() ) {
              f.setY( Math.max( mid2, maxy - f.getRadius() ) );
            }
          }
        }
      }

      ConstraintLayout( LayoutData owner ) {
        this.owner = owner;
      }

      /**
       * Tags an auxiliary node as a fixed-node item, FIRST, or as a channel, SECOND.
       */
      static final class ChannelItem {

        public static final byte FIRST = 0;
        public static final byte SECOND = 1;
        private final byte kind;
        private final Flags node;

        ChannelItem( Flags node, byte which ) {
          super();
          this.node = node;
          this.kind = which;
        }

        public final Flags getNode() {
          return node;
        }

        public final boolean isFirst() {
          return kind == FIRST;
        }
      }
    }
  }
}
