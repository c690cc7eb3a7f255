/*
 * Enumerates node kinds, each paired with a fixed int code from 0 to 10 in declaration order, and
 * converts between a constant and its code.
 */
package com.syvoto.ylafc.routing3;

enum NodeType3 {
   LEFT_BOUND( 0 ),
   RIGHT_BOUND( 1 ),
   NORMAL( 2 ),
   LAYOUT_GRID_LINE( 3 ),
   GROUP_BEGIN( 4 ),
   GROUP_END( 5 ),
   DUMMY( 6 ),
   EDGE_GROUPING_DUMMY( 7 ),
   ABS( 8 ),
   ANCHOR( 9 ),
   FIXED_ABS( 10 );

   private final int value;

   NodeType3( int value ) {
      this.value = value;
   }

   /** Gets the value of the enum constant. */
   public int getValue() {
      return value;
   }

   /** Gets the enum constant corresponding to the specified value. */
   public static final NodeType3 fromValue( int value ) {
      int flags = GraphItemContext.debugFlags;
      // Searches all eleven constants in order. A code outside 0 to 10 matches none and reaches
      // the exception below, so fromValue(11) throws.
      for ( NodeType3 item : NodeType3.values() ) {
         try {
            if ( value == item.value ) {
               return item;
            }
         } catch ( IllegalArgumentException e ) {
            throw e;
         }
         if ( flags != 0 )
            continue;
      }
      throw new IllegalArgumentException( "Enum has no value " + value );
   }

}
