/*
 * Maps the integer codes -1, 1 and 0 to the MINIMUM, MAXIMUM and ANY bound kinds, and maps codes
 * back to constants.
 */
package com.syvoto.ylafc.routing4;

enum BoundKind {
   MINIMUM(-1),
   MAXIMUM(1),
   ANY(0);

   private final int value;

   private BoundKind(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Scans values() in declaration order and returns the constant whose code equals value;
    * fromValue(1) gives MAXIMUM, while fromValue(2) matches nothing and throws
    * IllegalArgumentException.
    */
   public static final BoundKind fromValue(int value) {
      boolean debug = AbstractPathSearchExtension.debugMode;
      BoundKind[] kinds = values();
      int length = kinds.length;
      int index = 0;

      while(index < length) {
         BoundKind e = kinds[index];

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
