/*
 * Places the nodes on the outline of a rectangle around a center. reorderByAngle sorts the nodes
 * by angle and stores that order in nodes, which the placing methods then read. arrangeAround
 * needs at least four nodes, one per side. If the rectangle shape keeps its aspect ratio, nodes
 * are assigned to sides and packed by their sizes; otherwise positions are spaced evenly along the
 * perimeter. The initialized flag makes the first packed call use the given width and height, and
 * later calls derive them from the nodes' current coordinates.
 */
package com.syvoto.ylafc.layout.organic;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.arrange.AngularArranger;
import com.syvoto.ylafc.layout3.NodeShape;

class RectangularStructureLayouter extends AngularArranger.AspectArranger {

  /**
   * True until the first computeCenteredPositions call and false from then on.
   */
  private boolean initialized = true;

  RectangularStructureLayouter( NodeShape.AspectShape shape, AngularArranger.NodeLookup group ) {
    super( shape, group );
  }

  @Override
  protected void  reorderByAngle( @Nonnull Point center, double angle ) {
    AngleEntry[] nodeAngles = anglesAround( center );

    double closest = 0;
    for ( int i = 0; i < nodeAngles.length; i++ ) {
      AngleEntry nodeAngle = nodeAngles[i];
      // Picks the node angle nearest to 2π minus the given angle. For angle π/2 the target is
      // 3π/2, so a node at 4.7 wins over one at 1.0.
      if ( i == 0 || Math.abs( 2 * Math.PI - angle - nodeAngle.angle ) < Math.abs( 2 * Math.PI - angle - closest ) ) {
        closest = nodeAngle.angle;
      }
    }

    // rotate all angles so that the closest one ends just below a full turn
    angle = 2 * Math.PI - closest - 0.01;
    for ( int i = 0; i < nodeAngles.length; i++ ) {
      AngleEntry nodeAngle = nodeAngles[i];
      double newAngle = nodeAngle.angle + angle;
      // One subtraction is enough when the input angles lie in [0, 2π), because the shift is below
      // 2π.
      nodeAngle.angle = newAngle >= 2 * Math.PI ? newAngle - 2 * Math.PI : newAngle;
    }

    // Descending order puts the chosen node first at 2π − 0.01, and the others follow in
    // decreasing rotated angle.
    Collections2.sort( nodeAngles, ( a1, a2 ) -> Comparators.compareDoubles( a2.angle, a1.angle ) );

    nodes = new NodeList<>();
    for ( int i = 0; i < nodeAngles.length; i++ ) {
      nodes.add( nodeAngles[i].node );
    }
  }

  /**
   * Returns the sides in perimeter order, matching computeUniformPositions: the side at y =
   * −height, then x = −width, then y = +height, then x = +width.
   */
  final NodeList<Node>[] assignSides( double width, double height ) {
    final NodeList<Node>[] segments = ArrayUtil.of( new NodeList<>(),
                                                new NodeList<>(),
                                                new NodeList<>(),
                                                new NodeList<>() );
    final double horizontalSide = 2 * width;
    final double verticalSide = 2 * height;
    final double circumference = 2 * horizontalSide + 2 * verticalSide;

    double position = 0.0;

    // For example, width 10, height 5 and 6 nodes give sides of 20 and 10, a circumference of 60
    // and a step of 10. Positions 0 and 10 go to side 0, 20 to side 1, 30 and 40 to side 2, and 50
    // to side 3.
    final double step = circumference / nodes.size();

    // assign nodes to the four sides by their position along the circumference
    for ( Node node : this.nodes ) {
      if ( position < horizontalSide ) {
        segments[0].add( node );
      } else if ( position < verticalSide + horizontalSide ) {
        segments[1].add( node );
      } else if ( position < verticalSide + 2 * horizontalSide ) {
        segments[2].add( node );
      } else {
        segments[3].add( node );
      }
      position += step;
    }
    fillEmptySides( segments );
    return segments;
  }

  /**
   * Empty sides are found once, before any node moves. An empty side takes the last node of its
   * previous side if that side is at least as full as the next and holds more than one node;
   * otherwise it takes the first node of the next side. Failing both, the opposite side's last
   * node is first passed through the previous side. For width 10, height 1 and four nodes, counts
   * 2,0,2,0 become 1,1,1,1.
   */
  private void fillEmptySides( NodeList<Node>[] offsets ) {
    boolean recussive = false;

    boolean emptySides[] = new boolean[4];

    for ( int i = 0; i < offsets.length; i++ ) {
      if ( offsets[i].size() == 0 ) {
        emptySides[i] = true;
        recussive = true;
      }
    }
    if ( !recussive ) {
      return;
    }
    // move nodes from neighbouring sides to empty sides of rectangle
    for ( int i = 0; i < emptySides.length; i++ ) {
      if ( emptySides[i] ) {
        NodeList<Node> trg = offsets[i];

        NodeList<Node> previous = offsets[( i + 3 ) % 4];
        NodeList<Node> next = offsets[( i + 1 ) % 4];
        if ( previous.size() >= next.size() && previous.size() > 1 ) {
          trg.add( previous.popLast() );
        } else if ( next.size() > 1 ) {
          trg.add( next.popFirst() );
        } else {
          previous.add( offsets[( i + 2 ) % 4].popLast() );
          trg.add( previous.popFirst() );
        }
      }
    }
  }

  /**
   * Returns {average |center.x − x| over the vertical sides 1 and 3, average |center.y − y| over
   * sides 0 and 2}, using the x and y of boundsOf for each node. A group with no nodes yields 0.
   */
  private double[] averageDeviations( @Nonnull Point center, NodeList<Node>[] sides ) {
    int deviationCount = 0;
    int shakeCount = 0;
    double deviationX = 0;
    double deviationY = 0;
    for ( int i = 0; i < 4; i++ ) {
      for ( Node node : sides[i] ) {
        if ( ( i == 1 || i == 3 ) ) {
          deviationX += Math.abs( center.x - this.boundsOf( node ).x );
          deviationCount++;
        } else {
          deviationY += Math.abs( center.y - this.boundsOf( node ).y );
          shakeCount++;
        }
      }
    }
    final double avgXD = deviationCount == 0 ? 0 : ( deviationX / deviationCount );
    final double avgYD = shakeCount == 0 ? 0 : ( deviationY / shakeCount );
    return new double[]{avgXD, avgYD};
  }

  @Override
  protected ArrayList<Point>  arrangeAround( @Nonnull Point center, double width, double height, byte targeAspectRatio ) {
    if ( nodes.size() < 4 ) {
      throw new IllegalStateException( "Rectangle structure may not be defined on less than four nodes" );
    }
    // The cast assumes the inherited shape is a RectangleShape.
    if (( ( NodeShape.RectangleShape ) shape ).keepsAspectRatio()) {
      return computeCenteredPositions( center, width, height, targeAspectRatio );
    }

    return computeUniformPositions( center, width, height );
  }

  final ArrayList< Point > computeUniformPositions( @Nonnull Point center, double width, double height ) {

    final double horizontalSide = 2 * width;
    final double verticalSide = 2 * height;
    final double circumference = 2 * horizontalSide + 2 * verticalSide;

    double position = 0.0;
    double lastPosition = 0;
    double yPosition = 0;
    ArrayList< Point > newPositions = new ArrayList<>();
    // For width 10, height 5 and 6 nodes the points are (10,−5), (0,−5), (−10,−5), (−10,5), (0,5)
    // and (10,5) relative to the center.
    final double stepSize = circumference / nodes.size();
    for ( int i = 0; i < nodes.size(); i++ ) {

      double x, y;

      if ( position < horizontalSide ) {
        x = width - position;
        y = -height;
      } else if ( position < verticalSide + horizontalSide ) {
        x = -width;
        y = -height + ( position - horizontalSide );
      } else if ( position < verticalSide + 2 * horizontalSide ) {
        x = -width + ( position - verticalSide - horizontalSide );
        y = height;
      } else {
        x = width;
        y = height - ( position - verticalSide - horizontalSide * 2 );
      }

      newPositions.add( center.translate( x, y ) );
      position += stepSize;
    }

    return newPositions;
  }

  final ArrayList< Point > computeCenteredPositions( @Nonnull Point center, double width, double height, byte aspectRatio ) {
    /*
    Places the nodes side by side along the sides of the rectangle, spaced by their sizes.
    After the first call, the extent is taken from the average deviation of the nodes
    from the center and adjusted to the ratio.
    */

    final ArrayList< Point > newPositions = new ArrayList<>();

    // Points follow side order, which can differ from the order of nodes where fillEmptySides
    // passed a node through a neighbouring side.
    final NodeList<Node>[] sides = assignSides( width, height );

    if ( !initialized ) {
      final double[] avgDeviations = averageDeviations( center, sides );
      if ( avgDeviations[0] > 0 ) {
        width = avgDeviations[0];
      }
      if ( avgDeviations[1] >  0) {
        height = avgDeviations[1];
      }
      // A derived extent replaces the given one only when positive. Aspect ratio 0 keeps the width
      // and sets height = width / ratio; any other value keeps the height and sets width = height
      // / ratio.
      if ( aspectRatio == 0 ) {
        height = width / ratio;
      } else {
        width = height / ratio;
      }
    } else {
      initialized = false;
    }

    final double primaryCircumferenceOffset = width * 2;
    final double secondaryCircumferenceOffset = height * 2;
    for ( int i = 0; i < sides.length; i++ ) {
      double occupiedWidth = 0;
      for ( Node node1 : sides[i] ) {
        final SizeD itemSize = layoutNodeOf( node1 ).getSize();
        occupiedWidth += i % 2 == 0
                ? itemSize.width
                : itemSize.height;
      }
      // Side 3 wraps to side 0, so half the first node of the following side is also counted as
      // occupied.
      Node lastNode = i == 3 ? sides[0].first() : sides[i + 1].first();
      final SizeD itemSize = layoutNodeOf( lastNode ).getSize();
      occupiedWidth += i % 2 == 0
              ? itemSize.width / 2
              : itemSize.height / 2;

      double circumference = i % 2 == 0
              ? primaryCircumferenceOffset
              : secondaryCircumferenceOffset;
      double spaceAvailable = circumference - occupiedWidth;
      // For a 40-long side holding widths 10 and 10, with the following side's first node 6 wide,
      // occupied is 23 and spacing (40 − 23) / 2 = 8.5. Spacing goes negative when the sizes
      // exceed the side length.
      double spacing = spaceAvailable / sides[i].size();

      // Each side starts at a corner: side 0 at (width, −height), side 1 at (−width, −height),
      // side 2 at (−width, height) and side 3 at (width, height).
      double xOffset = ( i == 0 || i == 3 ) ? width : -width;
      double yOffset = ( i == 0 || i == 1 ) ? -height : height;
      final Node[] sideNodes = CollectionUtils2.toArray( Node.class, sides[i] );
      for ( int j = 0; j < sideNodes.length; j++ ) {
        final Node node = sideNodes[j];
        newPositions.add( center.translate( xOffset, yOffset ) );

        // determine off-sets for next node
        if ( j + 1 < sideNodes.length ) {
          final Node nextNode = sideNodes[j + 1];
          final SizeD size1 = layoutNodeOf( node ).getSize();
          final SizeD size2 = layoutNodeOf( nextNode ).getSize();
          // Side 0 moves toward −x, side 1 toward +y, side 2 toward +x and side 3 toward −y. Each
          // step is half of each neighbour's size plus the spacing, so with the numbers above the
          // second node sits at 20 − 5 − 8.5 − 5 = 1.5.
          if ( i == 0 ) {
            xOffset = xOffset - size1.width / 2 - spacing - size2.width / 2;
          } else if ( i == 1 ) {
            yOffset = yOffset + size1.height / 2 + spacing + size2.height / 2;
          } else if ( i == 2 ) {
            xOffset = xOffset + size1.width / 2 + spacing + size2.width / 2;
          } else {
            yOffset =
                    yOffset - size1.height / 2 - spacing - size2.height / 2;
          }
        }
      }
    }
    return newPositions;
  }
}
