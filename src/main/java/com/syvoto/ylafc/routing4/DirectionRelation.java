/*
 * Pairs each direction relation with a fixed int from 0 to 2; getValue gives the int, and
 * fromValue turns it back by a linear scan of values(), so fromValue(1) gives SAME_DIRECTIONS and
 * an unknown int throws IllegalArgumentException.
 */
package com.syvoto.ylafc.routing4;

/**
 * Symbolic values for the relation of directions.
 */
enum DirectionRelation {

    ALONE(0),
    SAME_DIRECTIONS(1),
    OPPOSITE_DIRECTIONS(2);

    private final int value;

    private DirectionRelation(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static final DirectionRelation fromValue(int aValue) {
        for (DirectionRelation value : DirectionRelation.values()) {
            if (aValue == value.value) {
                return value;
            }
        }
        throw new IllegalArgumentException("Enum has no value " + aValue);
    }
}
