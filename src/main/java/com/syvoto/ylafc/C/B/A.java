package com.syvoto.ylafc.C.B;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.LayoutUtils;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.routing.SegmentLengths;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds Lookup values for edges, nodes and edge labels. Each getter creates its Lookup on first call, so
 * getters never return null and the setters that go through them never see null.
 */
public final class A<TNode, TEdge, TNodeLabel, TEdgeLabel>
    extends
      ValueMapping<TNode, TEdge, TNodeLabel, TEdgeLabel> {

    private Lookup<TEdge, SegmentLengths>           F;
    private Lookup<TEdge, Double>      I;
    private Lookup<TEdge, Double>      H;
    private Lookup<TEdge, Double>      E;
    private Lookup<TEdge, Double>      G;
    private Lookup<TEdge, Object>      K;
    private Lookup<TEdge, Object>      A;
    private Lookup<TNode, Object>      D;
    private Lookup<TNode, InsetsD> C;
    private Lookup<TEdgeLabel, LabelParameters> B;
    private LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> J;

    @Nonnull
    public final Lookup<TEdge, SegmentLengths> F() {
        // Created with a null value on first access. Later calls return the same instance until
        // J(...) replaces it.
        F = (F != null ? F : new Lookup<TEdge, SegmentLengths>((SegmentLengths) null));
        return F;
    }

    /**
     * Stored as given, and F() then returns this very instance.
     */
    public final void J(@Nonnull Lookup<TEdge, SegmentLengths> value) {
        F = value;
    }

    public final void A(@Nullable Function<TEdge, ? extends SegmentLengths> func) {
        // This is an unchecked cast. A function yielding subtypes of SegmentLengths is widened to the Lookup's type,
        // and the values it returns are still SegmentLengths instances.
        F().setFunction((Function<TEdge, SegmentLengths>) func);
    }

    public final void E(@Nonnull ValueMap2<TEdge, ? extends SegmentLengths> map) {
        F().setMapping((ValueMap2<TEdge, SegmentLengths>) map);
    }

    public final void H(@Nullable Map<TEdge, ? extends SegmentLengths> dict) {
        F().setDictionary((Map<TEdge, SegmentLengths>) dict);
    }

    public final void A(@Nullable SegmentLengths value) {
        F().setValue(value);
    }

    @Nonnull
    public final Lookup<TEdge, Double> I() {
        // Created with 0.0.
        I = (I != null ? I : new Lookup<TEdge, Double>(Double.valueOf(0.0)));
        return I;
    }

    public final void C(@Nonnull Lookup<TEdge, Double> value) {
        I = value;
    }

    public final void J(@Nullable Function<TEdge, Double> func) {
        I().setFunction(func);
    }

    public final void B(@Nonnull ValueMap2<TEdge, Double> map) {
        I().setMapping(map);
    }

    public final void C(@Nullable Map<TEdge, Double> dict) {
        I().setDictionary(dict);
    }

    public final void D(double value) {
        I().setValue(Double.valueOf(value));
    }

    @Nonnull
    public final Lookup<TEdge, Double> K() {
        H = (H != null ? H : new Lookup<TEdge, Double>(Double.valueOf(0.0)));
        return H;
    }

    public final void I(@Nonnull Lookup<TEdge, Double> value) {
        H = value;
    }

    public final void E(@Nullable Function<TEdge, Double> func) {
        K().setFunction(func);
    }

    public final void J(@Nonnull ValueMap2<TEdge, Double> map) {
        K().setMapping(map);
    }

    public final void G(@Nullable Map<TEdge, Double> dict) {
        K().setDictionary(dict);
    }

    public final void B(double value) {
        K().setValue(Double.valueOf(value));
    }

    @Nonnull
    public final Lookup<TEdge, Double> D() {
        // A fresh Lookup is built on every call but kept only while E is null. It starts from 0.0 and
        // is then given the default 1.0 through setDefaultValue.
        Lookup<TEdge, Double> res = new Lookup<>(0.0d);
        res.setDefaultValue(Double.valueOf(1.0));
        E = (E != null ? E : res);
        return E;
    }

    public final void H(@Nonnull Lookup<TEdge, Double> value) {
        // E is stored as LayoutUtils.addValue(value, 1.0) returns it, not as given, so D() need not return the
        // instance passed here.
        E = LayoutUtils.addValue(value, Double.valueOf(1.0));
    }

    public final void F(@Nullable Function<TEdge, Double> func) {
        D().setFunction(func);
    }

    public final void I(@Nonnull ValueMap2<TEdge, Double> map) {
        D().setMapping(map);
    }

    public final void D(@Nullable Map<TEdge, Double> dict) {
        D().setDictionary(dict);
    }

    public final void C(double value) {
        D().setValue(Double.valueOf(value));
    }

    @Nonnull
    public final Lookup<TEdge, Double> J() {
        // Same pattern as D(): the 0.0 / 1.0 instance is used only while G is unset.
        Lookup<TEdge, Double> res = new Lookup<>(0.0d);
        res.setDefaultValue(Double.valueOf(1.0));
        G = (G != null ? G : res);
        return G;
    }

    public final void D(@Nonnull Lookup<TEdge, Double> value) {
        // Like H(...), this passes value through LayoutUtils.addValue with 1.0 instead of storing it directly.
        G = LayoutUtils.addValue(value, Double.valueOf(1.0));
    }

    public final void G(@Nullable Function<TEdge, Double> func) {
        J().setFunction(func);
    }

    public final void D(@Nonnull ValueMap2<TEdge, Double> map) {
        J().setMapping(map);
    }

    public final void F(@Nullable Map<TEdge, Double> dict) {
        J().setDictionary(dict);
    }

    public final void A(double value) {
        J().setValue(Double.valueOf(value));
    }

    @Nonnull
    public final Lookup<TEdge, Object> C() {
        // K, A and D start from a null value, like F.
        K = (K != null ? K : new Lookup<TEdge, Object>(null));
        return K;
    }

    public final void E(@Nonnull Lookup<TEdge, Object> value) {
        K = value;
    }

    public final void B(@Nullable Function<TEdge, ? extends Object> func) {
        C().setFunction((Function<TEdge, Object>) func);
    }

    public final void F(@Nonnull ValueMap2<TEdge, ? extends Object> map) {
        C().setMapping((ValueMap2<TEdge, Object>) map);
    }

    public final void B(@Nullable Map<TEdge, ? extends Object> dict) {
        C().setDictionary((Map<TEdge, Object>) dict);
    }

    public final void A(@Nullable Object value) {
        C().setValue(value);
    }

    @Nonnull
    public final Lookup<TEdge, Object> B() {
        A = (A != null ? A : new Lookup<TEdge, Object>(null));
        return A;
    }

    public final void B(@Nonnull Lookup<TEdge, Object> value) {
        A = value;
    }

    public final void I(@Nullable Function<TEdge, ? extends Object> func) {
        B().setFunction((Function<TEdge, Object>) func);
    }

    public final void A(@Nonnull ValueMap2<TEdge, ? extends Object> map) {
        B().setMapping((ValueMap2<TEdge, Object>) map);
    }

    public final void E(@Nullable Map<TEdge, ? extends Object> dict) {
        B().setDictionary((Map<TEdge, Object>) dict);
    }

    public final void C(@Nullable Object value) {
        B().setValue(value);
    }

    @Nonnull
    public final Lookup<TNode, Object> H() {
        D = (D != null ? D : new Lookup<TNode, Object>(null));
        return D;
    }

    public final void G(@Nonnull Lookup<TNode, Object> value) {
        D = value;
    }

    public final void D(@Nullable Function<TNode, ? extends Object> func) {
        H().setFunction((Function<TNode, Object>) func);
    }

    public final void G(@Nonnull ValueMap2<TNode, ? extends Object> map) {
        H().setMapping((ValueMap2<TNode, Object>) map);
    }

    public final void I(@Nullable Map<TNode, ? extends Object> dict) {
        H().setDictionary((Map<TNode, Object>) dict);
    }

    public final void B(@Nullable Object value) {
        H().setValue(value);
    }

    @Nonnull
    public final Lookup<TNode, InsetsD> A() {
        C = (C != null ? C : new Lookup<TNode, InsetsD>((InsetsD) null));
        return C;
    }

    public final void A(@Nonnull Lookup<TNode, InsetsD> value) {
        C = value;
    }

    public final void H(@Nullable Function<TNode, InsetsD> func) {
        A().setFunction(func);
    }

    public final void H(@Nonnull ValueMap2<TNode, InsetsD> map) {
        A().setMapping(map);
    }

    public final void J(@Nullable Map<TNode, InsetsD> dict) {
        A().setDictionary(dict);
    }

    public final void A(@Nullable InsetsD value) {
        A().setValue(value);
    }

    @Nonnull
    public final Lookup<TEdgeLabel, LabelParameters> G() {
        B = (B != null ? B : new Lookup<TEdgeLabel, LabelParameters>((LabelParameters) null));
        return B;
    }

    public final void F(@Nonnull Lookup<TEdgeLabel, LabelParameters> value) {
        B = value;
    }

    public final void C(@Nullable Function<TEdgeLabel, ? extends LabelParameters> func) {
        G().setFunction((Function<TEdgeLabel, LabelParameters>) func);
    }

    public final void C(@Nonnull ValueMap2<TEdgeLabel, ? extends LabelParameters> map) {
        G().setMapping((ValueMap2<TEdgeLabel, LabelParameters>) map);
    }

    public final void A(@Nullable Map<TEdgeLabel, ? extends LabelParameters> dict) {
        G().setDictionary((Map<TEdgeLabel, LabelParameters>) dict);
    }

    public final void A(@Nullable LabelParameters value) {
        G().setValue(value);
    }

    @Nonnull
    public final LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> E() {
        J = (J != null ? J : new LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel>());
        return J;
    }

    public final void A(@Nonnull LabelingConfiguration<TNode, TEdge, TNodeLabel, TEdgeLabel> value) {
        J = value;
    }

    // Registers every configured lookup with the adapter, then the nested configuration.
    @Override
    @Deprecated
    @ApiMarker
    public void apply(Visitor<TNode, TEdge, TNodeLabel, TEdgeLabel> adapter) {
        // Fields are passed rather than getters. A Lookup that was never touched is handed over as
        // null and is not created by this registration.
        setEdgeValue(SegmentLengths.class, adapter, LayoutDataKeys.orthogonalEdgeDescriptor, F);
        setNodeValue(InsetsD.class, adapter, LayoutDefaults.NODE_STYLE_PROVIDER, C);
        setNodeValue(Object.class, adapter, LayoutDefaults.ANY_VALUE_PROVIDER, D);
        // Only these two Double entries get an identity converter. The E and G entries use the
        // overload without one.
        setEdgeValueMapped(Double.class, adapter, LayoutDataKeys.orthogonalEdgeOrientation, I, d -> d);
        setEdgeValueMapped(Double.class, adapter, LayoutDefaults.DOUBLE_LABEL_PROVIDER, H, d -> d);
        setEdgeValue(Double.class, adapter, LayoutDataKeys.orthogonalEdgeBendCost, E);
        setEdgeValue(Double.class, adapter, LayoutDataKeys.orthogonalEdgeCrossingCost, G);
        setEdgeValue(Object.class, adapter, LayoutDefaults.OBJECT_LABEL_PROVIDER, K);
        setEdgeValue(Object.class, adapter, LayoutDefaults.OBJECT_PROVIDER, A);
        setEdgeLabelValue(LabelParameters.class, adapter, LabelParameters.KEY, B);
        // The nested LabelingConfiguration is registered only if E() or A(LabelingConfiguration) has set it.
        if (J != null) {
            J.apply(adapter);
        }
    }
}
