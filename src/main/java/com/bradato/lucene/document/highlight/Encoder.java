package com.bradato.lucene.document.highlight;

/**
 * Renders scoped, tokenized text in a custom format.
 * <p>
 * The base class renders no markup and is suitable for concatenating the fragments into a
 * single string.
 * <p>
 * Subclasses can be used for outputting highlighted, fragmented XML or HTML in any schema
 * that requires the markup to be placed at the text-level.
 */
public class Encoder {
  /** Buffer to construct the output. */
  protected final StringBuilder buffer = new StringBuilder();
  /** Name of the scope to mark all highlight matches with. */
  protected final String highlightScope;
  /** Name of the scope to mark tokens with part of a highlight match. */
  protected final String matchScope;

  /**
   * Construct an unscoped renderer.
   */
  public Encoder() {
    this(null, null);
  }

  /**
   * Construct a renderer that encodes scopes properly.
   * @param highlightScope scope name for highlights, if any.
   * @param matchScope scope name for multi-term matches, if any.
   */
  public Encoder(String highlightScope, String matchScope) {
    // Empty names count as absent, so startMatch and endMatch emit no empty tags for them.
    this.highlightScope = highlightScope != null && highlightScope.length() > 0 ? highlightScope : null;
    this.matchScope = matchScope != null && matchScope.length() > 0 ? matchScope : null;
  }

  /** Clear the buffer for the next output. */
  public void reset() {
    buffer.setLength(0);
  }

  /**
   * Mark the start of a matching string.
   * <p>
   * This will render a highlight scope starting at the current position if one is configured.
   *
   * @see Encoder#encode(String)
   */
  public void startMatch() {
    if (highlightScope != null) {
      startScope(highlightScope);
    }
  }

  /**
   * Mark the end of a matching string.
   *
   * This will render a closing highlight scope if configured. This must be called after every
   * {@link #startMatch()} to ensure the correct tag nesting.
   */
  public void endMatch() {
    if (highlightScope != null) {
      endScope(highlightScope);
    }
  }

  /** Ensure that the output ends in some kind of whitespace. */
  public void whitespace() {
    int length = buffer.length();
    // An empty buffer gets no leading space, and existing whitespace is never doubled.
    if (length > 0 && !Character.isWhitespace(buffer.charAt(length - 1))) {
      buffer.append(' ');
    }
  }

  /** Open a scoped block. */
  public void startScope(String name) {
    // The name is not validated or escaped here; subclasses decide how to render it.
    buffer.append('<');
    writeElementName(name);
    buffer.append('>');
  }

  /** Close a scoped block. */
  public void endScope(String name) {
    buffer.append("</");
    writeElementName(name);
    buffer.append('>');
  }

  /**
   * Render an element name.
   * <p>
   * Does no checking and is used to render highlight and match scopes in subclasses.
   * @param name element name.
   */
  protected void writeElementName(String name) {
    buffer.append(name);
  }

  /**
   * Encode a chunk of text in the desired markup format.
   * <p>
   * The text must not contain any tags. The base <code>Encoder</code> does not
   * insert any extra markup, performing pure concatenation. Subclasses can encode the text
   * into different markup formats & schemas.
   *
   * @see Encoder#startMatch()
   * @see Encoder#endMatch()
   *
   * @param string untagged text.
   */
  public void encode(String string) {
    // Base encoding is pure concatenation; subclasses override this to escape text, while write
    // stays raw.
    write(string);
  }

  /**
   * Write a chunk of text to the result string.
   *
   * Appends raw text to the output without any encoding, so it is meant for inserted
   * markup. Text from the input document should be passed to {@link #encode(String)}.
   *
   * @see Encoder#encode(String)
   *
   * @param string text to append
   */
  public final void write(String string) {
    // Final so that inserted markup bypasses any escaping a subclass adds in encode.
    buffer.append(string);
  }

  /**
   * Retrieve the encoded string.
   *
   * @return the encoded string, including all markup written so far.
   */
  @Override
  public String toString() {
    // Includes all markup written since the last reset, so callers reset after reading.
    return buffer.toString();
  }
}
