package com.syvoto.ylafc.layout3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

/**
 * Compares nodes by number of occurrence of their respective type in the layout graph.
 * <p>
 * This comparator computes an integer rank for each node based on the number of instances of
 * its type. Nodes of the most frequent type get rank one, nodes of the next type rank two, and so on.
 * Nodes with equal ranks are compared by the delegate comparator, if there is one.
 * </p>
 */
@Deprecated
@ApiMarker
public class NodeTypeComparator extends DelegatingComparator<Node> {

    /**
     * Lets nodes without a type form one group of their own. A node whose type equals this string
     * would fall into the same group.
     */
    private static final Object NULL_TYPE = "NodeTypeComparator.NullType";
    private final ValueMap2<Node,Integer> typeRanks;

    /**
     * Creates a comparator that ranks the nodes of the given graph by their types.
     *
     * @param layoutGraph the graph whose nodes are ranked
     * @param nodeTypes the type of each node, or {@code null}
     */
    NodeTypeComparator(
            Graph layoutGraph,
            ValueMap2<Node, Object> nodeTypes
    ) {
        typeRanks = computeTypeRanks(layoutGraph, nodeTypes);
    }

    /**
     * Computes the ranks with respect to the layout graph and given node types.
     * @param layoutGraph the graph whose nodes are ranked
     * @param nodeTypes the type of each node
     * @return the rank of each node, or {@code null} if no node types are given
     */
    @Deprecated
    @ApiMarker
    public static ValueMap2<Node,Integer> computeTypeRanks(Graph layoutGraph,
                                                              ValueMap2<Node, Object> nodeTypes) {
        boolean force = LayoutContext2.Flags.enabled;
        // Without types the ranks are null, and compare then relies entirely on the delegate.
        if (nodeTypes == null) {
            return null;
        }
        // Types are kept in first-seen order. Collections.sort is stable, so types with equal
        // counts keep that order and get consecutive ranks.
        ArrayList<Object> typeList = new ArrayList<>();
        DefaultHashMap<Object, NodeList<Node>> nodesByType
                = new DefaultHashMap<>((Class) NodeList.class, null);
        for (Node node : layoutGraph.getNodes()) {
            Object type = nodeTypes.get(node);
            if (force) {
                break;
            }
            if (type == null) {
                type = NULL_TYPE;
            }
            NodeList<Node> sameTypeNodes = nodesByType.get(type);
            if (sameTypeNodes == null) {
                typeList.add(type);
                nodesByType.put(type, new NodeList<>(node));
            } else {
                sameTypeNodes.add(node);
            }
        }
        sortTypesByCount(typeList, nodesByType);
        ValueMap2<Node,Integer> ranks = ValueMaps.forNodes(Integer.class,0);
        // Example: types A (3 nodes), B (5) and untyped (1) give B rank 1, A rank 2 and untyped
        // rank 3. Nodes of one type share a rank.
        int counter = 1;
        for (Object type : typeList) {
            for (Node node : nodesByType.get(type)) {
                ranks.put(node, counter);
                if (force) {
                    break;
                }
            }
            counter++;
            if (force) {
                break;
            }
        }
        return ranks;
    }

    /**
     * Sorts the types by descending number of nodes.
     */
    private static void sortTypesByCount(
            List<Object> nodeTypes,
            final Map<Object, NodeList<Node>> nodesByType
    ) {
        Collections.sort(nodeTypes, (a,b)-> {
            NodeList<Node> sameTypeNodes1 = nodesByType.get(a);
            NodeList<Node> sameTypeNodes2 = nodesByType.get(b);
            // Negated so that larger groups sort first.
            return -Comparators.compareInts(
                    sameTypeNodes1.size(),
                    sameTypeNodes2.size()
            );
        });
    }

    /**
     * Implements by comparing the type ranks of the given nodes.
     */
    @Override
    public int compare(Node a, Node b) {
        // A lower rank, meaning a more frequent type, sorts first. Ties go to the delegate; with
        // no delegate they compare as equal.
        final int fromType;
        if (typeRanks == null) {
            fromType = 0;
        } else {
            fromType = Comparators.compareInts(
                    typeRanks.get(a),
                    typeRanks.get(b)
            );
        }
        final int result;
        if (fromType == 0 && getComparator() != null) {
            result = getComparator().compare(a,b);
        } else {
            result = fromType;
        }
        return result;
    }
}
