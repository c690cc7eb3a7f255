/*
 * Wraps another layout applier: it runs that applier, then turns the layers of the graph context
 * into an array of route steps. Layers of the source or target group types are left out. A leading
 * step with a root segment comes first unless the first layer holds exactly one regular node.
 * Within each step, regular nodes become RegularSegment entries and bend nodes BendSegment
 * entries, in layer order; other node kinds get no entry. The array stays readable through
 * getSegments until clearSegments sets it to null.
 */
package com.syvoto.ylafc.edgerouting2;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing3.GraphItemContext;
import com.syvoto.ylafc.routing3.Layer;
import com.syvoto.ylafc.routing3.LayoutApplier;
import com.syvoto.ylafc.routing3.NodeInfo;
import com.syvoto.ylafc.routing3.NodeType2;
import com.syvoto.ylafc.routing3.NodeType;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;

final class SegmentBuilder implements LayoutApplier {
  private final LayoutApplier wrapped;

  final LayoutApplier getWrapped() {
    return this.wrapped;
  }

  public SegmentBuilder(LayoutApplier builder) {
    this.wrapped = builder;
  }

  private RouteStep[] segments;

  public final RouteStep[] getSegments() {
    return this.segments;
  }

  private final void setSegments(RouteStep[] segments) {
    this.segments = segments;
  }

  public final void clearSegments() {
    this.setSegments(null);
  }

  @Override
  public final void apply(Graph graph, GraphItemContext graphContext) {
    // The wrapped applier always runs first. With no layers the result is an empty array rather
    // than null, and countOuterNodes, which reads layer 0, is never reached.
    this.getWrapped().apply(graph, graphContext);

    if (graphContext.getItems().size() == 0) {
      this.setSegments(new RouteStep[0]);
      return;
    }

    this.setSegments(buildSegments(graphContext));
  }

  private static RouteStep[] buildSegments(GraphItemContext ctx) {
    final int innerCount = countInnerNodes(ctx);
    final int outerCount = countOuterNodes(ctx);

    // unless exactly one regular node starts the route, a leading step holds a root segment
    final RouteStep[] pathSteps;
    int si = 0;
    // Worked example: four non-group layers and a first layer with two regular nodes give five
    // steps, with the root in step 0 and the layers in steps 1 to 4. One regular node gives four
    // steps starting at 0.
    if (outerCount == 1) {
      pathSteps = new RouteStep[innerCount];
    } else {
      pathSteps = new RouteStep[innerCount + 1];

      RouteStep step = new RouteStep(si++);
      step.addSegment(new RootSegment());
      pathSteps[0] = step;
    }
    final int numLayers = ctx.getItems().size();
    for (int i = 0; i < numLayers; i++) {
      Object item = ctx.getItems().elementAt(i);
      Layer layer = (Layer) item;
      // Skips the same layer types as countInnerNodes, so si never runs past the array's length.
      if (layer.getType() == NodeType.SOURCE_GROUP_NODES || layer.getType() == NodeType.TARGET_GROUP_NODES) {
        continue;
      }
      RouteStep step = new RouteStep(si);
      pathSteps[si] = step;
      // pathIndex counts only regular and bend nodes, so skipped node kinds leave no gaps in a
      // step's positions.
      int pathIndex = 0;
      for (Node2<Node> link = layer.getNodes().getHead(); link != null; link = link.getNextLink()) {
        Node node = link.getValue();
        NodeInfo info = ctx.getNodeContext(node);
        if (info.getKind() == NodeType2.REGULAR) {
          step.addSegment(new RegularSegment(si, pathIndex++, node));
        } else if (info.getKind() == NodeType2.BEND) {
          step.addSegment(new BendSegment(si, pathIndex++, info.getAnchorEdge()));
        }
      }
      si++;
    }

    return pathSteps;
  }

  /**
   * Counts the layers that buildSegments turns into steps; it must skip exactly the layer types
   * skipped there.
   */
  private static int countInnerNodes(GraphItemContext ctx) {
    int sum = 0;
    final int numLayers = ctx.getItems().size();
    for (int i = 0; i < numLayers; ++i) {
      Layer layer = ctx.getItems().elementAt(i);
      if (layer.getType() == NodeType.SOURCE_GROUP_NODES || layer.getType() == NodeType.TARGET_GROUP_NODES) {
        continue;
      }
      ++sum;
    }

    return sum;
  }

  /**
   * Number of regular nodes in the first layer.
   */
  private static int countOuterNodes(GraphItemContext ctx) {
    int count = 0;
    Indexable layers = ctx.getItems();
    // Only layer 0 is read, whatever its type.
    for (Node2<Node> link = ((Layer) layers.elementAt(0)).getNodes().getHead(); link != null; link = link.getNextLink()) {
      Node node = link.getValue();
      if (ctx.getNodeContext(node).getKind() == NodeType2.REGULAR) {
        ++count;
      }
    }
    return count;
  }
}
