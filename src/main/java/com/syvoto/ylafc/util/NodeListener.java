package com.syvoto.ylafc.util;

/**
 * Interface that provides possibility to be notified about the attach or detach events.
 */
interface NodeListener {
  /**
   * Occurs when the node is attached to the {@code sender}
   */
  void onAttach(TypedListener<CollectionChangeEvent> sender);

  /**
   * Occurs when the node is detached from the {@code sender}
   */
  void onDetach(TypedListener<CollectionChangeEvent> sender);
}
