package com.bradato.lucene.session;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.util.BytesRefUtils;
import com.bradato.util.SerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.util.BytesRef;

/**
 * Collects statistics for a single session. These are the same as lucene field statistics,
 * but can be combined and added together.
 */
public class SessionFieldStatistics {

    /**
     * The number of documents in an index.
     */
    private long maxDoc;

    /**
     * The per-field statistics.
     */
    private final Map<String, FieldStatistics> fields = new HashMap<String,
        FieldStatistics>();
    // The stuff below is used by readExternal()
    private transient int remainingTerms = 0;
    private transient int remainingFields = 0;
    private transient FieldStatistics currentField = null;

    /**
     * Get the maximum number of docs in the index.
     * @return Returns the max number of docs.
     */
    public long getMaxDoc() {
        return maxDoc;
    }

    /**
     * Set the maximum number of docs in the index.
     * @param value The maximum number of docs in the index.
     */
    public void setMaxDoc(final long value) {
        this.maxDoc = value;
    }

    /**
     * Adds two statistics, returning -1 if either of them is negative (unknown).
     */
    private static long add(final long a, final long b) {
        // Any negative value means the statistic is unknown, and the result stays -1 so unknown
        // never turns into a sum. For example, add(5, 7) is 12, but add(5, -1) is -1.
        return a >= 0L && b >= 0L ? a + b : -1L;
    }

    /**
     * Either gets the current field statistics or creates it.
     * @param fieldName The field to get/create.
     * @return the field statistics object.
     */
    private FieldStatistics initField(final String fieldName) {
        // The map holds at most one FieldStatistics per field name, so later merges update the
        // same object in place.
        FieldStatistics f = this.fields.get(fieldName);
        if (f == null) {
            f = new FieldStatistics(fieldName);
            this.fields.put(fieldName, f);
        }
        return f;
    }

    /**
     * Add the values from the given statistics to ourselves.
     *
     * @param value The stats to add.
     */
    public void add(final SessionFieldStatistics value) {
        if (value != null) {
            // maxDoc is summed, so merging two sessions of 100 and 50 docs gives 150. If either
            // side is unknown (-1), the result is -1.
            this.maxDoc = add(this.maxDoc, value.maxDoc);
            for (final FieldStatistics f : value.fields.values()) {
                final FieldStatistics pf = this.initField(f.fieldName);
                pf.docCount = add(pf.docCount, f.docCount);
                pf.sumTotalTermFreq = add(pf.sumTotalTermFreq, f.sumTotalTermFreq);
                pf.sumDocFreq = add(pf.sumDocFreq, f.sumDocFreq);
                for (final TermStatistics t : f.terms.values()) {
                    // A term already present has its docFreq and totalTermFreq summed. A new term
                    // stores the caller's TermStatistics instance directly.
                    final TermStatistics pt = pf.terms.get(t.term());
                    if (pt != null) {
                        pf.terms.put(t.term(), new TermStatistics(t.term(), add(t.docFreq(), pt.docFreq()), add(t
                            .totalTermFreq(), pt.totalTermFreq())));
                    } else {
                        pf.terms.put(t.term(), t);
                    }
                }
            }
        }
    }

    /**
     * Append the values from the given statistics onto ourselves instead of adding.
     *
     * @param value The stats to append.
     */
    public void append(final SessionFieldStatistics value) {
        if (value != null) {
            // maxDoc is not touched by append; only per-field data changes.
            for (final FieldStatistics f : value.fields.values()) {
                final FieldStatistics pf = this.initField(f.fieldName);
                // Unlike add(), the field-level values are replaced by the incoming ones, not
                // summed. Terms with the same bytes are also overwritten by putAll.
                pf.docCount = f.docCount;
                pf.sumTotalTermFreq = f.sumTotalTermFreq;
                pf.sumDocFreq = f.sumDocFreq;
                pf.terms.putAll(f.terms);
            }
        }
    }

    /**
     * Get the lucene collection statistics for the field.
     *
     * @param field The field name.
     * @return The collection statistics.
     */
    public CollectionStatistics getCollectionStatistics(final String field) {
        final FieldStatistics f = this.fields.get(field);
        if (f != null) {
            try {
                // Lucene's CollectionStatistics constructor asserts on its arguments. The
                // AssertionError is rethrown unchanged, so invalid stats surface only when
                // assertions are enabled.
                return new CollectionStatistics(field, this.maxDoc, f.docCount, f.sumTotalTermFreq, f.sumDocFreq);
            } catch (final AssertionError e) {
                throw e;
            }
        }
        // Null means no statistics were collected for this field.
        return null;
    }

    /**
     * Get the term statistics for a given field/term.
     *
     * @param field The field name.
     * @param term  The term.
     * @return The statistics or null if they have not been collected.
     */
    public TermStatistics getTermStatistics(final String field, final BytesRef term) {
        final FieldStatistics f = this.fields.get(field);
        // The lookup uses BytesRef equality, which compares bytes, so any BytesRef with the same
        // content finds the entry.
        return f != null ? f.terms.get(term) : null;
    }

    /**
     * Collect statistics for a given term.
     *
     * @param reader The core reader.
     * @param field  The field name.
     * @param term   The term.
     * @throws IOException if there's a read error.
     */
    public void addTerm(final CoreReader reader, final String field, final BytesRef term) throws IOException {
        final FieldStatistics oldField = this.fields.get(field);
        // newField is non-null only when the field is unknown. It is registered in the map after
        // the segment loop, so its stats are summed from every segment first.
        final FieldStatistics newField = oldField == null ? new FieldStatistics(field) : null;
        final FieldStatistics f = oldField == null ? newField : oldField;
        // A term already recorded is never re-read from the index, so repeat calls keep the first
        // result.
        if (f.terms.get(term) == null) {
            // term does not exist yet. Find it if it is in the index.
            long docFreq = 0;
            long totalTermFreq = 0;
            // Statistics are summed across every segment of the reader.
            for (int i = 0; i < reader.size(); i++) {
                final LeafReader leaf = reader.getSegment(i).reader();
                final Terms terms = leaf.terms(field);
                if (terms != null) {
                    if (newField != null) {
                        // we're adding a new field so grab stats.
                        newField.docCount = add(newField.docCount, terms.getDocCount());
                        newField.sumTotalTermFreq = add(newField.sumTotalTermFreq, terms.getSumTotalTermFreq());
                        newField.sumDocFreq = add(newField.sumDocFreq, terms.getSumDocFreq());
                    }

                    // get the term statistics
                    final TermsEnum termsEnum = terms.iterator();
                    if (termsEnum.seekExact(term)) {
                        // docFreq is summed directly, while totalTermFreq goes through add()
                        // because Lucene may report it as -1 when frequencies are not indexed.
                        docFreq += termsEnum.docFreq();
                        totalTermFreq = add(totalTermFreq, termsEnum.totalTermFreq());
                    }
                }
                // store the stats for this term.
                f.terms.put(term, new TermStatistics(term, docFreq, totalTermFreq));
            }
        }

        if (newField != null) {
            // store the field
            this.fields.put(field, newField);
        }
    }

    /**
     * Collect statistic using explicitly provided stats.
     *
     * @param field The statistics for the field.
     * @param value The statistics for the term.
     */
    public void addTerm(final CollectionStatistics field, final TermStatistics value) {
        if (field != null) {
            // precondition of field.
            final FieldStatistics f = this.initField(field.field());

            // The same field may be reported more than once, so keep the
            // largest values instead of overwriting recorded stats.
            f.docCount = Math.max(f.docCount, field.docCount());
            f.sumTotalTermFreq = Math.max(f.sumTotalTermFreq, field.sumTotalTermFreq());
            f.sumDocFreq = Math.max(f.sumDocFreq, field.sumDocFreq());

            // if there is a term's statistics then add it.
            if (value != null && value.docFreq() > 0) {
                f.terms.put(value.term(), value);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("{\n").
            append("  \"maxDoc\" : ").append(this.maxDoc).append(",\n").
            append("  \"fields\" : ");
        if (this.fields.size() == 0) {
            buffer.append("[]");
        } else {
            // The first field opens the JSON array; each later one is preceded by a comma
            // separator.
            String prefix = "[\n     ";
            for (final FieldStatistics f : this.fields.values()) {
                buffer.append(prefix);
                f.toString(buffer);
                prefix = ",\n    ";
            }
            buffer.append("\n  ]");
        }
        buffer.append("\n")
                .append("}");
        return buffer.toString();
    }

    /**
     * Override equals.
     * @param other Object to compare.
     *
     * @return true if equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (other instanceof SessionFieldStatistics) {
            final SessionFieldStatistics o = (SessionFieldStatistics) other;
            // fieldName is the map key, so once the sizes match, a per-name lookup for each field
            // covers both maps.
            if (this.maxDoc != o.maxDoc || this.fields.size() != o.fields.size()) {
                // not equal if they have a different maxDoc or number of fields.
                return false;
            }

            // see if all the fields also match.
            for (final FieldStatistics f : this.fields.values()) {
                final FieldStatistics of = o.fields.get(f.fieldName);
                // "of" is null when the other map lacks this name, and FieldStatistics.equals
                // returns false for null.
                if (!f.equals(of)) {
                    // if they are not equal then return false.
                    return false;
                }
            }

            // all fields matched so return true.
            return true;
        } else {
            // not same class or null.
            return false;
        }
    }


    /**
     * This is functionally equivalent to:
     * <code><pre>
     * {@link #readExternalHeader(java.io.DataInput) }
     * while (!{@link SessionFieldStatistics#readExternalContinue(java.io.DataInput) }) {};
     * </pre></code>
     *
     * @param in The input stream.
     * @throws IOException             If there is a read error.
     */
    public void readExternal(final DataInput in) throws IOException {
        // The empty loop body is intended: each readExternalContinue call consumes one field
        // header or one term until it reports completion.
        readExternalHeader(in);
        while (!readExternalContinue(in)) ;
    }

    /**
     * Reads the header part of the external data. This should be called before calling readExternalContinue()
     *
     * @param in The input stream.
     * @throws IOException If there is a read error.
     */
    public void readExternalHeader(final DataInput in) throws IOException {
        // The order of reads must mirror writeExternal: maxDoc, the field count, then per field
        // its header followed by its terms.
        this.maxDoc = in.readLong();

        // ready to read terms for first field.
        this.remainingTerms = 0;

        // read the number of fields to process
        this.remainingFields = in.readInt();
    }

    /**
     * Reads the next field header or term. Call this repeatedly until it returns true to have all fields read out.
     *
     * @param in The input stream.
     * @return true if all fields have been read.
     * @throws IOException If there is a read error.
     */
    public boolean readExternalContinue(final DataInput in) throws IOException {
        // Terms are checked before fields so that every term of the current field is consumed
        // before the next field header is read.
        if (this.remainingTerms != 0) {
            // we're processing terms.
            final int count = in.readInt();
            final BytesRef term = new BytesRef(readTermBytes(in, count));
            final long docFreq = in.readLong();
            final long totalTermFreq = in.readLong();
            // Terms are added to currentField, which is already registered in the map. A partially
            // read field is therefore visible between calls.
            this.currentField.terms.put(term, new TermStatistics(term, docFreq, totalTermFreq));
            this.remainingTerms--;
            return false;
        } else if (this.remainingFields != 0) {
            // it's time to read the next field.
            this.currentField = new FieldStatistics(SerializationUtils.readString(in));
            this.currentField.docCount = in.readLong();
            this.currentField.sumTotalTermFreq = in.readLong();
            this.currentField.sumDocFreq = in.readLong();
            this.remainingTerms = in.readInt();
            // A field name that appears twice in the stream replaces the earlier entry.
            this.fields.put(this.currentField.fieldName, this.currentField);
            this.remainingFields--;
            return false;
        } else {
            // we're done.
            this.currentField = null;
            return true; // we're done.
        }
    }

    /**
     * Reads the given number of term bytes, growing the buffer only as data arrives.
     *
     * @param in     The input stream.
     * @param length The number of bytes to read.
     * @return The bytes read.
     * @throws IOException If there is a read error or the length is invalid.
     */
    private static byte[] readTermBytes(final DataInput in, final int length) throws IOException {
        // A negative length from the stream is rejected instead of causing a
        // NegativeArraySizeException.
        if (length < 0) {
            throw new IOException("Invalid term length: " + length);
        }
        // Allocation starts at no more than 8192 bytes and doubles only after that many bytes have
        // actually arrived. A corrupt huge length therefore fails at end-of-stream rather than
        // allocating up front. For example, length 20000 is read in steps that grow the buffer to
        // 8192, then 16384, then 20000.
        byte[] bytes = new byte[Math.min(length, 8192)];
        int read = 0;
        while (read < length) {
            if (read == bytes.length) {
                // The long arithmetic keeps the doubled size from overflowing int before it is
                // capped at length.
                bytes = Arrays.copyOf(bytes, (int) Math.min((long) length, 2L * bytes.length));
            }
            // readFully either fills the rest of the current buffer or throws, so read can safely
            // jump to bytes.length.
            in.readFully(bytes, read, bytes.length - read);
            read = bytes.length;
        }
        return bytes;
    }

    /**
     * Write out the stored field statistics.
     *
     * @param out The output stream.
     * @throws IOException If there is a write error.
     */
    public void writeExternal(final DataOutput out) throws IOException {
        out.writeLong(this.maxDoc);

        // write number of fields.
        out.writeInt(this.fields.size());
        for (final FieldStatistics field : this.fields.values()) {
            SerializationUtils.writeString(out, field.fieldName);
            // write the field statistics
            out.writeLong(field.docCount);
            out.writeLong(field.sumTotalTermFreq);
            out.writeLong(field.sumDocFreq);
            // The term count precedes the terms so the reader knows when to return to reading
            // field headers.
            out.writeInt(field.terms.size()); // write number of terms
            for (final TermStatistics term : field.terms.values()) {
                final BytesRef text = term.term();
                // Only the valid slice of the BytesRef is written, not its whole backing array.
                out.writeInt(text.length);
                out.write(text.bytes, text.offset, text.length);
                out.writeLong(term.docFreq());
                out.writeLong(term.totalTermFreq());
            }
        }
    }

    /**
     * Holds the lucene Field statistics.
     */
    private static class FieldStatistics {

        /**
         * The term statistics for this field.
         */
        private final Map<BytesRef, TermStatistics> terms = new HashMap<BytesRef, TermStatistics>();

        /**
         * The field name.
         */
        private final String fieldName;

        /**
         * A count of documents that contain this field.
         */
        private long docCount = 0L;

        /**
         * The total number of occurrences in the field.
         */
        private long sumTotalTermFreq = 0L;

        /**
         * Sum of the document frequencies of the terms in this field.
         */
        private long sumDocFreq = 0L;

        /**
         * Constructs an empty field.
         *
         * @param fieldName The field name.
         */
        public FieldStatistics(final String fieldName) {
            this.fieldName = fieldName;
        }

        /**
         * Appends a JSON representation of this field statistics to the given string buffer.
         * @param buffer Buffer to append to.
         */
        private void toString(final StringBuilder buffer) {
            buffer.append("{\n")
                    .append("      \"fieldName\" : \"").append(this.fieldName).append("\",\n")
                    .append("      \"docCount\" : ").append(this.docCount).append(",\n")
                    .append("      \"sumTotalTermFreq\" : ").append(this.sumTotalTermFreq).append(",\n")
                    .append("      \"sumDocFreq\" : ").append(this.sumDocFreq).append(",\n")
                    .append("      \"terms\" : ");
            if (this.terms.size() == 0) {
                buffer.append("[]");
            } else {
                String prefix = "[\n        ";
                for (final TermStatistics t : this.terms.values()) {
                    buffer.append(prefix).
                        append(" { \"term\" : \"").append(BytesRefUtils.repr(t.term())).append("\", ").
                        append("\"docFreq\" : ").append(t.docFreq()).append(", ").
                        append("\"totalTermFreq\" : ").append(t.totalTermFreq()).append(" }");
                    prefix = ",\n        ";
                }
                buffer.append("\n      ]");
            }
            buffer.append("\n    }");
        }

        /**
         * Check for equality.  Both objects must be of the same class.
         *
         * @param other The other object to compare.
         * @return true if they are equals.
         */
        @Override
        public boolean equals(final Object other) {
            // instanceof rejects null, so a missing field compares as unequal.
            if (other instanceof FieldStatistics) {
                final FieldStatistics o = (FieldStatistics) other;
                if (!this.fieldName.equals(o.fieldName) || this.docCount != o.docCount || this.sumTotalTermFreq != o
                    .sumTotalTermFreq || this.sumDocFreq != o.sumDocFreq || this.terms.size() != o.terms.size()) {
                    // different field stats
                    return false;
                }

                for (final TermStatistics t : this.terms.values()) {
                    // BytesRef hashing and equality are content-based, so a term is found by its
                    // bytes even when the other side uses a different instance.
                    final TermStatistics ot = o.terms.get(t.term());
                    if (ot == null || t.docFreq() != ot.docFreq() || t.totalTermFreq() != ot.totalTermFreq()) {
                        // different term stats. Not equal
                        return false;
                    }
                }

                // everything matched and they are equal.
                return true;
            } else {
                return false;
            }
        }
    }
}
