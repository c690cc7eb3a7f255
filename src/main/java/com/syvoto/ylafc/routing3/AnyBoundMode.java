package com.syvoto.ylafc.routing3;

/**
 * Where an edge end without a fixed side (one that may use any side) is sorted among the ends
 * with a side: before them, after them, in the middle, or as equal to every side.
 */
enum AnyBoundMode {
    ANY_IS_SMALLER,
    ANY_IS_GREATER,
    ANY_IS_CENTER,
    ANY_IS_ANY
}
