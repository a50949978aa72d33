/*
 * Tests TokenList, a list of positions that each hold tokens and scope markers, and
 * TokenListStream, which feeds such a list to Lucene as a token stream. tokens builds a fixed
 * three-position list with one synonym and one scope. The stream helper drains a stream over that
 * list and renders each token with a scope marker, position increment and offsets.
 */
package com.bradato.sdk.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.lucene.analysis.TokenFlags;
import com.bradato.lucene.analysis.TokenListStream;
import com.bradato.lucene.analysis.TokenType;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.junit.Test;

public class TokenListTest {

  /** "hello big world": "world" has the synonym "earth", and a scope spans the first two words. */
  private static TokenList tokens() {
    TokenList list = new TokenList();
    Position hello = list.add("hello", 0, 5);
    list.add(new Token("big", 6, 9).addAnnotation(TokenAnnotation.CASE_SENSITIVE));
    Position world = list.add("world", 10, 15);
    // "earth" joins world's position as an alternative token with no offsets of its own.
    world.add(new Token("earth"));
    // An increment of 2 leaves a one-position gap before "world".
    world.setIncrement(2);
    hello.startScope("greeting");
    // The scope opens at position 0 and closes at position 1, so it spans "hello big".
    list.getPosition(1).endScope("greeting");
    return list;
  }

  private static List<String> stream(TokenList list, int length) throws Exception {
    List<String> result = new ArrayList<String>();
    TokenListStream stream = new TokenListStream();
    CharTermAttribute term = stream.getAttribute(CharTermAttribute.class);
    PositionIncrementAttribute inc = stream.getAttribute(PositionIncrementAttribute.class);
    OffsetAttribute offset = stream.getAttribute(OffsetAttribute.class);
    TokenFlags flags = stream.getAttribute(TokenFlags.class);
    // The first reset loads the list and text length. The plain reset follows because Lucene
    // requires it before incrementToken, and end and close must come after the last token.
    stream.reset(list, length);
    stream.reset();
    while (stream.incrementToken()) {
      // Marks scope starts with "<" and scope ends with "/", so that in the expected string they
      // stand out from words.
      String type = flags.getTokenType() == TokenType.SCOPE_START ? "<" : flags.getTokenType() == TokenType.SCOPE_END ? "/" : "";
      result.add(type + term + "+" + inc.getPositionIncrement() + "@" + offset.startOffset() + "-" + offset.endOffset());
    }
    stream.end();
    stream.close();
    return result;
  }

  /**
   * In the expected output, the scope start takes increment 1 and "hello" takes 0, so both sit at
   * the first position. "earth" takes 0 to stack on "world".
   */
  @Test
  public void engineStreamSeesPositionsScopesAndOffsets() throws Exception {
    // the scope start takes the position of its first word, the end that of its last word; a
    // token without offsets gets an empty span where the previous one started
    assertEquals("[<greeting+1@0-0, hello+0@0-5, big+1@6-9, /greeting+0@9-9, world+2@10-15, earth+0@10-10]",
        stream(tokens(), 15).toString());
  }

  @Test
  public void positionsGroupTokensAndScopes() {
    TokenList list = tokens();
    // size counts tokens (hello, big, world, earth) and not positions or scope markers.
    assertEquals(4, list.size());
    assertEquals("hello big world earth", list.toString());

    PositionIterator it = list.positions();
    // The iterator starts before the first position, so get returns null until next is called.
    assertNull(it.get());
    Position first = it.next();
    // The first position holds the scope start in its prefix and has no postfix. The second holds
    // the scope end, whose text is the scope name.
    assertTrue(first.getScopePrefix().next().isScopeStart());
    assertNull(first.getScopePostfix());
    Position second = it.next();
    assertEquals(second, it.get());
    Token end = second.getScopePostfix().next();
    assertTrue(end.isScopeEnd());
    assertEquals("greeting", end.getText());
    Position third = it.next();
    assertFalse(it.hasNext());
    assertEquals(2, third.getTokens().size());
    assertEquals(10, third.getStartOffset());
    assertEquals(15, third.getEndOffset());
    // A position counts as indexed until the token that get returns is annotated NOT_INDEXED.
    assertTrue(third.isIndexed());
    third.get().addAnnotation(TokenAnnotation.NOT_INDEXED);
    assertFalse(third.isIndexed());

    // a token hashes like its text, so documents route alike by token or by string
    assertEquals("hello".hashCode(), list.getPosition(0).get().hashCode());
  }
}
