/*
 * Mutable holder for one char, exposed as a boxed Character; set unboxes its argument, so null
 * throws NullPointerException.
 */
package com.syvoto.ylafc.util;

@Deprecated
@ApiMarker
public final class CharBox implements ValueAccessor<Character> {
    public char value;

    public CharBox() {
    }

    public CharBox(char v) {
        this.value = v;
    }

    @Override
    public Character get() {
        return value;
    }

    @Override
    public void set(Character character) {
        value = character;
    }
}
