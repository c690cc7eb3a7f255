package com.syvoto.ylafc.routing4;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Listener interface for changes of {@link NodeBounds} paths.
 */
interface PathListener {

  /**
   * Called when a path is added.
   *
   * @param path the added path
   */
  void onPathAdded(@Nonnull NodeBounds path);

  /**
   * Called when a path is replaced by one or more new paths.
   *
   * @param oldPath the path being replaced
   * @param newPaths the new paths that replace the old path
   */
  void onPathReplaced(@Nonnull NodeBounds oldPath, @Nonnull List<NodeBounds> newPaths);

  /**
   * Called when a path is removed.
   *
   * @param path the path being removed
   */
  void onPathRemoved(@Nonnull NodeBounds path);

  /**
   * Called when a path is changed.
   *
   * @param path the path that was modified
   */
  void onPathChanged(@Nonnull NodeBounds path);
}
