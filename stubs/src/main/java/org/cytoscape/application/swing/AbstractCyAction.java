// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.application.swing;

import javax.swing.AbstractAction;

/** Base of menu actions: holds the title and the preferred menu. */
public abstract class AbstractCyAction extends AbstractAction implements CyAction {
  private String preferredMenu;

  protected AbstractCyAction(String name) {
    super(name);
  }

  @Override
  public String getName() {
    return (String) getValue(NAME);
  }

  @Override
  public String getPreferredMenu() {
    return preferredMenu;
  }

  public void setPreferredMenu(String preferredMenu) {
    this.preferredMenu = preferredMenu;
  }
}
