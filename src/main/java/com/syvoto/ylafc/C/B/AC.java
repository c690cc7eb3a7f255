package com.syvoto.ylafc.C.B;

/**
 * A(FA) must run before A(), because U is taken from the graph passed there.
 */
final class AC
    implements
      OB {
    public static final short X = 0;
    public static final short T = 1;
    public static final short P = 2;

    private FA W;
    private com.syvoto.ylafc.C.L.J U;
    /**
     * R is compared only to T. The values X and P both skip the extra block in A().
     */
    private short R = 0;
    private short V = 0;
    /**
     * Passed to the pipeline through B(int) before any stage is added.
     */
    private int S = 3;

    public int O;

    private boolean Q;

    public AC() {
    }

    @Override
    public final void A(FA graph) {
        this.W = graph;
        U = this.W.M();
    }

    @Override
    public final void A(int scale) {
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
    public final void A() {
        for (com.syvoto.ylafc.C.L.C edge : U.G()) {
            if (!W.S(edge)) {
                W.M(edge);
            }
        }
        for (com.syvoto.ylafc.C.L.C edge : W.M().Z()) {
            W.C(edge, 1);
            W.B(edge, 1.0);
        }

        com.syvoto.ylafc.A.mA marks = U.S().C(DB.A);

        if (R == T) {
            for (sA list : W.Q()) {
                // Unboxing throws if a mark is null. W.Q(edge).B() must lie in 0..3, and slots
                // that no edge fills stay null.
                if ((Boolean) marks.B(list)) {
                    com.syvoto.ylafc.C.L.R[] nodes = new com.syvoto.ylafc.C.L.R[4];
                    for (com.syvoto.ylafc.C.L.C edge : list.B()) {
                        if (W.H(edge) == 1) {
                            nodes[W.Q(edge).B()] = edge.e();
                        }
                    }
                    GC c =
                        new GC(nodes[1],
                            nodes[0], 2, 1,
                            _B.D);
                    W.A(c);
                    c =
                        new GC(nodes[2],
                            nodes[1], 2, 1,
                            _B.F);
                    W.A(c);
                }
            }
        }

        _A pipeline = new _A();
        pipeline.B(S);
        // A style other than 0, 1 or 2 adds no stage.
        switch (V) {
        case 0:
            pipeline.A(new YB());
            pipeline.A(new j());
            break;
        case 1:
            pipeline.A(new PC());
            pipeline.A(new j());
            break;
        case 2:
            pipeline.A(new lB());
            pipeline.A(new j());
            break;
        }

        com.syvoto.ylafc.A.mA points =
            U.A(com.syvoto.ylafc.E.S.class,
                new com.syvoto.ylafc.E.S());

        pipeline.A(W);
        pipeline.B(K());
        pipeline.A(points);

        // O scales both axes. It starts at 0, so A(int) must set it first, or every node lands on
        // (0, 0). With O = 10, (1.5, 2) becomes (15, 20).
        int sx = O;
        int sy = O;

        // scale the computed positions and move the nodes there
        for (com.syvoto.ylafc.C.L.R node : U.U()) {
            com.syvoto.ylafc.E.S p = (com.syvoto.ylafc.E.S) points.B(node);
            com.syvoto.ylafc.E.S res = new com.syvoto.ylafc.E.S(p.£ * sx, p.ª * sy);
            points.A(node, res);
            node.x().D(res.£, res.ª);
        }
        // Written back only after every node has moved, so points holds scaled positions only.
        U.A(points);
    }
}
