package com.syvoto.ylafc.layout3;

/**
 * Defines the different clustering algorithms that can be used to find clusters based on the graph structure.
 */
public enum ClusteringAlgorithm {
    /** No clustering algorithm is applied. */
    NONE(0),
    /**
     * Use a modularity based algorithm to determine node clusters.
     */
    LOUVAIN_MODULARITY(1),
    /**
     * Use an edge betweenness algorithm to determine node clusters.
     */
    EDGE_BETWEENNESS(2),
    /**
     * Use a label propagation algorithm to determine node clusters.
     */
    LABEL_PROPAGATION(3);

    ClusteringAlgorithm(int v)
    {
        value= v;
    }

    private final int value;

    public int getValue()
    {
        return value;
    }

    /**
     * Matches by the int code, not by position. Any int outside 0 to 3 throws
     * IllegalArgumentException.
     */
    public static final ClusteringAlgorithm fromValue(int value)
    {
        for (ClusteringAlgorithm ident: ClusteringAlgorithm.values())
        {
            if (value == ident.value)
            {
                return ident;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
