package com.bradato.lucene.document.highlight;

/**
 * Renders highlighted text as XML: text is escaped, and scopes become elements whose names are
 * made legal by replacing illegal characters with '_'.
 */
public class XmlEncoder extends Encoder {

  public XmlEncoder(String highlightScope, String matchScope) {
    super(highlightScope, matchScope);
  }

  @Override
  public void encode(String string) {
    for (int i = 0; i < string.length(); i++) {
      // Escapes the five predefined XML entities, so the text can stand in element content and in
      // quoted attribute values; every other character, control characters included, is appended
      // unchanged.
      char c = string.charAt(i);
      switch (c) {
      case '<':
        buffer.append("&lt;");
        break;
      case '>':
        buffer.append("&gt;");
        break;
      case '&':
        buffer.append("&amp;");
        break;
      case '"':
        buffer.append("&quot;");
        break;
      case '\'':
        buffer.append("&apos;");
        break;
      default:
        buffer.append(c);
        break;
      }
    }
  }

  @Override
  protected void writeElementName(String name) {
    encodeScopeName(name);
  }

  /**
   * Writes a scope name, replacing each character that may not stand at its place with '_'. An
   * empty name is written as "_".
   */
  protected void encodeScopeName(String scope) {
    if (scope.length() == 0) {
      buffer.append('_');
      return;
    }
    // Characters are judged one char at a time, so each half of a surrogate pair fails the test
    // and becomes '_'.
    for (int i = 0; i < scope.length(); i++) {
      char c = scope.charAt(i);
      // Only the first character follows the stricter start rule, e.g. "1a" gives "_a" and "a b"
      // gives "a_b".
      boolean legal = (i == 0) ? isLegalStartCharacter(c) : isLegalScopeCharacter(c);
      buffer.append(legal ? c : '_');
    }
  }

  /**
   * Characters that may start an XML element name.
   */
  protected boolean isLegalStartCharacter(char c) {
    // Digits, '-' and '.' may follow but never start a name; Character.isLetter also admits
    // non-ASCII letters.
    return c == '_' || Character.isLetter(c);
  }

  /**
   * Characters that may follow the first character of an XML element name.
   */
  protected boolean isLegalScopeCharacter(char c) {
    return c == '_' || c == '-' || c == '.' || Character.isLetterOrDigit(c);
  }
}
