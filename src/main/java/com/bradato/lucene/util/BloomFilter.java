package com.bradato.lucene.util;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

/** An immutable structure which contains a Bloom filter for a lucene index field. */
public final class BloomFilter {

    private final FixedBitSet bits;
    private final int mask;
    
    /** Creates a new BloomFilter instance for the given index segment. */
    public BloomFilter(LeafReader reader, String field) throws IOException {
        // The table size is the highest power of two not above maxDoc, times 32; for example
        // maxDoc 1000 gives 512 << 5 = 16384 bits, and an empty segment still gets 32 bits.
        // The size is capped at 1 << 30 bits so that it stays a positive int.
        int shift = Math.min(30, Integer.numberOfTrailingZeros(Integer.highestOneBit(
                Math.max(1,reader.maxDoc()))) + 5);
        // The table size is a power of two, so masking a hash with this value maps it to a valid
        // bit index without a modulo.
        mask = (1 << shift) - 1;
        bits = new FixedBitSet(1 << shift);
        final Terms terms = reader.terms(field);
        if (terms != null) {
            TermsEnum it = terms.iterator();
            for (BytesRef term = it.next(); term != null; term = it.next()) {
                // Each term sets two bits, and a key matches only when both of its bits are set.
                bits.set(hash1(term) & mask);
                bits.set(hash2(term) & mask);
            }
        }
    }
    
    /** Returns true if this filter might contain the given key. */
    public boolean contains(Key key) {
        // False positives are possible but false negatives are not, because every indexed term set
        // both of its bits.
        return bits.get(key.h1 & mask) && bits.get(key.h2 & mask);
    }
    
    private static int hash1(BytesRef term) {
        // The term bytes themselves serve as the hash, so each term must hold at least eight
        // bytes: the first four give hash1 and the next four give hash2.
        return BinaryUtils.decodeInt(term.bytes, term.offset);
    }
    
    private static int hash2(BytesRef term) {
        return BinaryUtils.decodeInt(term.bytes, term.offset + Integer.BYTES);
    }

    /** The Key is a reusable representation of a Bloom filter key. */
    public final static class Key implements Comparable<Key> {
        
        /** The term to search for. */
        public BytesRef term;
        
        private int h1, h2;
        
        /** Update this key to search for the given term. */
        public void update(BytesRef newTerm) {
            // The hashes are computed once here so that repeated contains calls on the same key do
            // not decode the term again.
            this.term = newTerm;
            h1 = hash1(newTerm);
            h2 = hash2(newTerm);
        }
        
        @Override
        public int compareTo(Key o) {
            // Keys are ordered by their terms, and the cached hashes play no part in the ordering.
            return term.compareTo(o.term);
        }
        
    }
}
