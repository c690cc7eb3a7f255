package com.syvoto.ylafc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helper.
 */
@Deprecated
@ApiMarker
public class RegexUtils {
  private Pattern pattern;

  /**
   * Create a new regex util with a specific pattern string.
   */
  @ApiMarker
  public RegexUtils(String pattern) {
    // The pattern is compiled once and reused; invalid syntax throws PatternSyntaxException at
    // construction.
    this.pattern = Pattern.compile(pattern);
  }

  /**
   * Return all occurrences of the pattern in a specific input.
   */
  @ApiMarker
  public static List<String> findAll(String input, String pattern) {
    // The static helpers compile the pattern again on every call.
    Pattern cPattern = Pattern.compile(pattern);
    Matcher m = cPattern.matcher(input);
    List<String> ret = new ArrayList<>();
    while (m.find()) {
      // group() is the whole match, and matches never overlap, so "aa" in "aaaa" is found twice.
      ret.add(m.group());
    }
    return ret;
  }

  /**
   * Return a new matcher for a given input and pattern string.
   */
  @ApiMarker
  public static Matcher matcherFor(String input, String pattern) {
    return Pattern.compile(pattern).matcher(input);
  }

  /**
   * Return a new matcher for a given input.
   */
  @ApiMarker
  public Matcher matcher(String input) {
    return pattern.matcher(input);
  }

  /**
   * Split the given input with the given pattern.
   */
  @ApiMarker
  public static String[] splitBy(String input, String pattern) {
    // Pattern.split drops trailing empty strings: "a,b,," split by "," gives [a, b].
    return Pattern.compile(pattern).split(input);
  }

  /**
   * Split the given input with the pattern provided in the constructor.
   */
  public String[] split(String input) {
    return pattern.split(input);
  }

  /**
   * Whether the pattern given in the constructor finds a match within the input.
   */
  @ApiMarker
  public boolean containsMatch(String input) {
    return pattern.matcher(input).find();
  }
}
