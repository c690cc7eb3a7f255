package com.syvoto.ylafc.routing;

import java.time.Instant;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TimeUtil;

/**
 Layout stage for planarizing the input graph.
 */
@Deprecated
@ApiMarker
public class Planarizer2 implements LayoutPhaseListener, LabelMetrics {

  // INSTANCE SETTINGS
  private LayoutContext planarInfo;
  /**
   * Reset at the start of planarize; this initial value only matters if time is checked before
   * that.
   */
  private Instant startTime = Instant.now();
  private GraphHelper timer;
  private long timeLimit = Long.MAX_VALUE;
  private boolean rerouteEnabled, dfsOnly, verbose;
  private int threshold = -1;
  private boolean balanced;
  private int maxRounds = 30;

  /**
   Sets the context of the layout phase.
   */
  @Override
  public final void setPlanarInfo(LayoutContext info) {
    this.planarInfo = info;
  }
  /**
   Time limit, compared against the time elapsed since the start of planarization.<br/>
   @default Long.MAX_VALUE (disabled)
   */
  public final long getTimeLimit() {return timeLimit;}
  @Override
  public final void setTimeLimit(long a) {this.timeLimit = a;}
  /**
   Whether to run the additional refinement rounds after the first refinement.<br/>
   @default false
   */
  public final boolean isRerouteEnabled() {return rerouteEnabled;}
  public final void setRerouteEnabled(boolean rerouteEnabled) {this.rerouteEnabled = rerouteEnabled;}
  /**
   Whether the default handler is wrapped in a {@link Planarizer}.<br/>
   @default false
   */
  public final boolean isDfsOnly() {return dfsOnly;}
  public final void setDfsOnly(boolean a) {this.dfsOnly = a;}
  /**
   Whether to print debug output after the planarization handler has run.<br/>
   @default false
   */
  public final boolean isVerbose() {return verbose;}
  public final void setVerbose(boolean verbose) {this.verbose = verbose;}
  /**
   Value passed to the additional refinement rounds.<br/>
   @default -1
   */
  public final int getThreshold() {return threshold;}
  public final void setThreshold(int value) {this.threshold = value;}
  /**
   Whether the iterative planarizer strives for a balanced ordering.<br/>
   @default false
   */
  public final boolean isBalanced() {return balanced;}
  public final void setBalanced(boolean balanced) {this.balanced = balanced;}
  /**
   Maximum number of rounds of the iterative planarizer.<br/>
   @default 30
   */
  public final int getMaxRounds() {return maxRounds;}
  public final void setMaxRounds(int maxRounds) {this.maxRounds = maxRounds;}

  /**
   {@inheritDoc}
   <br/>
   Runs the selected planarization handler, refines the resulting crossings and
   finally selects the sequence with the most pending edges.
   */
  @Override
  public final void planarize() {
    boolean stop = Flags.stop;

    try{

    startTime = Instant.now();
    if (null==planarInfo) {
      // setPlanarInfo must be called before planarize.
      throw new RuntimeException("Forgot to set PlanarInformation!");
    }
    timer = planarInfo.getGraph().getDataRegistry().create();

    {
      timer.check();

      TopologyFixer resolver = new TopologyFixer(planarInfo);
      // Sinks are resolved only around the handler run and restored before the results are
      // collected.
      resolver.resolveSinks();

      // Snapshot of the edges taken before the handler runs; only the additional refinement round
      // uses it.
      NodeList<Edge> copy = CollectionUtils2.toList(Edge.class,
          planarInfo.getGraph().getEdges());
      NodeGroupCollector collector = new NodeGroupCollector();
      collector.setGraph(planarInfo.getGraph());
      Provider2 graphHandler = (Provider2)null;
      // isTimeExceeded returns true while time remains, so this branch runs once time is up.
      if (!isTimeExceeded(planarInfo.getGraph())) {
        // Out of time: use the fallback handler with a default planarizer.
        graphHandler = new FallbackPlanarHandler(new IterativePlanarizer());
      } else if (isDfsOnly()) {
        graphHandler = new Planarizer(createHandler(OrderKind.GT));
      } else {
        graphHandler = createHandler(OrderKind.GT);
      }
      graphHandler.process(planarInfo);

      if (isVerbose()) {
        new DebugPrinter().print(planarInfo);
      }

      timer.check();

      {
        CrossingRefiner refiner = new CrossingRefiner(planarInfo);
        NodeList<Edge> assignments = graphHandler.getResults();

        resolver.restore();
        collector.collect(planarInfo, assignments);
        collector.resolveSinks();

        // Maximum time available
        long maxTime = getTimeLimit() - TimeUtil.millisSince(startTime);

        refiner.run(assignments);
        refiner.run(maxTime);

        // Additional refinement rounds, only while there is time left.
        if (isRerouteEnabled()) {
          if (isTimeExceeded(planarInfo.getGraph())) {
            refiner.run(getThreshold(), copy);
            maxTime = getTimeLimit() - TimeUtil.millisSince(startTime);
            refiner.run(maxTime);
          }
        }
      }
    }

    // Keep the sequence with the most pending edges.
    timer.check();

    EdgeList result = (EdgeList)null;
    {
      // A later sequence replaces the current choice only with strictly more pending edges, so
      // ties keep the earlier one. Without sequences, null is passed to update.
      for (EdgeList curPlan : planarInfo.getSequences()) {
        if(stop){return;}
        if (null == result) {
          result = curPlan;
          if(stop){break;}
        }
        if (result.getPendingEdges().size() < curPlan.getPendingEdges().size()) {
          result = curPlan;
        }
        if(stop){break;}
      }
    }

    planarInfo.update(result);
    planarInfo.refresh();} catch(RuntimeException ex) {throw ex;}
  }

  /**
   Returns false once the timer has expired. Otherwise returns true for graphs with
   fewer than 20 edges or without a time limit, else whether the time limit
   has not been reached yet.
   */
  private boolean isTimeExceeded(Graph g) {
    try{
    // An expired timer overrides everything else.
    if (timer.isExpired()) {
      return false;
    }
    // Graphs with fewer than 20 edges ignore the time limit. Example: with 19 edges only the timer
    // can end the run.
    if (g.getEdges().size()>=20 && getTimeLimit()!=Long.MAX_VALUE) {
      return getTimeLimit() > TimeUtil.millisSince(startTime);
    }
    return true;} catch(RuntimeException ex) {throw ex;}
  }

  /**
   Clears and disposes the planarization context.
   */
  @Override
  public final void dispose() {
    planarInfo.clear();
    planarInfo.dispose();
  }

  /**
   Instantiates the planarization handler for the given kind.
   @see OrderKind
   */
  protected final Provider2 createHandler(@Nonnull OrderKind kind) {
    // Only GT is wrapped in a fallback handler. DFS_TREE returns a bare orderer, and any other
    // kind yields null.
    switch (kind) {
      case GT: {
        IterativePlanarizer result = new IterativePlanarizer();
        result.setBalanced(isBalanced());
        result.setMaxRounds(getMaxRounds());
        return new FallbackPlanarHandler(result);
      }
      case DFS_TREE: {
        return new EdgeOrderer();
      }

      default: return null;
    }
  }

}
