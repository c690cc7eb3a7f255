package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.geometry.MutableRectangle;
import com.syvoto.ylafc.util.ApiMarker;

/**
 * Pairs a MutableRectangle with a key; a null key is replaced by a shared default key.
 */
@Deprecated @ApiMarker
public final class GraphKey {

  private final Object key;
  private final MutableRectangle graph;

  /**
   * Shared by every GraphKey built with a null key or none, so all of them hold the same key
   * object and getKey never returns null.
   */
  private static final Object DEFAULT_KEY = new Object();

  GraphKey( MutableRectangle graph ) {

    this( graph, DEFAULT_KEY );
  }

  @Deprecated@ApiMarker

  public GraphKey( MutableRectangle graph, Object key ) {

    this.graph = graph;
    this.key = ( key != null )
            ? key
            : DEFAULT_KEY;
  }

  @Deprecated@ApiMarker

  public final Object getKey() {

    return key;
  }

  @Deprecated@ApiMarker

  public final MutableRectangle getGraph() {

    return graph;
  }


}
