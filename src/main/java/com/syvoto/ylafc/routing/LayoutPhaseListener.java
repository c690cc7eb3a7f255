package com.syvoto.ylafc.routing;

/**
 * Receives layout phase notifications; onLayout is passed the phase.
 */
interface LayoutPhaseListener {
    void onStart();

    void onLayout(final LayoutPhase phase);

    void onEnd();

}
