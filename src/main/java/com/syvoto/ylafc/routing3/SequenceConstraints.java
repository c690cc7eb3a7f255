package com.syvoto.ylafc.routing3;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.BiMap;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Sequence constraints for the nodes and edges of a graph.
 *
 * <p>
 * Instances are created via {@link #create(Graph)}, {@link #createLinked(Graph)} or {@link #createEmpty(Graph)}.
 * Elements are marked with the respective {@code insertXXX} methods.
 * </p>
 *
 * @see SequenceConstraints#insertBefore(GraphElement)
 */
public final class SequenceConstraints extends EdgeMapper<GraphElement>
{
  private Runnable disposer;

  /**
   * Privately initializes EdgeMapper base class.
   */
  private SequenceConstraints(Graph graph, SequenceMap<Handle> sequenceMap, BiMap<GraphElement, Handle> handles)
  {
    super(GraphElement.class, sequenceMap, handles);
    // Without a graph nothing is registered and disposer stays null, so dispose does nothing.
    if (graph != null) {
      // Node handles are registered directly and edge handles lazily; both lambdas read nodeMap at
      // lookup time.
      ReplacementMapper nodeHandle = graph.getRegistry().replace(Handle.class, Attributes2.NODE_SEQUENCE, ValueMap2.<Node, Handle>fromFunction(n ->nodeMap.get(n), null));
      ReplacementMapper edgeHandle = graph.getRegistry().replace(Handle.class, Attributes2.EDGE_SEQUENCE, ValueMap2.<Edge, Handle>fromFunction(e->this.nodeMap.get(e), null));
      // Runs the node cleanup first, then the edge cleanup.
      disposer = () -> {
        nodeHandle.run();
        edgeHandle.run();
      };
    }
  }

  private static SequenceMap<Handle> buildSequenceMap(Iterable<Node> nodes, ValueMap2<Node, Handle> nodeMapper,
                                                      Iterable<Edge> edges, ValueMap2<Edge, Handle> edgeMapper,
                                                      BiMap<GraphElement, Handle> handles)
  {
    // Both nodes and edges are read, so every handle of either is mapped; a missing mapper reads
    // nothing. The first non-null store wins. If neither gives a store, an empty map is used.
    SequenceMap<Handle> a = nodeMapper != null ? buildStore(nodes, nodeMapper, handles) : null;
    SequenceMap<Handle> b = edgeMapper != null ? buildStore(edges, edgeMapper, handles) : null;
    return (a != null) ? a :
           (b != null) ? b :
           new SequenceMap<Handle>();
  }


  /**
   * Creates a {@link SequenceConstraints} instance from the graph's sequence attributes
   * without linking it to the graph.
   *
   * @param graph
   *          The graph whose sequence attributes are read.
   * @return The new {@link SequenceConstraints} instance.
   */
  @Nonnull
  public static SequenceConstraints create(@Nonnull Graph graph)
  {
    ValueMap2<Node, Handle> nodeMapper = graph.getRegistry().lookup(Attributes2.NODE_SEQUENCE);
    ValueMap2<Edge, Handle> edgeMapper = graph.getRegistry().lookup(Attributes2.EDGE_SEQUENCE);

    if((nodeMapper != null) || (edgeMapper != null))
    {
      BiMap<GraphElement, Handle> handles = new BiMap<>(GraphElement.class, Handle.class);
      SequenceMap<Handle> sequenceMap = buildSequenceMap(graph.getNodes(), nodeMapper, graph.getEdges(), edgeMapper, handles);
      // Passing null keeps this instance unlinked, so nothing is registered and dispose does
      // nothing.
      return new SequenceConstraints(null, sequenceMap, handles);
    }
    return SequenceConstraints.createEmpty(null);
  }

  /**
   * Creates an empty {@link SequenceConstraints} instance.
   *
   * @param graph
   *          The graph to register the sequence attributes at. The graph may be null.
   * @return The new {@link SequenceConstraints} instance.
   */
  @Nonnull
  public static SequenceConstraints createEmpty(@Nullable Graph graph)
  {
    // A non-null graph still gets both attribute registrations, even though no sequence map is
    // passed.
    return new SequenceConstraints(graph, null, null);
  }
  /**
   * Creates a {@link SequenceConstraints} instance from the graph's sequence attributes
   * and registers it at the graph.
   *
   * @param graph
   *          The graph whose sequence attributes are read.
   * @return The new {@link SequenceConstraints} instance.
   */
  @Nonnull
  public static SequenceConstraints createLinked(@Nonnull Graph graph)
  {
    ValueMap2<Node, Handle> nodeMapper = graph.getRegistry().lookup(Attributes2.NODE_SEQUENCE);
    ValueMap2<Edge, Handle> edgeMapper = graph.getRegistry().lookup(Attributes2.EDGE_SEQUENCE);

    if((nodeMapper != null) || (edgeMapper != null))
    {
      BiMap<GraphElement, Handle> handles = new BiMap<>(GraphElement.class, Handle.class);
      SequenceMap<Handle> sequenceMap = buildSequenceMap(graph.getNodes(), nodeMapper, graph.getEdges(), edgeMapper, handles);
      BiMap<GraphElement, Handle> linkedHandles = new BiMap<>(GraphElement.class, Handle.class);

      // m is looked up in the original handles and m1 is paired with its element in linkedHandles;
      // a handle with no element is skipped.
      SequenceMap<Handle> linked = sequenceMap.toMappingWith((m,m1)->  {
        GraphElement i = handles.inverse().get(m);
        if (i!=null) {
          linkedHandles.putBoth(i, m1);
        }
      });

      // These registrations stay on the graph until dispose runs their cleanup.
      return new SequenceConstraints(graph, linked, linkedHandles);
    }
    return createEmpty(graph);
  }

  /**
   * Disposes the SequenceConstraints instance.
   *
   * <p>
   * Runs the cleanup of the registrations made at the graph, if any.
   * </p>
   */
  public final void dispose()
  {
    if(disposer != null) {
      this.disposer.run();
    }
  }

  /**
   * Adds the given element with {@link Neighbor#BEFORE}.
   */
  public final void insertBefore(@Nonnull GraphElement i)
  {
    // BEFORE and AFTER take no reference element, so null is passed as the third argument.
    this.addEdge(i, Neighbor.BEFORE, null);
  }


  /**
   * Adds the given element with {@link Neighbor#AFTER}.
   */
  public final void insertAfter(@Nonnull GraphElement i)
  {
    this.addEdge(i, Neighbor.AFTER, null);
  }


  /**
   * Adds the given element with {@link Neighbor#BETWEEN} relative to the second element.
   */
  public final void insertBetween(@Nonnull GraphElement i,@Nonnull GraphElement i1)
  {
    this.addEdge(i, Neighbor.BETWEEN, i1);
  }

  /**
   * Returns whether this {@link SequenceConstraints} is active.
   */
  final boolean isActive()
  {
    return store.isActive();
  }

}
