package com.syvoto.ylafc.routing3;

/**
 * Where an edge end without an alignment is sorted among the aligned ends: before them, or as
 * equal to every alignment.
 */
enum UnalignedMode {
    UNALIGNED_IS_SMALLER,
    UNALIGNED_IS_ANY
}
