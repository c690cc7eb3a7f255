package com.syvoto.ylafc.C.B;

import com.syvoto.ylafc.C.F_2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds Y values for edges, nodes and edge labels. Each getter creates its Y on first call, so
 * getters never return null and the setters that go through them never see null.
 */
public final class A<TNode, TEdge, TNodeLabel, TEdgeLabel>
    extends
      com.syvoto.ylafc.C.S<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    private com.syvoto.ylafc.A.Y<TEdge, N>           F;
    private com.syvoto.ylafc.A.Y<TEdge, Double>      I;
    private com.syvoto.ylafc.A.Y<TEdge, Double>      H;
    private com.syvoto.ylafc.A.Y<TEdge, Double>      E;
    private com.syvoto.ylafc.A.Y<TEdge, Double>      G;
    private com.syvoto.ylafc.A.Y<TEdge, Object>      K;
    private com.syvoto.ylafc.A.Y<TEdge, Object>      A;
    private com.syvoto.ylafc.A.Y<TNode, Object>      D;
    private com.syvoto.ylafc.A.Y<TNode, com.syvoto.ylafc.E.Q> C;
    private com.syvoto.ylafc.A.Y<TEdgeLabel, com.syvoto.ylafc.C.p> B;
    private F_2<TNode, TEdge, TNodeLabel, TEdgeLabel> J;

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TEdge, N> F() {
        // Created with a null value on first access. Later calls return the same instance until
        // J(...) replaces it.
        F = (F != null ? F : new com.syvoto.ylafc.A.Y<TEdge, N>((N) null));
        return F;
    }

    /**
     * Stored as given, and F() then returns this very instance.
     */
    public final void J(@Nonnull com.syvoto.ylafc.A.Y<TEdge, N> value) {
        F = value;
    }

    public final void A(@Nullable Function<TEdge, ? extends N> func) {
        // This is an unchecked cast. A function yielding subtypes of N is widened to the Y's type,
        // and the values it returns are still N instances.
        F().A((Function<TEdge, N>) func);
    }

    public final void E(@Nonnull com.syvoto.ylafc.A.mA<TEdge, ? extends N> map) {
        F().A((com.syvoto.ylafc.A.mA<TEdge, N>) map);
    }

    public final void H(@Nullable Map<TEdge, ? extends N> dict) {
        F().A((Map<TEdge, N>) dict);
    }

    public final void A(@Nullable N value) {
        F().C(value);
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TEdge, Double> I() {
        // Created with 0.0.
        I = (I != null ? I : new com.syvoto.ylafc.A.Y<TEdge, Double>(Double.valueOf(0.0)));
        return I;
    }

    public final void C(@Nonnull com.syvoto.ylafc.A.Y<TEdge, Double> value) {
        I = value;
    }

    public final void J(@Nullable Function<TEdge, Double> func) {
        I().A(func);
    }

    public final void B(@Nonnull com.syvoto.ylafc.A.mA<TEdge, Double> map) {
        I().A(map);
    }

    public final void C(@Nullable Map<TEdge, Double> dict) {
        I().A(dict);
    }

    public final void D(double value) {
        I().C(Double.valueOf(value));
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TEdge, Double> K() {
        H = (H != null ? H : new com.syvoto.ylafc.A.Y<TEdge, Double>(Double.valueOf(0.0)));
        return H;
    }

    public final void I(@Nonnull com.syvoto.ylafc.A.Y<TEdge, Double> value) {
        H = value;
    }

    public final void E(@Nullable Function<TEdge, Double> func) {
        K().A(func);
    }

    public final void J(@Nonnull com.syvoto.ylafc.A.mA<TEdge, Double> map) {
        K().A(map);
    }

    public final void G(@Nullable Map<TEdge, Double> dict) {
        K().A(dict);
    }

    public final void B(double value) {
        K().C(Double.valueOf(value));
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TEdge, Double> D() {
        // A fresh Y is built on every call but kept only while E is null. It starts from 0.0 and
        // is then given 1.0 through res.A.
        com.syvoto.ylafc.A.Y<TEdge, Double> res = new com.syvoto.ylafc.A.Y<>(0.0d);
        res.A(Double.valueOf(1.0));
        E = (E != null ? E : res);
        return E;
    }

    public final void H(@Nonnull com.syvoto.ylafc.A.Y<TEdge, Double> value) {
        // E is stored as fB.A(value, 1.0) returns it, not as given, so D() need not return the
        // instance passed here.
        E = com.syvoto.ylafc.C.fB.A(value, Double.valueOf(1.0));
    }

    public final void F(@Nullable Function<TEdge, Double> func) {
        D().A(func);
    }

    public final void I(@Nonnull com.syvoto.ylafc.A.mA<TEdge, Double> map) {
        D().A(map);
    }

    public final void D(@Nullable Map<TEdge, Double> dict) {
        D().A(dict);
    }

    public final void C(double value) {
        D().C(Double.valueOf(value));
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TEdge, Double> J() {
        // Same pattern as D(): the 0.0 / 1.0 instance is used only while G is unset.
        com.syvoto.ylafc.A.Y<TEdge, Double> res = new com.syvoto.ylafc.A.Y<>(0.0d);
        res.A(Double.valueOf(1.0));
        G = (G != null ? G : res);
        return G;
    }

    public final void D(@Nonnull com.syvoto.ylafc.A.Y<TEdge, Double> value) {
        // Like H(...), this passes value through fB.A with 1.0 instead of storing it directly.
        G = com.syvoto.ylafc.C.fB.A(value, Double.valueOf(1.0));
    }

    public final void G(@Nullable Function<TEdge, Double> func) {
        J().A(func);
    }

    public final void D(@Nonnull com.syvoto.ylafc.A.mA<TEdge, Double> map) {
        J().A(map);
    }

    public final void F(@Nullable Map<TEdge, Double> dict) {
        J().A(dict);
    }

    public final void A(double value) {
        J().C(Double.valueOf(value));
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TEdge, Object> C() {
        // K, A and D start from a null value, like F.
        K = (K != null ? K : new com.syvoto.ylafc.A.Y<TEdge, Object>(null));
        return K;
    }

    public final void E(@Nonnull com.syvoto.ylafc.A.Y<TEdge, Object> value) {
        K = value;
    }

    public final void B(@Nullable Function<TEdge, ? extends Object> func) {
        C().A((Function<TEdge, Object>) func);
    }

    public final void F(@Nonnull com.syvoto.ylafc.A.mA<TEdge, ? extends Object> map) {
        C().A((com.syvoto.ylafc.A.mA<TEdge, Object>) map);
    }

    public final void B(@Nullable Map<TEdge, ? extends Object> dict) {
        C().A((Map<TEdge, Object>) dict);
    }

    public final void A(@Nullable Object value) {
        C().C(value);
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TEdge, Object> B() {
        A = (A != null ? A : new com.syvoto.ylafc.A.Y<TEdge, Object>(null));
        return A;
    }

    public final void B(@Nonnull com.syvoto.ylafc.A.Y<TEdge, Object> value) {
        A = value;
    }

    public final void I(@Nullable Function<TEdge, ? extends Object> func) {
        B().A((Function<TEdge, Object>) func);
    }

    public final void A(@Nonnull com.syvoto.ylafc.A.mA<TEdge, ? extends Object> map) {
        B().A((com.syvoto.ylafc.A.mA<TEdge, Object>) map);
    }

    public final void E(@Nullable Map<TEdge, ? extends Object> dict) {
        B().A((Map<TEdge, Object>) dict);
    }

    public final void C(@Nullable Object value) {
        B().C(value);
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TNode, Object> H() {
        D = (D != null ? D : new com.syvoto.ylafc.A.Y<TNode, Object>(null));
        return D;
    }

    public final void G(@Nonnull com.syvoto.ylafc.A.Y<TNode, Object> value) {
        D = value;
    }

    public final void D(@Nullable Function<TNode, ? extends Object> func) {
        H().A((Function<TNode, Object>) func);
    }

    public final void G(@Nonnull com.syvoto.ylafc.A.mA<TNode, ? extends Object> map) {
        H().A((com.syvoto.ylafc.A.mA<TNode, Object>) map);
    }

    public final void I(@Nullable Map<TNode, ? extends Object> dict) {
        H().A((Map<TNode, Object>) dict);
    }

    public final void B(@Nullable Object value) {
        H().C(value);
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TNode, com.syvoto.ylafc.E.Q> A() {
        C = (C != null ? C : new com.syvoto.ylafc.A.Y<TNode, com.syvoto.ylafc.E.Q>((com.syvoto.ylafc.E.Q) null));
        return C;
    }

    public final void A(@Nonnull com.syvoto.ylafc.A.Y<TNode, com.syvoto.ylafc.E.Q> value) {
        C = value;
    }

    public final void H(@Nullable Function<TNode, com.syvoto.ylafc.E.Q> func) {
        A().A(func);
    }

    public final void H(@Nonnull com.syvoto.ylafc.A.mA<TNode, com.syvoto.ylafc.E.Q> map) {
        A().A(map);
    }

    public final void J(@Nullable Map<TNode, com.syvoto.ylafc.E.Q> dict) {
        A().A(dict);
    }

    public final void A(@Nullable com.syvoto.ylafc.E.Q value) {
        A().C(value);
    }

    @Nonnull
    public final com.syvoto.ylafc.A.Y<TEdgeLabel, com.syvoto.ylafc.C.p> G() {
        B = (B != null ? B : new com.syvoto.ylafc.A.Y<TEdgeLabel, com.syvoto.ylafc.C.p>((com.syvoto.ylafc.C.p) null));
        return B;
    }

    public final void F(@Nonnull com.syvoto.ylafc.A.Y<TEdgeLabel, com.syvoto.ylafc.C.p> value) {
        B = value;
    }

    public final void C(@Nullable Function<TEdgeLabel, ? extends com.syvoto.ylafc.C.p> func) {
        G().A((Function<TEdgeLabel, com.syvoto.ylafc.C.p>) func);
    }

    public final void C(@Nonnull com.syvoto.ylafc.A.mA<TEdgeLabel, ? extends com.syvoto.ylafc.C.p> map) {
        G().A((com.syvoto.ylafc.A.mA<TEdgeLabel, com.syvoto.ylafc.C.p>) map);
    }

    public final void A(@Nullable Map<TEdgeLabel, ? extends com.syvoto.ylafc.C.p> dict) {
        G().A((Map<TEdgeLabel, com.syvoto.ylafc.C.p>) dict);
    }

    public final void A(@Nullable com.syvoto.ylafc.C.p value) {
        G().C(value);
    }

    @Nonnull
    public final F_2<TNode, TEdge, TNodeLabel, TEdgeLabel> E() {
        J = (J != null ? J : new F_2<TNode, TEdge, TNodeLabel, TEdgeLabel>());
        return J;
    }

    public final void A(@Nonnull F_2<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
        J = value;
    }

    // Registers every configured lookup with the adapter, then the nested configuration.
    @Override
    @Deprecated
    @com.syvoto.ylafc.A.GA
    public void A(com.syvoto.ylafc.C.gA<TNode, TEdge, TNodeLabel, TEdgeLabel> adapter) {
        // Fields are passed rather than getters. A Y that was never touched is handed over as null
        // and is not created by this registration.
        A(N.class, adapter, uA.ƪ, F);
        A(com.syvoto.ylafc.E.Q.class, adapter, com.syvoto.ylafc.C.Y.M, C);
        A(Object.class, adapter, com.syvoto.ylafc.C.Y.A, D);
        // Only these two Double entries get an identity converter. The E and G entries use the
        // overload without one.
        A(Double.class, adapter, uA.ư, I, d -> d);
        A(Double.class, adapter, com.syvoto.ylafc.C.Y.L, H, d -> d);
        A(Double.class, adapter, uA.Ɵ, E);
        A(Double.class, adapter, uA.Ʊ, G);
        A(Object.class, adapter, com.syvoto.ylafc.C.Y.K, K);
        A(Object.class, adapter, com.syvoto.ylafc.C.Y.D, A);
        A(com.syvoto.ylafc.C.p.class, adapter, com.syvoto.ylafc.C.p.L, B);
        // The nested F_2 is registered only if E() or A(F_2) has set it.
        if (J != null) {
            J.A(adapter);
        }
    }
}
