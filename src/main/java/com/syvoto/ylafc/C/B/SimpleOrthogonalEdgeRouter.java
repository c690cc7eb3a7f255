package com.syvoto.ylafc.C.B;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.routing.BendAssigner;
import com.syvoto.ylafc.routing.Compactor;
import com.syvoto.ylafc.routing.ConstraintApplier;
import com.syvoto.ylafc.routing.ConstraintPair;
import com.syvoto.ylafc.routing.Direction;
import com.syvoto.ylafc.routing.EdgeBalancer;
import com.syvoto.ylafc.routing.EdgeList;
import com.syvoto.ylafc.routing.Graph;
import com.syvoto.ylafc.routing.LayoutKeys;
import com.syvoto.ylafc.routing.LayoutPipeline;
import com.syvoto.ylafc.routing.Stepper;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * apply(Graph) must run before reset(), because nodeGraph is taken from the graph passed there.
 */
final class SimpleOrthogonalEdgeRouter
    implements
      Stepper {
    public static final short X = 0;
    public static final short T = 1;
    public static final short P = 2;

    private Graph graph;
    private com.syvoto.ylafc.graph.Graph nodeGraph;
    /**
     * mode is compared only to T. The values X and P both skip the extra block in reset().
     */
    private short mode = 0;
    private short style = 0;
    /**
     * Passed to the pipeline through setGridSpacing(int) before any stage is added.
     */
    private int gridSpacing = 3;

    public int scale;

    private boolean compactMode;

    public SimpleOrthogonalEdgeRouter() {
    }

    @Override
    public final void apply(Graph graph) {
        this.graph = graph;
        nodeGraph = this.graph.getGraph();
    }

    @Override
    public final void step(int scale) {
        this.scale = scale;
    }

    public final void setMode(short mode) {
        this.mode = mode;
    }

    public final void setStyle(short style) {
        this.style = style;
    }

    public final int getGridSpacing() {
        return gridSpacing;
    }

    public final void setGridSpacing(int spacing) {
        this.gridSpacing = spacing;
    }

    public final boolean isCompactMode() {
        return compactMode;
    }

    public final void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    @Override
    public final void reset() {
        for (Edge edge : nodeGraph.getEdgeArray()) {
            if (!graph.containsEdge(edge)) {
                graph.addEdge(edge);
            }
        }
        for (Edge edge : graph.getGraph().getEdges()) {
            graph.setLength(edge, 1);
            graph.setWeight(edge, 1.0);
        }

        ValueMap2 marks = nodeGraph.getDataRegistry().lookup(LayoutKeys.NODE_FACES_KEY);

        if (mode == T) {
            for (EdgeList list : graph.getComponents()) {
                // Unboxing throws if a mark is null. The direction index must lie in 0..3, and slots
                // that no edge fills stay null.
                if ((Boolean) marks.get2(list)) {
                    Node[] nodes = new Node[4];
                    for (Edge edge : list.getEdges()) {
                        if (graph.getMultiplicity(edge) == 1) {
                            nodes[graph.getDirection(edge).index()] = edge.source();
                        }
                    }
                    ConstraintPair c =
                        new ConstraintPair(nodes[1],
                            nodes[0], 2, 1,
                            Direction.HORIZONTAL);
                    graph.addConstraint(c);
                    c =
                        new ConstraintPair(nodes[2],
                            nodes[1], 2, 1,
                            Direction.VERTICAL);
                    graph.addConstraint(c);
                }
            }
        }

        LayoutPipeline pipeline = new LayoutPipeline();
        pipeline.setGridSpacing(gridSpacing);
        // A style other than 0, 1 or 2 adds no stage.
        switch (style) {
        case 0:
            pipeline.addStage(new Compactor());
            pipeline.addStage(new ConstraintApplier());
            break;
        case 1:
            pipeline.addStage(new EdgeBalancer());
            pipeline.addStage(new ConstraintApplier());
            break;
        case 2:
            pipeline.addStage(new BendAssigner());
            pipeline.addStage(new ConstraintApplier());
            break;
        }

        ValueMap2 points =
            nodeGraph.createNodeMap(Point.class,
                new Point());

        pipeline.setGraph(graph);
        pipeline.setCompactMode(isCompactMode());
        pipeline.run(points);

        // scale scales both axes. It starts at 0, so step(int) must set it first, or every node lands on
        // (0, 0). With scale = 10, (1.5, 2) becomes (15, 20).
        int sx = scale;
        int sy = scale;

        // scale the computed positions and move the nodes there
        for (Node node : nodeGraph.getNodes()) {
            Point p = (Point) points.get2(node);
            Point res = new Point(p.x * sx, p.y * sy);
            points.put2(node, res);
            node.getLayout().setLocation(res.x, res.y);
        }
        // Written back only after every node has moved, so points holds scaled positions only.
        nodeGraph.disposeNodeMap(points);
    }
}
