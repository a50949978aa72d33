/*
 * Tests rules of the analysis chain, using hand-built token streams that fix each token's term and
 * flags. LowerCaseFilter must leave alone tokens whose TokenFlags mark them case sensitive,
 * protected or a scope. TokenFlagsImpl.isStandardTerm decides which flag combinations count as
 * plain terms. MultiPartTokenFilter trims a single-part token and moves its start offset.
 * WordTokenizer.isMultiPartSeparator splits characters into separators and part characters.
 */
package com.bradato.lucene.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.junit.Test;

public class AnalysisRulesTest {

  /**
   * Emits "Plain", a case sensitive "Sensitive", a protected "!.Kept" and a scope start "Title".
   */
  private static final class FlaggedStream extends TokenStream {
    private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
    private final TokenFlags flags = addAttribute(TokenFlags.class);
    /**
     * Counts emitted tokens and is never reset, so the stream can be read only once.
     */
    private int next = 0;

    @Override
    public boolean incrementToken() {
      // Clearing first resets both term and flags, so a flag set for one token never carries over
      // to the next.
      clearAttributes();
      switch (next++) {
      case 0:
        term.append("Plain");
        return true;
      case 1:
        term.append("Sensitive");
        // clearFlags returns the flags object, which allows the setter to be chained.
        flags.clearFlags().setCaseSensitive();
        return true;
      case 2:
        term.append("!.Kept");
        flags.setProtected();
        return true;
      case 3:
        term.append("Title");
        // A scope start token carries both the term-scope flag and the SCOPE_START token type.
        flags.setTermScope();
        flags.setTokenType(TokenType.SCOPE_START);
        return true;
      default:
        return false;
      }
    }
  }

  @Test
  public void onlyUnflaggedTermsAreLowercased() throws IOException {
    // The filter shares its attribute source with FlaggedStream, so this term attribute shows the
    // filtered text.
    TokenStream stream = new LowerCaseFilter(new FlaggedStream(), LowerCaseNormalizer.getInstance());
    CharTermAttribute term = stream.getAttribute(CharTermAttribute.class);
    List<String> out = new ArrayList<String>();
    // reset must come before the first incrementToken under the TokenStream contract.
    stream.reset();
    while (stream.incrementToken()) {
      out.add(term.toString());
    }
    // Only "Plain" has no flags, so it is the only token lowered; the case-sensitive, protected
    // and scope tokens pass through unchanged.
    assertEquals(Arrays.asList("plain", "Sensitive", "!.Kept", "Title"), out);
  }

  @Test
  public void standardTermsAreThoseWithoutScopeProtectionOrWildcard() {
    TokenFlagsImpl flags = new TokenFlagsImpl();
    // A fresh set of flags is standard. Case sensitivity alone keeps a term standard, but a
    // wildcard flag does not.
    assertTrue(flags.isStandardTerm());
    flags.setCaseSensitive();
    assertTrue(flags.isStandardTerm());
    flags.setWildcard();
    assertFalse(flags.isStandardTerm());
    // clear resets the wildcard flag, so the next check depends only on the SCOPE_END token type.
    flags.clear();
    flags.setTokenType(TokenType.SCOPE_END);
    assertFalse(flags.isStandardTerm());
    // A new flags object defaults to the TERM token type.
    assertEquals(TokenType.TERM, new TokenFlagsImpl().getTokenType());
  }

  @Test
  public void singlePartMultiPartTokenKeepsItsOffsets() throws IOException {
    TokenStream source = new TokenStream() {
      private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
      private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);
      private final TokenFlags flags = addAttribute(TokenFlags.class);
      private boolean done = false;

      @Override
      public boolean incrementToken() {
        if (done) {
          return false;
        }
        done = true;
        clearAttributes();
        term.append("-abc");
        offset.setOffset(10, 14);
        // A multi-part token "-abc" at offsets 10 to 14, with a leading separator and a single
        // part.
        flags.setTokenType(TokenType.MULTIPART);
        return true;
      }
    };
    TokenStream stream = new MultiPartTokenFilter(source);
    CharTermAttribute term = stream.getAttribute(CharTermAttribute.class);
    OffsetAttribute offset = stream.getAttribute(OffsetAttribute.class);
    stream.reset();
    assertTrue(stream.incrementToken());
    // The leading "-" is dropped, giving "abc". The start offset moves past the one dropped
    // character, from 10 to 11, while the end stays at 14.
    assertEquals("abc", term.toString());
    assertEquals(11, offset.startOffset());
    assertEquals(14, offset.endOffset());
    // A token with only one part yields exactly one output token.
    assertFalse(stream.incrementToken());
  }

  @Test
  public void multiPartSeparators() {
    // Each of these nine characters must count as a separator.
    for (char c : "-._/@'&:+".toCharArray()) {
      assertTrue("separator " + c, WordTokenizer.isMultiPartSeparator(c));
    }
    // Letters, digits and combining marks belong to the parts.
    for (char c : "aZ9\u00e9\u4e2d\u0301\u0915\u093f".toCharArray()) {
      assertFalse("part " + c, WordTokenizer.isMultiPartSeparator(c));
    }
  }
}
