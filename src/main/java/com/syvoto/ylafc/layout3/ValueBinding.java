/*
 * Holds an edge value that survives binding and unbinding. While bound, reads come from the edge
 * data and writes go through the owner buffer; while unbound, the last known value is kept in
 * cachedValue.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Edge;

public final class ValueBinding {
    private LayoutChangeBuffer owner;
    private Edge edge;
    private LayoutContext2.EdgeData binding;
    /**
     * -1 marks that no value has been set yet; only non-negative cached values are pushed into a
     * new binding.
     */
    private double cachedValue = -1.0;

    final void bind(LayoutChangeBuffer owner, LayoutContext2.EdgeData binding, Edge edge) {
        this.owner = owner;
        this.edge = edge;
        this.binding = binding;
        if (binding != null) {
            applyCachedValue(binding);
        }
    }

    private void applyCachedValue(LayoutContext2.EdgeData binding) {
        if (cachedValue >= 0.0) {
            binding.setValue(cachedValue);
        }
    }

    final void unbind() {
        if (binding != null) {
            pullCachedValue(binding);
        }
        // The value is pulled before detaching so that getValue still returns it afterward.
        bind(null, null, null);
    }

    private void pullCachedValue(LayoutContext2.EdgeData binding) {
        cachedValue = binding.getValue();
    }

    public final double getValue() {
        if (binding != null) {
            cachedValue = binding.getValue();
        }
        return cachedValue;
    }

    public final void setValue(double value) {
        if (owner != null) {
            owner.setEdgeValue(edge, value);
        }
        cachedValue = value;
    }

}
