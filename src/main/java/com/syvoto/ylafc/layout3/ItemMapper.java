/*
 * Maps items to GraphRef values through ItemMapBase, with EdgeAction as the base value type. Both
 * methods create a fresh ItemMapper over GraphRef, and every GraphRef they make is bound to it.
 * mapItems returns the map built by createMap. withConsumer passes each reference it creates, with
 * its item, to the consumer and returns the new mapper itself.
 */
package com.syvoto.ylafc.layout3;

import java.util.function.BiConsumer;

import com.syvoto.ylafc.layout.ItemMapBase;
import com.syvoto.ylafc.util.ValueMap2;

final class ItemMapper<TItem> extends ItemMapBase<TItem, EdgeAction> {
  public ItemMapper() {
    super(EdgeAction.class);
  }

  public final ValueMap2<TItem, GraphRef> mapItems(Iterable<TItem> items) {
    // The result mapper exists before the factory lambda runs, so every GraphRef created shares
    // it.
    ItemMapper<GraphRef> result = new ItemMapper<>();
    return super.createMap(
        GraphRef.class,
        items,
        () -> new GraphRef(result),
        result);
  }

  final ItemMapper<GraphRef> withConsumer(BiConsumer<TItem, GraphRef> consumer) {
    ItemMapper<GraphRef> result = new ItemMapper<>();
    super.populate(
        result,
        n -> {
          GraphRef r = new GraphRef(result);
          consumer.accept(n, r);
          return r;
        }
    );
    return result;
  }
}
