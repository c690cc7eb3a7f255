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
 * apply(Graph) must run before reset(), because U is taken from the graph passed there.
 */
final class AC
    implements
      Stepper {
    public static final short X = 0;
    public static final short T = 1;
    public static final short P = 2;

    private Graph W;
    private com.syvoto.ylafc.graph.Graph U;
    /**
     * R is compared only to T. The values X and P both skip the extra block in reset().
     */
    private short R = 0;
    private short V = 0;
    /**
     * Passed to the pipeline through setGridSpacing(int) before any stage is added.
     */
    private int S = 3;

    public int O;

    private boolean Q;

    public AC() {
    }

    @Override
    public final void apply(Graph graph) {
        this.W = graph;
        U = this.W.getGraph();
    }

    @Override
    public final void step(int scale) {
        this.O = scale;
    }

    public final void D(short mode) {
        this.R = mode;
    }

    public final void C(short style) {
        this.V = style;
    }

    public final int J() {
        return S;
    }

    public final void C(int spacing) {
        this.S = spacing;
    }

    public final boolean K() {
        return Q;
    }

    public final void D(boolean directed) {
        this.Q = directed;
    }

    @Override
    public final void reset() {
        for (Edge edge : U.getEdgeArray()) {
            if (!W.containsEdge(edge)) {
                W.addEdge(edge);
            }
        }
        for (Edge edge : W.getGraph().getEdges()) {
            W.setLength(edge, 1);
            W.setWeight(edge, 1.0);
        }

        ValueMap2 marks = U.getDataRegistry().lookup(LayoutKeys.NODE_FACES_KEY);

        if (R == T) {
            for (EdgeList list : W.getComponents()) {
                // Unboxing throws if a mark is null. The direction index must lie in 0..3, and slots
                // that no edge fills stay null.
                if ((Boolean) marks.get2(list)) {
                    Node[] nodes = new Node[4];
                    for (Edge edge : list.getEdges()) {
                        if (W.getMultiplicity(edge) == 1) {
                            nodes[W.getDirection(edge).index()] = edge.source();
                        }
                    }
                    ConstraintPair c =
                        new ConstraintPair(nodes[1],
                            nodes[0], 2, 1,
                            Direction.HORIZONTAL);
                    W.addConstraint(c);
                    c =
                        new ConstraintPair(nodes[2],
                            nodes[1], 2, 1,
                            Direction.VERTICAL);
                    W.addConstraint(c);
                }
            }
        }

        LayoutPipeline pipeline = new LayoutPipeline();
        pipeline.setGridSpacing(S);
        // A style other than 0, 1 or 2 adds no stage.
        switch (V) {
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
            U.createNodeMap(Point.class,
                new Point());

        pipeline.setGraph(W);
        pipeline.setCompactMode(K());
        pipeline.run(points);

        // O scales both axes. It starts at 0, so step(int) must set it first, or every node lands on
        // (0, 0). With O = 10, (1.5, 2) becomes (15, 20).
        int sx = O;
        int sy = O;

        // scale the computed positions and move the nodes there
        for (Node node : U.getNodes()) {
            Point p = (Point) points.get2(node);
            Point res = new Point(p.x * sx, p.y * sy);
            points.put2(node, res);
            node.getLayout().setLocation(res.x, res.y);
        }
        // Written back only after every node has moved, so points holds scaled positions only.
        U.disposeNodeMap(points);
    }
}
