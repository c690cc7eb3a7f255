package com.syvoto.ylafc.routing3;

/** The layering strategies. */
public enum LayeringStrategy {

   HIERARCHICAL_TOPMOST( 0 ),

   HIERARCHICAL_OPTIMAL( 1 ),

   HIERARCHICAL_TIGHT_TREE( 2 ),

   HIERARCHICAL_DOWNSHIFT( 3 ),

   /** Simple BFS strategy. */
   BFS( 4 ),

   /** The layering from the sketch will be used. */
   FROM_SKETCH( 5 ),

   /** User defined layers. */
   USER_DEFINED( 6 ),

   /**
    * -1 lies outside the 0 to 6 range of the real strategies.
    */
   UNKNOWN( -1 );

   private final int value;

   LayeringStrategy( int value ) {
      this.value = value;
   }

   /** Gets the value of the enum constant. */
   public int getValue() {
      return value;
   }

   /** Gets the enum constant corresponding to the specified value. */
   public static final LayeringStrategy fromValue( int value ) {
      int flags = GraphItemContext.debugFlags;
      for ( LayeringStrategy item :LayeringStrategy.values() ) {
         if ( value == item.value ) {
            return item;
            
         }
         if( flags != 0 ) continue;
      }
      throw new IllegalArgumentException( "Enum has no value " + value );
   }

}
