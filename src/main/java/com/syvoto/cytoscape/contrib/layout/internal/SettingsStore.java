/*
 * Keeps this bundle's settings properties and usage statistics in two files in one directory.
 * newInstance loads the properties synchronously, readStatisticsInBackground fills the
 * UsageStatistics on a separate thread, and handleEvent writes both files when Cytoscape shuts
 * down. getProperties returns the same Properties object that gets written out, so callers that
 * change it change what is saved.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.io.Closeable;
import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.cytoscape.application.events.CyShutdownEvent;
import org.cytoscape.application.events.CyShutdownListener;

class SettingsStore implements CyShutdownListener {
  private static final String propsFileName = "yfiles-bundle.properties";
  private static final String statisticsFileName = "yfiles-statistics.xml";

  final File propsFile;
  final Properties properties;
  final UsageStatistics statistics;

  private SettingsStore(File propsFile, UsageStatistics statistics) {
    this.propsFile = propsFile;
    properties = new Properties();
    this.statistics = statistics;
  }

  public void handleEvent(CyShutdownEvent e) {
    File settingsDir = propsFile.getParentFile();
    // The directory is created on demand; if it still is not a directory afterwards, nothing is
    // written.
    if (!settingsDir.isDirectory()) {
      //noinspection ResultOfMethodCallIgnored
      settingsDir.mkdirs();
    }
    if (!settingsDir.isDirectory()) {
      return;
    }
    // The two writes are independent: a failure in one is logged at debug level and does not stop
    // the other.
    writeProperties();
    writeStatistics();
  }

  Properties getProperties() {
    return properties;
  }

  void readStatisticsInBackground() {
    File file = statisticsFile(propsFile.getParentFile());
    if (file.isFile()) {
      // The thread is started and not waited for. When the file is absent, no thread starts and
      // prepare() is not called from here.
      new Thread(new StatisticsReader(statistics, file)).start();
    }
  }

  private void writeStatistics() {
    try {
      Writer writer = ResourceIo.openWriter(statisticsFile(propsFile.getParentFile()), false);
      try {
        StatisticsXml.write(statistics, writer);
      } finally {
        closeQuietly(writer);
      }
    } catch (Exception ex) {
      Log.debug2("Failed to write " + statisticsFileName + '.', ex);
    }
  }

  private void writeProperties() {
    try {
      Writer settingsWriter = ResourceIo.openWriter(propsFile, false);
      try {
        // With a null comment, store writes only its timestamp line followed by the entries.
        getProperties().store(settingsWriter, null);
      } finally {
        closeQuietly(settingsWriter);
      }
    } catch (Exception e) {
      Log.debug2("Failed to write " + propsFileName + '.', e);
    }
  }

  private boolean readProperties() {
    if (propsFile.isFile()) {
      try {
        Reader reader = ResourceIo.openReader(propsFile);
        try {
          getProperties().load(reader);
          // Returns true only when load finished. A failed read returns false, although entries
          // loaded before the failure stay.
          return true;
        } finally {
          closeQuietly(reader);
        }
      } catch (Exception e) {
        Log.debug2("Failed to read " + propsFileName + '.', e);
      }
    }
    return false;
  }

  static SettingsStore newInstance(File settingsDir, Properties appProps,
      UsageStatistics statistics) {
    File file = new File(settingsDir, propsFileName);
    SettingsStore store = new SettingsStore(file, statistics);

    // If the settings file could not be read, the acceptance flag is moved over
    // from the Cytoscape properties.
    if (!store.readProperties() && appProps.containsKey("layout.yfiles.sla.accepted")) {
      store.getProperties().put("layout.yfiles.sla.accepted",
          appProps.remove("layout.yfiles.sla.accepted"));
    }
    return store;
  }

  private static void closeQuietly(Closeable stream) {
    ResourceIo.closeQuietly(stream);
  }

  private static File statisticsFile(File settingsDir) {
    return new File(settingsDir, statisticsFileName);
  }

  private static final class StatisticsReader implements Runnable {
    final UsageStatistics statistics;
    final File file;

    StatisticsReader(UsageStatistics statistics, File file) {
      this.statistics = statistics;
      this.file = file;
    }

    /**
     * prepare() runs only after a successful read, and any failure, including one in prepare, is
     * logged at debug level.
     */
    public void run() {
      try {
        Reader reader = ResourceIo.openReader(file);
        try {
          StatisticsXml.read(statistics, reader);
        } finally {
          closeQuietly(reader);
        }
        statistics.prepare();
      } catch (Exception ex) {
        Log.debug2("Failed to read " + statisticsFileName + '.', ex);
      }
    }
  }
}
