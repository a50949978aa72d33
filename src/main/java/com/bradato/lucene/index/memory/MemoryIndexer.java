package com.bradato.lucene.index.memory;

import com.bradato.configuration.features.core.IndexWriterModel;
import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.index.ZoneRouting;
import com.bradato.lucene.index.document.IndexDocument;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.Closeables;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.platform.tokenizer.TokenizerApi;
import com.bradato.platform.trigger.TriggerDictionary;
import com.bradato.platform.trigger.TriggerDictionaryBuilder;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.trigger.TriggerDefinition;
import com.bradato.sdk.client.trigger.TriggerDictionaryInfo;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.Query;
import com.bradato.service.ServiceFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds in-memory indexes of single documents and keeps a pool of recycled byte blocks.
 *
 */
public class MemoryIndexer extends MemoryTracker {

    /**
     * Default size of the byte block pool in megabytes.
     */
    public static final int DEFAULT_BUFFER_SIZE = 4;

    /**
     * Only blocks of exactly this size are pooled; every other request bypasses the pool.
     */
    private static final ByteBlockBuilder.BlockSize DEFAULT_BLOCK_SIZE = ByteBlockBuilder.BlockSize.BLOCK_16K;

    private static final FieldAcceptor DEFAULT_FIELD_ACCEPTOR = new DefaultFieldAcceptor();

    private final IndexWriterModel zoneConfig;

    private final byte[][] byteBlockPool;

    private int byteBlockCount = 0;

    private final int blockSize;

    public MemoryIndexer() {
        this(null, DEFAULT_BUFFER_SIZE);
    }

    public MemoryIndexer(final int bufferSize) {
        this(null, bufferSize);
    }

    public MemoryIndexer(final IndexWriterModel zoneConfig, final int bufferSize) {
        this.zoneConfig = zoneConfig;
        blockSize = DEFAULT_BLOCK_SIZE.blockSize();
        // For example, with 16 KB blocks (a shift of 14) that is 1 << 6 = 64 blocks per megabyte,
        // so the default of 4 MB pools up to 256 blocks.
        final int blocksPerMeg = 1 << (20 - DEFAULT_BLOCK_SIZE.blockShift());
        byteBlockPool = new byte[bufferSize * blocksPerMeg][];
    }

    public ByteBlockBuilder newByteBlockBuilder() {
        return new ByteBlockBuilder(this, DEFAULT_BLOCK_SIZE);
    }

    @Override
    public byte[] newByteArray(final int size) {
        // The pool is a stack guarded by this instance; a taken slot is nulled so the indexer
        // holds no reference to a block that is in use.
        if (size == blockSize) {
            synchronized (this) {
                if (byteBlockCount != 0) {
                    --byteBlockCount;
                    final byte[] result = byteBlockPool[byteBlockCount];
                    byteBlockPool[byteBlockCount] = null;
                    return result;
                }
            }
        }
        return super.newByteArray(size);
    }

    @Override
    public boolean recycle(final byte[] block) {
        if (block.length == blockSize) {
            synchronized (this) {
                // When the pool is full the block is not kept and false tells the caller it was
                // not taken.
                if (byteBlockCount == byteBlockPool.length) {
                    return false;
                }
                byteBlockPool[byteBlockCount] = block;
                ++byteBlockCount;
            }
            return true;
        }
        return false;
    }

    /*
     * Checks if a single document matches a query. This does not modify the main search
     * index; the document is indexed in memory only.
     */
    public boolean matches(final IndexSchema schema, final Query query, final IngestDocument doc) throws BradatoException {
        try {
            // create the trigger dictionary and compile the query
            final TriggerDictionaryInfo info = new TriggerDictionaryInfo("mock");
            info.setSchemaName(schema.getSchema().getName());
            final TriggerDefinition trigger = new TriggerDefinition("mock", doc.getLocale());
            trigger.setQuery(query);
            final TriggerDictionaryBuilder builder = new TriggerDictionaryBuilder(info, schema);
            builder.add(trigger);
            final TriggerDictionary d = builder.toTriggerDictionary();

            // index the document and delegate the match
            final MemoryIndexReader reader = index(schema, doc);
            try {
                // The reader is closed after the match whatever the outcome, which returns its
                // blocks to the pool.
                return d.match(reader);
            } finally {
                Closeables.close(reader);
            }
        } catch (final IOException e) {
            throw new BradatoException(SearchEngineError.SEARCH_ERROR, e, "Failed to execute query against memory index");
        }
    }

    // loads the tokenizer service; protected so subclasses can supply a different one
    protected TokenizerApi getTokenizer() throws BradatoException {
        return ServiceFactory.getService(TokenizerApi.class);
    }

    // ensures the value has a token list that can be used for the search field and
    // each of the search component fields
    public void tokenize(final SchemaField field, final Locale locale, final IngestFieldValue value) throws BradatoException {
        if (value.getTokenList() == null) {
            // An existing token list is never replaced, so the first field to tokenize a shared
            // value fixes its tokens.
            value.setTokenList(getTokenizer().tokenize(field, locale, value.stringValue()));
        }
    }

    public String getZoneName(final IngestDocument doc) {
        if (zoneConfig != null) {
            return ZoneRouting.getZone(zoneConfig, doc);
        }
        return null;
    }

    public MemoryIndexReader index(final IndexSchema schema, final IngestDocument doc) throws BradatoException {
        return index(schema, doc, DEFAULT_FIELD_ACCEPTOR);
    }

    /**
     * Indexes the accepted fields of the document into a new in-memory reader.
     */
    public MemoryIndexReader index(final IndexSchema schema, final IngestDocument doc, final FieldAcceptor filter)
            throws BradatoException {
        final String id = doc.getId();
        final MemoryIndexReader reader = new MemoryIndexReader(this, schema, doc);
        // The reader is closed in the finally block unless it was returned, including on runtime
        // exceptions.
        boolean failed = true;
        try {
            final Locale defaultLocale = doc.getLocale();
            final boolean fieldNames = filter.accept(".fields");
            if (filter.accept(".zone")) {
                reader.addZoneName(getZoneName(doc));
            }

            // add the internal id
            if (id != null && id.length() != 0 && filter.accept(".id")) {
                reader.add(IndexDocument.getIndexedId(IndexCore.toInternalId(id)));
            }

            // add the default values of fields missing from the document
            Map<String, IngestFieldValue> defaults = null;
            for (final FieldDef field : schema.getDefaultValues()) {
                final String name = field.getName();
                // A default is used only when the document lacks the field entirely; the field
                // name is still recorded even when the acceptor rejects the field itself.
                if (!doc.containsField(name)) {
                    final IngestFieldValue defaultValue = field.getDefaultValue();
                    if (defaultValue != null) {
                        if (filter.accept(name)) {
                            reader.add(field, defaultLocale, defaultValue);
                        }
                        if (fieldNames) {
                            reader.addFieldName(name);
                        }
                        if (defaults == null) {
                            defaults = new HashMap<>();
                        }
                        // Defaults are kept so composite fields below can include them as
                        // components of missing fields.
                        defaults.put(name, defaultValue);
                    }
                }
            }

            // index the document fields that are known to the schema and not composite
            for (final IngestField values : doc) {
                final String name = values.getName();
                final FieldDef field = schema.getIndexField(name);
                // Composite fields are skipped here and built in the next loop from their
                // components.
                if (field != null && !field.isComposite()) {
                    if (field.isSearchEnabled() && filter.accept(name)) {
                        // Validation may reject every value by returning null, but the field name
                        // is still recorded.
                        final IngestFieldValue[] v = field.validate(reader, values);
                        if (v != null) {
                            reader.add(field, defaultLocale, v);
                        }
                    }
                    if (fieldNames) {
                        reader.addFieldName(name);
                    }
                }
            }

            // now iterate over the composite indexes and add the components that are indexable
            for (final FieldDef info : schema.getCompositeFields()) {
                if (info.isSearchEnabled() && filter.accept(info.getName())) {
                    for (final SchemaField schemaField : info.getIncludeFields()) {
                        if (schemaField.isDynamic()) {
                            // A dynamic include matches each document field whose schema field
                            // resolves to the same instance, so one include can add several
                            // fields.
                            for (final IngestField field : doc) {
                                if (schemaField == schema.getSchemaField(field.getName())) {
                                    reader.addComponent(info, schema.getField(field.getName()), field, defaultLocale);
                                }
                            }
                        } else {
                            final String name = schemaField.getName();
                            final IngestField field = doc.getField(name);
                            if (field != null) {
                                reader.addComponent(info, schema.getField(name), field, defaultLocale);
                            } else if (defaults != null) {
                                // Takes the default only when one was recorded for this name; a
                                // null result adds nothing.
                                reader.addComponent(info, schema.getField(name), defaults.get(name), defaultLocale);
                            }
                        }
                    }
                }
                // Composite names are recorded even when the composite is not search-enabled or
                // not accepted.
                if (fieldNames) {
                    reader.addFieldName(info.getName());
                }
            }

            failed = false;
            return reader;
        } catch (final IOException e) {
            throw new BradatoException(IndexEngineError.ADD_FAILED, e, "Failed to create memory index for document '%s'", id);
        } finally {
            if (failed) {
                Closeables.close(reader);
            }
        }
    }

    /**
     * An interface that defines if fields are accepted or not.
     *
     */
    public interface FieldAcceptor {

        /**
         * Returns <code>true</code> if a field should be included by the indexer.
         *
         * @param name is the field name
         *
         * @return <code>true</code> if the named field is accepted
         */
        boolean accept(String name);

    }

    /**
     * A field acceptor that accepts all field names. It is used by default when no filtering should
     * be applied.
     *
     */
    private static final class DefaultFieldAcceptor implements FieldAcceptor {

        @Override
        public boolean accept(final String name) {
            return true;
        }

    }
}
