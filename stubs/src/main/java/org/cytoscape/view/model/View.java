// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.model;

import org.cytoscape.model.CyIdentifiable;

/**
 * The view of one network element. It holds a value per visual property; a property never set
 * reads as its default. A locked value wins over the value set.
 */
public interface View<S extends CyIdentifiable> {

  S getModel();

  <T> T getVisualProperty(VisualProperty<T> vp);

  /** Sets the value; null removes it, so that the property reads as its default again. */
  <T> void setVisualProperty(VisualProperty<T> vp, T value);

  /** Whether a value is locked on this view itself. */
  boolean isDirectlyLocked(VisualProperty<?> vp);

  /** Whether the value in effect is a locked one. */
  boolean isValueLocked(VisualProperty<?> vp);

  void clearValueLock(VisualProperty<?> vp);
}
