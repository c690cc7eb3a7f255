package com.syvoto.ylafc.C.B;

/**
 * Single accessor returning a Traversable; it takes no arguments.
 */
interface TraversableSource {
	com.syvoto.ylafc.routing.Traversable getTraversable();
}
