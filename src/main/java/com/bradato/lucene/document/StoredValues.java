package com.bradato.lucene.document;

import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.document.cast.StringCast;
import com.bradato.lucene.document.highlight.Fragment;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.util.BytesRef;

/**
 * Holds the stored values for a field in a particular document.  Useful
 * for highlighting.
 */
public final class StoredValues {

  private final Locale locale;
  private final FieldDef field;
  /**
   * Values are kept in order and treated as one concatenated text; offsets into that text are
   * resolved to a value index ("chunk") and a position within it.
   */
  private final String[] text;
  /**
   * offsets[i] is where value i starts and offsets[i+1] where it ends, so the array is always one
   * longer than text; e.g. values "ab","cde" give {0, 2, 5}.
   */
  private final int[] offsets;

  public StoredValues(String value, Locale locale) {
    this.locale = locale;
    this.field = null;
    this.text = new String[] {value};
    this.offsets = new int[] {0, value.length()};
  }

  public StoredValues(Locale locale, FieldDef field, CacheField[] values) throws IOException {

    this.locale = locale;
    this.field = field;
    if (field.getType() == FieldType.STRING) {
      this.text = new String[values.length];
      FieldResolver resolver = new FieldResolver();
      for (int i = 0; i < values.length; ++i) {
        resolver.text = null;
        // A STRING field gives one string per cache field; the resolver is cleared first so a
        // value that collects nothing is stored as null.
        values[i].collect(resolver, 0);
        text[i] = resolver.text;
      }
    } else {
      // Other types may add any number of strings per cache field, so text.length need not equal
      // values.length.
      this.text = resolve(field, values);
    }
    this.offsets = getOffsets(text);
  }

  private static int[] getOffsets(String[] values) {

    // Running totals of value lengths; with no values the result is {0}, so maxOffset() returns 0.
    int [] offsets = new int[values.length+1];
    int maxOffset = 0;
    for (int i=0; i < values.length; ++i) {
      maxOffset += (values[i] != null ? values[i].length() : 0);
      offsets[i+1] = maxOffset;
    }
    return offsets;
  }


  public int maxOffset() {

    return offsets[offsets.length-1];
  }


  public int size() {

    return text.length;
  }

  public String getValue(int i) {

    return text[i];
  }

  public void setValue(int i, String value) {

    text[i] = value;
  }

  public int getStartOffset(int chunk) {

    return offsets[chunk];
  }

  public int getEndOffset(int chunk) {

    return offsets[chunk+1];
  }

  private SchemaField getSchemaField() {

    return (field != null ? field.getSchemaField() : null);
  }


  /**
   * Returns an offset at a word boundary before 'startOffset'
   * @param startOffset the offset to start looking for an
   *   offset.
   * @param margin the number of extra chars to search
   *   for whitespace
   * @return an offset that is at a word boundary,
   *   less than or equal to the offset passed in
   */
  public int getLastBoundary(Tokenizer tokenizer, int matchOffset, int startOffset, int margin) {

    // The search is limited to the value that holds the match, so the result never crosses into
    // the previous value.
    int chunk = chunk(matchOffset);

    // Already at the start of a chunk
    if (startOffset <= offsets[chunk]) {
      return offsets[chunk];
    }

    String chunkText = text[chunk];
    int chunkStart = offsets[chunk];

    // Find last whitespace within buffer
    int whiteSpaceStart = Math.max(0, startOffset - chunkStart - margin);
    for (int i = startOffset-chunkStart-1 ; i > whiteSpaceStart-1; --i) {
      char c = chunkText.charAt(i);
      if (Character.isSpaceChar(c)) {
        // The boundary is placed just after the space, so the returned offset points at the next
        // word.
        return chunkStart+i + 1;
      }
    }

    // No whitespace found, so try to find a token boundary instead
    try {
      int tokenizeStart = chunkStart + whiteSpaceStart;
      int tokenizeEnd = matchOffset;

      String window = chunkText.substring(tokenizeStart-chunkStart, tokenizeEnd-chunkStart);

      TokenList tokens = tokenizer.tokenize(getSchemaField(), locale, window);

      // If no token starts at or before startOffset, the start of the tokenized window is
      // returned.
      int lastBoundary = tokenizeStart;
      for (Token t : tokens) {
        // Token offsets are relative to the window, so they are shifted back into the concatenated
        // text.
        int start = t.getStartOffset() + tokenizeStart;
        if (start > startOffset) {
          break;
        }

        lastBoundary = start;
      }

      return lastBoundary;
    } catch (BradatoException ex) {
      // Not a big deal.
    }

    // Couldn't tokenize, so return original offset
    return startOffset;
  }



  /**
   * Returns an offset at a word boundary after 'endOffset'
   * @param endOffset the offset to start looking for an
   *   offset.
   * @param margin the number of extra chars to search
   *   for whitespace
   * @return an offset that is at a word boundary,
   *   greater than or equal to the offset passed in
   */
  public int getNextBoundary(Tokenizer tokenizer, int matchOffset, int endOffset, int margin) {

    int chunk = chunk(matchOffset);

    // Already at the end of a chunk
    if (offsets[chunk+1] < endOffset) {
      return offsets[chunk+1];
    }

    String chunkText = text[chunk];
    int chunkStart = offsets[chunk];

    // Find first whitespace with buffer
    int whiteSpaceEnd = endOffset - chunkStart + margin;
    whiteSpaceEnd = Math.min(chunkText.length(), whiteSpaceEnd);
    for (int i = endOffset-chunkStart; i < whiteSpaceEnd; ++i) {
      char c = chunkText.charAt(i);
      if (Character.isSpaceChar(c)) {
        return chunkStart+i;
      }
    }

    // No whitespace found, so try to find a token boundary instead
    try {
      int tokenizeStart = matchOffset;
      int tokenizeEnd = whiteSpaceEnd + chunkStart;

      String window = chunkText.substring(tokenizeStart-chunkStart, tokenizeEnd-chunkStart);

      TokenList tokens = tokenizer.tokenize(getSchemaField(), locale, window);

      int lastBoundary = tokenizeStart;
      for (Token t : tokens) {
        // Keeps the end of the first token that reaches endOffset, or the last token's end if none
        // does; with no tokens, matchOffset is returned.
        int end = t.getEndOffset() + tokenizeStart;
        lastBoundary = end;
        if (end >= endOffset) {
          break;
        }
      }

      return lastBoundary;

    } catch (BradatoException ex) {
      // Not a big deal.
    }

    // Couldn't tokenize, so return original offset
    return endOffset;
  }


  /**
   * Scans from the last value down and returns the first whose start is at or before offset;
   * offsets before the first value give 0. With an empty value, two starts are equal and the later
   * index wins.
   */
  private int chunk(int offset) {
     for (int i = text.length-1; i > 0; --i) {
       if (offset >= offsets[i]) {
         return i;
       }
     }

     return 0;
  }

  public void resolve(Fragment fragment, int start, int end) {

    int chunk = chunk(start);

    // Split the offsets across chunks
    int amount = end - start;
    int offset = start - offsets[chunk];

    // Copies the span [start, end) into the fragment, continuing into following values when it
    // crosses a boundary; text past the last value is dropped.
    while (amount > 0 && chunk < text.length) {

      int chunkEnd = Math.min(offset+amount, text[chunk].length());
      if (chunkEnd > offset) {
        String data = text[chunk].substring(offset, chunkEnd);

        fragment.addText(data);
        amount -= data.length();
      }
      // Every value after the first starts copying from its beginning.
      offset = 0;
      chunk += 1;
    }

  }


  private static String[] resolve(FieldDef field, CacheField[] values) throws IOException {
    BinaryResolver resolver = new BinaryResolver();

    for (CacheField value : values) {
      value.collect(resolver, 0);
    }

    return resolver.values.toArray(new String[resolver.values.size()]);
  }

  /**
   * Keeps only the most recent string collected, so a STRING cache field yields one value.
   */
  private static final class FieldResolver extends StringCast {
    String text = null;
    @Override
    public void addString(int i, BytesRef value) throws IOException {
      text = value.utf8ToString();
    }

    @Override
    public void addString(int i, CharSequence value) throws IOException {
      text = value.toString();
    }
  }


  /**
   * Appends every string collected, across all cache fields, in order.
   */
  private static final class BinaryResolver extends StringCast {
    private final List<String> values = new ArrayList<>();

    @Override
    public void addString(int i, BytesRef value) throws IOException {
      values.add(value.utf8ToString());
    }

    @Override
    public void addString(int i, CharSequence value) throws IOException {
      values.add(value.toString());
    }
  }

}
