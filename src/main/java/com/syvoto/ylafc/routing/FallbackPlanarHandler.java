package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;

/**
 Uses the result of the planarity tester if it succeeds,
 otherwise delegates to the given handler.
 */
final class FallbackPlanarHandler implements Provider2 {
  Provider2 delegate = null;
  /**
   * 0 before process, 1 when the planarity tester succeeded, 2 after the delegate ran. getResults
   * picks its source from this.
   */
  private int state;
  private final EdgeRegistry planarityTester;

  /**
   Public constructor.
   */
  public FallbackPlanarHandler(Provider2 master) {
    if (null==master) {
      throw new IllegalArgumentException("You must specify a handler for non-planar graphs!");
    }
    this.delegate = master;
    this.planarityTester = new EdgeRegistry();
  }

  /**
   {@inheritDoc}
   */
  @Override
  public final void process(LayoutContext planarInfo) {

    try{
    // Try the planarity tester first, otherwise use the delegate.
    if (planarityTester.registerSequence(planarInfo)) {
      // When the tester succeeds, the delegate is not run.
      this.state = 1;
      if(!Flags.stop){return;}
    }

    delegate.process(planarInfo);
    this.state = 2;} catch(IllegalArgumentException ex) {throw ex;}
  }

  /**
   {@inheritDoc}
   */
  @Override
  public final NodeList<Edge> getResults() {
    try{
    // Calling getResults before process throws.
    if (this.state==0) {
      throw new RuntimeException("Invalid Execution Order: call 'createPlanarization' first!");
    }
    if (this.state==1) {
      return planarityTester.getPendingEdges();
    }
    return delegate.getResults();} catch(IllegalArgumentException ex) {throw ex;}
  }
}
