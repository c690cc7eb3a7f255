package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Asks the user to accept the license agreement, and greets the user once it is accepted.
 */
final class LicenseHandling {

  /**
   * Settings whose acceptance came from the dialog in this session; only these get the note that
   * follows an acceptance, so a later start does not repeat it.
   */
  private static final Map<LicenseSettings, Boolean> acceptedNow =
      Collections.synchronizedMap(new WeakHashMap<LicenseSettings, Boolean>());

  private LicenseHandling() {
  }

  /**
   * Shows the agreement in a modal dialog and keeps the answer in the settings: Accept sets the
   * flag, Decline or closing the dialog clears it.
   */
  static void requestAcceptance(final LicenseSettings settings) {
    final String title = LicenseSettings.formatMessage(settings.translate("plugin.license.title"),
        new Object[] {settings.getVersionText(), settings.getCopyrightText()});
    final String message = LicenseSettings.formatMessage(
        settings.translate("plugin.license.message"),
        new Object[] {settings.getVersionText(), settings.getCopyrightText(),
            settings.getLicenseText()});
    final boolean accepted = DialogHelper.askAccept(settings, title, message);
    settings.setAccepted(accepted);
    if (accepted) {
      acceptedNow.put(settings, Boolean.TRUE);
    }
  }

  /**
   * Runs once the layouts are registered. Right after the user accepted, tells where the layouts
   * are; on a start with an acceptance from an earlier session it does nothing.
   */
  static void handleAccepted(final LicenseSettings settings) {
    if (acceptedNow.remove(settings) != null) {
      final Object[] arguments = {settings.getVersionText(), settings.getCopyrightText()};
      DialogHelper.showInfoDialog(settings,
          LicenseSettings.formatMessage(settings.translate("plugin.license.title"), arguments),
          LicenseSettings.formatMessage(settings.translate("plugin.license.accepted"), arguments));
    }
  }
}
