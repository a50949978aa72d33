/*
 * Builds and serves the postings of a single ingest document so queries can be matched against it
 * in memory. MemoryIndexer.index drives it by calling addZoneName, add, addFieldName and
 * addComponent for the accepted parts of the document. Schema values are given a token list if
 * they lack one, wrapped in the reader's shared filter chain and written into a MemoryTerms field
 * with term ids, positions, spans and offsets. Stored fields produced by the schema are fed back
 * through the collector into the same postings. Closing the reader closes the MemoryFields, which
 * closes its byte block builder.
 */
package com.bradato.lucene.index.memory;

import com.bradato.lucene.analysis.LowerCaseFilter;
import com.bradato.lucene.analysis.MultiPartTokenFilter;
import com.bradato.lucene.analysis.PayloadReader;
import com.bradato.lucene.analysis.PrefixWildcardFilter;
import com.bradato.lucene.analysis.ScopeTokenFilter;
import com.bradato.lucene.analysis.TokenListStream;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.IngestDocumentContext;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.index.document.Indexable;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionLengthAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsAttribute;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * A simple in memory IndexReader. It is limited to only the single document provided to the
 * constructor.
 */
public final class MemoryIndexReader extends DocumentIndexReader implements Indexable {
    private static final BradatoLogger log = BradatoLogger.getLogger(MemoryIndexReader.class);

    private final IngestDocument doc;

    private final MemoryFields fields;

    private final BytesRefBuilder utf8Buffer = new BytesRefBuilder();

    private final MemoryIndexer indexer;

    /**
     * All three filter chains read from this one TokenListStream, so only one value can be
     * streamed at a time. tokenStream resets it before it returns a chain.
     */
    private final TokenListStream stream = new TokenListStream();
    /**
     * The lower-casing chain and scopeStream each wrap their own MultiPartTokenFilter over the
     * shared stream. scopeLowerCase adds the scope step on top of the lower-casing chain.
     */
    private final LowerCaseFilter streamLowerCase = new LowerCaseFilter(new MultiPartTokenFilter(stream));
    private final ScopeTokenFilter scopeStream = new ScopeTokenFilter(new MultiPartTokenFilter(stream));
    private final ScopeTokenFilter scopeLowerCase = new ScopeTokenFilter(streamLowerCase);

    private final DocumentContext context;

    private final long now;

    private final Locale locale;

    private final IndexSchema schema;

    protected MemoryIndexReader(final MemoryIndexer indexer, final IndexSchema schema, final IngestDocument doc) {
        this.doc = doc;
        this.indexer = indexer;
        fields = new MemoryFields(indexer);
        context = new MemoryDocumentContext();
        this.schema = schema;
        // Captured once, so getNow() in the document context returns the same instant for every
        // field of this document.
        now = System.currentTimeMillis();
        // English is the fallback locale for the whole document. Per-field and per-value locales
        // can still override it in add and addComponent.
        locale = doc.getLocale() != null ? doc.getLocale() : Locale.ENGLISH;
    }

    public DocumentContext getDocumentContext() {
        return context;
    }

    private class MemoryDocumentContext extends IngestDocumentContext {

        public MemoryDocumentContext() {
            super(MemoryIndexReader.this.doc);
        }

        @Override
        public long getNow() {
            return MemoryIndexReader.this.now;
        }

        @Override
        public long getSeed() {
            return 0;
        }

        @Override
        public Locale getLocale() {
            return MemoryIndexReader.this.locale;
        }

        @Override
        public TimeZone getTimeZone() {
            return TimeZone.getDefault();
        }

        @Override
        public IndexSchema getIndexSchema() {
            return MemoryIndexReader.this.schema;
        }
    }

    @Override
    public String getId() {
        return doc.getId();
    }

    @Override
    public ProcessingResult getProcessingResult() {
        return null;
    }

    @Override
    public void doClose() {
        fields.close();
    }

    @Override
    public MemoryFields fields() {
        return fields;
    }

    public MemoryTerms getField(final String field) {
        return fields.terms(field);
    }

    @Override
    public boolean isStoreTermVector() {
        return true;
    }

    @Override
    public void warn(final BradatoException ex) {
        // Warnings are logged rather than thrown, so one bad value does not stop the document from
        // being indexed.
        log.warn(ex.getErrorCode(), ex.getOriginalMessage());
    }

    protected void addFieldName(final String name) {
        // create the terms object
        final MemoryTerms field = fields.createField(".fields", IndexOptions.DOCS);
        utf8Buffer.copyChars(name);
        // Records the name as a term at field value 0, position 0, span 1 and zero offsets. The
        // hash result minus one is the term id, as in the stream-based add below.
        field.add(0, field.hash.add(utf8Buffer.get()) - 1, 0, 1, 0, 0);
    }

    protected void addZoneName(final String name) {
        // A null zone adds nothing. getZoneName returns null when no zone configuration exists.
        if (name != null) {
            // create the terms object
            final MemoryTerms field = fields.createField(".zone", IndexOptions.DOCS);
            utf8Buffer.copyChars(name);
            field.add(0, field.hash.add(utf8Buffer.get()) - 1, 0, 1, 0, 0);
        }
    }

    protected void tokenize(final FieldDef info, final IngestFieldValue value, final Locale locale) {
        try {
            // MemoryIndexer.tokenize only sets a token list when the value has none, so repeated
            // calls for the same value keep the first list.
            indexer.tokenize(info.getSchemaField(), locale, value);
        } catch (final BradatoException e) {
            // tokenization failures are ignored here
        }
    }

    protected void add(final FieldDef info, final Locale fieldLocale, final IngestFieldValue... values) throws IOException {
        // Sized for the worst case of one stored field per value. count tracks how many slots are
        // filled, and only the first count entries are passed on.
        final CacheField[] output = new CacheField[values.length];
        int count = 0;
        for (final IngestFieldValue value : values) {
            // A value's own locale takes precedence over the locale passed in for the field.
            final Locale locale = value.getLocale() != null ? value.getLocale() : fieldLocale;
            try {
                final CacheField storedField = info.getStoredField(info.getStoredField(), locale, value.getValue());
                // Tokenized values are indexed with positions and offsets into the search field.
                // Here, a value that is not tokenized reaches the index only through its stored
                // field and the collector.
                if (info.isTokenized()) {
                    tokenize(info, value, locale);
                    final TokenStream stream = tokenStream(info.getProperties(), value, null, locale);
                    add(value, info.getSearchField(), stream, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
                }
                if (storedField != null) {
                    output[count] = storedField;
                    ++count;
                }
            } catch (final RuntimeException e) {
                // report as illegal field value, but due to the possibility of multiple
                // values we have to keep going (maybe one of the other values can be
                // written to the index even if this one fails and throws an exception).
                warn(new BradatoException(info.getName(), SchemaError.ILLEGAL_FIELD_VALUE_ERROR, e,
                        "Illegal field value for field '%s': %s", info.getName(), e.getMessage()));
            }
        }
        if (count != 0) {
            // Passing the collector means any IndexableField added to it is indexed through
            // add(IndexableField).
            info.addIndexField(collector, output, count);
        }
    }

    protected void addComponent(final FieldDef parent, final FieldDef child, final IngestField value,
            final Locale docLocale) {
        if (value != null) {
            // The field's locale overrides the document locale, and each value can override it
            // again in the per-value addComponent.
            final Locale fieldLocale = value.getLocale() != null ? value.getLocale() : docLocale;
            final Iterator iterator = value.iterator();
            while (iterator.hasNext()) {
                final IngestFieldValue v = (IngestFieldValue) iterator.next();
                addComponent(parent, child, v, fieldLocale);
            }
        }
    }

    protected void addComponent(final FieldDef parent, final FieldDef child, final IngestFieldValue value,
            final Locale fieldLocale) {
        if (value != null) {
            final Locale valueLocale = value.getLocale() != null ? value.getLocale() : fieldLocale;
            // The child is tokenized first, so its token list is the one kept. The parent call
            // only fills one in if the child's tokenizer failed and left none.
            tokenize(child, value, valueLocale);
            tokenize(parent, value, valueLocale);
            // The tokens are indexed into the parent's search field, with the child's name set as
            // the scope name on the chain.
            final TokenStream stream = tokenStream(parent.getProperties(), value, child.getName(), valueLocale);
            add(value, parent.getSearchField(), stream, IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
        }
    }

    /*
     * The field internal field collector. Simply delegates indexable
     * fields to the internal add method.
     */
    private final Collector collector = new Collector();

    /**
     * The collector only accepts writes: it always reports itself empty and never holds elements,
     * because add forwards each field straight into the postings.
     */
    private class Collector extends AbstractCollection<IndexableField> {
        @Override
        public int size() {
            return 0;
        }

        @Override
        public Iterator<IndexableField> iterator() {
            return new ArrayList<IndexableField>().iterator();
        }

        @Override
        public boolean add(final IndexableField value) {
            MemoryIndexReader.this.add(value);
            return true;
        }
    }

    protected void add(final IndexableField value) {
        if (value != null) {
            try {
                // Lucene's own tokenStream is called with no analyzer and no reuse stream. The
                // field type's index options choose between a positional and a plain field, and
                // these values have no ingest source.
                add(null, value.name(), value.tokenStream(null, null), value.fieldType().indexOptions());
            } catch (final IOException e) {
            }
        }
    }

    private TokenStream tokenStream(final FieldProperties info, final IngestFieldValue value, final String scopeName, final Locale locale) {
        if (value.getTokenList() != null) {
            // Rewinds the shared stream onto this value's tokens and text length before a chain is
            // chosen.
            stream.reset(value.getTokenList(), value.stringValue().length());
            if (info.indexLowercase) {
                // The locale is set on every call because the filter instances are reused across
                // values with different locales.
                streamLowerCase.setLocale(locale);
                scopeLowerCase.setScopeName(scopeName);
                return PrefixWildcardFilter.wrap(scopeLowerCase, info);
            } else {
                scopeStream.setScopeName(scopeName);
                return PrefixWildcardFilter.wrap(scopeStream, info);
            }
        } else {
            // Without a token list there is nothing to stream. The stream-based add skips a null
            // stream, including its position gap.
            return null;
        }
    }

    private void add(final IngestFieldValue source, final String fieldName, final TokenStream stream, final IndexOptions options) {
        try {
            if (fieldName != null && stream != null) {
                // create the terms object
                final MemoryTerms field = fields.createField(fieldName, options);

                // get the field attribute and prepare the stream
                stream.reset();
                try {
                    // get attributes we need and cache them so they can be reused below
                    final TermsAttribute termsAttr = (TermsAttribute) stream.addAttribute(TermsAttribute.class);
                    final TermToBytesRefAttribute term = (TermToBytesRefAttribute) stream.addAttribute(TermToBytesRefAttribute.class);
                    final PositionIncrementAttribute increment =
                            (PositionIncrementAttribute) stream.addAttribute(PositionIncrementAttribute.class);
                    final PositionLengthAttribute span = (PositionLengthAttribute) stream.addAttribute(PositionLengthAttribute.class);
                    final OffsetAttribute offset = (OffsetAttribute) stream.addAttribute(OffsetAttribute.class);

                    // initialise state:
                    // 1. a buffer to read from the stream
                    // 2. the id of the field value being added
                    // 3. the current position for term-vectors
                    final BytesRef termBytes = term.getBytesRef();
                    // Each value of the field gets its own id. The source is null for values that
                    // arrive through the collector.
                    final int fieldId = field.addFieldValue(source);
                    final int startPos = field.nextPos;
                    // Positions continue from where the previous value of the field stopped. For
                    // example, with nextPos 0 and three tokens of increment 1, the tokens land at
                    // 1, 2 and 3. nextPos then becomes 3, then 103, and the next value starts at
                    // 104.
                    int pos = startPos;

                    while (stream.incrementToken()) {
                        // make sure the buffer is up to date
                        term.fillBytesRef();
                        // Empty terms are dropped without advancing the position, so their
                        // increment is lost.
                        if (termBytes.length != 0) {
                            // the term id is one less than the hash result
                            final int termId = field.hash.add(termBytes) - 1;

                            // update the position
                            pos += increment.getPositionIncrement();
                            field.add(fieldId, termId, pos, span.getPositionLength(), offset.startOffset(), offset.endOffset());

                        }
                    }

                    stream.end();

                    // save the position and add any inverted terms of the stream
                    field.nextPos = pos;
                    final Terms invertTerms = termsAttr.getTerms();
                    if (invertTerms != null) {
                        // startPos + 1 lines up an inverted position 0 with the first token when
                        // that token's increment is 1. These terms are added before the gap below,
                        // so whatever nextPos they raise it to is still followed by the
                        // 100-position gap.
                        add(fieldId, field, invertTerms, startPos + 1);
                    }
                } finally {
                    stream.close();
                }

                // bump the position by 100 so separate values cannot match a single phrase
                field.nextPos += 100;
            }
        } catch (final IOException e) {
        }
    }

    // adds the terms of an inverted token stream, shifted by the given start position
    private void add(final int fieldId, final MemoryTerms field, final Terms terms, final int startPos) throws IOException {
        final TermsEnum iter = terms.iterator();
        final PayloadReader payload = new PayloadReader();
        PostingsEnum docs = null;
        for (BytesRef term = iter.next(); term != null; term = iter.next()) {
            // One PostingsEnum is reused across terms, and only the first document of each term is
            // read.
            docs = iter.postings(null, docs, PostingsEnum.ALL);
            if (docs.nextDoc() != PostingsEnum.NO_MORE_DOCS) {
                // the term id is one less than the hash result
                final int termId = field.hash.add(term) - 1;

                final int freq = docs.freq();
                for (int i = 0; i < freq; ++i) {
                    // Inverted positions are shifted by startPos. For example, with startPos 4,
                    // positions 0 and 2 become 4 and 6, and the payload of each position supplies
                    // the span passed to field.add.
                    final int pos = startPos + docs.nextPosition();
                    payload.load(docs.getPayload());

                    // keep track of the last possible field position since
                    // it needs to be updated
                    field.nextPos = Math.max(pos, field.nextPos);
                    field.add(fieldId, termId, pos, payload.span(), docs.startOffset(), docs.endOffset());
                }
            }
        }
    }
}
