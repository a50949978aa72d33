package com.bradato.lucene.search.facet;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldNamesInfo;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.util.BitSetBuilder;
import com.bradato.lucene.util.ByteBlockArray;
import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.LongPointer;
import com.bradato.lucene.util.WAH64BitSet;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.SchemaFacetRequest;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * Encodes both the schema information, and the document set
 * of each field for a single index segment.
 */
public class SchemaFacet extends Facet {

  /**
   * Bits of the field capability mask built by getMask; FieldDocs.accept keeps a field when any
   * requested bit is set.
   */
  private static final byte STORE_MASK = 1;
  private static final byte INDEX_MASK = 1 << 1;
  private static final byte FACET_MASK = 1 << 2;
  private static final byte SORT_MASK = 1 << 3;

  /**
   * Holds one FieldDocs per kept term in slots 0 to size-1; later slots may be null, and the array
   * is null when the segment has no terms.
   */
  private final FieldDocs[] fields;
  private final int size;

  /**
   * Creates a new Schema Facet instance
   * @param malloc The resources used to construct the BitSets for each field.
   * @param reader The index reader.
   * @param field A FieldNamesInfo instance.
   * @param schema An IndexSchema instance.
   * @throws IOException If an error occurred.
   */
  public SchemaFacet(Resources malloc, LeafReader reader, FieldNamesInfo field, IndexSchema schema) throws IOException {
    String fieldName = field.getFacetField();

    // Each term of the facet field is a field name; its postings are the documents that carry that
    // field.
    Terms terms = reader.terms(fieldName);

    // Avoid everything if no terms exist in this segment
    // This can happen if no documents exist in index
    if (terms != null) {
      // Lucene returns -1 here when the codec cannot report the count.
      long termCount = terms.size();
      // Can't handle more terms than fit in an array, fail.
      if (termCount > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Schema Facet Contains Too Many Unique Terms: " + termCount);
      }

      // The termCount is -1 when the codec does not report it; in that case start with 1024
      // entries and grow if more entries are added.
      int bufferSize = termCount != -1 ? (int) termCount : 1024;
      // Indexed by FieldBits.cacheIndex, so a bitset's slot here matches its slot in the getCache
      // array.
      FieldBits[] bitsets = new FieldBits[bufferSize];
      // Allocated through malloc so the memory is counted; growth below releases the old array's
      // count.
      FieldDocs[] fields = malloc.newArray(FieldDocs.class, bufferSize);

      int fieldCount = 0;
      int bitsetCount = 0;

      // We need to track this BitSetBuilder and make sure we close it
      // even if this fails so that we free all resources (worst case we have a memleak)
      BitSetBuilder bitsetBuilder = new BitSetBuilder(malloc);
      try {

        // Compute the BitSet for every field
        DocFreqBuilder freqBuilder = new DocFreqBuilder(malloc);
        try {
          TermsEnum iter = terms.iterator();
          PostingsEnum docs = null;

          // For each field, create a FieldDocs entry for it
          BytesRef term = iter.next();
          while (term != null) {
            // Terms whose field is no longer in the schema are skipped entirely.
            FieldDef termField = schema.getFieldOrNull(term.utf8ToString());

            // Verify that the field is still in the schema
            if (termField != null) {

              // If this is a hidden field, skip it
              if (!termField.getProperties().storeHidden) {

                // Get all the documents this field appears on, with their frequencies
                docs = iter.postings(null, docs, PostingsEnum.FREQS);

                // The postings are read once in doc order; the first doc seeds minFreq and the
                // builders.
                int startDoc = docs.nextDoc();

                // Ignore this field if it had no documents
                if (startDoc != PostingsEnum.NO_MORE_DOCS) {

                  // This is the minimum frequency of the field in a document contained by
                  // this index.  Set it to the first doc's freq
                  int minFreq = docs.freq();

                  // Ok, so this has at least 1 doc
                  bitsetBuilder.start(startDoc);
                  // The same builder is reused for every field, so its run state must be cleared
                  // before each one.
                  freqBuilder.reset();

                  // If the frequency of the first document is > 1 we need to
                  // track it in the freqBuilder
                  if (minFreq != 1) {
                    // Builders record freq - 1, so docs with a freq of 1 need no entry; docs left
                    // out count as 0 and flush treats a minFreq of 0 specially.
                    freqBuilder.add(startDoc, minFreq - 1);
                  }

                  // Docs arrive in increasing order, which both builders rely on for their deltas
                  // and runs.
                  for (int doc = docs.nextDoc(); doc != PostingsEnum.NO_MORE_DOCS; doc = docs.nextDoc()) {

                    // Grab the frequency of this document
                    int freq = docs.freq();

                    // Always add every doc to the bitset
                    bitsetBuilder.add(doc);

                    // Only add frequencies that are greater than 1
                    if (freq != 1) {
                      freqBuilder.add(doc, freq - 1);
                    }

                    // Update minFreq to the new smallest frequency
                    minFreq = Math.min(minFreq, freq);
                  }

                  // expand the internal array if needed
                  if (fieldCount == fields.length) {
                    // Reached only when termCount was -1, or the reported count was too small;
                    // each step adds 1024 slots.
                    int currentSize = fields.length;

                    // Both arrays need to expand
                    fields = malloc.copyOf(fields, currentSize + 1024);
                    // Releases the accounting for the old array after copyOf has charged for the
                    // new one.
                    malloc.freeObjectArray(currentSize);
                    bitsets = Arrays.copyOf(bitsets, currentSize + 1024);
                  }

                  // Create a new field docs
                  FieldDocs fd = new FieldDocs(termField);
                  fd.minFreq = minFreq;
                  // Passes minFreq - 1 because the builder stores freq - 1; docs at the minimum
                  // need no record, as minFreqDocs covers them.
                  fd.highFreqDocs = freqBuilder.flush(minFreq - 1, malloc);

                  // Flush the BitSet and share it with an identical one if there is one
                  bitsetBuilder.flush();
                  // The new FieldBits takes the next cache slot, which it keeps only if no equal
                  // bitset exists.
                  FieldBits bits = new FieldBits(bitsetCount, bitsetBuilder.toBitSet());
                  // A linear scan over distinct bitsets; equal doc sets share one FieldBits and so
                  // one cached count.
                  for (int i = 0; i < bitsetCount; i++) {
                    if (bitsets[i].equals(bits)) {
                      // Free up the memory since we matched
                      bits.free(malloc);

                      // Fields with identical doc sets share this instance, and through it the
                      // cached count.
                      fd.minFreqDocs = bitsets[i];
                      break;
                    }
                  }

                  // No match was found
                  if (fd.minFreqDocs == null) {
                    fd.minFreqDocs = bits;
                    // Only distinct bitsets are stored, so bitsetCount is both the next slot and
                    // the getCache size.
                    bitsets[bitsetCount] = bits;
                    bitsetCount++;
                  }

                  // Add the new FieldDocs entry to the set
                  fields[fieldCount] = fd;
                  fieldCount++;
                }
              }
            }
            term = iter.next();
          }
        } finally {
          // Closed even on failure so the scratch buffer memory is returned.
          freqBuilder.close();
        }
      } finally {
        bitsetBuilder.close();
      }

      // size, not fields.length, bounds valid entries.
      this.fields = fields;
      this.size = fieldCount;
    }else{
      this.fields = null;
      this.size = 0;
    }
  }

  /**
   * Run-length encodes per-doc frequencies as VInts. An even code 2n skips n docs; an odd code
   * 2n+1 is followed by a freq applied to n consecutive docs. For docs 3,4,5 with freq 2 and doc 9
   * with freq 1: 6, 7, 2, 6, 3, 1.
   */
  private static class DocFreqBuilder implements Closeable {
    private final ByteBlockBuilder buffer;
    private int maxFreq = 0;
    private int lastDoc = 0;
    private int lastFreq = 0;
    private int runLength = 0;

    public DocFreqBuilder(Resources malloc) {
      this.buffer = new ByteBlockBuilder(malloc);
    }

    public void reset() {
      buffer.clear();
      maxFreq = 0;
      runLength = 0;
      lastDoc = 0;
      lastFreq = 0;
    }

    public void add(int doc, int freq) throws IOException {
      // The delta is only read when a run is open, as lastDoc then belongs to the previous add.
      int delta = doc - lastDoc;

      // Case 1: We don't have a run length
      if (runLength == 0) {
        // Write a skip only if the doc is non-zero
        if (doc != 0) {
          // Write a skip of any length
          buffer.writeVInt(doc * 2);
        }

        // Save the frequency, and start a run of 1
        lastFreq = freq;
        runLength = 1;
      } else if (delta != 1) {
        // We may have a pre-existing run, we delta was non-contiguous meaning
        // force the current run to be flushed, and write an inbetween skip as necessary

        // Write the previous run
        buffer.writeVInt((runLength * 2) + 1);
        buffer.writeVInt(lastFreq);

        // Write an inbetween skip
        buffer.writeVInt((delta - 1) * 2);

        lastFreq = freq;
        runLength = 1;
      } else if (freq != lastFreq) {
        // We may have a pre-existing run, and the delta was contiguous
        // This write will only occur if the current frequency does not match the frequency in the run
        // meaning that this run is ending

        // Write the previous run
        buffer.writeVInt((runLength * 2) + 1);
        buffer.writeVInt(lastFreq);

        // Don't write an inbetween skip
        lastFreq = freq;
        runLength = 1;
      } else {
        // This doc was a continuation "run" (freq and delta match)
        runLength++;
      }

      // Update all last* pointers and records
      lastDoc = doc;
      maxFreq = Math.max(maxFreq, freq);
    }

    /**
     * minFreq is in the same freq - 1 units as add. Returns null when no doc exceeds it, so there
     * is nothing above the minimum to store.
     */
    public ByteBlockArray flush(int minFreq, Resources malloc) throws IOException {
      // If there is no run length, or the largest frequency is the mininum frequency
      // we can just return nothing
      if (runLength == 0 || maxFreq == minFreq) {
        buffer.clear();
        return null;
      }

      // Write the current run
      buffer.writeVInt((runLength * 2) + 1);
      buffer.writeVInt(lastFreq);

      // With a minimum of 0 the stored values already are the excess over the minimum, so no
      // rewrite is needed.
      if (minFreq == 0) {
        return buffer.toReader();
      }
      // We iterate over the data in compressed form just made.
      // If this RLE run's frequency doesn't match the minimum frequency
      // we know that this is a high frequency run which we need to save
      // into the final buffer.  We also track the highFreqStart value,
      // and use it to identify if there is a low frequency region that
      // needs to be skipped.
      ByteBlockArray reader = buffer.toReader();
      // Appends the rewritten stream to the same buffer while reading the old data from the
      // reader.
      optimize(reader, minFreq);

      // Free the existing reader memory
      long memUsage = reader.size();
      // The old reader's bytes are released here; the reader returned next holds the rewritten
      // data.
      reader = null;
      malloc.freeBytes(memUsage);

      // Copy the data
      return buffer.toReader();
    }

    /**
     * Keeps only runs above minFreq, stores freq - minFreq, and merges the gaps left by dropped
     * runs into single skips.
     */
    private void optimize(ByteBlockArray cursor, int minFreq) throws IOException {
      int doc = 0;
      int highFreqStart = 0;

      while (cursor.hasNext()) {
        int code = cursor.next();
        int count = code >>> 1;

        if ((code & 0x1) == 0x1) {
          // Get the doc freq
          int freq = cursor.next();

          // If this is a high frequency item, copy it in to the
          // destination buffer
          if (freq != minFreq) {

            // If we have a skip to write, write it
            if (highFreqStart != doc) {
              int skip = doc - highFreqStart;
              // One skip covers both real gaps and dropped minimum-frequency runs since the last
              // kept run.
              buffer.writeVInt(skip * 2);
            }

            // Write the doc count
            buffer.writeVInt((count * 2) + 1);

            // Write the frequency delta
            buffer.writeVInt(freq - minFreq);

            // Update the new high freq start
            highFreqStart = doc + count;
          }
        }
        // Runs and skips both move the doc position forward.
        doc += count;
      }
    }

    @Override
    public void close() {
      buffer.close();
    }
  }

  /**
   * Gets the details about a field by field id.
   * @param termId The field offset.
   * @return The details about the field name, including the minimum frequency, and undecoded bit set
   *         of documents.
   */
  public FieldDocs getField(int termId) {
    return fields[termId];
  }

  /**
   * Gets the number of fields in this Schema Facet.
   * @return The number of FieldDocs entries
   */
  public int size() {
    return size;
  }

  @Override
  public int maxDoc() {
    // Always 0 for this facet type.
    return 0;
  }

  @Override
  public long dateResolution() {
    return 1;
  }

  @Override
  public FacetEnum terms(FacetRequest request, DocIdList[] filter) {
    throw new UnsupportedOperationException();
  }

  /**
   * One slot per distinct bitset; -1 marks a count not yet computed, since a real count is never
   * negative.
   */
  public long[] getCache() {
    long[] counts = new long[size];
    Arrays.fill(counts, -1);
    return counts;
  }

  private final static class FieldBits {
    private final int cacheIndex;
    private final int checksum;
    private WAH64BitSet bits;

    /**
     * Creates a new FieldBits instance.
     * @param cacheIndex The slot of this bitset in the count cache.
     * @param bits The bitset of documents.
     */
    public FieldBits(int cacheIndex, WAH64BitSet bits) {
      this.bits = bits;
      this.cacheIndex = cacheIndex;
      // Worked out once, as the hash is compared against every stored bitset during dedupe.
      this.checksum = bits.hashCode();
    }

    /**
     * Only for a duplicate that is dropped; bits is null afterward and this instance must not be
     * used again.
     */
    private void free(Resources malloc) {

      long size = bits.sizeInBytes();

      // Update memory
      this.bits = null;

      malloc.freeBytes(size);
    }


    /**
     * Returns if this field exists within the given criteria.
     *
     * @param filter The document set to intersect.
     * @param baseOffset The base offset of the filter.
     * @return true if the the field appears at least once in the filter.
     */
    public boolean intersects(DocIdList filter, int baseOffset) {
      return bits.numDocs(baseOffset, filter) != 0;
    }

    /**
     * Returns how many records this field is in.
     *
     * @param cache The long[] to store this field's cached results in.
     * @param filter The document set to intersect.
     * @param baseOffset The base offset of the filter.
     * @return The number of documents in the filter the field appears in.
     */
    public long numDocs(long[] cache, DocIdList filter, int baseOffset) {

      // See if the cached count is populated
      long cacheValue = cache[cacheIndex];

      // If the bucket is populated
      if (cacheValue != -1) {
        // Return the value
        return cacheValue;
      } else {
        // Do the actual check
        long numDocs = bits.numDocs(baseOffset, filter);

        // Update the cache
        cache[cacheIndex] = numDocs;

        return numDocs;
      }
    }

    @Override
    public int hashCode() {
      return checksum;
    }

    @Override
    public boolean equals(Object other) {
      if (other instanceof FieldBits) {
        FieldBits o = (FieldBits) other;

        // Compare the checksums first to avoid a full comparison of the bitsets
        if (checksum != o.checksum) {
          return false;
        } else {
          return bits.equals(o.bits);
        }
      }
      return false;
    }
  }

  /**
   * Stores the field metadata.
   */
  public final static class FieldDocs {
    private final FieldDef field;
    private final byte mask;
    private final SchemaField.Type type;
    private int minFreq;
    private FieldBits minFreqDocs;
    private ByteBlockArray highFreqDocs;

    public FieldDocs(FieldDef field) {
      this.field = field;
      this.type = field.getSchemaField().getType();
      this.mask = getMask(field.isSearchEnabled(), field.isDisplayEnabled(), field.isFacetEnabled(),
              field.isSortEnabled());

    }

    /**
     * Returns the field defintion that owns this data.
     * @return The field def.
     */
    public FieldDef field() {
      return field;
    }

    /**
     * A field-name list overrides both the type and mask checks; otherwise the type must pass and
     * the mask must share a bit.
     */
    public boolean accept(Set<String> acceptFields, Set<SchemaField.Type> acceptTypes, byte acceptMask) {
      // We only allow exact fields, or fields to be unrestricted
      if (acceptFields != null) {
        return acceptFields.contains(field.getName());
      } else if (acceptTypes != null && !acceptTypes.contains(type)) {
        return false;
      } else {
        return (mask & acceptMask) != 0;
      }
    }

    /**
     * Returns true if this field exists within the given criteria.
     *
     * @param filter The document set to intersect.
     * @param baseOffset The base offset of the filter.
     * @return true if the the field appears at least once in the filter.
     */
    public boolean intersects(DocIdList filter, int baseOffset) {
      return minFreqDocs.intersects(filter, baseOffset);
    }

    /**
     * Returns how many documents within the given criteria this field appears in.
     *
     * @param cache The long[] to store this field's cached results in.
     * @param filter The document set to intersect.
     * @param baseOffset The base offset of the filter.
     * @return The number of documents in the filter the field appears in.
     */
    public long numDocs(long[] cache, DocIdList filter, int baseOffset) {
      return minFreqDocs.numDocs(cache, filter, baseOffset);
    }

    /**
     * Returns how many documents within the given criteria this field appears in,
     * and the total number of values.
     *
     * @param cache The long[] to store this field's cached results in.
     * @param filter The document set to intersect.
     * @param baseOffset The base offset of the filter.
     * @param numValues The value of totals to hold the numValues.
     * @return The number of documents in the filter the field appears in.
     */
    public long numDocs(long[] cache, DocIdList filter, int baseOffset, LongPointer numValues) {

      long docCount = minFreqDocs.numDocs(cache, filter, baseOffset);
      // Every doc in minFreqDocs has at least minFreq values; highFreqDocs adds the excess per
      // run.
      long valCount = docCount * minFreq;

      // Determine if this field has high frequency docs, if so
      // compute the complete frequency totals.
      if (highFreqDocs != null) {
        // Cloned so that reading does not move the shared stored cursor.
        ByteBlockArray cursor = highFreqDocs.clone();

        // Positions in the stream are segment-relative and become filter positions by adding
        // baseOffset.
        int doc = baseOffset;
        while (cursor.hasNext()) {
          int code = cursor.next();
          int count = code >>> 1;

          // This is a run record, so check the intersection
          if ((code & 0x1) == 0x1) {
            int freq = cursor.next();
            long v = filter.numDocs(doc, doc + count);
            // freq is the excess over minFreq, so doc count times minFreq plus these terms gives
            // the total value count.
            valCount += v * freq;
          }
          doc += count;
        }
      }

      numValues.set(valCount);
      return docCount;
    }
  }


  public static byte getMask(boolean index, boolean store, boolean facet, boolean sort) {
    return (byte)((index ? INDEX_MASK : 0) | (store ? STORE_MASK : 0) | (facet ? FACET_MASK : 0) | (sort ? SORT_MASK : 0));
  }

  public static byte getMask(FacetRequest request) {
    if (request instanceof SchemaFacetRequest) {
      SchemaFacetRequest r = (SchemaFacetRequest)request;
      return getMask(r.isIndexedFields(), r.isStoredFields(), r.isFacetFields(), r.isSortFields());
    } else {
      // When the request is not a schema request, all four bits are set, so any field with a
      // capability passes the mask.
      return 15;
    }
  }
}
