/*
 * Declares callbacks run on a graph before and after a layout.
 */
package com.syvoto.ylafc.layout3;

interface LayoutListener {
    void beforeLayout(com.syvoto.ylafc.graph.Graph graph);

    void afterLayout(com.syvoto.ylafc.graph.Graph graph);
}
