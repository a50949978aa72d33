/*
 * Exposes which fields documents contain, as an internal string field named .fields that can be
 * searched and faceted. A term query reads its term bytes as a field name, looks it up in the
 * shared schema, and wraps the name query when that field is real-time. Faceting walks each
 * segment's schema facet and keeps the fields that pass the request's name, type and mask filters.
 * It feeds them to one of three counters, chosen from the request, which merge per-field buckets
 * across segments before buckets above the cutoff go to the sink.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.facet.SchemaFacet;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.FieldNamesQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.rtf.RealTimeFieldQuery;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.LongPointer;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.SchemaFacetRequest;
import com.bradato.sdk.search.facet.SchemaFieldBucket;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.util.BytesRef;

/** Helps find out what fields are in the index.
 * 
 */
public final class FieldNamesInfo extends FieldDef {
    private static final BradatoLogger log = BradatoLogger.getLogger(FieldNamesInfo.class);

    /**
     * Schema used to resolve field names in term queries and handed to each segment's SchemaFacet.
     */
    private final IndexSchema schema;

    public FieldNamesInfo(IndexSchema schema, FieldProperties properties) {
        super(".fields", properties);
        this.schema = schema;
    }

    @Override
    public void collectFieldNames(Set<String> names) {
        // Only the fixed .fields name is reported, not the names of the fields it describes.
        collectFieldName(names, ".fields");
    }

    @Override
    public FieldType getType() {
        return FieldType.STRING;
    }

    @Override
    public boolean isInternal() {
        return true;
    }

    @Override
    public boolean isSearchEnabled() {
        return true;
    }

    @Override
    public boolean isFacetEnabled() {
        return true;
    }
    
    @Override
    public String getSearchField() {
        return name;
    }

    @Override
    public String getFacetField() {
        return name;
    }

    @Override
    public String getStoredField() {
        return null;
    }

    @Override
    public String getSortField() {
        return null;
    }

    @Override
    public String getJoinField() {
        return null;
    }

    @Override
    public String getWildcardField() {
        return null;
    }

    @Override
    public BytesRef encodeTermBytes(String term, PhraseTerm orig, Locale locale, boolean query) {
        // Terms are lower-cased so a query term matches however it was typed; a null or empty term
        // yields null rather than an empty BytesRef.
        if (term != null && term.length() > 0) {
            return new BytesRef(term.toLowerCase());
        } else {
            return null;
        }
    }

    @Override
    public Facet loadFacet(Resources malloc, LeafReader reader) throws IOException {
        return new SchemaFacet(malloc, reader, this, schema);
    }

    @Override
    public BradatoQuery toQuery(String f, BytesRef term, ScoreMode scoreMode) throws BradatoIOException {
        // A null term becomes the empty name, which still builds a FieldNamesQuery; the schema
        // lookup then decides only whether it is wrapped.
        String fieldName = term != null ? term.utf8ToString() : "";
        FieldDef field = schema.getFieldOrNull(fieldName);
        if (field != null && field.isRealTime()) {
            // Both branches use boost 0, so matches on field presence add no score.
            return new RealTimeFieldQuery(new FieldNamesQuery(fieldName, 0f));
        } else {
            return new FieldNamesQuery(fieldName, 0f);
        }
    }

    @Override
    public BradatoQuery createMatchAllQuery(QueryRegistry reg, float boost) {
        // The boost passed in is ignored; matching every document through .fields also scores
        // zero.
        return reg.getMatchAllDocsQuery(0f);
    }

    @Override
    public void facet(Resources malloc, CoreReader reader, DocIdList[] filter, FacetBuilder sink) throws IOException {
        sink.setDisplayName(getSchemaField().getDisplayName());
        Set<String> acceptFields = getAcceptFields(sink.getRequest());
        Set<SchemaField.Type> acceptTypes = getAcceptTypes(sink.getRequest());
        // The name, type and mask filters are computed once and reused for every field in every
        // segment.
        byte acceptMask = SchemaFacet.getMask(sink.getRequest());
        Counter counter = getCounter(sink.getRequest(), filter);
        int segmentCount = reader.size();
        // The filter array is indexed by segment, so it must hold an entry for each of the
        // reader's segments.
        for (int i=0; i<segmentCount; ++i) {
            SchemaFacet facet = (SchemaFacet)reader.getFacet(malloc, this, i);
            // A segment may have no schema facet; it is skipped and adds nothing to the counts.
            if (facet != null) {
                long[] cache = facet.getCache();
                for (int j=0; j<facet.size(); ++j) {
                    SchemaFacet.FieldDocs field = facet.getField(j);
                    if (field.accept(acceptFields, acceptTypes, acceptMask)) {
                        counter.add(cache, i, field);
                    }
                }
            }
        }
        
        // A bucket is kept only when its count is strictly above the cutoff; buckets at or below
        // it are dropped, but their counts stay in the total set below.
        long cutoff = sink.getCutoff();
        for (FacetBucket bucket : counter.buckets.values()) {
            if (bucket.getCount() > cutoff) {
                sink.add(bucket);
            }
        }
        sink.sort();
        sink.setTotalCount(counter.totalCount);
    }
    
    /**
     * A schema facet request picks value counting first, then bucket counting, and otherwise
     * presence only; any other request type counts documents.
     */
    private Counter getCounter(FacetRequest request, DocIdList[] filter) {
        if (request instanceof SchemaFacetRequest) {
            SchemaFacetRequest sf = (SchemaFacetRequest)request;
            if (sf.isCountValues()) {
                return new NumValuesCounter(filter);
            } else if (sf.isCountBuckets()) {
                return new NumDocsCounter(filter);
            } else {
                return new ContainsCounter(filter);
            }
        } else {
            return new NumDocsCounter(filter);
        }
    }
    
    private static abstract class Counter {
        /**
         * Keyed by FieldDef identity, so counts from different segments merge only when the schema
         * facet returns the same FieldDef instance for a field.
         */
        protected final Map<FieldDef, SchemaFieldBucket> buckets = new IdentityHashMap<>();
        protected long totalCount = 0;
        
        /**
         * The numValues argument is ignored here, so both counts take numDocs; NumValuesCounter
         * overrides this to keep the real value count.
         */
        public SchemaFieldBucket createBucket(FieldDef field, long numDocs, long numValues) {
            return new SchemaFieldBucket(field.getName(), numDocs, numDocs);
        }
                
        public abstract void add(long[] cache, int segment, SchemaFacet.FieldDocs field) throws IOException;
    }
    
    private static final class NumDocsCounter extends Counter {
        protected final LongPointer numValues = new LongPointer();
        private final DocIdList[] filter;
        
        public NumDocsCounter(DocIdList[] filter) {
            this.filter = filter;
        }
        
        @Override
        public final void add(long[] cache, int segment, SchemaFacet.FieldDocs field) throws IOException {
            FieldDef fieldDef = field.field();
            // Value count is set equal to document count; for example, 3 docs in segment 0 and 2
            // in segment 1 give a bucket of 5 and 5, and the total grows by 5.
            long numDocs = field.numDocs(cache, filter[segment], 0);
            if (numDocs > 0) {
                SchemaFieldBucket previous = buckets.get(fieldDef);
                if (previous == null) {
                    buckets.put(fieldDef, createBucket(fieldDef, numDocs, numDocs));
                } else {
                    previous.setCount(previous.getCount() + numDocs);
                    previous.setValueCount(previous.getValueCount() + numDocs);
                }
                totalCount += numDocs;
            }
        }
    }
    
    private static final class NumValuesCounter extends Counter {
        protected final LongPointer numValues = new LongPointer();
        private final DocIdList[] filter;
        
        public NumValuesCounter(DocIdList[] filter) {
            this.filter = filter;
        }
        
        @Override
        public SchemaFieldBucket createBucket(FieldDef field, long numDocs, long numValues) {
            return new SchemaFieldBucket(field.getName(), numDocs, numValues);
        }
        
        @Override
        public final void add(long[] cache, int segment, SchemaFacet.FieldDocs field) throws IOException {
            FieldDef fieldDef = field.field();
            // The numValues pointer is filled by this call and read right after it, so one pointer
            // is reused per add; for example, 3 docs holding 7 values give count 3 and value count
            // 7.
            long numDocs = field.numDocs(cache, filter[segment], 0, numValues);
            if (numDocs > 0) {
                SchemaFieldBucket previous = buckets.get(fieldDef);
                if (previous == null) {
                    buckets.put(fieldDef, createBucket(fieldDef, numDocs, numValues.get()));
                } else {
                    previous.setCount(previous.getCount() + numDocs);
                    previous.setValueCount(previous.getValueCount() + numValues.get());
                }
                totalCount += numDocs;
            }
        }
    }

    private static final class ContainsCounter extends Counter {
        private final DocIdList[] filter;
        
        public ContainsCounter(DocIdList[] filter) {
            this.filter = filter;
        }
        
        @Override
        public void add(long[] cache, int segment, SchemaFacet.FieldDocs field) throws IOException {
            FieldDef fieldDef = field.field();
            // Once a field has a bucket, later segments skip the intersection test; each field
            // found counts 1, so the total is the number of distinct fields present in the
            // filtered documents.
            if (!buckets.containsKey(fieldDef)) {
                if (field.intersects(filter[segment], 0)) {
                    ++totalCount;
                    buckets.put(fieldDef, createBucket(fieldDef, 1, 1));
                }
            }
        }
    }

    private static Set<String> getAcceptFields(FacetRequest request) {
        if (request instanceof SchemaFacetRequest) {
            Set<String> fields = ((SchemaFacetRequest)request).getSchemaFields();
            // An empty field list is returned as null, the same result a non-schema request gets.
            return fields.size() != 0 ? fields : null;
        } else {
            return null;
        }
    }

    private static Set<SchemaField.Type> getAcceptTypes(FacetRequest request) {
        if (request instanceof SchemaFacetRequest) {
            List<SchemaField.Type> types = ((SchemaFacetRequest)request).getSchemaTypes();
            // Types are copied into a HashSet for lookups; an empty list becomes null, as with
            // field names.
            return types.size() != 0 ?  new HashSet<>(types) : null;
        } else {
            return null;
        }
    }
}
