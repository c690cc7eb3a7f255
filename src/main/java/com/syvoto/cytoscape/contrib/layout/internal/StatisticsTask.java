/*
 * Builds a usage-statistics report and shows it in a dialog. run acts only when the statistics say
 * a flush is due. It formats the report from committed and pending counters, commits the pending
 * ones, and hands the text to the Swing event thread. The dialog carries a combo box whose
 * selection is written back to the statistics as the report frequency.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.awt.EventQueue;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.cytoscape.work.AbstractTask;
import org.cytoscape.work.TaskMonitor;

/**
 * Task that displays the usage statistics.
 */
class StatisticsTask extends AbstractTask {

  static final String TITLE = "yFiles Layout Statistics";

  private final ServiceLocator context;

  StatisticsTask(final ServiceLocator context) {
    this.context = context;
  }

  public void run(final TaskMonitor monitor) throws Exception {
    final UsageStatistics statistics = context.getService(UsageStatistics.class);
    if (statistics.isFlushDue()) {
      // The report is built before commitPending because it shows the pending counters separately
      // from the committed ones.
      final String result = buildStatistics(statistics);
      statistics.commitPending();
      // Swing dialogs must be created on the event dispatch thread, not on the task thread.
      EventQueue.invokeLater(new ShowStatisticsRunnable(context, result));
    }
  }

  private String buildStatistics(final UsageStatistics statistics) {
    // A display name of the form "yFiles <name>" is shortened to <name>; matches() needs the whole
    // string to fit, so other names are kept whole.
    final Pattern algorithmPattern = Pattern.compile("yFiles\\s+(\\S.*)");
    final HashMap<String, String> algorithmNames = new HashMap<String, String>();
    for (final LayoutKind kind : LayoutKind.values()) {
      final String displayName = stripPrefix(algorithmPattern, kind.getDisplayName());
      algorithmNames.put(kind.getAlgorithmId(), displayName);
    }
    // Distinct algorithm names across committed and pending counters; their count goes into the
    // summary.
    final HashSet<String> algorithms = new HashSet<String>();
    int totalRunCount = 0;
    long totalNodesCount = 0;
    long totalExceptionCount = 0;
    long totalElapsedMillis = 0;
    for (final UsageStatistics.Counter counter : statistics.getCommitted()) {
      totalRunCount += counter.count;
      totalNodesCount += counter.total;
      totalExceptionCount += counter.failures;
      totalElapsedMillis += counter.elapsedMillis;
      algorithms.add(counter.name);
    }
    int pendingRunCount = 0;
    long pendingNodesCount = 0;
    long pendingExceptionCount = 0;
    long pendingElapsedMillis = 0;
    final ArrayList<UsageStatistics.Counter> counters = new ArrayList<UsageStatistics.Counter>();
    for (final UsageStatistics.Counter counter : statistics.getPending()) {
      counters.add(counter);
      pendingRunCount += counter.count;
      pendingNodesCount += counter.total;
      pendingExceptionCount += counter.failures;
      pendingElapsedMillis += counter.elapsedMillis;
      algorithms.add(counter.name);
    }
    // Sorted by descending run count, then by name, so index 0 is the most used algorithm among
    // the pending counters.
    Collections.sort(counters, new StatisticsRowComparator());
    final HelpLink helpLink = context.getService(HelpLink.class);
    final PropertyLookup lookup = context.getService(PropertyLookup.class);
    final long pendingAverageNodesCount = pendingNodesCount / pendingRunCount;
    final long pendingAverageExceptionCount = pendingExceptionCount / pendingRunCount;
    final long pendingAverageElapsedMillis = pendingElapsedMillis / pendingRunCount;
    // tmf is the leader's margin over the runner-up. bias needs a margin above 1 that is at least
    // 5% of pending runs: counts 10 and 7 out of 40 give 3/40 = 0.075, so the intro names the
    // leader.
    final int tmf = counters.size() > 1 ? counters.get(0).count - counters.get(1).count : 0;
    final boolean bias = tmf > 1 && (double)tmf / pendingRunCount >= 0.05;
    final Format graphIntroFormat =
        FormatUtil.createDurationMessageFormat(lookup.getProperty("plugin.statistics.graph.intro"));
    final Format graphRowFormat =
        FormatUtil.createDurationMessageFormat(lookup.getProperty("plugin.statistics.graph.table.row"));
    final Format algorithmIntroFormat =
        FormatUtil.createDurationMessageFormat(lookup.getProperty("plugin.statistics.algorithm.intro"));
    final Format algorithmRowFormat =
        FormatUtil.createDurationMessageFormat(lookup.getProperty("plugin.statistics.algorithm.table.row"));
    final Format summaryFormat =
        FormatUtil.createDurationMessageFormat(lookup.getProperty("plugin.statistics.summary"));
    final Format referrerFormat =
        FormatUtil.createDurationMessageFormat(lookup.getProperty("plugin.statistics.referrer"));
    final Format reportFormat =
        FormatUtil.createDurationMessageFormat(lookup.getProperty("plugin.statistics.report"));
    final StringBuffer buffer = new StringBuffer();
    // Report slots: 0 title, 1 graph intro, 2 total and average rows, 3 algorithm intro or
    // separator, 4 one row per algorithm, 5 summary, 6 referrer. The shared buffer is reset before
    // each section.
    final String[] args = {"", "", "", "", "", "", ""};
    args[0] = TITLE;
    buffer.setLength(0);
    formatInto(buffer, graphIntroFormat, boxInt(pendingRunCount), statistics.getLastUpdate());
    args[1] = buffer.toString();
    buffer.setLength(0);
    formatInto(buffer, graphRowFormat, boxLong(pendingNodesCount), boxLong(pendingExceptionCount), boxLong(pendingElapsedMillis), "in total");
    // With a single run the average equals the total, so the average row is added only for more
    // runs.
    if (pendingRunCount > 1) {
      formatInto(buffer, graphRowFormat, boxLong(pendingAverageNodesCount), boxLong(pendingAverageExceptionCount), boxLong(pendingAverageElapsedMillis), "on average");
    }
    args[2] = buffer.toString();
    buffer.setLength(0);
    if (bias) {
      formatInto(buffer, algorithmIntroFormat, algorithmNames.get(counters.get(0).name));
      buffer.append(CyActivator.guard != 0?(lookup.getProperty("plugin.statistics.separator")):"");
    } else {
      buffer.append(lookup.getProperty("plugin.statistics.separator"));
    }
    args[3] = buffer.toString();
    buffer.setLength(0);
    for (final UsageStatistics.Counter counter : counters) {
      formatInto(buffer, algorithmRowFormat,
          algorithmNames.get(counter.name), boxInt(counter.count), boxLong(counter.total), boxLong(counter.failures), boxLong(counter.elapsedMillis));
      if (CyActivator.guard != 0)
          break;
    }
    args[4] = buffer.toString();
    buffer.setLength(0);
    // The combined summary is written only when committed runs exist; otherwise slot 5 stays
    // empty.
    if (totalRunCount > 0) {
      formatInto(buffer, summaryFormat,
          boxInt(algorithms.size()), boxInt(totalRunCount + pendingRunCount), boxLong(totalNodesCount + pendingNodesCount), boxLong(totalExceptionCount + pendingExceptionCount), boxLong(totalElapsedMillis + pendingElapsedMillis));
    }
    args[5] = buffer.toString();
    buffer.setLength(0);
    args[6] = formatInto(buffer, referrerFormat, helpLink.name, helpLink.campaignId).toString();
    buffer.setLength(0);
    formatInto(buffer, reportFormat, args);
    return buffer.toString();
  }

  private static String stripPrefix(final Pattern pattern, final String str) {
    final Matcher matcher = pattern.matcher(str);
    return matcher.matches() ? matcher.group(1) : str;
  }

  /**
   * Explicit boxing for the Object varargs passed to the formats.
   */
  private static Long boxLong(long v) {
    return v;
  }

  private static Integer boxInt(int v) {
    return v;
  }

  private static StringBuffer formatInto(final StringBuffer target, final Format format, final Object... args) {
    return FormatUtil.formatInto(target, format, args);
  }

  /**
   * Sorts by count descending, then by name ascending. For example, (A,5), (C,8), (B,5) sorts to
   * C, A, B.
   */
  private static final class StatisticsRowComparator implements Comparator<UsageStatistics.Counter> {
    @Override
    public int compare(final UsageStatistics.Counter c1, final UsageStatistics.Counter c2) {
      final int a = c1.count;
      final int b = c2.count;
      if (a < b) {
        return 1;
      } else if (a > b) {
        return -1;
      } else {
        return c1.name.compareTo(c2.name);
      }
    }
  }

  private static final class StatisticsSelectionListener implements ListDataListener {

    final UsageStatistics statistics;

    StatisticsSelectionListener(final UsageStatistics statistics) {
      this.statistics = statistics;
    }

    @Override
    public void intervalAdded(final ListDataEvent event) {}
    @Override
    public void intervalRemoved(final ListDataEvent event) {}
    @Override
    public void contentsChanged(final ListDataEvent event) {
      // DefaultComboBoxModel reports a selection change as contentsChanged with both indices -1.
      // Only that case writes the chosen frequency back.
      if (event.getIndex0() < 0 && event.getIndex1() < 0) {
        final StatisticsComboModel m = (StatisticsComboModel)event.getSource();
        final UsageStatistics.Frequency f = (UsageStatistics.Frequency)m.getSelectedItem();
        statistics.setFrequency(f);
      }
    }
  }

  private static class StatisticsComboModel extends DefaultComboBoxModel<Object> implements DialogHelper.LabelledComboModel {
    private StatisticsComboModel(final Object[] items) {
      super(items);
    }

    @Override
    public void setSelectedItem(final Object anObject) {
      super.setSelectedItem(anObject);
    }

    @Override
    public String getLabel() {
      return "Show Statistics";
    }

    @Override
    public String getItemText(Object item) {
      return item == null ? null : item.toString();
    }

    static StatisticsComboModel createModel(final UsageStatistics statistics) {
      final UsageStatistics.Frequency[] items = UsageStatistics.Frequency.values();
      final StatisticsComboModel model = new StatisticsComboModel(items);
      // The selection is set before the listener is attached, so building the model does not write
      // the current frequency back.
      model.setSelectedItem(statistics.getFrequency());
      model.addListDataListener(new StatisticsSelectionListener(statistics));
      return model;
    }
  }

  private static final class ShowStatisticsRunnable implements Runnable {

    final ServiceLocator context;
    final String text;

    ShowStatisticsRunnable(final ServiceLocator context, final String text) {
      this.context = context;
      this.text = text;
    }

    @Override
    public void run() {
      // Runs on the event thread and fetches the statistics again to build the combo model for the
      // dialog.
      final UsageStatistics statistics = context.getService(UsageStatistics.class);
      DialogHelper.showSelectionDialog(context, TITLE, text, StatisticsComboModel.createModel(statistics));
    }
  }
}
