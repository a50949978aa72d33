/*
 * Strips repeated copies of a remove string from the start, the end or both ends of each value;
 * the default is a single space. The mode picks the function, and any mode other than LEADING or
 * TRAILING trims both sides. ltrim and rtrim return cut indexes by stepping over whole copies, and
 * startswith and endswith compare in place without building substrings.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.Trim;

public final class TrimFactory extends StringTransform<Trim> {
  private static final String DEFAULT_REMSTR = " ";

  @Override
  protected StringFunction createFunction(final DocumentContext context, final Trim input, final DataType.Aware arg) {
    final Trim.Mode mode = input.getMode();
    final String remstr = (input.getRemoveString() != null) ? input.getRemoveString() : DEFAULT_REMSTR;

    switch (mode) {
      case LEADING:
        return new TrimLeft(remstr);
      case TRAILING:
        return new TrimRight(remstr);
      default:
        return new TrimBoth(remstr);
    }
  }

  private static final class TrimBoth extends StringFunction {
    private final String remstr;
    public TrimBoth(final String remstr) {
      this.remstr = remstr;
    }

    @Override
    public CharSequence transform(final CharSequence input) {
      // Both indexes are found independently on the full input, so they can cross when copies
      // overlap. "aaa" with remove string "aa" gives start 2 and end 1, hence the empty result.
      final int start = ltrim(input, remstr);
      final int end = rtrim(input, remstr);
      return (start < end)? input.subSequence(start, end) : "";
    }
  }

  private static final class TrimLeft extends StringFunction {
    private final String remstr;
    public TrimLeft(final String remstr) {
      this.remstr = remstr;
    }

    @Override
    public CharSequence transform(final CharSequence input) {
      final int start = ltrim(input, remstr);
      return input.subSequence(start, input.length());
    }
  }

  private static final class TrimRight extends StringFunction {
    private final String remstr;
    public TrimRight(final String remstr) {
      this.remstr = remstr;
    }

    @Override
    public CharSequence transform(final CharSequence input) {
      final int end = rtrim(input, remstr);
      return input.subSequence(0, end);
    }
  }

  /**
   * With remove string "ab", "ababxab" advances start to 4, rtrim brings end to 5, and TrimBoth
   * leaves "x".
   */
  private static int ltrim(final CharSequence input, final String remstr) {
    int start = 0;
    // an empty remove string would never advance
    while (remstr.length() > 0 && startswith(input, start, remstr)) start += remstr.length();
    return start;
  }

  private static int rtrim(final CharSequence input, final String remstr) {
    int end = input.length();
    while (remstr.length() > 0 && endswith(input, end, remstr)) end -= remstr.length();
    return end;
  }

  private static boolean startswith(final CharSequence input, final int start, final String prefix) {
    final int prefixLength = prefix.length();
    // The remaining-length check keeps charAt within bounds when the rest of the input is shorter
    // than the prefix.
    if ((input.length() - start) >= prefixLength) {
      for (int i = 0; i < prefixLength; ++i) {
        if (input.charAt(start + i) != prefix.charAt(i)) return false;
      }
      return true;
    }
    return false;
  }

  private static boolean endswith(final CharSequence input, final int end, final String suffix) {
    final int suffixLength = suffix.length();
    // end counts the chars still kept, so a suffix longer than that cannot match.
    if (end >= suffixLength) {
      final int start = end - suffixLength;
      for (int i = 0; i < suffixLength; ++i) {
        if (input.charAt(start + i) != suffix.charAt(i)) return false;
      }
      return true;
    }
    return false;
  }
}
