package com.syvoto.ylafc.C.B;

/**
 * The element that a chain link (ChainLink) carries. The links hand it back (getElement()) but never
 * look into it, so the type says nothing beyond that.
 */
interface ChainElement {
}
