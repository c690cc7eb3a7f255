/*
 * Static helpers over Direction3 that rotate a direction a quarter turn, flip it, or test its
 * axis. Each method handles UP, RIGHT, DOWN and LEFT explicitly. The switch-based methods throw
 * IllegalArgumentException for any other constant. A null argument fails in the switch with a
 * NullPointerException.
 */
package com.syvoto.ylafc.layout2;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.util.ApiMarker;

/**
 * Helper methods for working with {@link Direction3} values.
 */
@Deprecated
@ApiMarker
public final class Directions {
  private Directions() {
  }

  /**
   * Rotates the direction clockwise.
   */
  @Nonnull
  public static Direction3 rotateClockwise(@Nonnull Direction3 direction) {
    // Clockwise follows the cycle UP, RIGHT, DOWN, LEFT and back to UP.
    switch (direction) {
      case UP:
        return Direction3.RIGHT;
      case RIGHT:
        return Direction3.DOWN;
      case DOWN:
        return Direction3.LEFT;
      case LEFT:
        return Direction3.UP;
      default:
        throw new IllegalArgumentException("Invalid direction: " + direction);
    }
  }

  /**
   * Rotates the direction counterclockwise.
   */
  @Nonnull
  public static Direction3 rotateCounterclockwise(@Nonnull Direction3 direction) {
    // This undoes rotateClockwise, so RIGHT goes back to UP.
    switch (direction) {
      case UP:
        return Direction3.LEFT;
      case RIGHT:
        return Direction3.UP;
      case DOWN:
        return Direction3.RIGHT;
      case LEFT:
        return Direction3.DOWN;
      default:
        throw new IllegalArgumentException("Invalid direction: " + direction);
    }
  }

  /**
   * Returns the opposite direction.
   */
  @Nonnull
  public static Direction3 opposite(@Nonnull Direction3 direction) {
    // Same result as two clockwise turns, for example UP to RIGHT to DOWN.
    switch (direction) {
      case UP:
        return Direction3.DOWN;
      case RIGHT:
        return Direction3.LEFT;
      case DOWN:
        return Direction3.UP;
      case LEFT:
        return Direction3.RIGHT;
      default:
        throw new IllegalArgumentException("Invalid direction: " + direction);
    }
  }

  /**
   * <code>true</code> when direction is horizontal.
   */
  public static boolean isHorizontal(@Nonnull Direction3 direction) {
    // Any constant other than the four named ones is neither horizontal nor vertical.
    return direction == Direction3.RIGHT || direction == Direction3.LEFT;
  }

  /**
   * <code>true</code> when direction is vertical.
   */
  public static boolean isVertical(@Nonnull Direction3 direction) {
    return direction == Direction3.UP || direction == Direction3.DOWN;
  }
}
