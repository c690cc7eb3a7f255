/*
 * Provides date and message formatting helpers. Dates use the fixed yyyy-MM-dd pattern with a new
 * SimpleDateFormat on each call, so no formatter instance is shared between threads.
 * createDurationMessageFormat turns a pattern with "{n,duration}" elements into a plain
 * MessageFormat whose matching elements are rendered by the nested DurationFormat, which writes a
 * millisecond count from weeks down to milliseconds. formatInto then fills such a format from an
 * argument list.
 */
package com.syvoto.cytoscape.contrib.layout.internal;

import java.text.FieldPosition;
import java.text.Format;
import java.text.MessageFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FormatUtil {
  private static final String datePattern = "yyyy-MM-dd";

  private FormatUtil() {
  }

  static Date parseDate(String source) {
    // Doesn't throw on invalid input but returns null.
    SimpleDateFormat df = new SimpleDateFormat(datePattern);
    ParsePosition pos = new ParsePosition(0);
    // Parsing stops at the end of the date, so text after a valid date is ignored.
    return df.parse(source, pos);
  }

  static String formatDate(Date date) {
    SimpleDateFormat df = new SimpleDateFormat(datePattern);
    return df.format(date);
  }

  static StringBuffer formatInto(StringBuffer sbuf, Format fmt, Object... msgArgs) {
    // The varargs arrive as an Object[], which MessageFormat takes as its argument array; the
    // output is appended to sbuf, and sbuf is returned.
    return fmt.format(msgArgs, sbuf, new FieldPosition(0));
  }

  /**
   * Replaces each "{n,duration}" with "{n}" and later installs a DurationFormat at that element's
   * position. For example, "took {0,duration} at {1}" becomes "took {0} at {1}" with a
   * DurationFormat on element 0. setFormat counts elements in order of appearance, not by argument
   * number, hence elementIndex.
   */
  static Format createDurationMessageFormat(String pattern) {
    StringBuffer patternInBuilder = new StringBuffer();
    final String durPatCode = "duration";
    Pattern durationStartPattern = Pattern.compile("\\{(\\d+)," + durPatCode + "\\}");

    // Matches any argument element, typed or not, up to its first closing brace. Every match is
    // counted, so elementIndex follows MessageFormat's element order.
    Pattern argumentPattern = Pattern.compile("\\{\\d+.*?\\}");
    Matcher argumentMatcher = argumentPattern.matcher(pattern);
    argumentMatcher.reset();

    // The array doubles in size when more than four duration elements occur.
    int[] durationNumbers = new int[4];
    int elementIndex = -1;
    int current = 0;
    while (argumentMatcher.find()) {
      ++elementIndex;
      String placeholder = pattern.substring(argumentMatcher.start(), argumentMatcher.end());
      Matcher dsm = durationStartPattern.matcher(placeholder);
      if (dsm.matches()) {
        // '{n,duration}' becomes '{n}'; the index of this format element is remembered
        String typeCode = dsm.group(1);
        String replacement = '{' + typeCode + '}';
        argumentMatcher.appendReplacement(patternInBuilder, replacement);
        if (durationNumbers.length - 1 < current) {
          int[] tmp = new int[durationNumbers.length * 2];
          System.arraycopy(durationNumbers, 0, tmp, 0, durationNumbers.length);
          durationNumbers = tmp;
        }
        durationNumbers[current++] = elementIndex;
      } else {
        // Other elements are copied unchanged, and quoteReplacement keeps any '$' or '\' in them
        // literal.
        argumentMatcher.appendReplacement(patternInBuilder, Matcher.quoteReplacement(placeholder));
      }
    }
    // elementIndex stays -1 when no placeholder matched; then the pattern is copied unchanged.
    if (elementIndex > -1) {
      argumentMatcher.appendTail(patternInBuilder);
    } else {
      patternInBuilder.append(pattern);
    }
    MessageFormat answer = new MessageFormat(patternInBuilder.toString());
    if (current > 0) {
      for (int i = 0; i < current; i++) {
        answer.setFormat(durationNumbers[i], new DurationFormat());
      }
    }
    return answer;
  }

  /**
   * Formats a Number of milliseconds, and zero or negative values print as "0ms". A non-number
   * raises IllegalArgumentException, and parsing is unsupported.
   */
  private static final class DurationFormat extends Format {

    private final static DurationUnit[] UNITS = createUnits();
    private final boolean skipZeros;

    DurationFormat() {
      this(false);
    }

    DurationFormat(boolean skipZeros) {
      this.skipZeros = skipZeros;
    }

    /**
     * Peels off units starting from the smallest: each step keeps rest % amount and divides rest
     * by amount, stopping once the next unit's amount exceeds what is left; that remainder becomes
     * the topmost part. For 3723004: 4ms, rest 3723; 3s, rest 62; 2m, rest 1; 1 < 24 stops, adding
     * 1h. Parts print largest first as "1h 2m 3s 4ms". With 1000 the result is "1s 0ms" unless
     * skipZeros drops the zero part.
     */
    private StringBuffer appendDuration(long durationMillis, StringBuffer sbuf) {
      if (durationMillis < 1) {
        sbuf.append(0).append(UNITS[0].label);
        return sbuf;
      }
      List<DurationUnit> durs = new ArrayList<DurationUnit>();
      int i = 0;
      int end = UNITS.length;
      long rest = durationMillis;
      while (true) {
        DurationUnit unit = UNITS[i];
        // collect durations
        long duration = rest % unit.amount;
        DurationUnit part = new DurationUnit(duration, unit.label);
        durs.add(part);
        rest /= unit.amount;

        // check if there is need to collect more durations
        boolean isBreakTime;
        if (++i < end) {
          DurationUnit nextUnit = UNITS[i];
          // The last unit's Long.MAX_VALUE makes this true for any rest, so whole weeks are never
          // divided further and end up as the trailing rest labelled "w".
          isBreakTime = nextUnit.amount > rest;
        } else {
          isBreakTime = true;
        }
        if (isBreakTime) {
          break; // the end.
        }
      }

      if (rest > 0) {
        durs.add(new DurationUnit(rest, UNITS[i].label));
      }

      String delim = "";
      for (int j = durs.size(); j-- > 0;) {
        DurationUnit dur = durs.get(j);
        if (skipZeros && dur.amount < 1) {
          // skip
        } else {
          sbuf.append(delim).append(dur.amount).append(dur.label);
          delim = " ";
        }
      }
      return sbuf;
    }

    public StringBuffer format(Object obj, StringBuffer buffer, FieldPosition field) {
      if (!(obj instanceof Number)) {
        throw new IllegalArgumentException("Cannot format given object as a duration.");
      }
      // longValue truncates fractional numbers toward zero.
      return appendDuration(((Number) obj).longValue(), buffer);
    }

    public Object parseObject(String source, ParsePosition pos) {
      throw new UnsupportedOperationException();
    }

    private static DurationUnit[] createUnits() {
      // Each amount is how many of this unit make one of the next: 1000 ms to a second, 60 seconds
      // to a minute, and so on.
      return new DurationUnit[]{
          new DurationUnit(1_000, "ms"),
          new DurationUnit(60, "s"),
          new DurationUnit(60, "m"),
          new DurationUnit(24, "h"),
          new DurationUnit(7, "d"),
          new DurationUnit(Long.MAX_VALUE, "w")
      };
    }

    private static final class DurationUnit {
      final long amount;
      final String label;

      DurationUnit(long amount, String label) {
        this.amount = amount;
        this.label = label;
      }
    }

  }

}
