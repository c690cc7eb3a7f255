/*
 * Static helpers around node rectangles and labels. closestRectangle wraps each rectangle in a
 * Pair without a value and lets findClosest choose, which prefers the nearest rectangle that
 * contains the point and otherwise takes the nearest by center distance. copyCentered builds a
 * fresh rectangle with the same width, height and center, and addLabel creates a node label from
 * the given bounds.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.DefaultValues;

import java.util.ArrayList;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public final class PortFactory
{
  @Deprecated
  @ApiMarker
  public static OrientedRectangle closestRectangle(ArrayList<OrientedRectangle> rectangles,@Nonnull Point location){
    ArrayList<Pair<Object>> refList = new ArrayList<>();
    for (int i = 0; i < rectangles.size(); i++) {
      OrientedRectangle rect = rectangles.get(i);
      refList.add(new Pair<>(rect, null));
    }
    Pair<Object> pair = findClosest(Object.class, refList, location);

    // A key that is not already an OrientedRectangle is converted through the constructor.
    return pair.key instanceof OrientedRectangle ? (OrientedRectangle) pair.key : new OrientedRectangle(pair.key);
  }


  /**
   * Returns the entry whose bounds' center is closest to the location, preferring
   * entries whose bounds contain the location.
   */
  @Nonnull
  static <T> Pair<T> findClosest(Class<T> clazz, ArrayList<Pair<T>> refList,@Nonnull Point location){
    // Both results start as a pair with a null key, so an empty list yields a pair whose key is
    // null and whose value is the type's default.
    Pair<T> closestObj = new Pair<>(null, DefaultValues.defaultFor(clazz));
    Pair<T> closestObjContainingPoint = new Pair<>(null, DefaultValues.defaultFor(clazz));
    double distance = Double.MAX_VALUE;
    double closestContainingDist = Double.MAX_VALUE;
    for (int i = 0; i < refList.size(); i++) {
      Bounds bounds = refList.get(i).key;
      double dist = Point.distance(location, OrientedRectangles.center(bounds));
      if (dist < distance) {
        distance = dist;
        closestObj = refList.get(i);
      }
      // Containment, checked with a tolerance of 0, is tracked apart from plain nearness; for
      // location (5,5), with A centered at (6,5) not containing it and B centered at (9,5)
      // containing it, B wins although A is nearer.
      if(dist < closestContainingDist && Geometry.containsPoint(bounds, location,0)){
        closestContainingDist = dist;
        closestObjContainingPoint = refList.get(i);
      }
    }
    return closestObjContainingPoint.key != null ? closestObjContainingPoint : closestObj;
  }

  public static OrientedRectangle copyCentered(OrientedRectangle nodeRectangle) {
    Point center = nodeRectangle.getCenter();
    OrientedRectangle rect = new OrientedRectangle(0,0,nodeRectangle.getWidth(),nodeRectangle.getHeight(),0,-1 );
    rect.setCenter(center.x,center.y);
    return rect;
  }

  public static NodeLabel addLabel(Node node, Bounds loc, NodeLabel label) {
    // A null node fails fast with a RuntimeException instead of creating anything.
    if (node == null) {
      throw new RuntimeException("Use of old construct -> add pattern found");
    }
    return node.createLabel(loc );
  }


}
