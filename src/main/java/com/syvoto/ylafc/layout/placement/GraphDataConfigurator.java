package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.layout2.ComparatorConfig;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelingConfiguration;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects layout information for nodes, edges and edge labels and writes it to a graph.
 */
public final class GraphDataConfigurator<TNode,TEdge,TNodeLabel,TEdgeLabel> extends com.syvoto.ylafc.layout2.ValueMapping<TNode,TEdge,TNodeLabel,TEdgeLabel> {
    /**
     * Every property stays null until its setter or getter runs. apply reads most fields
     * directly, so a property never touched reaches the graph as null.
     */
    private Lookup<TNode,Placer> nodeShape;
    private Lookup<TNode,NodeVisitor> nodeLabelStyle;
    private ComparatorConfig<TNode,TEdge> sorter;
    private Lookup<TNode,InsetsD> nodeGroup;
    private Lookup<TNode,Object> nodeData;
    private FilterBuilder<TNode> hiddenNodes;
    private FilterBuilder<TNode> fixedNodes;
    private FilterBuilder<TNode> groupNodes;
    private Lookup<TNode,Integer> nodeIndex;
    private Lookup<TNode,OrthogonalSettings> nodeDirection;
    private FilterBuilder<TNode> dummyNodes;
    private Lookup<TEdgeLabel,LabelParameters> edgeLabelPositions;
    /**
     * Unlike the other properties, this one has no lazy default and stays null unless set.
     */
    private ValueMap2<TNode,Object> nodeKeyFunction;
    private Lookup<TEdge,Double> edgeWeight;
    private FilterBuilder<TEdge> bendEdges;
    private Lookup<TEdge,FlagSet> edgeDirections;
    private LabelingConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> nestedConfigurator;
    
    /**
     * Gets the specification of the placer for the node.
     */
    @Nonnull
    public final Lookup<TNode,Placer> getNodeShape() {
        // Created once with a null default and kept, so later overloads configure this same
        // instance.
        return nodeShape = nodeShape != null ? nodeShape : new Lookup<>((Placer)null);
    }
    
    /**
     * Sets the specification of the placer for the node.
     */
    public final void setNodeShape(@Nonnull Lookup<TNode,Placer> value) {
        // Replaces the lookup, so anything configured earlier through the other setNodeShape
        // overloads is lost.
        nodeShape = value;
    }
    
    /**
     * Configures a function as new specification of the placer for the node.
     */
    public final void setNodeShape(@Nullable Function<TNode,? extends Placer> mappingFunction) {
        // Unchecked cast. Generics are erased, so nothing is checked at runtime. Every value the
        // function returns is a Placer, so reading it as Placer holds.
        getNodeShape().setFunction((Function<TNode,Placer>)mappingFunction);
    }
    
    /**
     * Configures the mapping as new specification of the placer for the node.
     */
    public final void setNodeShape(@Nonnull ValueMap2<TNode,? extends Placer> mapping) {
        // Same erased cast as for functions; element types are not checked at runtime.
        getNodeShape().setMapping((ValueMap2<TNode,Placer>)mapping);
    }
    
    /**
     * Configures a map as new specification of the placer for the node.
     */
    public final void setNodeShape(@Nullable Map<TNode,? extends Placer> dictionary) {
        // Erased cast from the wildcard type; a null map is accepted by the annotation.
        getNodeShape().setDictionary((Map<TNode,Placer>)dictionary);
    }
    
    /**
     * Sets the given value as the new specification of the placer for the node.
     */
    public final void setNodeShape(@Nullable Placer value) {
        // Null is accepted here and is also the default value.
        getNodeShape().setValue(value);
    }
    
    /**
     * Gets the specification how to show the label of a node.
     */
    @Nonnull
    public final Lookup<TNode,NodeVisitor> getNodeLabelStyle() {
        // Default is null; the lookup is created on first call and kept.
        return nodeLabelStyle = nodeLabelStyle != null ? nodeLabelStyle : new Lookup<>((NodeVisitor)null);
    }
    
    /**
     * Sets the specification how to show the label of a node.
     */
    public final void setNodeLabelStyle(@Nonnull Lookup<TNode,NodeVisitor> value) {
        // Discards configuration made through the other setNodeLabelStyle overloads.
        nodeLabelStyle = value;
    }
    
    /**
     * Configures a function as new specification how to show the label of a node.
     */
    public final void setNodeLabelStyle(@Nullable Function<TNode,? extends NodeVisitor> mappingFunction) {
        // Unchecked, erased cast from the wildcard type; there is no runtime check.
        getNodeLabelStyle().setFunction((Function<TNode,NodeVisitor>)mappingFunction);
    }
    
    /**
     * Configures the mapping as new specification how to show the label of a node.
     */
    public final void setNodeLabelStyle(@Nonnull ValueMap2<TNode,? extends NodeVisitor> mapping) {
        getNodeLabelStyle().setMapping((ValueMap2<TNode,NodeVisitor>)mapping);
    }
    
    /**
     * Configures a map as new specification how to show the label of a node.
     */
    public final void setNodeLabelStyle(@Nullable Map<TNode,? extends NodeVisitor> dictionary) {
        getNodeLabelStyle().setDictionary((Map<TNode,NodeVisitor>)dictionary);
    }
    
    /**
     * Sets the given value as the new specification how to show the label of a node.
     */
    public final void setNodeLabelStyle(@Nullable NodeVisitor value) {
        getNodeLabelStyle().setValue(value);
    }
    
    /**
     * Gets the specification for sorting edges of each node.
     */
    @Nonnull
    public final ComparatorConfig<TNode,TEdge> getSorter() {
        // Default is a new ComparatorConfig. apply goes through this getter, so a comparator
        // config always exists when values are written.
        return sorter = sorter != null ? sorter : new ComparatorConfig<>();
    }
    
    /**
     * Sets the specification for sorting edges of each node.
     */
    public final void setSorter(@Nonnull ComparatorConfig<TNode,TEdge> value) {
        // Replacing the config drops the settings made on the previous instance.
        sorter = value;
    }
    
    /**
     * Gets the specification of the group information for a node.
     */
    @Nonnull
    public final Lookup<TNode,InsetsD> getNodeGroup() {
        // Default insets are null; the lookup is created on first call and kept.
        return nodeGroup = nodeGroup != null ? nodeGroup : new Lookup<>((InsetsD)null);
    }
    
    /**
     * Sets the specification of the group information for a node.
     */
    public final void setNodeGroup(@Nonnull Lookup<TNode,InsetsD> value) {
        nodeGroup = value;
    }
    
    /**
     * Configures a function as new specification of the group information for a node.
     */
    public final void setNodeGroup(@Nullable Function<TNode,InsetsD> mappingFunction) {
        getNodeGroup().setFunction(mappingFunction);
    }
    
    /**
     * Configures the mapping as new specification of the group information for a node.
     */
    public final void setNodeGroup(@Nonnull ValueMap2<TNode,InsetsD> mapping) {
        getNodeGroup().setMapping(mapping);
    }
    
    /**
     * Configures a map as new specification of the group information for a node.
     */
    public final void setNodeGroup(@Nullable Map<TNode,InsetsD> dictionary) {
        getNodeGroup().setDictionary(dictionary);
    }
    
    /**
     * Sets the given value as the new specification of the group information for a node.
     */
    public final void setNodeGroup(@Nullable InsetsD value) {
        getNodeGroup().setValue(value);
    }
    
    /**
     * Gets the specification of some generic data for a node.
     */
    @Nonnull
    public final Lookup<TNode,Object> getNodeData() {
        // Default value is null for every node.
        return nodeData = nodeData != null ? nodeData : new Lookup<>(null);
    }
    
    /**
     * Sets the specification of some generic data for a node.
     */
    public final void setNodeData(@Nonnull Lookup<TNode,Object> value) {
        nodeData = value;
    }
    
    /**
     * Configures a function as new specification of some generic data for a node.
     */
    public final void setNodeData(@Nullable Function<TNode,? extends Object> mappingFunction) {
        // Unchecked cast; every function result is an Object, so reading values back cannot fail.
        getNodeData().setFunction((Function<TNode,Object>)mappingFunction);
    }
    
    /**
     * Configures the mapping as new specification of some generic data for a node.
     */
    public final void setNodeData(@Nonnull ValueMap2<TNode,? extends Object> mapping) {
        getNodeData().setMapping((ValueMap2<TNode,Object>)mapping);
    }
    
    /**
     * Configures a map as new specification of some generic data for a node.
     */
    public final void setNodeData(@Nullable Map<TNode,? extends Object> dictionary) {
        getNodeData().setDictionary((Map<TNode,Object>)dictionary);
    }
    
    /**
     * Sets the given value as the new specification of some generic data for a node.
     */
    public final void setNodeData(@Nullable Object value) {
        getNodeData().setValue(value);
    }
    
    /**
     * Gets the matchers for hidden nodes.
     */
    @Nonnull
    public final FilterBuilder<TNode> getHiddenNodes() {
        // Created on first call; every add method goes through this getter and works on the
        // current builder.
        return hiddenNodes = hiddenNodes != null ? hiddenNodes : new FilterBuilder<>();
    }
    
    /**
     * Sets the matchers for hidden nodes.
     */
    public final void setHiddenNodes(@Nonnull FilterBuilder<TNode> value) {
        // Matchers added before this call stay with the old builder and are no longer written by
        // apply.
        hiddenNodes = value;
    }
    
    /**
     * Adds a mapping for hidden nodes.
     */
    public final void addHiddenNodesWhere(@Nullable ValueMap2<TNode,Boolean> matcher) {
        getHiddenNodes().setMatcher(matcher);
    }
    
    /**
     * Adds a predicate to identify hidden nodes.
     */
    public final void addHiddenNodesMatching(@Nullable Predicate<TNode> predicate) {
        getHiddenNodes().setPredicate(predicate);
    }
    
    /**
     * Adds hidden nodes.
     */
    public final void addAllHiddenNodes(@Nullable Iterable<TNode> nodes) {
        getHiddenNodes().setIterable(nodes);
    }
    
    /**
     * Marks the given node as hidden.
     */
    public final void addHiddenNode(@Nullable TNode node) {
        getHiddenNodes().setItem(node);
    }
    
    /**
     * Gets the matchers for fixed nodes.
     */
    @Nonnull
    public final FilterBuilder<TNode> getFixedNodes() {
        // Follows the same lazy builder pattern as hidden nodes.
        return fixedNodes = fixedNodes != null ? fixedNodes : new FilterBuilder<>();
    }
    
    /**
     * Sets the matchers for fixed nodes.
     */
    public final void setFixedNodes(@Nonnull FilterBuilder<TNode> value) {
        // Matchers added before this call are dropped with the old builder.
        fixedNodes = value;
    }
    
    /**
     * Adds a mapping that marks fixed nodes.
     */
    public final void addFixedNodesWhere(@Nullable ValueMap2<TNode,Boolean> matcher) {
        getFixedNodes().setMatcher(matcher);
    }
    
    /**
     * Adds a predicate to identify fixed nodes.
     */
    public final void addFixedNodesMatching(@Nullable Predicate<TNode> predicate) {
        getFixedNodes().setPredicate(predicate);
    }
    
    /**
     * Adds fixed nodes.
     */
    public final void addAllFixedNodes(@Nullable Iterable<TNode> nodes) {
        getFixedNodes().setIterable(nodes);
    }
    
    /**
     * Marks the given node as fixed node.
     */
    public final void addFixedNode(@Nullable TNode node) {
        getFixedNodes().setItem(node);
    }
    
    /**
     * Gets the matchers for group nodes.
     */
    @Nonnull
    public final FilterBuilder<TNode> getGroupNodes() {
        // Created on first call and kept.
        return groupNodes = groupNodes != null ? groupNodes : new FilterBuilder<>();
    }
    
    /**
     * Sets the matchers for group nodes.
     */
    public final void setGroupNodes(@Nonnull FilterBuilder<TNode> value) {
        // Replaces the builder, so group matchers added earlier are lost.
        groupNodes = value;
    }
    
    /**
     * Adds a mapping for group nodes.
     */
    public final void addGroupNodesWhere(@Nullable ValueMap2<TNode,Boolean> matcher) {
        getGroupNodes().setMatcher(matcher);
    }
    
    /**
     * Adds a predicate to identify group nodes.
     */
    public final void addGroupNodesMatching(@Nullable Predicate<TNode> predicate) {
        getGroupNodes().setPredicate(predicate);
    }
    
    /**
     * Adds group nodes.
     */
    public final void addAllGroupNodes(@Nullable Iterable<TNode> nodes) {
        getGroupNodes().setIterable(nodes);
    }
    
    /**
     * Marks the given node as a group node.
     */
    public final void addGroupNode(@Nullable TNode node) {
        getGroupNodes().setItem(node);
    }
    
    /**
     * Gets the specification of index information for a node.
     */
    @Nonnull
    public final Lookup<TNode,Integer> getNodeIndex() {
        // Default index is 0 for every node.
        return nodeIndex = nodeIndex != null ? nodeIndex : new Lookup<>(0);
    }
    
    /**
     * Sets the specification of index information for a node.
     */
    public final void setNodeIndex(@Nonnull Lookup<TNode,Integer> value) {
        nodeIndex = value;
    }
    
    /**
     * Configures a function as new specification of index information for a node.
     */
    public final void setNodeIndex(@Nullable Function<TNode,Integer> mappingFunction) {
        getNodeIndex().setFunction(mappingFunction);
    }
    
    /**
     * Configures the mapping as new specification of index information for a node.
     */
    public final void setNodeIndex(@Nonnull ValueMap2<TNode,Integer> mapping) {
        getNodeIndex().setMapping(mapping);
    }
    
    /**
     * Configures a map as new specification of index information for a node.
     */
    public final void setNodeIndex(@Nullable Map<TNode,Integer> dictionary) {
        getNodeIndex().setDictionary(dictionary);
    }
    
    /**
     * Sets the given value as the new specification of index information for a node.
     */
    public final void setNodeIndex(int value) {
        // The int is boxed to Integer for the lookup.
        getNodeIndex().setValue(value);
    }
    
    /**
     * Gets the direction specification for a node.
     */
    @Nonnull
    public final Lookup<TNode,OrthogonalSettings> getNodeDirection() {
        // Default is null; the lookup is created on first call and kept.
        return nodeDirection = nodeDirection != null ? nodeDirection : new Lookup<>((OrthogonalSettings)null);
    }
    
    /**
     * Sets the direction specification for a node.
     */
    public final void setNodeDirection(@Nonnull Lookup<TNode,OrthogonalSettings> value) {
        nodeDirection = value;
    }
    
    /**
     * Configures a function as new direction specification for a node.
     */
    public final void setNodeDirection(@Nullable Function<TNode,? extends OrthogonalSettings> mappingFunction) {
        // Unchecked, erased cast from the wildcard type; there is no runtime check.
        getNodeDirection().setFunction((Function<TNode,OrthogonalSettings>)mappingFunction);
    }
    
    /**
     * Configures the mapping as new direction specification for a node.
     */
    public final void setNodeDirection(@Nonnull ValueMap2<TNode,? extends OrthogonalSettings> mapping) {
        getNodeDirection().setMapping((ValueMap2<TNode,OrthogonalSettings>)mapping);
    }
    
    /**
     * Configures a map as new direction specification for a node.
     */
    public final void setNodeDirection(@Nullable Map<TNode,? extends OrthogonalSettings> dictionary) {
        getNodeDirection().setDictionary((Map<TNode,OrthogonalSettings>)dictionary);
    }
    
    /**
     * Sets the given value as the new direction specification for a node.
     */
    public final void setNodeDirection(@Nullable OrthogonalSettings value) {
        getNodeDirection().setValue(value);
    }
    
    /**
     * Gets the matchers for dummy nodes.
     */
    @Nonnull
    public final FilterBuilder<TNode> getDummyNodes() {
        // Created on first call and kept.
        return dummyNodes = dummyNodes != null ? dummyNodes : new FilterBuilder<>();
    }
    
    /**
     * Sets the matchers for dummy nodes.
     */
    public final void setDummyNodes(@Nonnull FilterBuilder<TNode> value) {
        // Replaces the builder, so dummy matchers added earlier are lost.
        dummyNodes = value;
    }
    
    /**
     * Adds a mapping for dummy nodes.
     */
    public final void addDummyNodesWhere(@Nullable ValueMap2<TNode,Boolean> matcher) {
        getDummyNodes().setMatcher(matcher);
    }
    
    /**
     * Adds a predicate to identify dummy nodes.
     */
    public final void addDummyNodesMatching(@Nullable Predicate<TNode> predicate) {
        getDummyNodes().setPredicate(predicate);
    }
    
    /**
     * Adds dummy nodes.
     */
    public final void addAllDummyNodes(@Nullable Iterable<TNode> nodes) {
        getDummyNodes().setIterable(nodes);
    }
    
    /**
     * Marks the given node as dummy node.
     */
    public final void addDummyNode(@Nullable TNode node) {
        getDummyNodes().setItem(node);
    }
    
    /**
     * Keyed by edge labels, not edges; the default parameters are null.
     */
    @Nonnull
    public final Lookup<TEdgeLabel,LabelParameters> getEdgeLabelPositions() {
        return edgeLabelPositions = edgeLabelPositions != null ? edgeLabelPositions : new Lookup<>((LabelParameters)null);
    }
    
    /**
     * Discards configuration made through the other setEdgeLabelPositions overloads.
     */
    public final void setEdgeLabelPositions(@Nonnull Lookup<TEdgeLabel,LabelParameters> value) {
        edgeLabelPositions = value;
    }
    
    public final void setEdgeLabelPositions(@Nullable Function<TEdgeLabel,? extends LabelParameters> mappingFunction) {
        getEdgeLabelPositions().setFunction((Function<TEdgeLabel,LabelParameters>)mappingFunction);
    }
    
    public final void setEdgeLabelPositions(@Nonnull ValueMap2<TEdgeLabel,? extends LabelParameters> mapping) {
        getEdgeLabelPositions().setMapping((ValueMap2<TEdgeLabel,LabelParameters>)mapping);
    }
    
    public final void setEdgeLabelPositions(@Nullable Map<TEdgeLabel,? extends LabelParameters> dictionary) {
        getEdgeLabelPositions().setDictionary((Map<TEdgeLabel,LabelParameters>)dictionary);
    }
    
    public final void setEdgeLabelPositions(@Nullable LabelParameters value) {
        getEdgeLabelPositions().setValue(value);
    }
    
    /**
     * Gets the mapping from a node to its key object.
     */
    @Nullable
    public final ValueMap2<TNode,Object> getNodeKeyFunction() {
        // May return null because this property is never created lazily; apply passes the value
        // on as it is.
        return nodeKeyFunction;
    }
    
    /**
     * Sets the mapping from a node to its key object.
     */
    public final void setNodeKeyFunction(@Nullable ValueMap2<TNode,Object> value) {
        nodeKeyFunction = value;
    }
    
    /**
     * Gets the specification of the weight of each edge.
     */
    @Nonnull
    public final Lookup<TEdge,Double> getEdgeWeight() {
        // Default weight is 0.0 for every edge.
        return edgeWeight = edgeWeight != null ? edgeWeight : new Lookup<>(0.0D);
    }
    
    /**
     * Sets the specification of the weight of each edge.
     */
    public final void setEdgeWeight(@Nonnull Lookup<TEdge,Double> value) {
        edgeWeight = value;
    }
    
    /**
     * Configures a function as new specification of the weight for each edge.
     */
    public final void setEdgeWeight(@Nullable Function<TEdge,Double> mappingFunction) {
        getEdgeWeight().setFunction(mappingFunction);
    }
    
    /**
     * Configures the mapping as new specification of the weight for each edge.
     */
    public final void setEdgeWeight(@Nonnull ValueMap2<TEdge,Double> mapping) {
        getEdgeWeight().setMapping(mapping);
    }
    
    /**
     * Configures a map as new specification of the weight for each edge.
     */
    public final void setEdgeWeight(@Nullable Map<TEdge,Double> dictionary) {
        getEdgeWeight().setDictionary(dictionary);
    }
    
    /**
     * Sets the given value as the new specification of the weight for each edge.
     */
    public final void setEdgeWeight(double value) {
        getEdgeWeight().setValue(value);
    }
    
    /**
     * Gets the matchers for bend edges.
     */
    @Nonnull
    public final FilterBuilder<TEdge> getBendEdges() {
        // Created on first call and kept.
        return bendEdges = bendEdges != null ? bendEdges : new FilterBuilder<>();
    }
    
    /**
     * Sets the matchers for bend edges.
     */
    public final void setBendEdges(@Nonnull FilterBuilder<TEdge> value) {
        // Replaces the builder, so bend edge matchers added earlier are lost.
        bendEdges = value;
    }
    
    /**
     * Adds a mapping for bend edges.
     */
    public final void addBendEdgesWhere(@Nullable ValueMap2<TEdge,Boolean> matcher) {
        getBendEdges().setMatcher(matcher);
    }
    
    /**
     * Adds a predicate to identify bend edges.
     */
    public final void addBendEdgesMatching(@Nullable Predicate<TEdge> predicate) {
        getBendEdges().setPredicate(predicate);
    }
    
    /**
     * Adds bend edges.
     */
    public final void addAllBendEdges(@Nullable Iterable<TEdge> edges) {
        getBendEdges().setIterable(edges);
    }
    
    /**
     * Marks the given edge as bend edge.
     */
    public final void addBendEdge(@Nullable TEdge edge) {
        getBendEdges().setItem(edge);
    }
    
    /**
     * Gets the direction flags for each edge.
     */
    @Nonnull
    public final Lookup<TEdge,FlagSet> getEdgeDirections() {
        // Default flags are null; the lookup is created on first call and kept.
        return edgeDirections = edgeDirections != null ? edgeDirections : new Lookup<>((FlagSet)null);
    }
    
    /**
     * Sets the direction flags for each edge.
     */
    public final void setEdgeDirections(@Nonnull Lookup<TEdge,FlagSet> value) {
        edgeDirections = value;
    }
    
    /**
     * Configures a function as new direction flags for each edge.
     */
    public final void setEdgeDirections(@Nullable Function<TEdge,? extends FlagSet> mappingFunction) {
        // Unchecked, erased cast from the wildcard type; there is no runtime check.
        getEdgeDirections().setFunction((Function<TEdge,FlagSet>)mappingFunction);
    }
    
    /**
     * Configures the mapping as new direction flags for each edge.
     */
    public final void setEdgeDirections(@Nonnull ValueMap2<TEdge,? extends FlagSet> mapping) {
        getEdgeDirections().setMapping((ValueMap2<TEdge,FlagSet>)mapping);
    }
    
    /**
     * Configures a map as new direction flags for each edge.
     */
    public final void setEdgeDirections(@Nullable Map<TEdge,? extends FlagSet> dictionary) {
        getEdgeDirections().setDictionary((Map<TEdge,FlagSet>)dictionary);
    }
    
    /**
     * Sets the given value as the new direction flags for each edge.
     */
    public final void setEdgeDirections(@Nullable FlagSet value) {
        getEdgeDirections().setValue(value);
    }
    
    /**
     * Gets the nested configurator, which is also applied to the graph if set.
     */
    @Nonnull
    public final LabelingConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> getNestedConfigurator() {
        // Creating the default here makes the field non-null, so after any call to this getter
        // apply also applies the nested configurator.
        return nestedConfigurator = nestedConfigurator != null ? nestedConfigurator : new LabelingConfiguration<>();
    }
    
    /**
     * Sets the nested configurator, which is also applied to the graph if set.
     */
    public final void setNestedConfigurator(@Nonnull LabelingConfiguration<TNode,TEdge,TNodeLabel,TEdgeLabel> value) {
        // Setting a configurator makes apply apply it after this one's own values.
        nestedConfigurator = value;
    }
    
    /**
     * Writes the configured values to the given graph.
     */
    @Deprecated @ApiMarker
    @Override public void apply(Visitor<TNode,TEdge,TNodeLabel,TEdgeLabel> graph) {
        // Fields are read directly here, so lookups never set or read are passed as null.
        setNodeValue(Placer.class,graph, Flags.NODE_SHAPE_KEY,nodeShape);
        setNodeValue(NodeVisitor.class,graph, Flags.NODE_LABEL_STYLE_KEY,nodeLabelStyle);
        setNodeFlag(graph, Flags.DUMMY_NODE_KEY,dummyNodes);
        // This is the only property read through its getter. The node edge comparator is resolved
        // against this graph at the time apply runs.
        setEdgeComparatorValue(graph,Flags.NODE_COMPARATOR_KEY, getSorter().resolveNodeEdgeComparator(graph));
        setNodeValue(InsetsD.class,graph, LayoutDefaults.NODE_MARGIN_KEY,nodeGroup);
        setNodeValue(Object.class,graph, LayoutDefaults.NODE_TYPE_KEY,nodeData);
        // Hidden nodes are flagged under AssistantPlacer.FLAG_KEY and fixed nodes under
        // StackingStyle.STACKING_KEY. Code that reads these flags must use those keys.
        setNodeFlag(graph, LayoutDataKeys.assistantNode,hiddenNodes);
        setNodeFlag(graph, LayoutDataKeys.primaryNodes,fixedNodes);
        setNodeFlag(graph, GroupKeys.GROUP_NODES_KEY,groupNodes);
        setNodeValue(Integer.class,graph, IndexKeys.NODE_INDEX_KEY,nodeIndex);
        // Written per edge label, not per edge.
        setEdgeLabelValue(LabelParameters.class,graph, LabelParameters.EDGE_LABEL_KEY,edgeLabelPositions);
        // Passed through the getter, which may return null; no default is created.
        setNodeProvider(Object.class,graph, ObjectKeys.NODE_KEY_FUNCTION_KEY,getNodeKeyFunction());
        setEdgeValue(Double.class,graph, Flags.EDGE_WEIGHT_KEY,edgeWeight);
        // Bend edges are flagged under EdgeBundlingStage.selectedEdgesKey.
        setEdgeFlag(graph, EdgeBundlingStage.selectedEdgesKey,bendEdges);
        setEdgeValue(FlagSet.class,graph,Config.EDGE_FLAG_KEY, edgeDirections);
        setNodeValue(OrthogonalSettings.class,graph, Flags.NODE_DIRECTION_KEY,nodeDirection);
        // Runs after all of this configurator's own values are written, so the nested
        // configurator's writes come last.
        if (nestedConfigurator != null) {
            nestedConfigurator.apply(graph);
        }
    }
}
