package com.syvoto.ylafc.C.B;

/**
 * A run of chain links (ChainLink) that ChainLink.spliceAwayFrom(ChainLink, LinkRun) splices into a
 * chain as a whole. Its two end links are getFirstLink() and getLastLink(); the side of
 * getFirstLink() and the side of getLastLink() that face out of the run are the free ones.
 */
interface LinkRun {
    /** Whether the run holds no link; an empty run is not spliced. */
    boolean isEmpty();

    /** The link at the one end of the run. */
    ChainLink getFirstLink();

    /** The link at the other end of the run. */
    ChainLink getLastLink();

    /** Joins the free side of getLastLink() to the given link. */
    void attachLast(ChainLink link);

    /** Joins the free side of getFirstLink() to the given link. */
    void attachFirst(ChainLink link);

    /** Lets go of the links once they are spliced, so the run is empty again. */
    void clear();
}
