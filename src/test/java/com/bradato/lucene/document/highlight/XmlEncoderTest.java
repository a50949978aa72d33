/*
 * Tests the highlight encoders. XmlEncoder escapes text and turns scope names into legal element
 * names. Fragment.render drives an encoder over its matches. HtmlEncoder maps scopes to tags or
 * spans. Each result is read back through toString.
 */
package com.bradato.lucene.document.highlight;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XmlEncoderTest {

  @Test
  public void xmlTextIsEscapedAndScopeNamesMadeLegal() {
    XmlEncoder encoder = new XmlEncoder("hit", null);
    encoder.startScope("1st name");
    encoder.startMatch();
    encoder.encode("a<b & \"c\" 'd'>");
    encoder.endMatch();
    encoder.endScope("1st name");
    // All five special characters are escaped. The leading digit and the space in "1st name" each
    // become "_", giving element "_st_name".
    assertEquals("<_st_name><hit>a&lt;b &amp; &quot;c&quot; &apos;d&apos;&gt;</hit></_st_name>", encoder.toString());
  }

  @Test
  public void fragmentWithMatchScopeButNoScopesRenders() {
    Fragment fragment = new Fragment();
    fragment.text = "a b c";
    fragment.startOffset = 0;
    fragment.endOffset = 5;
    fragment.matches = new Match[] { new Match(1, 2, 2, 3) };
    XmlEncoder encoder = new XmlEncoder("hit", "term");
    fragment.render(encoder);
    // Only "b" is wrapped in the match element; the text around it is written unchanged.
    assertEquals("a <hit>b</hit> c", encoder.toString());

    fragment.matches = Match.EMPTY_ARRAY;
    encoder = new XmlEncoder("hit", "term");
    fragment.render(encoder);
    // With no matches, the fragment text is rendered as it is.
    assertEquals("a b c", encoder.toString());
  }

  @Test
  public void htmlScopesBecomeTagsOrSpans() {
    HtmlEncoder encoder = new HtmlEncoder("em class", null);
    encoder.startScope("paragraph");
    encoder.startScope("my scope");
    encoder.startMatch();
    encoder.encode("x<y");
    encoder.endMatch();
    encoder.endScope("my scope");
    encoder.endScope("paragraph");
    // "paragraph" becomes <p>, while "my scope" becomes a span with class "scope my_scope". The
    // match name "em class" also becomes a span class, with its space replaced by "_".
    assertEquals("<p><span class=\"scope my_scope\"><span class=\"em_class\">x&lt;y</span></span></p>", encoder.toString());
  }
}
