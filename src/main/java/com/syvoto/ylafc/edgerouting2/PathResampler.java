/*
 * Contract for producing a point list from path nodes and their route steps.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.util.NodeList;

import java.util.List;

interface PathResampler {
    NodeList<Point> resample(final List<PathNode> nodes, final RouteStep[] path);
}
