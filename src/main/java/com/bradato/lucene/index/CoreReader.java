package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.SegmentCaches;
import com.bradato.lucene.document.cache.CacheDocument;
import com.bradato.lucene.document.cache.FieldAcceptor;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.search.facet.MergedFacet;
import com.bradato.lucene.util.DocumentMap;
import com.bradato.lucene.util.SegmentDoc;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.DocTerms;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.CompositeReader;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

/**
 * A reader for a collection of zones. The reader unifies the document
 * numbers (doc IDs) of all the segments of all the zones into one doc ID space.
 * @see ZoneReader
 */
public final class CoreReader extends CompositeReader {
  /** Our log. */
  private static final BradatoLogger log = BradatoLogger.getLogger(CoreReader.class);
  /** The field resources to use with this reader. */
  private final Resources fieldResources;
  /** The zones readers. */
  private ZoneReader[] readers;
  /** The index schema for this reader. */
  private final IndexSchema schema;
  /** Offsets into the readers. */
  private final SegmentOffsets offsets;
  /** Segment fields. */
  private final SegmentCaches[] segmentFields;
  /** Segment readers. */
  private final LeafReaderContext[] segments;
  /** Zone names. */
  private final String[] zones;
  /** Max doc across segments. */
  private final int maxDoc;
  /** Total docs across segments. */
  private final int numDocs;
  /** Is there any deletions. */
  private final boolean hasDeletions;
  
  public static CoreReader open(Resources resources, IndexSchema schema, ZoneReader ... readers) throws IOException {
    // The reader is built first and registered afterwards, so the registered reference is for a
    // fully built instance whose sub-readers already carry the references taken in the
    // constructor.
    CoreReader reader = new CoreReader(resources, schema, readers);
    LuceneUtils.newRef(CoreReader.class, reader);
    return reader;
  }
  
  /** Wraps the provided readers and takes a reference on each of them. */
  private CoreReader(Resources resources, IndexSchema schema, ZoneReader ... readers) throws IOException {
    this.fieldResources = resources;
    this.schema = schema;
    this.readers = readers;
    int numDocs = 0;
    int maxDoc = 0;
    boolean hasDeletions = false;
    // Totals are plain int sums over the zones, so a core whose zones hold more than
    // Integer.MAX_VALUE docs in total would overflow; deletions are reported if any one zone has
    // them.
    for (int i = 0; i < readers.length; i++) {
      numDocs += readers[i].numDocs();
      maxDoc += readers[i].maxDoc();
      hasDeletions = hasDeletions || readers[i].hasDeletions();
    }
    this.maxDoc = maxDoc;
    this.numDocs = numDocs;
    this.hasDeletions = hasDeletions;
    // getContext() walks the sub-readers from getSequentialSubReaders, so readers must be assigned
    // before this call; each leaf's ord is its position in the unified doc ID space.
    List<LeafReaderContext> leaves = getContext().leaves();
    int segmentCount = leaves.size();
    int[] maxDocs = new int[segmentCount];
    this.segments = new LeafReaderContext[segmentCount];
    this.segmentFields = new SegmentCaches[segmentCount];
    this.zones = new String[segmentCount];
    // Arrays are filled by ord rather than by iteration order, so segment index i here always
    // matches LeafReaderContext.ord i elsewhere in the class.
    for (LeafReaderContext context : leaves) {
      this.segments[context.ord] = context;
      this.segmentFields[context.ord] = SegmentCaches.valueOf(context);
      this.zones[context.ord] = segmentFields[context.ord].zone();
      maxDocs[context.ord] = context.reader().maxDoc();
    }
    // Offsets are running sums of the per-segment maxDoc values; with maxDocs {10, 5, 7} the
    // segments start at 0, 10 and 15.
    this.offsets = new SegmentOffsets(maxDocs);
    // References are taken only after every earlier step succeeded, so a failure above leaves the
    // zone readers' counts unchanged.
    for (ZoneReader reader : readers) {
      LuceneUtils.incref(getClass(), reader);
    }
  }
  
  /**
   * Gets the field resources to use with this reader.
   * @return The field resources.
   */
  public Resources getFieldResources() {
    return fieldResources;
  }
  
  /** {@inheritDoc} */
  @Override
  protected List<ZoneReader> getSequentialSubReaders() {
    return Arrays.asList(readers);
  }
  
  /** {@inheritDoc} */
  @Override
  public int numDocs() {
    return numDocs;
  }

  /** {@inheritDoc} */
  @Override
  public int maxDoc() {
    return maxDoc;
  }

  /** {@inheritDoc} */
  @Override
  public boolean hasDeletions() {
    return hasDeletions;
  }

  /**
   * Provides the bit set for live documents in the specific segment.
   * @param segment The segment to get the live bits for.
   * @return The bits instance to specify what documents are live.
   */
  public Bits getLiveDocs(int segment) {
    // Index is a segment ord, not a zone index; may return null when the segment has no deletions.
    return segments[segment].reader().getLiveDocs();
  }
  
  /**
   * Gets the zone reader at the specific index.
   * @param index The index to get the reader from.
   * @return The zone reader at that index.
   */
  public ZoneReader getZoneReader(int index) {
    return readers[index];
  }

  /** {@inheritDoc} */
  @Override
  public int docFreq(Term term) throws IOException {
    // Docs are counted once per segment they appear in, so the total includes deleted docs, as
    // with any per-segment docFreq.
    int docFreq = 0;
    for (int i = 0; i < segments.length; i++) {
      docFreq += segments[i].reader().docFreq(term);
    }
    return docFreq;
  }
  
  /** {@inheritDoc} */
  @Override
  public long totalTermFreq(Term term) throws IOException {
    long termFreq = 0;
    for (int i = 0; i < segments.length; i++) {
      long freq = segments[i].reader().totalTermFreq(term);
      // -1 means a segment lacks the statistic; one missing segment makes the whole sum unknown,
      // so -1 is returned as soon as it is seen.
      if (freq == -1) {
        return -1;
      }
      termFreq += freq;
    }
    return termFreq;
  }
  
  /** {@inheritDoc} */
  @Override
  public int getDocCount(String field) throws IOException {
    int totalCount = 0;
    for (int i = 0; i < segments.length; i++) {
      int count = segments[i].reader().getDocCount(field);
      if (count == -1) {
        return -1;
      }
      totalCount += count;
    }
    return totalCount;
  }
  
  /** {@inheritDoc} */
  @Override
  public final long getSumDocFreq(String field) throws IOException {
    long totalCount = 0;
    for (int i = 0; i < segments.length; i++) {
      long count = segments[i].reader().getSumDocFreq(field);
      if (count == -1) {
        return -1;
      }
      totalCount += count;
    }
    return totalCount;
  }
  
  /** {@inheritDoc} */
  @Override
  public long getSumTotalTermFreq(String field) throws IOException {
    long totalCount = 0;
    for (int i = 0; i < segments.length; i++) {
      long count = segments[i].reader().getSumTotalTermFreq(field);
      if (count == -1) {
        return -1;
      }
      totalCount += count;
    }
    return totalCount;
  }
  
  /** {@inheritDoc} */
  @Override
  public Fields getTermVectors(int doc) throws IOException {
    // Global doc IDs are turned into segment-local ones by subtracting the segment's start offset;
    // e.g. doc 12 with offsets {0, 10} is local doc 2 in segment 1.
    int segmentId = getSegmentId(doc);
    return segments[segmentId].reader().getTermVectors(doc - getSegmentOffset(segmentId));
  }
  
  /** {@inheritDoc} */
  @Override
  public void document(int doc, StoredFieldVisitor visitor) throws IOException {
    int segmentId = getSegmentId(doc);
    segments[segmentId].reader().document(doc - getSegmentOffset(segmentId), visitor);
  }
  
  /**
   * Gets the segment fields for the selected segment.
   * @param segment The segment to retrieve fields for.
   * @return The fields for the segment.
   */
  public SegmentCaches getSegmentCaches(int segment) {
    return segmentFields[segment];
  }
  
  /**
   * Gets the zone names used across all segments.
   * @return The zone name of each segment in the reader.
   */
  public String[] getZoneNames() {
    return zones;
  }
  
  /**
   * Gets the zone for a segment.
   * @param segment The segment in the collection.
   * @return The zone name.
   */
  public String getZone(int segment) {
    return zones[segment];
  }
  
  /**
   * The number of segments across all the zones in the core.
   * @return The number of segments in this collection.
   */
  public int size() {
    return segments.length;
  }
  
  /**
   * Gets the deleted documents for each segment.
   * @return A bit set of the deleted documents for each segment.
   */
  public FixedBitSet[] getBlacklist() {
    FixedBitSet[] docs = new FixedBitSet[segments.length];
    for (int i = 0; i < docs.length; i++) {
      // Bits are set for deleted docs, the inverse of live docs; a segment with null live docs has
      // no deletions and gets an all-clear set.
      docs[i] = new FixedBitSet(segments[i].reader().maxDoc());
      Bits liveDocs = segments[i].reader().getLiveDocs();
      if (liveDocs != null) {
        int max = liveDocs.length();
        for (int d = 0; d < max; d++) {
          if (!liveDocs.get(d)) {
            docs[i].set(d);
          }
        }
      }
    }
    return docs;
  }
  
  /**
   * Gets the max document for the selected segment.
   * @param segment The segment to return the document for.
   * @return The max document id in the segment.
   */
  public int maxDoc(int segment) {
    return offsets.maxDoc(segment);
  }
  
  /**
   * Gets the global offset for the selected segment.
   * @param segment The segment to return the offset of.
   * @return The first document id of the segment.
   */
  public int getSegmentOffset(int segment) {
    return offsets.getOffset(segment);
  }
  
  /**
   * Gets the segment readers.
   * @return The segment readers in the core.
   */
  public LeafReaderContext[] getSegments() {
    return segments;
  }
  
  /**
   * Gets the segment reader for the selected segment.
   * @param segment The segment to return the reader for.
   * @return The segment reader for this segment.
   */
  public LeafReaderContext getSegment(int segment) {
    return segments[segment];
  }
  
  /**
   * Gets the offsets instance across all segments.
   * @return Returns the offsets across all segments.
   */
  public SegmentOffsets getSegmentOffsets() {
    return offsets;
  }
  
  /**
   * Returns the maximum doc count for all segments.
   * @return An array of maximum doc counts for each segment across all zones.
   */
  public int[] getSegmentMaxDocs() {
    return offsets.getMaxDocs();
  }
  
  /**
   * Resolves a doc (document number) to a segment ID.
   * @param doc The doc to resolve.
   * @return The ordinal of the segment that contains the doc.
   */
  public int getSegmentId(int doc) {
    return offsets.getSegment(doc);
  }

  /** 
   * Checks if the field is a valid index field.
   * @param name The name of the field.
   * @return TRUE if the field is acceptable to index, FALSE otherwise.
   */
  private boolean isValidField(String name) {
    // Names starting with '!' are excluded as internal fields; an empty name would throw
    // StringIndexOutOfBoundsException here.
    return name.charAt(0) != '!';
  }
  
  /**
   * Gets a list of the indexed fields in this index.
   * @return A set of fields currently in the index.
   */
  public Set<String> getSchemaFields() {
    Set<String> schemaFields = new HashSet<String>();
    for (LeafReaderContext segment : segments) {
      for (FieldInfo info : segment.reader().getFieldInfos()) {
        // Only fields that are indexed in some segment count, and only those the schema can map;
        // names are deduplicated across segments by the set.
        if (info.getIndexOptions() != IndexOptions.NONE) {
          if (isValidField(info.name)) {
            FieldDef field = schema.getField(info);
            if (field != null) {
              schemaFields.add(field.getName());
            }
          }
        }
      }
    }
    return schemaFields;
  }
    
  /**
   * Gets the @id for the document in the collection.
   * @param doc The doc to get the unique ID for.
   * @return The UID.
   * @throws BradatoIOException If there is a problem reading the ID.
   */
  public BytesRef getId(int doc) throws BradatoIOException {
    int segmentId = getSegmentId(doc);
    // Guards a segment ID past the last segment, which can result from a doc at or beyond maxDoc.
    if (segmentId < segments.length) {
      DocumentMap map = segmentFields[segmentId].getDocumentMap();
      int segmentDoc = doc - offsets.getOffset(segmentId);
      try {
        // Any runtime failure in the map lookup is reported as null rather than propagated.
        return map.getTerm(segmentDoc);
      } catch (RuntimeException e) {
        // The doc may be out of range for the segment
        return null;
      }
    }
    return null;
  }
  
  /**
   * Gets a segment doc for the specified @id
   * @param id The unique ID to get the document for.
   * @return The segment doc, or null if the document is not found.
   */
  public SegmentDoc toLuceneId(String id) {
    try {
      // Segments are searched in ord order and the first live posting wins; the
      // returned doc is local to its segment, not a global ID.
      Term indexedId = new Term(".id", LuceneUtils.toIndexedId(id));
      for (LeafReaderContext segment : getSegments()) {
        PostingsEnum docs = segment.reader().postings(indexedId, 0);
        if (docs != null) {
          Bits liveDocs = segment.reader().getLiveDocs();
          int doc = docs.nextDoc();
          while (doc != DocIdSetIterator.NO_MORE_DOCS && liveDocs != null && !liveDocs.get(doc)) {
            doc = docs.nextDoc();
          }
          if (doc != DocIdSetIterator.NO_MORE_DOCS) {
            SegmentDoc result = new SegmentDoc();
            result.segmentId = segment.ord;
            result.doc       = doc;
            return result;
          }
        }
      }
    } catch (IOException e) {
      // ignore
    }
    return null;
  }
  
  /**
   * Gets the document terms caches for all segments for the selected field.
   * @param resources The resources to use to load the cache.
   * @param field The field to read the cache for.
   * @return Returns a cache for the field for each segment.
   */
  public DocTerms[] getDocTerms(Resources resources, FieldDef field) throws IOException {
    DocTerms[] caches = new DocTerms[segments.length];
    for (int i = 0; i < segments.length; i++) {
      caches[i] = getDocTerms(resources, field, i);
    }
    return caches;
  }
  
  /**
   * Gets the document terms cache for the selected segment and field.
   * @param resources The resources to use to load the cache.
   * @param field The field to read the cache for.
   * @param segmentId The ID for the segment.
   * @return Returns a cache for the field.
   */
  public DocTerms getDocTerms(Resources resources, FieldDef field, int segmentId) throws IOException {
    return segmentFields[segmentId].getDocTerms(resources, field);
  }
  
  /**
   * Finds the first zone in the core that matches the zone name provided.
   * @param zone The zone to search for.
   * @return The first index of the zone. If the zone is not found then the
   *         number of zones will be returned.
   */
  public int getZoneStartIndex(String zone) {
    for (int i = 0; i < this.zones.length; i++) {
      // Linear scan; zones.length doubles as the not-found value so callers can pass it straight
      // to getZoneEndIndex.
      if (zone.equals(this.zones[i])) {
        return i;
      }
    }
    // Not found, return the number of zones.
    return this.zones.length;
  }
  
  /**
   * Given a start index, find the end index of the zone. The segments of a
   * zone are adjacent.
   * @param start The first index of the zone.
   * @return Returns the end index (non inclusive) for the zone.
   */
  public int getZoneEndIndex(int start) {
    // A start at or past the end (including the not-found value) returns start itself, giving an
    // empty range.
    if (start < this.zones.length) {
      String zone = this.zones[start];
      // Relies on a zone's segments being adjacent in ord order; a zone split into two runs would
      // only report the first run.
      for (int i = start+1; i < this.zones.length; i++) {
        if (!zone.equals(this.zones[i])) {
          return i;
        }
      }
      return this.zones.length;
    }
    return start;
  }
  
  /**
   * Gets the live document bits for the selected segments.
   * @param start The start index to pull live bits for inclusive.
   * @param end The end index to pull live bits for, non inclusive.
   * @return An array of bit sets that correspond to the live documents in each segment.
   */
  public Bits[] getLiveDocs(int start, int end) {
    // An empty or inverted range yields an empty array rather than an exception.
    if (start < end) {
      Bits[] liveDocs = new Bits[end - start];
      for (int i = 0; i < liveDocs.length; i++) {
        liveDocs[i] = getLiveDocs(start + i);
      }
      return liveDocs;
    } else {
      return new Bits[0];
    }
  }
  
  /**
   * Gets the document maps for the selected segments.
   * @param start The start index to pull document maps for inclusive.
   * @param end The end index to pull the document maps for, non inclusive.
   * @return An array of document maps that correspond to each segment.
   */
  public DocumentMap[] getDocumentMap(int start, int end) throws BradatoIOException {
    if (start < end) {
      DocumentMap[] maps = new DocumentMap[end - start];
      for (int i = 0; i < maps.length; i++) {
        maps[i] = segmentFields[start + i].getDocumentMap();
      }
      return maps;
    } else {
      return new DocumentMap[0];
    }
  }
  
  /**
   * Gets the document maps for the core.
   * @return An array of document maps that correspond to each segment.
   */
  public DocumentMap[] getDocumentMap() throws BradatoIOException {
    DocumentMap[] maps = new DocumentMap[segments.length];
    for (int i = 0; i < segments.length; i++) {
      maps[i] = segmentFields[i].getDocumentMap();
    }
    return maps;
  }
  
  /**
   * Get the document map for a specific segment.
   * @param segment The segment to get the document map for.
   * @return The document map for that segment.
   */
  public DocumentMap getDocumentMap(int segment) throws BradatoIOException {
    return segmentFields[segment].getDocumentMap();
  }
  
  /**
   * Gets the zone segment starts for the provided names.
   * @param names The name of the zones to get starts offsets for.
   * @return An array of start indexes.
   */
  public int[] getZoneStarts(String[] names) throws IOException {
    if (names.length != 0) {
      int[] zoneStarts = new int[names.length];
      zoneStarts[0] = getZoneStartIndex(names[0]);
      for (int i = 1; i < names.length; i++) {
        // Repeated consecutive names reuse the previous lookup; an empty names array returns an
        // empty array.
        if (names[i].equals(names[i-1])) {
          zoneStarts[i] = zoneStarts[i-1];
        } else {
          zoneStarts[i] = getZoneStartIndex(names[i]);
        }
      }
      return zoneStarts;
    } else {
      return new int[0];
    }
  }
  
  /**
   * Provides the facet for the selected field across all segments. With
   * more than one segment the per segment facets are merged.
   * @param resources The resources for this call.
   * @param field The field to get the facet for.
   * @return The facet for the field.
   * @throws BradatoIOException If there is a problem loading the facet.
   */
  public Facet getFacet(Resources resources, FieldDef field) throws BradatoIOException {
    // A single segment's facet is already in global doc IDs since its offset is 0, so merging is
    // skipped.
    if (segments.length == 1) {
      return segmentFields[0].getFacet(resources, field);
    } else {
      return new MergedFacet(getFacets(resources, field), offsets);
    }
  }
  
  /**
   * Provides the facet for the selected field in one segment.
   * @param resources The resources for this call.
   * @param field The field to get the facet for.
   * @param segmentId The ID for the segment.
   * @return The facet for the field in the segment.
   * @throws BradatoIOException If there is a problem loading the facet.
   */
  public Facet getFacet(Resources resources, FieldDef field, int segmentId) throws BradatoIOException {
      return segmentFields[segmentId].getFacet(resources, field);
  }
  
  /**
   * Provides the facets for the selected field, one for each segment.
   * @param resources The resources for this call.
   * @param field The field to get the facets for.
   * @return An array of facets, one for each segment.
   * @throws BradatoIOException If there is a problem loading a facet.
   */
  public Facet[] getFacets(Resources resources, FieldDef field) throws BradatoIOException {
    Facet[] caches = new Facet[segments.length];
    for (int i = 0; i < segments.length; i++) {
      caches[i] = getFacet(resources, field, i);
    }
    return caches;
  }
  
  /**
   * Gets the document instance for the selected segment's
   * local doc ID.
   * @param segment The segment of the doc.
   * @param local The local doc ID.
   * @param acceptor The field acceptor when loading the document.
   * @param cache TRUE to cache the document in the segment cache, FALSE otherwise.
   * @return The document for the segment doc ID.
   * @throws BradatoIOException If there is a problem loading fields.
   */
  public CacheDocument doc(int segment, int local, FieldAcceptor acceptor, boolean cache) throws BradatoIOException {
    return segmentFields[segment].doc(local, acceptor, cache);
  }
  
  @Override
  protected synchronized void doClose() {
    for (int i = 0; i < readers.length; i++) {
      readers[i] = LuceneUtils.decref(getClass(), readers[i]);
    } 
  }
  
  @Override
  public String toString() {
    return String.format("Core(%s)", Arrays.toString(readers));
  }
}
