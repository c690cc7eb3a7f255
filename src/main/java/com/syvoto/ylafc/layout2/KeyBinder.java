package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.CompoundAction;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.graph.Scope;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Binds data keys on the graph's scope before the layout runs. Bindings are applied in the order they were added.
 */
public class KeyBinder extends AbstractLayouter
{
	/**
	 * A deferred action, run against the graph's scope at layout time, so keys can be registered
	 * before any graph exists.
	 */
	private interface Binding
	{

		void apply(Scope scope);
	}

	/**
	 * Applied in insertion order on every doLayout call; the shown code only appends to this list.
	 */
	private final ArrayList<Binding> bindings = new ArrayList<>();
	/**
	 * Collects whatever each scope bind call returns; the same instance serves every doLayout
	 * call.
	 */
	private final CompoundAction session = new CompoundAction();

	/**
	 * Creates a new instance.
	 */
	public KeyBinder()
	{
		// The cast selects the context constructor; a null context is allowed.
		this((LayoutContext)null);
	}

	/**
	 * Creates a new instance.
	 * @param context The associated layout context.
	 */
	public KeyBinder(@Nullable LayoutContext context)
	{
		super(context);
	}

	@Override
        protected void doLayout(@Nonnull Graph graph)
	{
		// Each binding is evaluated here, not when added, so it runs after all earlier bindings in
		// the list.
		for (Binding binding : bindings)
		{
			binding.apply(graph.getScope());
		}
		// Listeners are notified with every binding applied; session.run() runs only afterwards.
		notifyListener(graph);
		session.run();
	}

	/**
	 * Adds a data bind action.
	 */
	public final <T> void bind(Class<T> type, @Nonnull NamedKey<T> key)
	{
		// A null key fails when it is registered rather than during layout; type is not checked.
		checkKey(key, "key", null);
		bindings.add((scope) -> session.addAll(scope.bind(type, key)));
	}

	/**
	 * Adds a data bind action.
	 */
	public final <T> void bind(Class<T> type, @Nonnull DefaultValueProperty<T> key)
	{
		checkKey(key, "key", null);
		bindings.add((scope) -> session.addAll(scope.bind(type, key)));
	}

	/**
	 * Adds a data bind action.
	 */
	public final <T> void bind(Class<T> type, @Nonnull OptionalProperty<T> key)
	{
		checkKey(key, "key", null);
		bindings.add((scope) -> session.addAll(scope.bind(type, key)));
	}

	/**
	 * Adds a data bind action.
	 */
	public final <T> void bindLabel(Class<T> type, @Nonnull NamedKey<T> key)
	{
		checkKey(key, "key", null);
		bindings.add((scope) -> session.addAll(scope.bind(type, key)));
	}

	/**
	 * Adds a lookup bind action.
	 */
	public final <T> void bind(Class<T> type, @Nonnull NamedKey<T> key, @Nullable ValueMap2<Node, T> mapper)
	{
		// The key type decides the element kind: NamedKey is bound for nodes,
		// DefaultValueProperty for edges, OptionalProperty for node labels and NamedKey for
		// labels. A null mapper is passed on unchanged.
		checkKey(key, "key", null);
		bindings.add((scope) -> session.addAll(scope.bindNodeLookup(type, key, mapper)));
	}

	/**
	 * Adds a lookup bind action.
	 */
	public final <T> void bind(Class<T> type, @Nonnull DefaultValueProperty<T> key, @Nullable ValueMap2<Edge, T> mapper)
	{
		checkKey(key, "key", null);
		bindings.add((scope) -> session.addAll(scope.bindEdgeLookup(type, key, mapper)));
	}

	/**
	 * Adds a lookup bind action.
	 */
	public final <T> void bind(Class<T> type, @Nonnull OptionalProperty<T> key, @Nullable ValueMap2<NodeLabel, T> mapper)
	{
		checkKey(key, "key", null);
		bindings.add((scope) -> session.addAll(scope.bindNodeLabelLookup(type, key, mapper)));
	}

	/**
	 * Adds a lookup bind action.
	 */
	public final <T> void bindLabel(Class<T> type, @Nonnull NamedKey<T> key, @Nullable ValueMap2<Label, T> mapper)
	{
		checkKey(key, "key", null);
		bindings.add((scope) -> session.addAll(scope.bindLabelLookup(type, key, mapper)));
	}

	/**
	 * Adds a bind action that provides the values of the source key for the target key.
	 */
	public final <T> void bindTransfer(Class<T> type, @Nonnull NamedKey<T> sourceKey, @Nonnull NamedKey<T> targetKey)
	{
		checkKey(sourceKey, "sourceKey", null);
		checkKey(targetKey, "targetKey", null);
		// The source lookup is read when the binding is applied, after earlier bindings in this
		// run.
		bindings.add((scope) -> session.addAll(scope.bindNodeLookup(type, targetKey, scope.lookup(sourceKey))));
	}

	/**
	 * Adds a bind action that provides the values of the source key for the target key.
	 */
	public final <T> void bindTransfer(Class<T> type, @Nonnull DefaultValueProperty<T> sourceKey, @Nonnull DefaultValueProperty<T> targetKey)
	{
		checkKey(sourceKey, "sourceKey", null);
		checkKey(targetKey, "targetKey", null);
		bindings.add((scope) -> session.addAll(scope.bindEdgeLookup(type, targetKey, scope.lookup(sourceKey))));
	}

	/**
	 * Adds a bind action that provides the values of the source key for the target key.
	 */
	public final <T> void bindTransfer(Class<T> type, @Nonnull OptionalProperty<T> sourceKey, @Nonnull OptionalProperty<T> targetKey)
	{
		checkKey(sourceKey, "sourceKey", null);
		checkKey(targetKey, "targetKey", null);
		bindings.add((scope) -> session.addAll(scope.bindNodeLabelLookup(type, targetKey, scope.lookup(sourceKey))));
	}

	/**
	 * Adds a bind action that provides the values of the source key for the target key.
	 */
	public final <T> void bindLabelTransfer(Class<T> type, @Nonnull NamedKey<T> sourceKey, @Nonnull NamedKey<T> targetKey)
	{
		checkKey(sourceKey, "sourceKey", null);
		checkKey(targetKey, "targetKey", null);
		bindings.add((scope) -> session.addAll(scope.bindLabelLookup(type, targetKey, scope.lookup(sourceKey))));
	}

	/**
	 * Adds a scope bind action.
	 */
	public final void bindScope(@Nonnull ValueMapping<Node, Edge, NodeLabel, Label> mapping)
	{
		bindings.add((scope) -> session.addAll(scope.bind(mapping)));
	}
	/**
	 * Throws through ArgumentExceptions with the given parameter name; all shown callers pass a
	 * null message.
	 */
	private static void checkKey(Object value, String parameterName, String message)
	{
		if (value == null)
		{
			throw ArgumentExceptions.invalidArgument(parameterName, message);
		}
	}
}
