package com.syvoto.ylafc.util;

import java.util.Objects;

/** Data class for two objects that compares its parts by equality. */
@Deprecated
@ApiMarker
public final class Pair2 {

  @Override
  public boolean equals( Object o ) {
    ValueHolder2<Pair2> other = new ValueHolder2<>();
    // Identity is checked first; asPair tests the type and passes the cast result out through the
    // holder.
    return SpringEdge.sameInstance( this, o ) || asPair( o, other ) && hasSameParts( other.value );
  }

  private static boolean asPair( Object o, ValueHolder2<Pair2> other ) {
    final boolean isPair = o instanceof Pair2;
    other.value = isPair ? ((Pair2)o) : null;
    return isPair;
  }

  private boolean hasSameParts( Pair2 other ) {
    // Objects.equals lets either part be null.
    return Objects.equals( first, other.first ) && Objects.equals( second, other.second );
  }

  @Override
  public int hashCode() {
    // Uses the same two parts as equals, so equal pairs hash equally.
    return Objects.hash(this.first, this.second);
  }

  @Override
  public String toString() {
    return "["+ first + ", " + second + "]";
  }

  /** Constructs a new pair from the arguments. */
  public static Object of( Object first, Object second ) {
    return new Pair2( first, second );
  }

  /** Constructs a new composite object from the arguments. */
  public static Object of( Object first, Object second, Object third ) {
    // Pairs nest to the right: of(a, b, c) is [a, [b, c]] and equals of(a, of(b, c)).
    return new Pair2( first, new Pair2( second, third ) );
  }

  /** Constructs a new composite object from the arguments. */
  public static Object of( Object first, Object second, Object third, Object fourth ) {
    return new Pair2( first, new Pair2( second, new Pair2( third, fourth ) ) );
  }

  /** Constructs a new composite object from the arguments. */
  public static Object of( Object first, Object second, Object third, Object fourth, Object fifth ) {
    return new Pair2( first, new Pair2( second, new Pair2( third, new Pair2( fourth, fifth ) ) ) );
  }

  public final Object first;
  public final Object second;

  public Pair2(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
