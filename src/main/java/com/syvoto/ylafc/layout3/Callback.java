/*
 * Defines a single callback that is handed a LayoutEngine to act on.
 */
package com.syvoto.ylafc.layout3;

interface Callback {
  void apply(LayoutEngine le);

}
