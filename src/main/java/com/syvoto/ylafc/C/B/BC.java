package com.syvoto.ylafc.C.B;

/**
 * Single callback receiving a graph and two EA edges together.
 */
interface BC {
	void A(FA graph, EA edge1, EA edge2);
}
