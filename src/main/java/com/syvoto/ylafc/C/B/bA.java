package com.syvoto.ylafc.C.B;

/**
 * The element that a chain link ($C) carries. The links hand it back (B()) but never look into it,
 * so the type says nothing beyond that.
 */
interface bA {
}
