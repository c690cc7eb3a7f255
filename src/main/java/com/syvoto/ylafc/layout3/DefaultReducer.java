package com.syvoto.ylafc.layout3;

/**
 * Installs the basic forces of the engine when no stage has added any: a spring along each edge
 * and a repulsion between all nodes.
 */
final class DefaultReducer implements Callback {
  @Override
  public void apply(LayoutEngine le) {
    if (!le.getEdgeListeners().isEmpty()) {
      return;
    }
    le.addEdgeListener(new RepulsionForce2());
    le.addEdgeListener(new RepulsionForce());
  }
}
