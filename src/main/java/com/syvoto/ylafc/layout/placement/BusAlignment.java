/*
 * Pairs each port alignment constant with a fixed integer code and turns codes back into constants
 * by scanning all of them.
 */
package com.syvoto.ylafc.layout.placement;

/**
 * Port alignment strategies, each identified by an integer value.
 */
enum BusAlignment {


   NODE_CENTER(0),

   BORDER_CENTER(1),

   BORDER_DISTRIBUTED(2),

   PORT_CANDIDATE_AWARE(3);

   private final int value;

   BusAlignment(int value) {
      this.value = value;
   }

   public final int getValue() {
      return this.value;
   }

   public static final BusAlignment fromValue(int value) {
      for (BusAlignment busAlignment : values()) {
         if (value == busAlignment.value) {
            return busAlignment;
         }
      }
      // A code outside 0 to 3, such as 4 or -1, ends here with an exception instead of null.
      throw new IllegalArgumentException("Enum has no value " + value);
   }
}
