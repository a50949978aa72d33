package com.bradato.lucene.util;

import com.bradato.lucene.NumberUtils;

import java.util.Comparator;

import org.apache.lucene.index.Term;
import org.apache.lucene.util.BradatoUnicodeUtil;
import org.apache.lucene.util.BytesRef;

/**
 * {@link BytesRef} Utilities
 *
 */
public final class BytesRefUtils {
    private static final char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Deep copy of the bytes
     *
     * @param dest the destination bytesref
     */
    public static void copyBytes(BytesRef dest, BytesRef source) {
        // Reuses dest.bytes when large enough, so dest may have spare capacity beyond length.
        dest.offset = 0;
        dest.length = source.length;
        if (dest.bytes.length < dest.length) {
            dest.bytes = new byte[dest.length];
        }
        System.arraycopy(source.bytes, source.offset, dest.bytes, dest.offset, dest.length);
    }

    /**
     * Generic binary search.
     *
     * @return the child index of the given offset vector.
     */
    public static int binarySearch(int[] index, byte[] data, BytesRef term, int startIndex, int endIndex) {
        BytesRef cursor = new BytesRef();
        cursor.bytes = data;
        int min = startIndex;
        int max = endIndex;

        while (min <= max) {
            int mid = (min + max) >>> 1;
            cursor.offset = index[mid];
            cursor.length = index[mid + 1] - cursor.offset;

            int cmp = cursor.compareTo(term);

            if (cmp < 0) {
                min = mid + 1;
            }
            else if (cmp > 0) {
                max = mid - 1;
            }
            else {
                return mid;
            }
        }

        // On a miss returns the insertion point, which may be endIndex + 1.
        return min;
    }

    /**
     * Returns true if the base starts with the prefix.
     *
     * @return Returns if base starts with prefix.
     */
    public static boolean startsWith(BytesRef base, BytesRef prefix) {
        if (base.length < prefix.length) {
            return false;
        }

        for (int i = 0; i < prefix.length; i++) {
            if (base.bytes[base.offset + i] != prefix.bytes[prefix.offset + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true if the base ends with the suffix.
     *
     * @return Returns if base ends with the suffix.
     */
    public static boolean endsWith(BytesRef base, BytesRef suffix) {
        if (base.length < suffix.length) {
            return false;
        }

        for (int i = 0; i < suffix.length; i++) {
            // Compares from the last byte backwards, so both refs are aligned at their ends.
            if (base.bytes[base.offset + base.length - i - 1] != suffix.bytes[suffix.offset + suffix.length - i - 1]) {
                return false;
            }
        }

        return true;
    }

    /**
     * A cleaner representation of a lucene term and boost
     */
    public static String repr(Term term, float boost) {
        if (NumberUtils.isOne(boost)) {
            return repr(term);
        }
        return repr(term) + "^" + Float.toString(boost);
    }

    /**
     * A cleaner representation of a lucene term (only deals with string terms).
     *
     */
    public static String repr(Term term) {
        return repr(term.field(), term.bytes());
    }

    /**
     * A cleaner representation of a lucene field and byte ref (only deals with string terms).
     *
     */
    public static String repr(String field, BytesRef term) {
        if (".id".equals(field)) {
            return field + ":" + idrepr(term);
        }
        return field + ":" + repr(term);
    }

    /**
     * Returns true if the byte is a "displayable" character.
     */
    private static boolean isCharacter(int b) {
        // Only ASCII letters, digits, space and '.' are printed as they are; any other byte
        // becomes \xHH.
        char c = (char) b;
        return (b & 0x80) == 0 && (Character.isLetterOrDigit(c) || c == ' ' || c == '.');
    }

    /**
     * A cleaner representation of a lucene term (only deals with string terms).
     *
     */
    public static String repr(BytesRef value) {

        StringBuilder buffer = new StringBuilder(value.length);
        for (int i = 0; i < value.length; i++) {
            int b = (value.bytes[value.offset + i]) & 0xff;
            if (isCharacter(b)) {
                buffer.append((char) b);
            }
            else {
                buffer.append("\\x");
                // b was masked to 0..255, so b >> 4 and b & 0xF are always valid HEX indexes.
                buffer.append(HEX[b >> 4]);
                buffer.append(HEX[b & 0xF]);
            }
        }

        return buffer.toString();
    }

    public static String idrepr(BytesRef value) {

        StringBuilder buffer = new StringBuilder(value.length * 2);
        for (int i = 0; i < value.length; i++) {
            int b = (value.bytes[value.offset + i]) & 0xff;
            buffer.append(HEX[b >> 4]);
            buffer.append(HEX[b & 0xF]);
        }

        return buffer.toString();
    }

    /**
     * BytesRef Comparator ignoring case.
     *
     */
    public static int compareIgnoreCase(BytesRef a, BytesRef b) {
        return CASE_INSENSITIVE.compare(a, b);
    }

    private static final CaseInsensitiveComparator CASE_INSENSITIVE = new CaseInsensitiveComparator();

    /**
     * l is the sequence length from the lead byte; the masks drop the lead-byte marker bits and
     * the continuation 10 prefix.
     */
    private final static int decode(byte[] b, int o, int l) {
        switch (l) {
            case 1:
                return b[o] & 0x7F;
            case 2:
                return ((b[o] & 0x1F) << 6) | (b[o + 1] & 0x3F);
            case 3:
                return ((b[o] & 0x0F) << 12) | ((b[o + 1] & 0x3F) << 6) | (b[o + 2] & 0x3F);
            case 4:
                return ((b[o] & 0x07) << 18) | ((b[o + 1] & 0x3F) << 12) | ((b[o + 2] & 0x3F) << 6) | (b[o + 3] & 0x3F);
            default:
                throw new IllegalStateException("Invalid UTF-8");
        }

    }

    private static final class CaseInsensitiveComparator implements Comparator<BytesRef> {

        /**
         * Case insensitive version of compare in {@link BytesRef}
         *
         */
        @Override
        public int compare(BytesRef a, BytesRef b) {

            int ai = a.offset;
            int bi = b.offset;
            int ae = ai + a.length;
            int be = bi + b.length;

            while (ai < ae && bi < be) {

                int an = BradatoUnicodeUtil.UTF8_CODE_LENGTH[a.bytes[ai] & 0xFF];
                int ac = decode(a.bytes, ai, an);
                ai += an;

                int bn = BradatoUnicodeUtil.UTF8_CODE_LENGTH[b.bytes[bi] & 0xFF];
                int bc = decode(b.bytes, bi, bn);
                bi += bn;

                // Compares upper case and then lower case, since some characters match only in one
                // of these.
                if (ac != bc) {
                    ac = Character.toUpperCase(ac);
                    bc = Character.toUpperCase(bc);

                    if (ac != bc) {
                        ac = Character.toLowerCase(ac);
                        bc = Character.toLowerCase(bc);

                        if (ac != bc) {
                            return ac - bc;
                        }
                    }
                }
            }

            // Ties are settled by byte length, not code point count, so equal text with different
            // encodings of the same prefix can still differ.
            return a.length - b.length;
        }

    }
}
