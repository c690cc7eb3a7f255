package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.edgerouting2.BendGeometry.BendPoint;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Node2;

import java.util.List;

abstract class BendComputer extends BendComputerBase {

    /**
     * Walks the points from the first node along getNextLink. The first point is never copied into
     * the result; later points are added only when a kept segment ends there. addBendPoints fills
     * in what lies between.
     */
    @Override
    public NodeList<Point> resample(List<PathNode> pathNodes, RouteStep[] paths) {
        NodeList<BendPoint> points = computeBendPoints(pathNodes, paths);
        NodeList<Point> result = new NodeList<>();

        BendPoint lastLastPathPoint = null;
        BendPoint lastPathPoint = null;

        Node2<BendPoint> n = points.getFirstNode();
        while (n != null) {
            BendPoint point = n.getValue();
            if (lastPathPoint != null) {
                boolean valuesDecreasing = true;
                if (lastLastPathPoint != null) {
                    valuesDecreasing = lastLastPathPoint.value < lastPathPoint.value;
                }
                // True when the value rises into point; comparing it with the previous flag at the
                // call below marks a change of direction at lastPathPoint.
                boolean nextValuesDecreasing = lastPathPoint.value < point.value;
                boolean before = false;
                Node2<BendPoint> next = n.getNextLink();
                if (next != null) {
                    BendPoint nextPoint = next.getValue();

                    // True when the direction changes again at point, judged against the following
                    // point.
                    before = nextValuesDecreasing != (point.value < nextPoint.value);
                }

                // with bend angles in use, segments touching a zero value get no bends
                if (!useBendAngles || lastPathPoint.value != 0 && point.value != 0) {
                    if (lastLastPathPoint != null) {
                        result.add(BendPoint.of(lastPathPoint.value, lastPathPoint.position));
                    }
                    addBendPoints(result, lastPathPoint, point, valuesDecreasing != nextValuesDecreasing, before);
                }
            }
            lastLastPathPoint = lastPathPoint;
            lastPathPoint = point;
            n = n.getNextLink();
        }

        // Near-straight bends produced above are dropped last.
        removeRedundantBends(result);
        return result;
    }

    protected abstract void addBendPoints(NodeList<Point> result, BendPoint afterBend, BendPoint beforeBend, boolean last, boolean before);

}
