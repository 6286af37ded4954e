/*
 * Cache key pairing a feature with an encoded token. toString joins the two with ",,," and parse
 * splits that form back, so parse(key.toString()) rebuilds an equal key when neither part is empty
 * or contains the separator.
 */
package com.selvolix.mkv;

import java.util.Arrays;

final class OnBehalfOfByFeatureCacheKey {
  String feature = null;
  
  /**
   * Encoded onBehalfOf token
   */
  String token = null;

  public static final String ON_BEHALF_SEPARATOR = ",,,";
  static OnBehalfOfByFeatureCacheKey parse(String str) {
    String[] tks = str.split(ON_BEHALF_SEPARATOR);
    // Exactly two non-empty parts are required: "f,,,t" gives feature f and token t, while
    // "a,,,b,,,c" and ",,,t" both return null.
    if (tks == null || tks.length != 2 || tks[0].length() == 0 ||
        tks[1].length() == 0)
    {
      return null;
    }
    return new OnBehalfOfByFeatureCacheKey(tks[0], tks[1]);
  }

  OnBehalfOfByFeatureCacheKey(final String feature, final String token) {
    this.feature = feature;
    this.token = token;
  }

  public int hashCode() {
    return Arrays.hashCode(new Object[] {feature, token});
  }

  public String toString() {
    return String.format("%s%s%s", feature, ON_BEHALF_SEPARATOR, token);
  }
  
  public boolean equals(final Object o) {
    
    if (o == null) return false;
    if (!(o instanceof OnBehalfOfByFeatureCacheKey)) return false;
    final OnBehalfOfByFeatureCacheKey rhs = (OnBehalfOfByFeatureCacheKey)o;

    return this.feature.equals(rhs.feature) &&
      this.token.equals(rhs.token);
  }

}
