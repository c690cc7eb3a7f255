/*
 * Lists the two edge route styles, ORTHOGONAL with code 0 and ROUNDED with code 1, and maps a code
 * back to its constant.
 */
package com.syvoto.ylafc.routing4;

public enum EdgeRouteStyle {
   ORTHOGONAL(0),
   ROUNDED(1);

   private final int value;

   private EdgeRouteStyle(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Scans values() for the constant whose code equals value; fromValue(1) yields ROUNDED, while
    * fromValue(5) matches nothing and throws IllegalArgumentException.
    */
   public static final EdgeRouteStyle fromValue(int value) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      EdgeRouteStyle[] styles = values();
      int length = styles.length;
      int index = 0;

      while(index < length) {
         EdgeRouteStyle e = styles[index];

         try {
            if (value == e.value) {
               return e;
            }
         } catch (IllegalArgumentException ex) {
            throw ex;
         }

         ++index;
         if (debug) {
            continue;
         }
      }

      throw new IllegalArgumentException("Enum has no value " + value);
   }
}
