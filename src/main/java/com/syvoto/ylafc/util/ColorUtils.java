package com.syvoto.ylafc.util;

import java.awt.Color;

/**
 * Utility class to work with {@link Color}
 */
@Deprecated
@ApiMarker
public class ColorUtils {
  private ColorUtils() {

  }

  /**
   * Alpha comes first here but is passed last, as Color's RGBA constructor expects.
   */
  public static Color fromArgb(int alpha, int red, int green, int blue) {
    return new Color(red, green, blue, alpha);
  }

  /**
   * Creates a {@link Color} instance with transparency given as value in the range 0..1
   *
   * @param alpha should be between 0 and 1, values outside that range are clamped
   */
  public static Color fromArgbFraction(int red, int green, int blue, double alpha) {
    // Rounds before clamping. For example, 0.5 gives 128, 1.2 gives 255 and -0.1 gives 0.
    int alphaInt = (int) Math.round(alpha * 255);
    return new Color(red, green, blue, Math.max(0, Math.min(255, alphaInt)));
  }

  public static Color fromFloats(double red, double green, double blue, double alpha) {
    // The float channels must lie in 0..1, otherwise Color rejects them.
    return new Color((float) red, (float) green, (float) blue, (float) alpha);
  }

  /**
   * Creates a non-transparent {@link Color} with the specified red, green, and blue values.
   */
  public static Color fromRgb(int red, int green, int blue) {
    return new Color(red, green, blue);
  }

  public static Color asColor(Color asColor) {
    return asColor;
  }

}
