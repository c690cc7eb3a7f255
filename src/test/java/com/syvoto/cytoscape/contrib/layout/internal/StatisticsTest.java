package com.syvoto.cytoscape.contrib.layout.internal;

import static com.syvoto.cytoscape.contrib.layout.internal.LayoutKind.CIRCULAR;
import static com.syvoto.cytoscape.contrib.layout.internal.LayoutKind.TREE;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import org.cytoscape.application.events.CyShutdownEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Usage statistics: counted runs, when a report is due, and the file kept across a restart. */
@Timeout(30)
class StatisticsTest {
  private static final long DAY = 24 * 3600 * 1000L;

  @TempDir
  Path dir;

  /** Runs counted, a report committed, more runs, shutdown, restart: all of it comes back. */
  @Test
  void countsAreWrittenAtShutdownAndReadBackAtStart() throws Exception {
    Properties appProps = new Properties();
    UsageStatistics statistics = UsageStatistics.create(appProps);
    statistics.addPendingEntry(TREE.getAlgorithmId(), 10, 0, 100);
    statistics.commitPending(); // as StatisticsTask does once it has built a report
    statistics.addPendingEntry(CIRCULAR.getAlgorithmId(), 12, 0, 30);
    statistics.addPendingEntry(CIRCULAR.getAlgorithmId(), 5, 1, 20);
    statistics.setFrequency(UsageStatistics.Frequency.EVERY_WEEK); // the choice in the report
    Date lastReport = new Date(System.currentTimeMillis() - 30 * DAY);
    statistics.setLastUpdate(lastReport);
    File settingsDir = new File(dir.toFile(), LayoutTaskFactoryTest.appName()); // made at shutdown
    SettingsStore.newInstance(settingsDir, appProps, statistics).handleEvent(new CyShutdownEvent());

    UsageStatistics restarted = UsageStatistics.create(appProps);
    SettingsStore.newInstance(settingsDir, appProps, restarted).readStatisticsInBackground();
    // the reader prepares the statistics when done; with runs pending and 30 days gone, a report
    // is then due
    for (long end = System.currentTimeMillis() + 10000; !restarted.isFlushDue()
        && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
    }
    assertTrue(restarted.isFlushDue(), "statistics not read back, or no report due");
    assertEquals(TREE.getAlgorithmId() + " 1 10 0 100;", text(restarted.getCommitted()));
    assertEquals(CIRCULAR.getAlgorithmId() + " 2 17 1 50;", text(restarted.getPending()));
    assertEquals(UsageStatistics.Frequency.EVERY_WEEK, restarted.getFrequency());
    assertEquals(FormatUtil.formatDate(lastReport), FormatUtil.formatDate(restarted.getLastUpdate()));
  }

  /**
   * A report is due only once the start has read the file, with runs pending at that point, when
   * the chosen period has passed since the last one; committing it starts a new period.
   */
  @Test
  void reportIsDueOnlyAfterTheReadWithPendingRunsAndThePeriodPassed() {
    UsageStatistics statistics = UsageStatistics.create(new Properties());
    statistics.setLastUpdate(new Date(0));
    statistics.addPendingEntry(TREE.getAlgorithmId(), 3, 0, 5);
    assertFalse(statistics.isFlushDue(), "due before the read");
    statistics.prepare();
    assertTrue(statistics.isFlushDue(), "not due with runs pending and the period passed");
    assertThrows(IllegalStateException.class,
        () -> statistics.addEntry(TREE.getAlgorithmId(), 1, 1, 0, 1, true), "loaded after the read");
    statistics.setFrequency(UsageStatistics.Frequency.NEVER);
    assertFalse(statistics.isFlushDue(), "due although the user chose never");
    statistics.setFrequency(UsageStatistics.Frequency.EVERY_WEEK);
    statistics.commitPending();
    assertFalse(statistics.isFlushDue(), "due again right after a report");
    assertEquals("", text(statistics.getPending()));
    assertEquals(TREE.getAlgorithmId() + " 1 3 0 5;", text(statistics.getCommitted()));

    UsageStatistics nothingRead = UsageStatistics.create(new Properties());
    nothingRead.setLastUpdate(new Date(0));
    nothingRead.prepare();
    nothingRead.addPendingEntry(TREE.getAlgorithmId(), 3, 0, 5);
    assertFalse(nothingRead.isFlushDue(), "due for the runs of this session alone");
  }

  @Test
  void readRejectsMalformedStatistics() {
    UsageStatistics statistics = UsageStatistics.create(new Properties());
    assertThrows(IllegalStateException.class, () -> StatisticsXml.read(statistics,
        new StringReader("<statistics><unpublished><published/></unpublished></statistics>")));
    assertThrows(NumberFormatException.class, () -> StatisticsXml.read(statistics, new StringReader(
        "<statistics><published><entry algorithm='a' count='x' nodes='1' edges='0' duration='1'/>"
        + "</published></statistics>")));
    assertThrows(IOException.class, () -> StatisticsXml.read(statistics, new StringReader("no xml")));
  }

  private static String text(Iterable<UsageStatistics.Counter> counters) {
    StringBuilder text = new StringBuilder();
    for (UsageStatistics.Counter c : counters) {
      text.append(c.name).append(' ').append(c.count).append(' ').append(c.total).append(' ')
          .append(c.failures).append(' ').append(c.elapsedMillis).append(';');
    }
    return text.toString();
  }
}
