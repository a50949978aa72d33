/*
 * Tests InvertedTermsFilter, which merges terms a stream attaches through TermsAttribute at end()
 * into the stream's tokens in position order. scopes() builds a two-node ScopeTerms. SourceStream
 * emits "a b c" and hands over those terms only in end(). The tests check the order, positions,
 * non-decreasing offsets and span payload of the merged stream. They also check that ScopeTerms'
 * own postings list a single document, that a stream without the attribute passes through
 * unwrapped, and what an in-memory index stores for a TermVectorField with and without the filter.
 */
package com.bradato.lucene.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.bradato.lucene.LuceneConstants;
import com.bradato.lucene.index.document.TermVectorField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermsAttribute;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.BytesRef;
import org.junit.Test;

public class InvertedTermsFilterTest {

  /**
   * position and span count token positions, and start and end are character offsets; every node
   * is placed at depth 0.
   */
  private static ScopeTerms.Node node(String name, int position, int span, int start, int end) {
    ScopeTerms.Node node = new ScopeTerms.Node();
    node.name = name;
    node.position = position;
    node.span = span;
    node.startOffset = start;
    node.endOffset = end;
    node.depth = 0;
    return node;
  }

  private static ScopeTerms scopes() {
    ScopeTerms terms = new ScopeTerms();
    // "." spans positions 0 to 2 (span 3) and characters 0 to 5, the whole "a b c" text.
    terms.add(node(".", 0, 3, 0, 5));
    // Starts before the previous token's offset, so its start offset must be raised.
    terms.add(node("title", 2, 1, 1, 5));
    return terms;
  }

  private static String scope(String name) {
    // A scope token's text is the shared prefix followed by the scope name; the merged stream and
    // the index both show it this way.
    return LuceneConstants.SCOPE_SPAN_TOKEN_PREFIX + name;
  }

  /**
   * Emits "a b c" and attaches terms at its end, like ScopeTokenFilter.
   */
  private static final class SourceStream extends TokenStream {
    private final CharTermAttribute term = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offset = addAttribute(OffsetAttribute.class);
    private final PositionIncrementAttribute increment = addAttribute(PositionIncrementAttribute.class);
    private final TermsAttribute attached = addAttribute(TermsAttribute.class);
    /**
     * Word i gets offsets 2i to 2i+1, so a is 0-1, b is 2-3 and c is 4-5.
     */
    private final String[] words = { "a", "b", "c" };
    private final ScopeTerms terms;
    private int next = 0;
    /**
     * Counts end() calls, so the test can check the source is ended exactly once.
     */
    int ends = 0;

    SourceStream(ScopeTerms terms) {
      this.terms = terms;
    }

    @Override
    public void reset() throws IOException {
      super.reset();
      // Rewinds the word cursor so the stream can be read again after reset.
      next = 0;
    }

    @Override
    public boolean incrementToken() {
      if (next < words.length) {
        clearAttributes();
        term.append(words[next]);
        offset.setOffset(next * 2, next * 2 + 1);
        increment.setPositionIncrement(1);
        next++;
        return true;
      }
      return false;
    }

    @Override
    public void end() throws IOException {
      super.end();
      ends++;
      // The end offset 5 is the text length. The terms become visible only here, yet the merged
      // stream emits them between tokens. The filter must therefore run the source to its end
      // before emitting them.
      offset.setOffset(5, 5);
      attached.setTerms(terms);
    }
  }

  @Test
  public void attachedTermsAreMergedWithTokensInPositionOrder() throws IOException {
    SourceStream source = new SourceStream(scopes());
    TokenStream stream = InvertedTermsFilter.wrap(source);
    CharTermAttribute term = stream.getAttribute(CharTermAttribute.class);
    PositionIncrementAttribute increment = stream.getAttribute(PositionIncrementAttribute.class);
    OffsetAttribute offset = stream.getAttribute(OffsetAttribute.class);
    PayloadAttribute payload = stream.getAttribute(PayloadAttribute.class);

    List<String> tokens = new ArrayList<String>();
    int position = -1;
    int lastStart = 0;
    stream.reset();
    while (stream.incrementToken()) {
      // position starts at -1 and adds each increment, so the first token lands at position 0.
      position += increment.getPositionIncrement();
      // The indexing chain refuses offsets that go backwards.
      assertEquals(true, offset.startOffset() >= lastStart && offset.endOffset() >= offset.startOffset());
      lastStart = offset.startOffset();
      // Trace: a@0:0, then "." at position 0, offset 0. b follows at 1:2. title is at position 2,
      // and its start offset 1 is raised to 2 because b already started at 2. c shares position 2
      // at offset 4.
      tokens.add(term + "@" + position + ":" + offset.startOffset());
      if (term.toString().equals(scope("."))) {
        // The payload of the "." token encodes its span of 3 positions.
        assertEquals(3, new PayloadReader().load(payload.getPayload()).span());
      }
    }
    stream.end();
    stream.close();

    // The source was ended once, although the filter needed its terms before the test called
    // end().
    assertEquals(1, source.ends);
    // The final end offset is the one the source set in end().
    assertEquals(5, offset.endOffset());
    assertEquals(
        java.util.Arrays.asList("a@0:0", scope(".") + "@0:0", "b@1:2", scope("title") + "@2:2", "c@2:4"),
        tokens);
  }

  @Test
  public void scopeTermPostingsEndAfterTheOnlyDocument() throws IOException {
    // A ScopeTerms also serves as a term iterator whose postings hold the single document 0.
    TermsEnum iter = scopes().iterator();
    assertNotNull(iter.next());
    PostingsEnum docs = iter.postings(null, null, PostingsEnum.ALL);
    assertEquals(0, docs.nextDoc());
    assertEquals(DocIdSetIterator.NO_MORE_DOCS, docs.nextDoc());
  }

  @Test
  public void streamsWithoutTermsAttributeAreNotWrapped() {
    // This stream has no TermsAttribute, so wrap must hand back the same instance.
    TokenStream plain = new TokenStream() {
      @Override
      public boolean incrementToken() {
        return false;
      }
    };
    assertEquals(plain, InvertedTermsFilter.wrap(plain));
  }

  @Test
  public void termVectorFieldTermsReachTheIndex() throws IOException {
    RAMDirectory dir = new RAMDirectory();
    IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(new KeywordAnalyzer()));
    List<IndexableField> doc = Collections.<IndexableField>singletonList(new TermVectorField("scopes", scopes(), 1f));
    // Document 0 goes through the filter, so its scope terms should reach the "scopes" field.
    writer.addDocument(InvertedTermsFilter.wrap(doc));
    // The same field without the filter: stock Lucene drops the attached terms.
    writer.addDocument(Collections.<IndexableField>singletonList(new TermVectorField("plain", scopes(), 1f)));
    writer.close();

    DirectoryReader reader = DirectoryReader.open(dir);
    try {
      LeafReader leaf = reader.leaves().get(0).reader();
      // The unwrapped field ends up with no terms at all, while the wrapped one has terms.
      assertNull(leaf.terms("plain"));
      assertNotNull(leaf.terms("scopes"));

      // "." is indexed in document 0 only, at position 0, with a payload giving span 3.
      PostingsEnum docs = leaf.postings(new org.apache.lucene.index.Term("scopes", scope(".")), PostingsEnum.ALL);
      assertEquals(0, docs.nextDoc());
      assertEquals(0, docs.nextPosition());
      BytesRef payload = docs.getPayload();
      assertEquals(3, new PayloadReader().load(payload).span());
      assertEquals(DocIdSetIterator.NO_MORE_DOCS, docs.nextDoc());

      docs = leaf.postings(new org.apache.lucene.index.Term("scopes", scope("title")), PostingsEnum.POSITIONS);
      assertEquals(0, docs.nextDoc());
      // "title" is indexed at position 2, the same position the merged stream gave it.
      assertEquals(2, docs.nextPosition());
    } finally {
      reader.close();
      dir.close();
    }
  }
}
