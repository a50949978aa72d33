/*
 * Base for a document being built for the index. It holds the DocumentFeedback that receives the
 * document's outcome, plus a default locale. add(FieldDef, IngestField) validates the values
 * against the field definition. Valid values go to the subclass add with the field's own locale,
 * or the document's locale if the field has none. A null result calls remove instead, which does
 * nothing unless a subclass overrides it. Warnings, including those built by illegalFieldValue, go
 * to the feedback's warn. Static helpers build the ".id" field in indexed byte form and stored
 * string form.
 */
package com.bradato.lucene.index.document;

import com.bradato.lucene.document.cache.StringField;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.index.IndexableField;
import org.apache.lucene.util.BytesRef;

public abstract class IndexDocument implements Indexable {

    private static final BradatoLogger log = BradatoLogger.getLogger(IndexDocument.class);

    protected final DocumentFeedback feedback;
    protected final Locale locale;

    protected IndexDocument(DocumentFeedback feedback, Locale locale) {
        this.feedback = feedback;
        this.locale = locale;
    }

    @Override
    public ProcessingResult getProcessingResult() {
        return this.feedback.getProcessingResult();
    }

    public final Locale getLocale() {
        return this.locale;
    }

    protected final Locale getLocale(Locale override) {
        return override != null ? override : this.locale;
    }

    /**
     * First non-null of the three; null when all are null.
     */
    protected static final Locale getLocale(Locale a, Locale b, Locale c) {
        return a != null ? a : b != null ? b : c;
    }

    public abstract int size();

    public final void add(FieldDef field, IngestField values) throws IOException {
        // A null result means there is nothing to index for this field, so the field is removed
        // instead.
        IngestFieldValue[] v = field.validate(this, values);
        if (v != null) {
            this.add(field, this.getLocale(values.getLocale()), v);
        } else {
            this.remove(field);
        }
    }

    public abstract void add(FieldDef field, Locale locale, IngestFieldValue... values) throws IOException;

    protected void remove(FieldDef field) {
    }

    @Override
    public final void warn(BradatoException e) {
        this.feedback.warn(e);
    }

    /**
     * Reported only as a warning with the schema's illegal-value code, so indexing of the document
     * goes on; the message names the field and the cause's message.
     */
    protected final void illegalFieldValue(String fieldName, Exception cause) {
        this.warn(new BradatoException(fieldName, SchemaError.ILLEGAL_FIELD_VALUE_ERROR, cause, "Illegal field value for field '%s': %s",
                                       fieldName, cause.getMessage()));
    }

    public static IndexableField getIndexedId(BytesRef value) {
        return new BytesRefField(".id", value);
    }

    public static IndexableField getStoredId(String value) {
        return new StringField(".id", value);
    }
}
