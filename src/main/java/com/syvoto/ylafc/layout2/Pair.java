/*
 * Pairs a Bounds key with a value of any type, comparing and hashing on both parts, where null
 * matches only null.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.util.ApiMarker;

@Deprecated
@ApiMarker
public final class Pair<T> implements com.syvoto.ylafc.util.Duplicable {
  @Deprecated
  @ApiMarker
  public final Bounds key;
  /**
   * Package-private and final, so only code in this package reads the value and it cannot change
   * after construction.
   */
  final T value;

  /**
   * Both parts are null, so this pair equals any other all-null pair and hashes to 0.
   */
  public Pair() {
    key = null;
    value = null;
  }

  public Pair(Bounds key, T value) {
    this.key = key;
    this.value = value;
  }

  /**
   * Uses instanceof, so pairs with different type arguments but equal parts count as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof Pair)) return false;
    Pair<?> pair = (Pair<?>) obj;
    return 
        (key == pair.key || (key != null && key.equals(pair.key)))
        && (value == pair.value || (value != null && value.equals(pair.value)));
  }

  /**
   * Computes 31 times the key hash plus the value hash; for a key hash of 2 and a value hash of 3
   * the result is 65.
   */
  @Override
  public int hashCode() {
    int hash = 0;
    hash = hash * 31 + (this.key == null ? 0 : this.key.hashCode());
    hash = hash * 31 + (this.value == null ? 0 : this.value.hashCode());
    return hash;
  }

  @Override
  public Pair<T> clone() {
    try {
      //noinspection unchecked
      return (Pair<T>) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  }
}
