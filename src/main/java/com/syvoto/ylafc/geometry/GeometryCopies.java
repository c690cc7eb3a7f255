/*
 * Static helpers that copy geometry views into new concrete objects: rectangles become Rectangle,
 * points become Point, x/y views become SizeD, and an iterable of points becomes a new ArrayList;
 * a null argument gives null back.
 */
package com.syvoto.ylafc.geometry;

import com.syvoto.ylafc.util.ApiMarker;

import java.util.ArrayList;

/**
 * Contains methods to copy geometry object.
 */
@Deprecated
@ApiMarker
public final class GeometryCopies {
    private GeometryCopies() {
    }

    public static RectLike copyRect(RectLike rect)
    {
        return rect != null ? new Rectangle(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight()) : null;
    }

    public static PointLike copyPoint(PointLike point) {
        return point != null ? new Point(point.getX(), point.getY()) : null;
    }

    public static PointView copyView(PointView view) {
        return view != null ? new SizeD(view.getX(), view.getY()) : null;
    }

    public static Iterable<Point> copyPoints(Iterable<PointLike> input)
    {
        if (input == null) {
            return null;
        }
        ArrayList<Point> points = new ArrayList<>();
        // A null element in the iterable throws NullPointerException when its coordinates are
        // read.
        for (PointLike pointLike : input) {
            points.add(new Point(pointLike.getX(), pointLike.getY()));
        }
        return points;
    }
}
