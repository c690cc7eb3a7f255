package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * Sequencing stage uses the given layer from the nodes to define the sequence
 * of the horizontal levels.
 */
public class LayerSequencer3 implements PositionCalculator, LayoutStep {

  @Nonnull
  public static final NamedKey<Integer> LAYER_ID_KEY=LayoutDataKeys.givenLayerIndex;

  public LayerSequencer3() {
  }

  /**
   * Maps the given layer ids to consecutive layer indices, starting with 0 for the smallest id.
   * @param g the graph
   * @param ids the given layer id of each node
   * @param compacted receives the compacted layer index of each node
   * @return the number of levels
   */
  static int compactLayerIds(@Nonnull Graph g,
                             @Nonnull final ValueMap2<Node, Integer> ids,
                             @Nonnull ValueMap2<Node, Integer> compacted) {
    if (g.isEmpty()) {
      return 0;
    }
    // Sorting lets each gap between distinct ids be subtracted once; equal ids share an index.
    // E.g. ids 2,2,5,7 give 0,0,1,2 and return 3.
    Node[] nodes=g.nodeArray();
    Collections2.sort(nodes, (r1,r2)->Comparators.compareInts(ids.get2(r1),ids.get2(r2)));
    int firstId=ids.get2(nodes[0]);
    int previous=firstId;
    int shifted=firstId;
    for (int i=0;i<nodes.length;i++) {
      int currentId=ids.get2(nodes[i]);
      if (currentId-previous>1) {
        // there is a gap
        shifted+=(currentId-previous-1);
      }
      compacted.put2(nodes[i], currentId-shifted);
      previous=currentId;
    }
    return previous-shifted+1;
  }

  final int assignLayers(@Nonnull Graph g, @Nonnull ValueMap2<Node, Integer> layers,
                          @Nonnull NodeList<Edge> buddies) {
    if (g.isEmpty()) {
      return 0;
    }
    // The given layer ids must be registered under LAYER_ID_KEY; without them nothing can be
    // layered.
    final ValueMap2<Node, Integer> layerValues=g.getDataProviders().get(LAYER_ID_KEY);
    if (layerValues == null) {
      throw new IllegalArgumentException("Given graph does not yield LAYER_ID_KEY DataProvider");
    }
    int levels= compactLayerIds(g, layerValues, layers);
    // Edges from EdgeFlipper.flipDescending are appended after any entries already in buddies.
    buddies.appendAll(EdgeFlipper.flipDescending(g,layers));
    return levels;
  }

  @Override
  public final int position(@Nonnull Graph g, @Nonnull ValueMap2<Node, Integer> layers, @Nonnull NodeList<Edge> buddies) {
    return assignLayers(g, layers, buddies);
  }

  @Override
  public void run(@Nonnull Graph graph, @Nonnull GraphItemContext context) { 
    // A fresh RankedLayoutStep is built on every run, with this stage as its position calculator.
    RankedLayoutStep delegate=new RankedLayoutStep(this);
    delegate.run(graph, context);
  }


}
