/*
 * Runs layouts on a graph, either directly inside an entered scope or against a copy, and offers
 * static factories that build fresh, default-constructed layout configuration objects typed to
 * Node, Edge, NodeLabel and Label. runLayout funnels into runLayoutScoped, which brackets the
 * layout call between entering and exiting a scope on the graph, so the exit also happens when the
 * layout throws. runLayoutOnCopy instead enters the scope on the original graph, runs the layout
 * on a copy, flushes the copy's session and then runs the actions collected on entry. Apart from
 * createCompositeLayer, which passes its scopes on, the factories build their objects without
 * reading their arguments. The class holds no state.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.routing2.EdgeWeightDataBinder;
import com.syvoto.ylafc.routing2.Flags;
import com.syvoto.ylafc.routing2.GraphConfigurator;
import com.syvoto.ylafc.bcc.CircularLayoutConfigurator;
import com.syvoto.ylafc.bcc.CircularLayouter;
import com.syvoto.ylafc.bcc.ConfigB;
import com.syvoto.ylafc.bcc.GraphMappingConfig;
import com.syvoto.ylafc.routing3.Attributes2;
import com.syvoto.ylafc.routing3.EdgeNodeConfiguration;
import com.syvoto.ylafc.edgerouting2.BendGeometry;
import com.syvoto.ylafc.edgerouting2.RouterSettings;
import com.syvoto.ylafc.graph.CompoundAction;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.grouping.GraphKeys;
import com.syvoto.ylafc.grouping.ValueMappingConfig;
import com.syvoto.ylafc.edgerouting.Config;
import com.syvoto.ylafc.edgerouting.LayoutDataMapper;
import com.syvoto.ylafc.layout.placement.EdgeBundlingStage;
import com.syvoto.ylafc.labeling.LabelConfiguration;
import com.syvoto.ylafc.labeling.PortConfig;
import com.syvoto.ylafc.layout3.LayoutContext3;
import com.syvoto.ylafc.layout3.LayoutDataProvider;
import com.syvoto.ylafc.routing4.ConditionalPathConfig;
import com.syvoto.ylafc.routing4.DataProviderConfig;
import com.syvoto.ylafc.routing4.LayoutConfigBuilder;
import com.syvoto.ylafc.routing4.PortDistributor;
import com.syvoto.ylafc.routing4.ScopedGraphFilter;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.Lookup;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utilities for layout.
 */
@Deprecated
@ApiMarker
public final class LayoutUtils {

    /**
     * The private constructor keeps this static holder from being instantiated.
     */
    private LayoutUtils() {
    }

    /**
     * Passes an explicitly cast null scope to runLayoutScoped; callers who want to restrict the
     * layout to a scope call runLayoutScoped directly.
     */
    public static final void runLayout(@Nonnull Graph graph, @Nonnull LayoutContext layout) {
	runLayoutScoped(graph, layout, (ValueMapping<Node, Edge, NodeLabel, Label>)null);
    }

    public static void runLayoutScoped(@Nonnull Graph graph, @Nonnull LayoutContext layout, @Nonnull ValueMapping<Node, Edge, NodeLabel, Label> scope) {

        // The null checks run before the scope is entered, so a missing argument leaves the
        // graph's scope state untouched.
        if (graph == null) {
            throw ArgumentExceptions.nullNamedArgument("graph");
        }

        if (layout == null) {
            throw ArgumentExceptions.nullNamedArgument("layout");
        }

        // Entering before the try and exiting in finally keeps enter and exit paired. If the
        // layout throws, the scope is still exited. If enter itself throws, no unmatched exit
        // runs.
        graph.getScope().enter(scope);
        try {
            layout.layout(graph);
        } finally {
            graph.getScope().exit();
        }
    }
    
    
    
    /**
     * Unlike runLayoutScoped, this method checks neither graph nor layout for null, and it accepts
     * a null scope.
     */
    @Deprecated
    @ApiMarker
    public static void runLayoutOnCopy(Graph graph, LayoutContext layout,  @Nullable ValueMapping<Node, Edge, NodeLabel, Label> scope) {

        // The actions returned by entering the scope are gathered here so they can be run after
        // the copy has been laid out. With a null scope nothing is entered and the compound action
        // stays empty.
        CompoundAction action = new CompoundAction();
        if (scope != null) {
            action.addAll(graph.getScope().enter(scope));
        }
        
        // The layout works on this copy rather than on graph; the two nulls and false are handed
        // to Graph.copyOf as they stand.
        Graph copy = Graph.copyOf(graph, (Iterable) null, (Iterable) null, false);
       
        try {
        layout.layout(copy);
        
        // This flush is reached only when the layout returns normally. If the layout throws, the
        // flush is skipped, but the finally block still runs the collected actions.
        copy.getScope().getSession().flush();
        } finally {
        // The collected actions run last, after the flush, and also when the layout throws.
        action.run();
        }
    }




  /**
   * The scopes varargs array goes straight to the CompositeLayer constructor and graph is not
   * read. A call with no scopes passes an empty array.
   */
  @Nonnull
public static CompositeLayer<Node, Edge, NodeLabel, Label> createCompositeLayer(@Nonnull Graph graph, final ValueMapping<Node, Edge, NodeLabel, Label>... scopes) {
    return new CompositeLayer<Node, Edge, NodeLabel, Label>(scopes);
  }

  /**
   * This factory returns a new instance on each call and reads neither attributeFlags nor graph,
   * as do the similar factories below, so the result can't be configured through these arguments.
   */
  @Nonnull
public static EdgeNodeConfiguration<Node, Edge, GraphElement, NodeLabel, Label> createEdgeNodeConfiguration(@Nonnull Attributes2 attributeFlags, @Nonnull Graph graph) {
    return new EdgeNodeConfiguration<Node, Edge, GraphElement, NodeLabel, Label>();
  }

  @Nonnull
public static ValueMappingConfig<Node, Edge, NodeLabel, Label> createValueMappingConfig(@Nonnull GraphKeys scopeOverride, @Nonnull Graph graph) {
    return new ValueMappingConfig<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static LayoutDataProvider<Node, Edge, NodeLabel, Label> createLayoutDataProvider(@Nonnull LayoutContext3 automatonOverride, @Nonnull Graph graph) {
    return new LayoutDataProvider<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static RouterSettings<Node, Edge, NodeLabel, Label> createRouterSettings(@Nonnull BendGeometry value, @Nonnull Graph graph) {
    return new RouterSettings<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static GraphMappingConfig<Node, Edge, NodeLabel, Label> createGraphMappingConfig(@Nonnull CircularLayouter builderOverride, @Nonnull Graph graph) {
    return new GraphMappingConfig<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static GraphFilter<Node, Edge, NodeLabel, Label> createGraphFilter(@Nonnull NodeEdgePruner value, @Nonnull Graph graph) {
    return new GraphFilter<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static Route<Node, Edge, NodeLabel, Label> createRoute(@Nonnull EdgeRoutingConfig value, @Nonnull Graph graph) {
    return new Route<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static DataProviderConfig<Node, Edge, NodeLabel, Label> createDataProviderConfig(@Nonnull LayoutConfigBuilder value, @Nonnull Graph graph) {
    return new DataProviderConfig<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static ScopedGraphFilter<Node, Edge, NodeLabel, Label, Boolean> createWriterFilter(@Nonnull Writer2 replacement, @Nonnull Graph graph) {
    // Builds a Boolean-typed filter bound to LayoutDefaults.ROUTE_EDGES_KEY, with two constant
    // suppliers: one yields true and the other false. Neither replacement nor graph affects the
    // result, so every call produces an equivalent filter.
    return new ScopedGraphFilter<Node, Edge, NodeLabel, Label, Boolean>(Boolean.class, LayoutDefaults.ROUTE_EDGES_KEY, () -> true, () -> false);
  }

  @Nonnull
public static NodeSelector<Node, Edge, NodeLabel, Label> createNodeSelector(@Nonnull ArrangementLayouter value, @Nonnull Graph graph) {
    return new NodeSelector<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static NodeValueConfiguration<Node, Edge, NodeLabel, Label> createValueBinding(@Nonnull ValueEnum context, @Nonnull Graph graph) {
    return new NodeValueConfiguration<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static GridAwareValueMapping<Node, Edge, NodeLabel, Label> createDebugFlags(@Nonnull PartitionLayouter AUTOMATON_ORDINAL, @Nonnull Graph graph) {
    return new GridAwareValueMapping<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static CircularLayoutConfigurator<Node, Edge, NodeLabel, Label> createConfigB(@Nonnull ConfigB key, @Nonnull Graph graph) {
    return new CircularLayoutConfigurator<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static NodeMappings<Node, Edge, NodeLabel, Label> createNodeMappings(@Nonnull GridLayouter hint, @Nonnull Graph graph) {
    return new NodeMappings<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static NodeEdgeStyles<Node, Edge, NodeLabel, Label> createNodeEdgeStyles(@Nonnull NodeAnchoringLayouter config, @Nonnull Graph graph) {
    return new NodeEdgeStyles<Node, Edge, NodeLabel, Label>();
  }

  /**
   * Alias of createNodeEdgeStyles, taking the same arguments and returning a new NodeEdgeStyles
   * from that method.
   */
  @Nonnull
  public static NodeEdgeStyles<Node, Edge, NodeLabel, Label> createStyles(@Nonnull NodeAnchoringLayouter config, @Nonnull Graph graph) {
    return createNodeEdgeStyles(config, graph);
  }

  @Nonnull
public static DataProviderSet<Node, Edge, NodeLabel, Label> createDataProviderSet(@Nonnull Keys reference, @Nonnull Graph graph) {
    return new DataProviderSet<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static EdgeWeightDataBinder<Node, Edge, NodeLabel, Label> createEdgeWeightBinder(@Nonnull Flags scope, @Nonnull Graph graph) {
    return new EdgeWeightDataBinder<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static GraphConfigurator<Node, Edge, NodeLabel, Label> createGraphConfigurator(@Nonnull Flags value, @Nonnull Graph graph) {
    return new GraphConfigurator<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
  public static com.syvoto.ylafc.layout.placement.GraphDataConfigurator<Node, Edge, NodeLabel, Label> createDataConfigurator(@Nonnull com.syvoto.ylafc.layout.placement.Flags layout, @Nonnull Graph graph) {
    return new com.syvoto.ylafc.layout.placement.GraphDataConfigurator<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static com.syvoto.ylafc.layout.placement.EdgeCollection<Node, Edge, NodeLabel, Label> createEdgeCollection(@Nonnull EdgeBundlingStage stage, @Nonnull Graph graph) {
    return new com.syvoto.ylafc.layout.placement.EdgeCollection<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static LabelConfiguration<Node, Edge, NodeLabel, Label> createLabelConfiguration(@Nonnull PortConfig target, @Nonnull Graph graph) {
    return new LabelConfiguration<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static LayoutDataMapper<Node, Edge, NodeLabel, Label> createLayoutDataMapper(@Nonnull Config value, @Nonnull Graph graph) {
    return new LayoutDataMapper<Node, Edge, NodeLabel, Label>();
  }

  @Nonnull
public static ConditionalPathConfig<Node, Edge, NodeLabel, Label> createConditionalPathConfig(@Nonnull PortDistributor edgeStrategy, @Nonnull Graph graph) {
    return new ConditionalPathConfig<Node, Edge, NodeLabel, Label>();
  }

  /**
   * Alias of createConditionalPathConfig, forwarding both arguments unchanged.
   */
  @Nonnull
  public static ConditionalPathConfig<Node, Edge, NodeLabel, Label> createPathConfig(@Nonnull PortDistributor edgeStrategy, @Nonnull Graph graph) {
    return createConditionalPathConfig(edgeStrategy, graph);
  }

  @Nonnull
  public static GeometryMapping<Node, Edge, NodeLabel, Label> createContext(@Nonnull GivenCoordinatesLayouter layouter, @Nonnull Graph graph) {
    return new GeometryMapping<Node, Edge, NodeLabel, Label>();
  }

    /**
     * Despite its name, this replaces the lookup's default value rather than adding an entry. It
     * returns the same lookup so calls can be chained. self must be non-null because it is
     * dereferenced without a check.
     */
    @Deprecated
    @ApiMarker
    public static <TItem, TValue> Lookup<TItem, TValue> addValue(final Lookup<TItem, TValue> self, final TValue item) {
        self.setDefaultValue(item);
        return self;
    }
}
