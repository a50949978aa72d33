/*
 * Splits text into runs of letters and digits in two ways. tokenize scans a String by code point
 * and records each run with its start and exclusive end offset. The Stream reads a Reader one char
 * at a time and emits the same runs as Lucene tokens with offsets. The same instance is returned
 * for ingest and query, for every field and locale, so query terms split exactly like indexed
 * text, and the reader factory passes the text through unchanged.
 */
package com.bradato.platform.tokenizer;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.sdk.token.TokenList;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * The simplest tokenizer: a token is a run of letters and digits; everything else separates
 * tokens. It serves every field and locale itself.
 */
public class AlphaNumericTokenizer implements StreamTokenizer {

  /**
   * Hands back the reader it gets, so the text is not prepared in any way.
   */
  private static final ReaderFactory PLAIN = new ReaderFactory() {
    @Override
    public Reader getReader(Reader in) {
      return in;
    }
  };

  @Override
  public TokenList tokenize(SchemaField field, Locale locale, String text) {
    TokenList tokens = new TokenList();
    // Null text gives an empty token list.
    if (text == null) {
      return tokens;
    }
    int i = 0;
    int n = text.length();
    while (i < n) {
      // codePointAt and charCount test a surrogate pair as one character and step over it by two
      // chars.
      int cp = text.codePointAt(i);
      if (!Character.isLetterOrDigit(cp)) {
        i += Character.charCount(cp);
        continue;
      }
      int start = i;
      while (i < n && Character.isLetterOrDigit(text.codePointAt(i))) {
        i += Character.charCount(text.codePointAt(i));
      }
      // Offsets are char indexes with an exclusive end; e.g. "ab, 12" gives "ab" at 0 to 2 and
      // "12" at 4 to 6.
      tokens.add(text.substring(start, i), start, i);
    }
    return tokens;
  }

  @Override
  public Tokenizer getIngestTokenizer(SchemaField field, Locale locale) {
    return this;
  }

  @Override
  public Tokenizer getQueryTokenizer(SchemaField field, Locale locale) {
    return this;
  }

  @Override
  public ReaderFactory getReaderFactory() {
    return PLAIN;
  }

  @Override
  public TokenStream getIndexStream(SchemaField field, String text) throws IOException {
    // Null text is indexed as empty, so the stream yields no tokens.
    return getIndexStream(field, new StringReader(text == null ? "" : text));
  }

  @Override
  public TokenStream getIndexStream(SchemaField field, Reader reader) throws IOException {
    return new Stream(reader);
  }

  /** The runs of letters and digits read from a reader. */
  private static final class Stream extends TokenStream {
    /**
     * The attributes are registered once here; incrementToken fills them for each token.
     */
    private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute increment = addAttribute(PositionIncrementAttribute.class);
    private final Reader reader;
    /**
     * pos counts the chars read so far, so offsets are in the same char units as those of
     * tokenize.
     */
    private int pos = 0;

    Stream(Reader reader) {
      this.reader = reader;
    }

    private int read() throws IOException {
      int c = reader.read();
      if (c >= 0) {
        pos++;
      }
      return c;
    }

    @Override
    public boolean incrementToken() throws IOException {
      // Clears the values left from the previous token.
      clearAttributes();
      int c = read();
      while (c >= 0 && !Character.isLetterOrDigit(c)) {
        c = read();
      }
      if (c < 0) {
        return false;
      }
      // pos already counts the first letter of the run, hence the minus one.
      int start = pos - 1;
      StringBuilder sb = new StringBuilder();
      while (c >= 0 && Character.isLetterOrDigit(c)) {
        // c is one char from the reader, so the cast loses nothing.
        sb.append((char) c);
        c = read();
      }
      // Unless input ended, the loop has read one char past the run; that char is a separator, so
      // excluding it loses no token. E.g. for "ab c", after b and the space pos is 3, giving end
      // 2.
      int end = c < 0 ? pos : pos - 1;
      term.setEmpty().append(sb);
      offset.setOffset(start, end);
      // Every token advances one position; skipped separators leave no gaps.
      increment.setPositionIncrement(1);
      return true;
    }

    @Override
    public void end() throws IOException {
      super.end();
      // The final offset is the total number of chars read.
      offset.setOffset(pos, pos);
    }

    @Override
    public void close() throws IOException {
      super.close();
      // Closing the stream also closes the reader handed in.
      reader.close();
    }
  }
}
