package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.virtual.VirtualFields;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.rtf.RealTimeFieldProducer;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.sort.SortMode;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.Teaser;

import java.io.IOException;

/**
 * factory for {@link StoredField}.
 */
public class StoredFieldFactory extends FieldExpressionFactory<StoredField> {

    /**
     * Must mirror the branch order of createArgument: it is true exactly when that method would
     * pick a stored or teaser field. The single- and multi-value cache checks here skip the
     * cacheCoercion check that createArgument uses.
     */
    public static boolean isStored(DocumentBuilder document, FieldDef field) {
        CacheMode cacheMode= document.getCacheMode();
        // Virtual or unknown fields are never stored; they resolve through the virtual field path.
        if (field == null || field.isVirtual()) {
            return false;
        } else if (isHighlight(document, field)) {
            return true;
        } else if (cacheMode.isCacheSort() && (document.cacheSingleValue() && isSort(field))) {
            return false;
        } else if (cacheMode.isCacheFields() && (document.cacheMultiValue() && isCached(field))) {
            return false;
        } else if (isDocValues(field) && !field.isDisplayEnabled()) {
            return false;
        } else if (field.isDisplayEnabled()) {
            return true;
        } else if (cacheMode.isCacheSort() && isSort(field)) {
            return false;
        } else if (isCached(field)) {
            return false;
        } else if (isSort(field)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public SortComparator toSortComparator(BradatoSearcher searcher, SortInfo sort, StoredField field, boolean asc, Sort.NullSortOrder nulls) throws IOException {
        FieldDef fieldInfo= searcher.getIndexSchema().getFieldOrNull(field.getFieldName());
        // Real-time fields fall back to the generic comparator, since the schema comparator covers
        // only indexed values.
        if(fieldInfo!=null && !fieldInfo.isRealTime()){
            return fieldInfo.getSortComparator(sort, SortMode.valueOf(fieldInfo, asc, nulls));
        }else{
            return super.toSortComparator(searcher, sort, field, asc, nulls);
        }
    }

    /**
     * Gets whether the field should be highlighted.
     *
     * @param document the {@link DocumentBuilder}
     * @param field the {@link FieldDef}
     * @return true if the field should be highlighted or false otherwise
     */
    private static boolean isHighlight(DocumentBuilder document, FieldDef field) {
        // Highlighting applies only at depth 1, so nested documents get the plain value.
        return document.isHighlight() && document.depth() == 1 && field.getProperties().highlight.enabled;
    }

    @Override
    public FieldBuffer eval(DocumentContext context, StoredField input) throws IOException {
        return context.getField(input.getFieldName());
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder document, StoredField source) throws IOException {
        String name= source.getFieldName();
        FieldDef field= document.getFieldInfoOrNull(name);
        CacheMode cacheMode= document.getCacheMode();
        boolean cacheSingleValue= document.cacheCoercion() && document.cacheSingleValue();
        boolean cacheMultiValue= document.cacheCoercion() && document.cacheMultiValue();
        // Branch order decides priority: highlighting first, then cache-backed sort and cached
        // fields when coercion allows, then display, then the fallback caches.
        if (field == null || field.isVirtual()) {
            return VirtualFields.createArgument(document, name);
        } else if (isHighlight(document, field)) {
            return createTeaser(document, field);
        } else if (cacheMode.isCacheSort() && (cacheSingleValue && isSort(field))) {
            return createSortField(document, field);
        } else if (cacheMode.isCacheFields() && (cacheMultiValue && isCached(field))) {
            return createCachedField(document, field);
        } else if (field.isDisplayEnabled()) {
            return createStoredField(document, field);
        } else if (cacheMode.isCacheSort() && isSort(field)) {
            return createSortField(document, field);
        } else if (isCached(field)) {
            return createCachedField(document, field);
        } else if (isSort(field)) {
            return createSortField(document, field);
        } else {
            return createStoredField(document, field);
        }
    }

    /**
     * Creates a teaser field.
     *
     * @param document the {@link DocumentBuilder}
     * @param field the {@link FieldDef}
     * @return a {@link FieldArgument} to use
     * @throws IOException if an i/o error occurs
     */
    public FieldArgument createTeaser(DocumentBuilder document, FieldDef field) throws IOException {
        return document.createArgument(new Teaser(field.getName(), field.getName()));
    }

    /**
     * Creates a cached field.
     *
     * @param document the {@link DocumentBuilder}
     * @param field the {@link FieldDef}
     * @return a {@link FieldArgument} to use
     * @throws IOException if an i/o error occurs
     */
    private static FieldArgument createCachedField(DocumentBuilder document, FieldDef field) throws IOException {
        FieldProperties properties= field.getProperties();
        // A single-valued sortable field reuses the sort doc values instead of the join cache.
        if (properties.indexSingleValue() && isSort(field)) {
            return createSortField(document, field);
        } else {
            FieldArgument builder= CustomArgument.valueOf(field);
            document.registerCachedField(field, builder);
            return builder;
        }
    }

    /**
     * Creates a stored field.
     *
     * @param document the {@link DocumentBuilder}
     * @param field the {@link FieldDef}
     * @return a {@link FieldArgument} to use
     * @throws IOException if an i/o error occurs
     */
    public static FieldArgument createStoredField(DocumentBuilder document, FieldDef field) throws IOException {
        FieldArgument builder= CustomArgument.valueOf(field);
        document.registerStoredField(field, builder);
        return builder;
    }

    /**
     * Creates a sort field.
     *
     * @param context The document builder.
     * @param field the {@link FieldDef}
     * @return a {@link FieldArgument} to use
     * @throws IOException if an i/o error occurs
     */
    public static FieldArgument createSortField(DocumentBuilder context, FieldDef field) throws IOException {
        String collateField= field.getCollateField();
        // Collation bytes are used only at depth 1; at deeper levels the field's own doc values
        // are used instead.
        if (collateField != null && context.depth() == 1) {
            FieldArgument builder = CustomArgument.valueOf(FieldType.BINARY, field.getProperties());
            String fieldId = context.registerInternalField(builder);
            context.register(RealTimeFieldProducer.apply(context, field, new SortedDocValuesProducer(fieldId, FieldType.BINARY, collateField)));
            return builder;
        } else {
            FieldArgument builder = CustomArgument.valueOf(field);
            String fieldId = context.registerInternalField(builder);
            context.register(RealTimeFieldProducer.apply(context, field, field.getDocValues(fieldId)));
            return builder;
        }
    }

    /**
     * Gets whether the field has doc values.
     *
     * @param field the {@link FieldDef}
     * @return true if the field has doc values or false otherwise
     */
    private static boolean isDocValues(FieldDef field) {
        // Doc values count only for join fields that store them.
        return field.getJoinField() != null && field.storeDocValues();
    }

    private static boolean isSort(FieldDef field) {
        return field.getSortField() != null;
    }

    private static boolean isCached(FieldDef field) {
        return field.getJoinField() != null;
    }
}
