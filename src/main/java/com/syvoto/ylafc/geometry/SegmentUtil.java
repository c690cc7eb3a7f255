/*
 * Returns the segment joining two consecutive points of a point list.
 */
package com.syvoto.ylafc.geometry;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class SegmentUtil {
    private SegmentUtil() {
    }



    @Nullable
    public static Segment segmentAt(@Nonnull List<Point> points, int index) {
        // The last valid index is size - 2. Example: three points give segments at 0 and 1, and
        // index 2 gives null.
        if ((index > points.size() - 2)) return null;
        return new Segment(points.get(index), points.get(index + 1));
    }

    /**
     * Java picks this overload for ArrayList arguments; it gives the same result.
     */
    static Segment segmentAt(ArrayList<Point> poly, int i) {
        if (i > poly.size() - 2) return null;
        return new Segment(poly.get(i),poly.get(i+1));
    }


}
