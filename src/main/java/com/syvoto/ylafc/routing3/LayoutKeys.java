package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.util.Indexable;

/**
 * Keys under which the sequencing step registers its data on the layered graph for the support
 * objects that it calls.
 */
final class LayoutKeys {
  /** The layers of the layered graph; registered only while the channel router prepares its routing. */
  static final NamedKey<Indexable<Layer>> ITEMS = LayoutDataKeys.graphBasedSequenceLayers;

  private LayoutKeys() {
  }
}
