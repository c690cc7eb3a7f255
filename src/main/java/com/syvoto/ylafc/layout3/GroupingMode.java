package com.syvoto.ylafc.layout3;

/**
 * Defines the different modes that determine which groups are supposed to be force-directed.
 */
public enum GroupingMode {
    /** Do not layout any groups. */
    NO_GROUPS(0),
    /** Do not layout groups that have edges directly connected to them. */
    GROUPS_WITHOUT_EDGES(1),
    /** Do not layout groups that have inter-group edges directly connected to them. */
    GROUPS_WITHOUT_INTER_EDGES(2),
    /** Force-layout all groups. */
    ALL_GROUPS(3);

    GroupingMode(int v)
    {
        value= v;
    }

    private final int value;

    public int getValue()
    {
        return value;
    }

    /**
     * Linear search over the constants. An int that matches none of 0 to 3 throws
     * IllegalArgumentException.
     */
    public static final GroupingMode fromValue(int value)
    {
        for (GroupingMode ident: GroupingMode.values())
        {
            if (value == ident.value)
            {
                return ident;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + value);
    }
}
