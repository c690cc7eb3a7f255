package com.syvoto.ylafc.C.B;

import com.syvoto.ylafc.routing.Graph;
import com.syvoto.ylafc.routing.SegmentMap;

/**
 * Single callback receiving a graph and two segment maps together.
 */
interface BC {
	void A(Graph graph, SegmentMap edge1, SegmentMap edge2);
}
