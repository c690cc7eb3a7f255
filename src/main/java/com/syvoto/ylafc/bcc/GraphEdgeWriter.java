/*
 * Writes a graph through a Writer2 whose consider mode and policy are both set to IGNORE. During
 * the write, a Boolean provider registered under the route-edges key reports true exactly for
 * edges in the given set, and try-with-resources closes that registration afterwards, even when
 * writing throws.
 */
package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.layout2.ConsiderMode;
import com.syvoto.ylafc.layout2.ConsiderPolicy2;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.layout2.routing4.Writer2;
import com.syvoto.ylafc.util.ReplacementMapper;
import lombok.SneakyThrows;

import java.util.HashSet;

final class GraphEdgeWriter {
    private GraphEdgeWriter() {
    }

    /**
     * SneakyThrows lets checked exceptions from writing or from closing the registration propagate
     * without a throws clause.
     */
    @SneakyThrows
    static void writeEdges(Graph graph, HashSet<Edge> fakeEdges) {
        Writer2 writer = new Writer2((LayoutContext) null);
        writer.setConsiderMode(ConsiderMode.IGNORE);
        writer.setPolicy(ConsiderPolicy2.IGNORE);
        try (ReplacementMapper registration = graph.providers()
                .registerReplacement(Boolean.class, LayoutDefaults.ROUTE_EDGES_KEY, fakeEdges::contains)) {
            writer.write(graph);
        }
    }
}
