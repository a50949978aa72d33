package com.bradato.lucene.search.spans;

import com.bradato.lucene.schema.FieldProperties;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Objects;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * Matches a range of terms.
 */
public class TermRangeSpan extends MultiTermSpan {

    protected BytesRef lowerTerm;
    protected BytesRef upperTerm;
    protected boolean includeLower;
    protected boolean includeUpper;
    protected TermFilter filter;

    /**
     * Do not call this.
     */
    public TermRangeSpan() {
        /* required for externalizability */
    }

    /**
     * Construct a new multi-term range span.
     * 
     * @param filter Term filter to identify invalid terms
     * @param properties Field properties
     * @param lowerTerm Lower bounds of the range.
     * @param upperTerm Upper bounds of the range.
     * @param includeLower True if the lower bounds are inclusive, false otherwise
     * @param includeUpper True if the upper bounds are inclusive, false otherwise
     * @param boost (Document) score boost
     */
    public TermRangeSpan(final TermFilter filter, final FieldProperties properties, final Term lowerTerm, final Term upperTerm,
        final boolean includeLower, final boolean includeUpper, final float boost) {
        // lowerTerm must not be null, because the field name comes from it. A null upperTerm
        // leaves the range open above.
        super(lowerTerm.field(), properties, boost);
        this.filter = filter;
        this.lowerTerm = lowerTerm.bytes();
        this.upperTerm = upperTerm == null ? null : upperTerm.bytes();
        this.includeLower = includeLower;
        this.includeUpper = includeUpper;
    }

    @Override
    public TermsEnum terms(final Terms terms) throws IOException {
        // A null lower means no term is skipped. For an exclusive lower bound, the encoded lower
        // term is passed so the enumeration can drop it once if the seek lands on it.
        final BytesRef lower = includeLower ? null : filter.prefixCode(lowerTerm);
        final BytesRef upper = upperTerm == null ? null : filter.prefixCode(upperTerm);
        final TermRangeEnum iter = new TermRangeEnum(terms.iterator(), filter, lower, upper, includeUpper);
        // The enumeration always starts at the encoded lower term, whatever includeLower is.
        // Exclusivity is handled only in accept.
        iter.setStartTerm(filter.prefixCode(lowerTerm));
        return iter;
    }

    @Override
    public int hashCode() {
        // Only the bounds are hashed. Equal spans have equal bounds, so this stays consistent with
        // equals.
        return lowerTerm.hashCode() ^ Objects.hashCode(upperTerm);
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof TermRangeSpan && super.equals(other)) {
            final TermRangeSpan o = (TermRangeSpan) other;
            return (filter == o.filter) && (includeLower == o.includeLower) && (includeUpper == o.includeUpper)
                    && lowerTerm.equals(o.lowerTerm) && Objects.equals(upperTerm, o.upperTerm);
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(includeLower ? '[' : '{');
        // An empty lower term prints as "*". lowerTerm itself is never null here.
        buffer.append(lowerTerm.length == 0 ? "*" : lowerTerm.utf8ToString());
        buffer.append(" TO ");
        buffer.append(upperTerm == null ? "*" : upperTerm.utf8ToString());
        buffer.append(includeUpper ? ']' : '}');
        return buffer.toString();
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Fields are read in exactly the order writeExternal writes them. Change both methods
        // together.
        lowerTerm = readBytesRef(in);
        upperTerm = readBytesRef(in);
        includeLower = in.readBoolean();
        includeUpper = in.readBoolean();
        // The filter travels by name, so the written name must resolve through TermFilter.valueOf.
        filter = TermFilter.valueOf(in.readUTF());
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        super.writeExternal(out);
        writeBytesRef(out, lowerTerm);
        writeBytesRef(out, upperTerm);
        out.writeBoolean(includeLower);
        out.writeBoolean(includeUpper);
        out.writeUTF(filter.name());
    }

    /**
     * Subclass of FilteredTermsEnum for enumerating all terms that fall within the range.
     * <p>
     * Term enumerations are always ordered by BytesRef.compareTo(). Each term in the enumeration is
     * greater than all that precede it.
     */
    public static final class TermRangeEnum extends FilteredTermsEnum {

        private final int upperCompare;
        private final TermFilter filter;
        private BytesRef lower = null;
        private final BytesRef upper;

        public TermRangeEnum(final TermsEnum terms, final TermFilter filter, final BytesRef lower, final BytesRef upper,
            final boolean includeUpper) throws IOException {
            super(terms);
            this.filter = filter;
            this.lower = lower;
            this.upper = upper;
            // term.compareTo(upper) < upperCompare means term <= upper when inclusive (limit 1)
            // and term < upper when exclusive (limit 0).
            upperCompare = includeUpper ? 1 : 0;
        }

        /**
         * Public access to <tt>setInitialSeekTerm(initialSeekTerm)</tt>.
         * 
         * @param term the term the enumeration begins with
         */

        public void setStartTerm(final BytesRef term) {
            setInitialSeekTerm(term);
        }

        @Override
        protected AcceptStatus accept(final BytesRef term) throws IOException {
            // Terms arrive in ascending order, so the excluded lower bound can only be the first
            // term. Clearing it stops later comparisons.
            if (lower != null && lower.bytesEquals(term)) {
                lower = null;
                return AcceptStatus.NO;
            }
            if (filter.isReserved(term)) {
                return AcceptStatus.NO;
            }
            if (upper == null) {
                return AcceptStatus.YES;
            }
            // Returning END stops the enumeration, because no later term can fall back inside the
            // range.
            return (term.compareTo(upper) < upperCompare) ? AcceptStatus.YES : AcceptStatus.END;
        }

    }

}
