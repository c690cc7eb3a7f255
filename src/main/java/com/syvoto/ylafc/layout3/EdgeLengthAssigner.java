/*
 * Fills in default edge lengths: any edge whose stored length is 0 or exactly 50 gets the engine's
 * minimum node distance, unless the graph's value map under LayoutEngine.DEFAULT_VALUE holds a
 * positive Double for that edge, which is used instead.
 */
package com.syvoto.ylafc.layout3;

final class EdgeLengthAssigner implements LayoutStep {
    private final LayoutEngine owner;

    EdgeLengthAssigner(LayoutEngine owner) {
        this.owner = owner;
    }

    @Override
    public final void layout(LayoutContext context,
                              LayoutContext2 graphContext) {
        boolean debug = LayoutContext2.Flags.debug;
        com.syvoto.ylafc.util.ValueMap2 lengths = graphContext.getGraph().getDataProvider().getValueMap(LayoutEngine.DEFAULT_VALUE);
        for (com.syvoto.ylafc.graph.Edge edge : graphContext.getGraph().getEdges()) {
            LayoutContext2.EdgeData data = graphContext.getEdgeData(edge);
            // Other lengths are kept. Example: length 50 with a map value of 80.0 becomes 80,
            // while a value of -5.0, an Integer or a missing map gives the minimum node distance.
            if (data.getLength() == 0.0 || data.getLength() == 50.0) {
                double length = this.owner.getMinimumNodeDistance();
                Object raw = lengths != null ? lengths.get(edge) : null;
                Double value = raw instanceof java.lang.Double ? (java.lang.Double) raw : null;
                boolean isDouble = value instanceof java.lang.Double;
                double customLength = isDouble ? value.doubleValue() : 0.0;
                if (isDouble && value != null
                        && value > 0.0) {
                    length = customLength;
                }
                data.setLength(length);
            }
            if (debug) break;
        }
    }
}
