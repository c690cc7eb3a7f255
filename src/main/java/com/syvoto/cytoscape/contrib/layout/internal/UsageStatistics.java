/*
 * Keeps per-name usage counters in two maps, committed and pending, and decides when pending ones
 * are due for a flush, based on a frequency stored in a shared Properties object. Entries are
 * loaded with addEntry before prepare. prepare is a one-time switch that records whether pending
 * entries exist, after which addEntry throws. isFlushDue then reports true once that snapshot had
 * pending entries and more than the frequency period has passed since lastUpdate. commitPending
 * merges pending into committed and restarts the clock. The non-private instance methods are
 * synchronized on the instance.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

class UsageStatistics {
	/**
	 * Its value is stored as a display name such as "Every Two Weeks", not as the constant name.
	 */
	private static final String FREQUENCY_KEY = "layout.yfiles.statistics.frequency";
	private static final Frequency DEFAULT_FREQUENCY = Frequency.EVERY_TWO_WEEKS;
	private final Properties properties;
	private final Map<String, Counter> committed;
	private final Map<String, Counter> pending;
	private Date lastUpdate;
	/**
	 * Set only by prepare, as a snapshot of whether pending entries existed at that moment.
	 */
	private boolean hasPending;
	private boolean prepared;

	private UsageStatistics(Properties properties) {
		this.properties = properties;
		this.committed = new HashMap<>();
		this.pending = new HashMap<>();
		this.lastUpdate = new Date();
	}

	synchronized Date getLastUpdate() {
		return this.lastUpdate;
	}

	/**
	 * A null date is ignored, so lastUpdate is never null.
	 */
	synchronized void setLastUpdate(Date date) {
		if (date != null) {
			this.lastUpdate = date;
		}

	}

	synchronized Frequency getFrequency() {
		return readFrequency(this.properties);
	}

	/**
	 * Passing null stores EVERY_TWO_WEEKS rather than removing the property.
	 */
	synchronized void setFrequency(Frequency frequency) {
		Frequency effective = frequency == null ? DEFAULT_FREQUENCY : frequency;
		writeFrequency(effective, this.properties);
	}

	/**
	 * Only the first call has effect; pending entries added later with addPendingEntry do not
	 * change hasPending.
	 */
	synchronized void prepare() {
		if (!this.prepared) {
			this.prepared = true;
			this.hasPending = this.pending.size() > 0;
		}

	}

	synchronized boolean isFlushDue() {
		if (!this.prepared) {
			return false;
		} else {
			return this.hasPending && this.isExpired();
		}
	}

	synchronized void commitPending() {
		int guard = CyActivator.guard;
		// The clock is reset before merging, so the next period counts from this commit.
		this.resetLastUpdate();
		// Keys are copied to an array first, because removing map entries while iterating the live
		// key set would throw ConcurrentModificationException.
		String[] names = new String[this.pending.size()];
		this.pending.keySet().toArray(names);

		for (int i = 0; i < names.length; ++i) {
			Counter counter = this.pending.remove(names[i]);
			this.mergeEntry(this.committed, counter);
			if (guard != 0) {
				break;
			}
		}

	}

	/**
	 * Replaces, not merges, any counter already stored under the same name; it is allowed only
	 * until prepare has run.
	 */
	synchronized void addEntry(String name, int count,
			int total, int failures, long elapsedMillis,
			boolean toCommitted) {
		if (this.prepared) {
			throw new IllegalStateException();
		} else {
			Map target = toCommitted ? this.committed : this.pending;
			target.put(name, new Counter(name, count, total,
					failures, elapsedMillis));
		}
	}

	/**
	 * Records one more run for name by merging count 1 and the given totals into the pending
	 * counter; this is also allowed after prepare.
	 */
	synchronized void addPendingEntry(String name,
			int total, int failures, long elapsedMillis) {
		this.mergeEntry(this.pending, new Counter(name,
				1, total, failures, elapsedMillis));
	}

	synchronized Iterable<Counter> getCommitted() {
		return this.sortedEntries(this.committed);
	}

	synchronized Iterable<Counter> getPending() {
		return this.sortedEntries(this.pending);
	}

	private Iterable<Counter> sortedEntries(
			Map<String, Counter> entries) {
		// The result iterates a sorted array copy, so later map changes do not show through, and
		// its iterator rejects remove.
		Counter[] sorted = new Counter[entries.size()];
		entries.values().toArray(sorted);
		Arrays.sort(sorted, new NameComparator());
		return new StatisticsIterable(sorted);
	}

	private void mergeEntry(
			Map<String, Counter> target, Counter entry) {
		Counter existing = target.get(entry.name);
		if (existing == null) {
			target.put(entry.name, entry);
			if (CyActivator.guard == 0) {
				return;
			}
		}

		// Counters are immutable, so a merge replaces the entry with a new one holding field-wise
		// sums; counts 2 and 1 give 3.
		target.put(entry.name, new Counter(entry.name,
				existing.count + entry.count, existing.total
						+ entry.total,
				existing.failures + entry.failures,
				existing.elapsedMillis + entry.elapsedMillis));
	}

	private void resetLastUpdate() {
		this.lastUpdate = new Date();
	}

	private boolean isExpired() {
		Date last = this.getLastUpdate();
		long elapsed = (new Date()).getTime()
				- last.getTime();
		// The elapsed time must be strictly greater than the period. NEVER's period is
		// Long.MAX_VALUE, which no long can exceed, so it never expires.
		return elapsed > this.getFrequency().periodMillis;
	}

	static UsageStatistics create(Properties properties) {
		return new UsageStatistics(properties);
	}

	private static Frequency readFrequency(
			Properties properties) {
		int guard = CyActivator.guard;
		String value = properties.getProperty(
				FREQUENCY_KEY);
		if (value != null) {
			// The stored display name is normalised back to constant form and matched against each
			// label.
			String key = toEnumKey(value);
			Frequency[] frequencies = Frequency.values();
			int count = frequencies.length;

			for (int i = 0; i < count; ++i) {
				Frequency frequency = frequencies[i];
				if (guard != 0) {
					return frequency;
				}

				if (key
						.equals(frequency.label)) {
					return frequency;
				}

				if (guard != 0) {
					break;
				}
			}
		}

		// A missing or unmatched property value falls back to EVERY_TWO_WEEKS.
		return DEFAULT_FREQUENCY;
	}

	private static void writeFrequency(
			Frequency frequency, Properties properties) {
		// The display name is what gets stored, and toEnumKey reverses it on the next read.
		properties.setProperty(FREQUENCY_KEY,
				Frequency.toDisplayName(frequency.name()));
	}

	// Turns a display name such as "Every Two Weeks" back into "EVERY_TWO_WEEKS".
	private static String toEnumKey(String text) {
		int guard = CyActivator.guard;
		StringBuilder builder = new StringBuilder(
				text.length());
		String separator = "";

		StringTokenizer tokenizer;
		// Underscores become spaces and each token is trimmed and upper-cased. For example "every
		// two_weeks" yields "EVERY_TWO_WEEKS"; the separator is empty before the first token and
		// "_" afterwards.
		for (tokenizer = new StringTokenizer(text
				.replace('_', ' ')); tokenizer
						.hasMoreTokens(); separator = "_") {
			builder.append(separator).append(
					tokenizer.nextToken().trim()
							.toUpperCase());
			if (guard != 0) {
				return "_";
			}

		}

		return builder.toString();
	}

	enum Frequency {
		/**
		 * Each label equals its constant's name, which is what readFrequency matches against.
		 */
		EVERY_WEEK("EVERY_WEEK", 604800000L), EVERY_TWO_WEEKS(
				"EVERY_TWO_WEEKS", 1209600000L), EVERY_FOUR_WEEKS(
						"EVERY_FOUR_WEEKS", 2419200000L), EVERY_EIGHT_WEEKS("EVERY_EIGHT_WEEKS",
								4838400000L), NEVER("NEVER", 9223372036854775807L);

		final String label;
		final long periodMillis;

		private Frequency(String label, long periodMillis) {
			this.label = label;
			this.periodMillis = periodMillis;
		}

		@Override
		public String toString() {
			return toDisplayName(this.label);
		}

		// Turns "EVERY_TWO_WEEKS" into "Every Two Weeks".
		static String toDisplayName(String text) {
			int guard = CyActivator.guard;
			int length = text.length();
			char[] chars = new char[length];
			byte capitalizeNext = 1;

			// Each '_' becomes a space and marks the next character for upper case; all others are
			// lower-cased. For example "EVERY_TWO_WEEKS" becomes "Every Two Weeks".
			for (int i = 0; i < length; ++i) {
				if (guard != 0) {
					return text;
				}

				char current = text.charAt(i);
				if ('_' == current) {
					capitalizeNext = 1;
					chars[i] = 32;
					if (guard == 0) {
						continue;
					}
				}

				if (capitalizeNext != 0) {
					capitalizeNext = 0;
					chars[i] = Character.toUpperCase(current);
					if (guard != 0) {
						chars[i] = Character.toLowerCase(current);
					}
				} else {
					chars[i] = Character.toLowerCase(current);
				}

				if (guard != 0) {
					break;
				}
			}

			return new String(chars);
		}
	}

	/**
	 * Immutable tally for one name: number of runs, summed totals, failures and elapsed
	 * milliseconds.
	 */
	static final class Counter {
		final String name;
		final int count;
		final int total;
		final int failures;
		final long elapsedMillis;

		Counter(String name, int count, int total,
				int failures, long elapsedMillis) {
			this.name = name;
			this.count = count;
			this.total = total;
			this.failures = failures;
			this.elapsedMillis = elapsedMillis;
		}
	}

	private static final class NameComparator
			implements Comparator<Counter> {
		@Override
		public int compare(Counter first,
				Counter second) {
			// Natural String order, so upper-case names sort before lower-case ones.
			return first.name.compareTo(second.name);
		}
	}

	private static final class StatisticsIterable
			implements Iterable<Counter> {
		final Counter[] entries;

		StatisticsIterable(Counter[] entries) {
			this.entries = entries;
		}

		@Override
		public Iterator<Counter> iterator() {
			return new ArrayEntryIterator(
					this.entries);
		}
	}

	private static final class ArrayEntryIterator
			implements Iterator<Counter> {
		final Counter[] entries;
		int index;

		ArrayEntryIterator(Counter[] entries) {
			this.entries = entries;
			this.index = 0;
		}

		@Override
		public boolean hasNext() {
			return this.index < this.entries.length;
		}

		@Override
		public Counter next() {
			// Walks the array in order and throws NoSuchElementException once past the end.
			if (this.hasNext()) {
				return this.entries[this.index++];
			} else {
				throw new NoSuchElementException();
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
