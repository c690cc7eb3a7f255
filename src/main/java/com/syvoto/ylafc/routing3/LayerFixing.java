package com.syvoto.ylafc.routing3;

/** Constraint that determines in which layer a node should be. */
enum LayerFixing {
   /**
    * The values 0 to 4 follow the declaration order. fromValue throws IllegalArgumentException for
    * any other value.
    */
   NON_FIXED( 0 ), FIXED( 1 ), TOP_LAYER_FIXED( 2 ), BOTTOM_LAYER_FIXED( 3 ), SINGLE_LAYER_FIXED( 4 );

   private final int value;

   LayerFixing( int value ) {
      this.value = value;
   }

   /** Gets the value of the enum constant. */
   public int getValue() {
      return value;
   }

   /** Gets the enum constant corresponding to the specified value. */
   public static final LayerFixing fromValue( int value ) {
      int flags = GraphItemContext.debugFlags;
      for ( LayerFixing item : LayerFixing.values() ) {
         try {
            if ( value == item.value ) {
               return item;
            }
         } catch ( IllegalArgumentException e) {
            throw e;
         }
         if( flags != 0 )
        	 continue;
      }
      throw new IllegalArgumentException( "Enum has no value " + value );
   }

}
