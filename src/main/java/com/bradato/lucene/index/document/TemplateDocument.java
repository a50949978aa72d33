package com.bradato.lucene.index.document;

import com.bradato.lucene.LuceneFields;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.document.cache.DoubleField;
import com.bradato.lucene.document.cache.FloatField;
import com.bradato.lucene.document.cache.IntegerField;
import com.bradato.lucene.document.cache.LongField;
import com.bradato.lucene.document.cache.StringField;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.spans.TermUtils;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.util.BytesRef;

/**
 * A lazily-constructed set of fields for an update to an existing document.
 */
public final class TemplateDocument extends IndexDocument {
    
    private static final BradatoLogger log = BradatoLogger.getLogger(TemplateDocument.class);

    /**
     * Shared zero-length arrays, so a document with no composites, appends or removes allocates
     * nothing; Arrays.copyOf replaces them before the first write.
     */
    private static final CompositeBuilder[] DEFAULT_COMPOSITE_FIELDS = new CompositeBuilder[0];
    private static final TemplateValue[] DEFAULT_APPEND_VALUES = new TemplateValue[0];

    private final String id;
    /**
     * Names whose existing content this update replaces, including names added by
     * collectFieldNames and composite search fields; the merge visitor skips these in both stored
     * fields and term vectors.
     */
    private final Set<String> fieldNameSet;

    private CompositeBuilder[] compositeFields = DEFAULT_COMPOSITE_FIELDS;

    /**
     * Set by remove; it only feeds containsUpdates, since the field emptying comes from its name
     * being in fieldNameSet.
     */
    private boolean containsNull = false;

    /**
     * Replacement values in insertion order; addAll groups adjacent entries of the same FieldDef
     * into one index run.
     */
    private final List<TemplateValue> fieldValues = new ArrayList<>();

    /**
     * Only the first appendValueCount entries are valid; the array grows to the exact capacity
     * needed by each appendValues call.
     */
    private TemplateValue[] appendValues = DEFAULT_APPEND_VALUES;
    private int appendValueCount = 0;

    /**
     * Starts as the shared empty array too; growth in removeValues gives it its own storage before
     * any write.
     */
    private TemplateValue[] removeValues = DEFAULT_APPEND_VALUES;
    private int removeValueCount = 0;

    /**
     * Pairs a FieldDef with its stored form and optional analyzed form; textField is null for
     * remove values and for values read back from an existing document.
     */
    private static class TemplateValue {
        private final FieldDef field;
        private final IndexableField storedField;
        private final IndexableField textField;

        public TemplateValue(FieldDef field, IndexableField storedField, IndexableField textField) {
            this.field = field;
            this.storedField = storedField;
            this.textField = textField;
        }

        /**
         * True means addAll emits the value and add(Fields) keeps its share of the terms.
         */
        public boolean accept() {
            return true;
        }

    }

    /**
     * Stands for an existing stored value that matched a remove value; addAll skips it, and its
     * false accept() becomes the filter entry that drops its terms.
     */
    private static class BlacklistValue extends TemplateValue {
        public BlacklistValue(FieldDef field, IndexableField storedField) {
            super(field, storedField, null);
        }

        @Override
        public boolean accept() {
            return false;
        }
    }

    public TemplateDocument(DocumentFeedback feedback, Locale locale) {
        this(feedback, null, locale);
    }

    public TemplateDocument(DocumentFeedback feedback, String id, Locale locale) {
        super(feedback, locale);
        this.id = id;

        fieldNameSet = new HashSet<>();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int size() {
        return fieldValues.size();
    }

    /**
     * Unlike size(), this also counts nulled fields, appends and removes, so an update made only
     * of appends or removes is still reported as an update.
     */
    public boolean containsUpdates() {
        return fieldValues.size() > 0 || containsNull || appendValueCount > 0 || removeValueCount > 0;
    }

    /**
     * TextField reads this through doc.isStoreTermVector(), so text built for an update requests
     * term vectors.
     */
    @Override
    public boolean isStoreTermVector() {
        return true;
    }

    private boolean contains(String fieldName) {
        return fieldNameSet.contains(fieldName);
    }

    /**
     * The composite fields hold references to the components until initialization has completed
     * (after incoming content for other fields has been processed)
     * @param schema
     * @param doc
     * @param defaults
     * @throws BradatoIOException
     */
    public void addCompositeFields(IndexSchema schema, IngestDocument doc, Map<String, IngestFieldValue> defaults) throws BradatoIOException {
        FieldDef[] cf = schema.getCompositeFields();

        if (cf.length > 0) {
            compositeFields = new CompositeBuilder[cf.length];
            for (int i = 0; i < cf.length; i++) {
                CompositeBuilder composite = new CompositeBuilder(cf[i]);
                for (int slot = 0; slot < composite.size(); slot++) {
                    SchemaField schemaField = composite.getSchemaField(slot);
                    // A dynamic component is matched by identity of the SchemaField resolved for
                    // each ingest field name, so every ingest field mapping to that schema field
                    // feeds the slot.
                    if (schemaField.isDynamic()) {
                        // Search all fields that are allowed to match this component
                        for (IngestField field : doc) {
                            if (schemaField == schema.getSchemaField(field.getName())) {
                                Iterator iterator = field.iterator();
                                while (iterator.hasNext()) {
                                    IngestFieldValue value = (IngestFieldValue) iterator.next();
                                    composite.include(this, doc.getMode(), slot, schema.getField(field.getName()), value, getLocale(field.getLocale()));
                                }
                            }
                        }
                    } else {
                        // Named component: include the field's values, or its default if the field is absent
                        String name = schemaField.getName();
                        IngestField field = doc.getField(name);
                        if (field != null) {
                            Iterator iterator = field.iterator();
                            while (iterator.hasNext()) {
                                IngestFieldValue value = (IngestFieldValue) iterator.next();
                                composite.include(this, doc.getMode(), slot, schema.getField(name), value, getLocale(field.getLocale()));
                            }
                        } else if (defaults != null) {
                            // defaults.get(name) is passed as-is, using the document locale, for a
                            // named component missing from the ingest document.
                            composite.include(this, doc.getMode(), slot, schema.getField(name), defaults.get(name), locale);
                        }
                    }
                }
                compositeFields[i] = composite;
                // Registering the composite's search field and its collected names stops the merge
                // from copying the existing composite content under those names.
                fieldNameSet.add(composite.field().getSearchField());
                composite.collectFieldNames(fieldNameSet);
            }
        }
    }

    public void update(DocumentMode mode, FieldDef field, IngestField values) throws IOException {
        // Modes other than the three partial ones fall through and record nothing.
        switch (mode) {
        case PARTIAL:
            add(field, values);
            break;
        case PARTIAL_APPEND_VALUES:
            appendValues(field, values);
            break;
        case PARTIAL_REMOVE_VALUES:
            removeValues(field, values);
            break;
        default:
            break;
        }
    }

    private CacheField getStoredField(FieldDef field, Locale locale, IngestFieldValue value) {
        try {
            // Conversion failures are reported through illegalFieldValue and turned into null;
            // every caller skips null, so one bad value is dropped without aborting the rest.
            return field.getStoredField(field.getStoredField(), locale, value.getValue());
        } catch (RuntimeException e) {
            illegalFieldValue(field.getName(), e);
            // field is dropped
            return null;
        }
    }

    public void appendValues(FieldDef field, IngestField values) throws IOException {
        // Appends apply only to multi-valued fields; for single-valued fields the whole call is
        // logged and ignored.
        if (field.getProperties().indexMultiValue()) {
            { int capacity = appendValueCount + values.size();
            // Grows to exactly the worst case for this call: with 3 stored appends and 2 incoming
            // values the array becomes length 5, even if some values are later dropped.
            if (capacity > appendValues.length) appendValues = Arrays.copyOf(appendValues, capacity); }
            // Duplicate checks below cover only the values accepted in this call, not appends from
            // earlier calls.
            int startIndex = appendValueCount;
            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                IngestFieldValue value = (IngestFieldValue) iterator.next();
                // Locale precedence is the value's locale, then the ingest field's, then the
                // document's.
                Locale locale = getLocale(value.getLocale(), values.getLocale(), getLocale());
                IndexableField storedField = getStoredField(field, locale, value);
                if (storedField != null) {
                    // Check for duplication with the other appended values, new values that the existing Lucene doc already contains
                    // will be removed by the FieldNamesTermVector
                    boolean accept = true;
                    // Example: incoming values "x","y","x" keep "x" and "y"; the second "x" equals
                    // the entry at startIndex and is skipped.
                    for (int i = startIndex; i < appendValueCount; i++) {
                        if (valueEquals(storedField,  appendValues[i].storedField)) {
                            accept = false;
                            break;
                        }
                    }
                    if (accept) {
                        // The analyzed form is built now, because appended values are new content
                        // with no term vectors to reuse.
                        appendValues[appendValueCount] = new TemplateValue(field, storedField, field.getTextField(this, locale, value));
                        appendValueCount++;
                    }
                }
            }
        } else {
            // single value field, drop
            log.trace("Dropping single value field from PARTIAL_APPEND_VALUES update: %s", values);
        }
    }

    public void removeValues(FieldDef field, IngestField values) throws IOException {
        if (field.getProperties().indexMultiValue()) {
            { int capacity = removeValueCount + values.size();
            if (capacity > removeValues.length) removeValues = Arrays.copyOf(removeValues, capacity); }
            Iterator iterator = values.iterator();
            while (iterator.hasNext()) {
                IngestFieldValue value = (IngestFieldValue) iterator.next();
                Locale locale = getLocale(value.getLocale(), values.getLocale(), getLocale());
                IndexableField storedField = getStoredField(field, locale, value);
                if (storedField != null) {
                    // No text field, because a remove value is only compared against existing
                    // stored values and is never indexed.
                    removeValues[removeValueCount] = new TemplateValue(field, storedField, null);
                    removeValueCount++;
                }
            }
        } else {
            // single value field, drop
            log.trace("Dropping single value field from PARTIAL_REMOVE_VALUES update: %s", values);
        }
    }

    @Override
    public void add(FieldDef field, Locale fieldLocale, IngestFieldValue... values) throws IOException {
        for (IngestFieldValue value : values) {
            // Each value's own locale overrides the locale given for the field.
            Locale locale = value.getLocale() != null ? value.getLocale() : fieldLocale;
            IndexableField storedField = getStoredField(field, locale, value);
            if (storedField != null) {
                fieldValues.add(new TemplateValue(field, storedField, field.getTextField(this, locale, value)));
            }
        }
        // The name is registered even when every value was dropped, so the field's existing
        // content is still replaced.
        fieldNameSet.add(field.getName());
        field.collectFieldNames(fieldNameSet);
    }

    @Override
    protected void remove(FieldDef field) {
        // No value is stored; registering the name makes the merge skip the field's existing
        // stored values and term vectors, leaving it empty.
        containsNull = true;
        fieldNameSet.add(field.getName());
        field.collectFieldNames(fieldNameSet);
    }

    private void addAll(List<TemplateValue> values, List<String> fieldNames, List<IndexableField> result) throws IOException {
        // Sized to all values so it can hold the longest run of one field's stored values.
        IndexableField[] output = new IndexableField[values.size()];
        int count = 0;
        FieldDef currentField = null;
        for (TemplateValue value : values) {
            // Blacklisted values are skipped without ending the current run, so a field's accepted
            // values on both sides of one stay in the same run.
            if (value.accept()) {
                if (currentField == null) {
                    currentField = value.field;
                } else if (currentField != value.field) {
                    currentField.addIndexField(result, output, count);
                    count = 0;
                    currentField = value.field;
                }
                result.add(value.storedField);
                if (value.textField != null) result.add(value.textField);
                // One name is added per accepted value, so a field with three values appears three
                // times in the names vector.
                fieldNames.add(currentField.getName());
                output[count] = value.storedField;
                count++;
            }
        }
        // count is non-zero only after some accepted value set currentField, so currentField
        // cannot be null here.
        if (count != 0) {
            currentField.addIndexField(result, output, count);
        }
    }

    /**
     * Builds the update alone with no existing content; remove values are not consulted in this
     * path.
     */
    public List<IndexableField> toDocument(IndexSchema schema, Term internalId) throws IOException {
        List<IndexableField> result = new ArrayList<>();

        // The indexed id comes first, before any content.
        result.add(getIndexedId(internalId.bytes()));
        if (id != null && id.length() != 0) {
            result.add(getStoredId(id));
        }

        // Full update semantic: reduce all append fields into a single field
        final List<String> fieldNames = new ArrayList<>(fieldValues.size());
        if (appendValueCount != 0) {
            // Appends go into a copy, so fieldValues keeps only the replacement values; adjacent
            // appends of one field form one index run.
            List<TemplateValue> values = new ArrayList<>(fieldValues);
            for (int i = 0; i < appendValueCount; i++) values.add(appendValues[i]);
            addAll(values, fieldNames, result);
        } else {
            addAll(fieldValues, fieldNames, result);
        }

        for (CompositeBuilder composite : compositeFields) {
            if (composite.containsAppends()) {
                // Apply the append values to a copy, leaving the template's builder unchanged
                CompositeBuilder append = new CompositeBuilder(composite);
                append.addAll(composite);
                append.applyAppendValues();
                append.add(fieldNames, result);
            } else {
                composite.add(fieldNames, result);
            }
        }
        // No FieldNamesVector is added when nothing produced a field name.
        if (fieldNames.size() > 0) {
            result.add(new FieldNamesVector(fieldNames));
        }
        return result;
    }

    /**
     * Merges this update with the stored fields and term vectors of an existing Lucene document.
     */
    public List<IndexableField> toDocument(IndexSchema schema, Term internalId, LeafReader reader, int doc) throws IOException {
        List<IndexableField> result = new ArrayList<>();

        // add the ID field first
        result.add(getIndexedId(internalId.bytes()));

        // Create a new composite as each unique update semantic will need its own reduced copy
        CompositeBuilder[] compositeUpdates = compositeFields.length > 0 ? new CompositeBuilder[compositeFields.length] : DEFAULT_COMPOSITE_FIELDS;
        // Each call works on fresh copies, so compositeFields are only read and stay unchanged
        // across calls.
        for (int i = 0; i < compositeFields.length; i++) compositeUpdates[i] = new CompositeBuilder(compositeFields[i]);
        
        FieldNamesTermVector mapper = new FieldNamesTermVector(schema, this, result, compositeUpdates);
        // The visitor reads the existing stored fields, blacklisting removed values and marking
        // appends that duplicate an existing value.
        reader.document(doc, mapper);
        // Places the appends for the last field visited, which no later field change would
        // trigger.
        mapper.flush();
        // Replacement values follow the existing ones; appends still unmarked, whose field had no
        // stored values, go at the end.
        mapper.values.addAll(fieldValues);
        for (int i = 0; i < appendValueCount; i++) {
            if (!mapper.appendMark[i]) {
                mapper.values.add(appendValues[i]);
                mapper.appendMark[i] = true;
            }
        }
        // Term vectors are copied only after the stored pass, because the remove filter in
        // add(Fields) depends on the values collected above.
        mapper.add(reader.getTermVectors(doc), reader, doc);

        final List<String> fieldNames = new ArrayList<>();
        addAll(mapper.values, fieldNames, result);

        for (int i = 0; i < compositeFields.length; i++) {
            compositeUpdates[i].addAll(compositeFields[i]);
            compositeUpdates[i].applyAppendValues();
            compositeUpdates[i].add(fieldNames, result);
        }

        if (fieldNames.size() > 0) {
            result.add(new FieldNamesVector(fieldNames));
        }
        return result;
    }

    private static final class FieldNamesTermVector extends StoredFieldVisitor {
        private final IndexSchema schema;
        private final List<IndexableField> result;
        private final List<String> fieldNames = new ArrayList<>();
        private final TemplateDocument doc;
        private final CompositeBuilder[] compositeFields;
        /**
         * FieldDef of the last stored value seen; a change of field triggers flush, which places
         * that field's appends right after its existing values.
         */
        private FieldDef currentField = null;
        private final List<TemplateValue> values;
        private final boolean[] appendMark;

        public FieldNamesTermVector(IndexSchema schema, TemplateDocument doc, List<IndexableField> result, CompositeBuilder[] compositeFields) {
            this.schema = schema;
            this.doc = doc;
            this.result = result;
            this.compositeFields = compositeFields;
            this.values = new ArrayList<>(doc.fieldValues.size());
            // Null when there are no appends; every loop over it is bounded by appendValueCount,
            // which is then zero.
            this.appendMark = doc.appendValueCount != 0 ? new boolean[doc.appendValueCount] : null;
        }

        /**
         * Adds the current field's appends that are neither placed nor duplicates, so addAll sees
         * them in the same run as the existing values.
         */
        public void flush() throws IOException {
            if (currentField != null) {
                for (int i = 0; i < doc.appendValueCount; i++) {
                    TemplateValue append = doc.appendValues[i];
                    if (!appendMark[i] && append.field == currentField) {
                        values.add(append);
                        appendMark[i] = true;
                    }
                }
                currentField = null;
            }
        }

        @Override
        public Status needsField(FieldInfo info) {
            // Replaced or nulled fields are not loaded, so their old values cannot reappear.
            if (doc.fieldNameSet.contains(info.name)) {
                return Status.NO;
            } else {
                return Status.YES;
            }
        }

        @Override
        public void intField(FieldInfo fieldInfo, int value) throws IOException {
            addStoredField(new IntegerField(fieldInfo.name, value));
        }

        @Override
        public void longField(FieldInfo fieldInfo, long value) throws IOException {
            addStoredField(new LongField(fieldInfo.name, value));
        }

        @Override
        public void floatField(FieldInfo fieldInfo, float value) throws IOException {
            addStoredField(new FloatField(fieldInfo.name, value));
        }

        @Override
        public void doubleField(FieldInfo fieldInfo, double value) throws IOException {
            addStoredField(new DoubleField(fieldInfo.name, value));
        }

        @Override
        public void binaryField(FieldInfo info, byte[] value) throws IOException {
            addStoredField(new BinaryField(info.name, new BytesRef(value)));
        }

        @Override
        public void stringField(FieldInfo info, byte[] value) throws IOException {
            addStoredField(new StringField(info.name, value));
        }

        private void addStoredField(IndexableField value) throws IOException {
            String name = value.name();
            // Composite pieces go to the matching builder instead of the plain value list.
            if (LuceneFields.isCompositeField(name)) {
                addStoredComposite(name, value);
            } else if (".id".equals(name)) {
                // The stored id is inserted at the front of result, ahead of the indexed id.
                result.add(0, value);
            } else {
                // Names with no Lucene field in the schema are dropped.
                FieldDef field = schema.getLuceneField(name);
                if (field != null) {
                    if (currentField != field) {
                        flush();
                        currentField = field;
                    }
                    // The simple version - if any value of the existing document has the same value as an append value,
                    // the append will be ignored.
                    for (int i = 0; i < doc.appendValueCount; i++) {
                        TemplateValue append = doc.appendValues[i];
                        // A mark, once set, stays set: existing tags "a","b" with appends "b","c"
                        // mark "b", so only "c" is added later by flush.
                        appendMark[i] = appendMark[i] || (append.field == field && valueEquals(append.storedField, value));
                    }
                    // Marking runs before this check, so a value both appended and removed that
                    // already exists ends up removed: its append is marked and the existing value
                    // is blacklisted.
                    for (int i = 0; i < doc.removeValueCount; i++) {
                        TemplateValue remove = doc.removeValues[i];
                        if (remove.field == field && valueEquals(remove.storedField, value)) {
                            values.add(new BlacklistValue(field, value));
                            return;
                        }
                    }
                    // The existing value is not re-analyzed; its indexed content comes from the
                    // copied term vectors.
                    values.add(new TemplateValue(field, value, null /* no recomputation */));
                }
            }
        }

        /**
         * Matched by the composite's stored field name; an unknown component or a composite with
         * no builder drops the value.
         */
        public void addStoredComposite(String name, IndexableField value) {
            FieldDef component = schema.getFieldOrNull(LuceneFields.getComponentName(name));
            if (component != null) {
                String compositeName = LuceneFields.getCompositeName(name);
                for (CompositeBuilder composite : compositeFields) {
                    if (compositeName.equals(composite.field().getStoredField())) {
                        composite.addStoreField(component, name, value);
                        return; // only one instance expected
                    }
                }
            }
        }


        /**
         * Same routing as addStoredComposite, but matched by search field name and carrying the
         * document's norm.
         */
        private void addIndexedComposite(String name, Terms terms, float norm) throws IOException {
            FieldDef component = schema.getFieldOrNull(LuceneFields.getComponentName(name));
            if (component != null) {
                String compositeName = LuceneFields.getCompositeName(name);
                for (CompositeBuilder composite : compositeFields) {
                    if (compositeName.equals(composite.field().getSearchField())) {
                        composite.addIndexField(component, name, terms, norm);
                        return; // only one instance expected
                    }
                }
            }
        }

        private boolean hasDeletes(FieldDef field) {
            for (int i = 0; i < doc.removeValueCount; i++) {
                if (doc.removeValues[i].field == field) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Copies the existing term vectors of fields this update does not replace; a null Fields
         * means none were stored.
         */
        public void add(Fields fields, LeafReader reader, int docId) throws IOException {
            if (fields != null) {
                for (String fieldName : fields) {
                    Terms terms = fields.terms(fieldName);
                    if (terms != null && !doc.fieldNameSet.contains(fieldName)) {
                        if (LuceneFields.isCompositeField(fieldName)) {
                            addIndexedComposite(fieldName, terms, TermUtils.getNorm(reader, fieldName, docId));
                        } else {
                            FieldDef field = schema.getLuceneField(fieldName);
                            // When removes target the field, its term vector must be split per
                            // value so the blacklisted values' terms can be dropped.
                            if (hasDeletes(field)) {
                                List<TemplateValue> v = new ArrayList<>();
                                for (TemplateValue value : values) {
                                    if (value.field == field) v.add(value);
                                }
                                // One entry per value held for this field, in the order collected;
                                // false marks a BlacklistValue.
                                boolean[] filter = new boolean[v.size()];
                                for (int i = 0; i < filter.length; i++) filter[i] = v.get(i).accept();
                                FieldValueSplitter splitter = new FieldValueSplitter(filter);
                                // If every value's terms are found, only the accepted values'
                                // pieces are added; otherwise the whole term vector is copied
                                // unchanged.
                                if (splitter.addTerms(fieldName, terms)) {
                                    // All indexed field values were found in TermVectors, partial content stored
                                    for (int i = 0; i < filter.length; i++) {
                                        if (filter[i]) {
                                            result.add(splitter.get(i));
                                        }
                                    }
                                } else {
                                    result.add(new TermVectorField(fieldName, terms, TermUtils.getNorm(reader, fieldName, docId)));
                                }
                            } else {
                                result.add(new TermVectorField(fieldName, terms, TermUtils.getNorm(reader, fieldName, docId)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares by the first kind present on a: number, then bytes, then string; a kind mismatch
     * gives false, and so do two fields with none.
     */
    public static boolean valueEquals(IndexableField a, IndexableField b) {
        Number num = a.numericValue();
        // Number.equals is type-sensitive, so Integer 1 and Long 1 compare unequal.
        if (num != null) return num.equals(b.numericValue());
        if (b.numericValue() != null) return false;
        BytesRef bin = a.binaryValue();
        if (bin != null) return bin.equals(b.binaryValue());
        if (b.binaryValue() != null) return false;
        String str = a.stringValue();
        if (str != null) return str.equals(b.stringValue());
        if (b.stringValue() != null) return false;
        return false;
    }
}
