/*
 * Cuts a substring from each string value and picks the function by the sign of the offset. A
 * non-negative offset counts from the start; a negative one counts from the end.
 */
package com.bradato.lucene.document.string;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.SubString;

public final class SubStringTransform extends StringTransform<SubString> {
  @Override
  protected StringFunction createFunction(final DocumentContext context,
                                          final SubString field, final DataType.Aware arg) {
    final int offset = field.getOffset();
    final int length = field.getLength();
    if (offset < 0) {
      return new SuffixTransformer(offset, length);
    } else {
      return new SubStringTransformer(offset, length);
    }
  }

  private static final class SubStringTransformer extends StringFunction {
    private final int start;
    private final long end;

    public SubStringTransformer(final int offset, final long length) {
      start = offset;
      // Summing as long keeps offset + length from overflowing int when length is large, such as
      // Integer.MAX_VALUE.
      end = offset + length;
    }

    @Override
    public CharSequence transform(final CharSequence input) {
      // For offset 2 and length 3, "abcdef" gives "cde" and "abc" gives "c". "ab" gives null,
      // which emits nothing.
      final int endIndex = (int) Math.min(input.length(), end);
      if (start < endIndex) {
        return input.subSequence(start, endIndex);
      } else {
        return null;
      }
    }
  }

  private static final class SuffixTransformer extends StringFunction {
    private final int offset;
    private final long length;

    public SuffixTransformer(final int offset, final long length) {
      this.offset = offset;
      this.length = length;
    }

    @Override
    public CharSequence transform(final CharSequence input) {
      // For offset -3 and length 2, "abcdef" gives start 3 and end 5, so "de". "ab" gives start -1
      // and end 1, clamped to "a".
      final int startIndex = input.length() + offset;
      final int endIndex = (int) Math.min(input.length(), startIndex + length);
      return input.subSequence(Math.max(0, startIndex), Math.max(0, endIndex));
    }
  }
}
