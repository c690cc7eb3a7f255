/*
 * Layout step that chooses a LabelSet for the source end and the target end of each edge and
 * publishes them under the sourcePosition and targetPosition keys through replacement mappers. A
 * value already stored under a key is kept. Otherwise the single candidate listed in the NODE_TYPE
 * map (source end) or the EDGE_TYPE map (target end) is taken, and that candidate may also set the
 * edge's label position. The layout listener is notified on both the early and the normal exit.
 */
package com.syvoto.ylafc.routing3;

import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelOffsetMode;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.ListUtil;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;

final class LabelPositioner extends AbstractLayouter {
    @Nonnull
    static final DefaultValueProperty<LabelSet> sourcePosition;
    @Nonnull
    static final DefaultValueProperty<LabelSet> targetPosition;

    public LabelPositioner() {
        // No LayoutContext is passed up; the listener notified below comes from getListener and
        // may be null.
        super((LayoutContext)null);
    }

    @Override
    protected void doLayout(Graph graph) {
        int flags = GraphItemContext.debugFlags;
        ValueMap2 nodeTypes = graph.getDataHolder().getMap(ElementList.NODE_TYPE);
        ValueMap2 edgeTypes = graph.getDataHolder().getMap(ElementList.EDGE_TYPE);
        LayoutContext listener;
        // With neither candidate map there is nothing to resolve, so the listener is notified and
        // the method returns, leaving both position keys untouched.
        if (nodeTypes == null && edgeTypes == null) {
            if ((listener = this.getListener()) != null) {
                listener.onLayouted(graph);
            }

            if (flags == 0) {
                return;
            }
        }

        ValueMap2 sourcePositions = graph.getDataHolder().getMap(sourcePosition);
        ValueMap2 targetPositions = graph.getDataHolder().getMap(targetPosition);
        // Resolved values go into temporary edge maps, which are tied to the two keys by the
        // replacement mappers. The original maps read above remain the input for every edge, so
        // resolving one edge never affects another.
        ValueMap2 resolvedSourcePositions = graph.createEdgeMap(LabelSet.class, null);
        ReplacementMapper sourceReplacement = graph.getDataHolder().createReplacementMapper(LabelSet.class, sourcePosition, resolvedSourcePositions);
        ValueMap2 resolvedTargetPositions = graph.createEdgeMap(LabelSet.class, null);
        ReplacementMapper targetReplacement = graph.getDataHolder().createReplacementMapper(LabelSet.class, targetPosition, resolvedTargetPositions);
        Iterator edges = graph.getEdges().iterator();

        while(edges.hasNext()) {
            Edge edge = (Edge)edges.next();
            sourceReplacement.put2(edge, resolvePosition(edge, true, sourcePositions, targetPositions, nodeTypes, edgeTypes));
            targetReplacement.put2(edge, resolvePosition(edge, false, sourcePositions, targetPositions, nodeTypes, edgeTypes));
            if (flags != 0) {
                break;
            }
        }

        // The listener is notified before the temporary maps are disposed and before either
        // replacement mapper runs.
        if ((listener = this.getListener()) != null) {
            listener.onLayouted(graph);
        }

        graph.disposeEdgeMap(resolvedSourcePositions);
        graph.disposeEdgeMap(resolvedTargetPositions);
        sourceReplacement.run();
        targetReplacement.run();
    }

    /**
     * An explicit value under the key for the requested end wins. Otherwise the source end looks
     * only at nodeTypes and the target end only at edgeTypes. A candidate is taken only when the
     * list holds exactly one entry: with one entry it is returned, and with zero or two entries
     * the result is null.
     */
    private static LabelSet resolvePosition(Edge edge, boolean source, ValueMap2<Edge, LabelSet> sourcePositions, ValueMap2<Edge, LabelSet> targetPositions, ValueMap2<Edge, ElementList> nodeTypes,
                                            ValueMap2<Edge, ElementList> edgeTypes) {
        LabelSet position = null;
        if (source && sourcePositions != null) {
            position = sourcePositions.get2(edge);
        } else if (!source && targetPositions != null) {
            position = targetPositions.get2(edge);
        }

        if (position != null) {
            return position;
        } else if (source && nodeTypes != null) {
            ElementList candidates = nodeTypes.get2(edge);
            if (candidates != null && candidates.size() == 1) {
                position = ListUtil.first(candidates.entries);
                // The edge's own label position is overwritten only for an auto-placed candidate
                // whose offset mode is not FIXED_FROM_SKETCH; the candidate is returned either
                // way.
                if (position.isAutoPlaced() && position.getOffsetMode() != LabelOffsetMode.FIXED_FROM_SKETCH) {
                    edge.setSourceLabelPosition(position.getPosition());
                }

                return position;
            } else if (GraphItemContext.debugFlags == 0) {
                return null;
            } else {
                return position;
            }
        } else {
            if (!source && edgeTypes != null) {
                ElementList candidates = edgeTypes.get2(edge);
                if (candidates != null && candidates.size() == 1) {
                    position = ListUtil.first(candidates.entries);
                    if (position.isAutoPlaced() && position.getOffsetMode() != LabelOffsetMode.FIXED_FROM_SKETCH) {
                        edge.setTargetLabelPosition(position.getPosition());
                    }

                    return position;
                }
            }

            return position;
        }
    }

    static {
        // The two keys are the selected source and target port candidate keys from LayoutDataKeys,
        // so this step writes its choices there.
        sourcePosition = LayoutDataKeys.selectedSourcePortCandidate;
        targetPosition = LayoutDataKeys.selectedTargetPortCandidate;
    }
}
