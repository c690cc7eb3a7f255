/*
 * Three port locations, each with a fixed int code; fromValue maps a code back to its constant.
 */
package com.syvoto.ylafc.routing3;

enum PortLocation {
   SOURCE(0),
   TARGET(1),
   CENTER(2);

   private final int value;

   private PortLocation(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Scans the constants in declaration order; any code other than 0, 1 or 2 throws
    * IllegalArgumentException.
    */
   public static final PortLocation fromValue(int value) {
      boolean debug = GraphItemContext.debugFlags != 0;
      PortLocation[] locations = values();
      int length = locations.length;
      int i = 0;

      while(i < length) {
         PortLocation location = locations[i];

         try {
            if (value == location.value) {
               return location;
            }
         } catch (IllegalArgumentException e) {
            throw e;
         }

         ++i;
         if (debug) {
            continue;
         }
      }

      throw new IllegalArgumentException("Enum has no value " + value);
   }
}
