package com.syvoto.ylafc.layout2;

/**
 * Told about each flow edge that is taken out of a spanning tree.
 */
public interface EdgeRemover {

  void remove(FlowEdge edge);
}
