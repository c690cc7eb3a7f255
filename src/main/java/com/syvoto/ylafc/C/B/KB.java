package com.syvoto.ylafc.C.B;

/**
 * A run of chain links ($C) that $C.A($C, KB) splices into a chain as a whole. Its two end links
 * are M() and N(); the side of M() and the side of N() that face out of the run are the free
 * ones.
 */
interface KB {
    /** Whether the run holds no link; an empty run is not spliced. */
    boolean K();

    /** The link at the one end of the run. */
    $C M();

    /** The link at the other end of the run. */
    $C N();

    /** Joins the free side of N() to the given link. */
    void B($C link);

    /** Joins the free side of M() to the given link. */
    void D($C link);

    /** Lets go of the links once they are spliced, so the run is empty again. */
    void L();
}
