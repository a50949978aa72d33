package com.bradato.util.parser;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Makes parsers that know a chosen set of symbols; every other character is part of a word.
 */
public class StringParserFactory {

  private final Set<StringParser.TokenType> symbols;

  /**
   * @param symbols the symbol token types the parsers know
   * @throws IllegalArgumentException if a type is not a symbol
   */
  public StringParserFactory(StringParser.TokenType... symbols) {
    // EnumSet drops repeated types. With no arguments the factory makes parsers that know no
    // symbols, so the whole text is words.
    Set<StringParser.TokenType> set = EnumSet.noneOf(StringParser.TokenType.class);
    for (StringParser.TokenType t : symbols) {
      if (!t.isSymbol()) {
        throw new IllegalArgumentException(t + " is not a symbol");
      }
      set.add(t);
    }
    // All parsers made share this one read-only set, so none can change the symbols another sees.
    this.symbols = Collections.unmodifiableSet(set);
  }

  public StringParser getParser(String text) {
    return new StringParser(text, symbols);
  }
}
