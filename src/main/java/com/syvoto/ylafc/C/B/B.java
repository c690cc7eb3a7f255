package com.syvoto.ylafc.C.B;

/**
 * Single accessor returning an XA; it takes no arguments.
 */
interface B {
	XA A();
}
