package com.syvoto.cytoscape.contrib.layout.internal;

import java.io.BufferedReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * Application settings for the end user license agreement.
 */
class LicenseSettings implements ServiceLocator {

  static final String DEFAULT_VERSION = "0.0.0";

  static final String ACCEPTED_PROPERTY = "layout.yfiles.sla.accepted";

  private final ServiceLocator parent;
  private final Properties properties;
  private final PropertyLookup messages;

  private boolean accepted;
  private String licenseText;

  LicenseSettings(final ServiceLocator parent, final Properties properties) {
    this.parent = parent;
    this.properties = properties;
    // Fetched once here, so the parent must already provide a PropertyLookup when this object is
    // built.
    this.messages = parent.getService(PropertyLookup.class);
    this.accepted = readFlag(properties, ACCEPTED_PROPERTY);
  }

  @Override
  public <T> T getService(final Class<T> type) {
    return parent.getService(type);
  }

  String getVersionText() {
    return parent.getService(HelpLink.class).name;
  }

  String getCopyrightText() {
    return parent.getService(HelpLink.class).campaignId;
  }

  synchronized boolean isAccepted() {
    return accepted;
  }

  /**
   * Updates the field and the Properties together under the lock; only the in-memory Properties
   * are changed here.
   */
  synchronized void setAccepted(final boolean accepted) {
    this.accepted = accepted;
    writeFlag(properties, ACCEPTED_PROPERTY, accepted);
  }

  /**
   * The text is loaded on first use and cached. An empty or partial text from a failed read is
   * cached too and not retried.
   */
  synchronized String getLicenseText() {
    if (licenseText == null) {
      licenseText = readLicense(messages.owner);
    }
    return licenseText;
  }

  String translate(final String key) {
    return messages.getProperty(key);
  }

  static String formatMessage(final String message, final Object[] arguments) {
    return new MessageFormat(message).format(arguments);
  }

  /**
   * Reads /license.html through the owner class, appending '\n' after each line. A missing
   * resource or a read error is logged at debug level and yields whatever was read so far.
   */
  private static String readLicense(final Class<?> owner) {
    final StringBuilder sb = new StringBuilder();
    final URL url = owner.getResource("/license.html");
    try {
      if (url == null) {
        Log.debug3("Failed to resolve /license.html.");
      } else {
        final BufferedReader r = new BufferedReader(ResourceIo.openUrlReader(url));
        try {
          String line = r.readLine();
          while (line != null) {
            sb.append(line);
            sb.append('\n');
            if (CyActivator.guard != 0) break;
            line = r.readLine();
          }
        } finally {
          ResourceIo.closeQuietly(r);
        }
      }
    } catch (final Exception ex) {
      Log.debug2("Failed to read /license.html.", ex);
    }
    return sb.toString();
  }

  private static boolean readFlag(final Properties properties, final String key) {
    final String value = properties.getProperty(key);
    // An absent key means false; "true" in any letter case means true, and every other value means
    // false.
    return value == null ? false : "true".equalsIgnoreCase(value);
  }

  private static void writeFlag(final Properties properties, final String key, final boolean flag) {
    properties.setProperty(key, flag ? "true" : "false");
  }
}
