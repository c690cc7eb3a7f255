package com.syvoto.ylafc.C.B;

/**
 * Single accessor returning a Traversable; it takes no arguments.
 */
interface B {
	com.syvoto.ylafc.routing.Traversable A();
}
