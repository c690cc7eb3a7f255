/*
 * Runs a proxy-node layout whose ordering stage is a NestedRadialAdjuster. getRouter builds a
 * fresh adjuster on every call, taking spacing and layer radius from NodeGeometry and the node
 * order from a comparator over this layouter.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

class NestedRadialLayout extends ProxyNodeLayouter
{
    private final LayoutContext3 radialConfig;

    NestedRadialLayout(NodeList<Node> nodes, Graph graph, LayoutContext3 settings)
    {
        super(nodes, graph);
        radialConfig = settings;
        // changed is true only when the settings ask for the RADIAL_NESTED style.
        this.changed = settings.getStyle() == LayoutStyle.RADIAL_NESTED;
    }

    private OrderingStage buildStrategy(LayoutContext3 settings)
    {
        GraphNode nra = new NestedRadialAdjuster();
        nra.setBaseSpacing(NodeGeometry.getBaseSpacing(settings));
        nra.setLayerRadius(NodeGeometry.computeLayerRadius(settings, graph, nodes, true));
        nra.setOrdering(OrderingStage.createComparator(this));
        return nra;
    }

    @Override
    OrderingStage getRouter()
    {
        return buildStrategy(radialConfig);
    }


    private static class NestedRadialAdjuster extends GraphNode
    {
        @Override
        void finishLayout(ProxyNodeLayouter aContext, Graph original, Graph mirror)
        {
            super.finishLayout(aContext, original, mirror);
            ValueMap2<Node, Integer> m = original.getData().get(KEY);
            if (m != null)
            {
                original.getData().remove((TypedKey) KEY);
            }
        }

        @Override
        void prepareLayout(ProxyNodeLayouter aContext, Graph original)
        {
            // The sort key map is stored under KEY on the original graph before the base
            // preparation runs, and finishLayout removes it after the base finishing; a null map
            // is never stored.
            ValueMap2<Node, Integer> m = NodeGeometry.createSortKey(aContext);
            if (m != null)
            {
                original.getData().put(Integer.class, KEY, m);
            }
            super.prepareLayout(aContext, original);
        }
    }
}
