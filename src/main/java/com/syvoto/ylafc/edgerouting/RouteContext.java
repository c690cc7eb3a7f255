/*
 * Holds a node type together with a source and a target node for one route. The node type is
 * declared non-null; the source and target carry no such annotation.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;

@Deprecated
@ApiMarker
public final class RouteContext
{
  public RouteContext(@Nonnull NodeType nodeType, Node source, Node target)
  {
    this.context = nodeType;
    this.source = source;
    this.target = target;
  }

  private final NodeType context;

  @Nonnull
  public final NodeType getContext()
  {
    return context;
  }

  private final Node source;

  public final Node getSource()
  {
    return source;
  }

  private final Node target;

  public final Node getTarget()
  {
    return target;
  }
}
