/*
 * Checks that AlphaNumericTokenizer gives the same terms and offsets through its token list and
 * through its Lucene index stream, and that its query tokenizer is the tokenizer itself.
 */
package com.bradato.platform.tokenizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenList;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.junit.Test;

public class AlphaNumericTokenizerTest {

  @Test
  public void tokenListAndStreamAgree() throws Exception {
    // Offsets index the original text: two leading spaces put Hello at 2-7, the comma and space
    // put wörld at 9-14, the hyphen splits off 42 at 15-17, and x is at 18-19; the ö stays inside
    // its word.
    String text = "  Hello, wörld-42 x";
    AlphaNumericTokenizer t = new AlphaNumericTokenizer();
    TokenList tokens = t.tokenize(null, null, text);
    List<String> fromList = new ArrayList<String>();
    for (Token tok : tokens) {
      fromList.add(tok.getText() + "@" + tok.getStartOffset() + "-" + tok.getEndOffset());
    }
    assertEquals("[Hello@2-7, wörld@9-14, 42@15-17, x@18-19]", fromList.toString());

    List<String> fromStream = new ArrayList<String>();
    try (TokenStream ts = t.getIndexStream(null, text)) {
      CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
      OffsetAttribute off = ts.addAttribute(OffsetAttribute.class);
      // Lucene's stream contract needs reset before the first incrementToken and end after the
      // last.
      ts.reset();
      while (ts.incrementToken()) {
        fromStream.add(term.toString() + "@" + off.startOffset() + "-" + off.endOffset());
      }
      ts.end();
    }
    assertEquals(fromList, fromStream);
    // Text of only spaces and punctuation gives no tokens.
    assertTrue(t.tokenize(null, null, " ,; ").size() == 0);
    assertFalse(t.getQueryTokenizer(null, null) != t);
  }
}
