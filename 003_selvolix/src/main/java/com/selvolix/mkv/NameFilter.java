/*
 * Decides whether a name is rejected, using two independent tests: exact-name include and exclude
 * sets in isFiltered, and glob include and exclude patterns in matchesPatterns. In each test an
 * empty include side admits everything, a non-empty one rejects anything not listed, and an
 * exclude hit rejects; true always means rejected. isFilteredOrMatched applies the set test to one
 * name and the pattern test to another. Methods synchronize on the instance because the stored
 * Matchers are reused and reset on each check.
 */
package com.selvolix.mkv;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class NameFilter {

  private final ArrayList includePatterns;
  private final ArrayList excludePatterns;
  private final com.selvolix.utils.ChainedHashMap includeNames;
  private final com.selvolix.utils.ChainedHashMap excludeNames;

  {
    includePatterns = new ArrayList();
    excludePatterns = new ArrayList();
    includeNames = new com.selvolix.utils.ChainedHashMap();
    excludeNames = new com.selvolix.utils.ChainedHashMap();
  }

  synchronized boolean addIncludePattern(String name) {

    try {
      // The compiled Matcher is kept and reset for each test; if the converted glob is not valid
      // regex, nothing is stored and false is returned.
      includePatterns.add(Pattern.compile(toRegex(name)).matcher(""));
      return true;
    } catch (PatternSyntaxException e) {
    }
    return false;
  }

  synchronized boolean addExcludePattern(String name) {
    try {
      excludePatterns.add(Pattern.compile(toRegex(name)).matcher(""));
      return true;
    } catch (PatternSyntaxException e) {
    }
    return false;
  }

  synchronized boolean addIncludeName(String orig) {
    // Only the keys matter; every stored value is null.
    return includeNames.putIfAbsent(orig, null);
  }

  synchronized boolean addExcludeName(String orig) {
    return excludeNames.putIfAbsent(orig, null);
  }

  public synchronized boolean isFiltered(com.selvolix.utils.AsciiBuffer orig) {
    if ((!includeNames.isEmpty() && !includeNames.containsKey(orig)) ||
        (!excludeNames.isEmpty() && excludeNames.containsKey(orig))) {
      return true;
    } else {
      return false;
    }
  }

  private synchronized boolean matchesIncludePattern(CharSequence name) {
    Matcher m;
    for (int i = includePatterns.size() - 1; i >= 0; i--)
      if ((m = (Matcher) includePatterns.get(i)).reset(name).matches())
        return true;
    return false;
  }

  private synchronized boolean matchesExcludePattern(CharSequence name) {
    Matcher m;
    for (int i = excludePatterns.size() - 1; i >= 0; i--)
      if ((m = (Matcher) excludePatterns.get(i)).reset(name).matches())
        return true;
    return false;
  }

  public synchronized boolean matchesPatterns(CharSequence name) {
    if ((!includePatterns.isEmpty() && !matchesIncludePattern(name)) ||
        (!excludePatterns.isEmpty() && matchesExcludePattern(name))) {
      return true;
    } else {
      return false;
    }
  }

  public synchronized boolean isFilteredOrMatched(com.selvolix.utils.AsciiBuffer orig,
                                                  com.selvolix.utils.AsciiBuffer name) {
    return isFiltered(orig) || matchesPatterns(name);
  }

  /**
   * Converts a glob to a regex: dots become literal, * matches any run and ? any single character,
   * e.g. "a.*" becomes "a\..*". Dots are escaped before * is expanded so the dots that expansion
   * adds stay wildcards.
   */
  private static String toRegex(String globStr) {
    String res = globStr.replaceAll("\\.", "\\\\.");
    res = res.replaceAll("\\*", ".*");
    res = res.replace('?', '.');
    return res;
  }
}
