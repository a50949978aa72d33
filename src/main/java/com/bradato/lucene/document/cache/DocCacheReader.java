/*
 * Caches stored-field documents for one CoreReader in a fixed table of 8192 slots, keyed by
 * top-level document id. get probes slot (docBase + docId) & mask. A hit needs both a matching
 * recorded id and a live weak reference; otherwise the document is read with a DocCacheVisitor
 * limited to the acceptor's fields, and the slot is replaced. The per-segment field-selection
 * arrays are built lazily, once per segment ordinal. close clears every reference.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.schema.IndexSchema;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.StoredFieldVisitor;

/**
 * Implements a cache for the stored fields in a {@link CoreReader}.
 *
 */
public final class DocCacheReader extends FieldReader
{
  /**
   * Must stay a power of two so that masking with CACHE_MASK picks a slot.
   */
  private static final int CACHE_SIZE = 8192;

  /**
   * Example: top-level doc 8200 gives 8200 & 8191 = 8, so it shares slot 8 with doc 8.
   */
  private final static int CACHE_MASK = CACHE_SIZE - 1;

  private final DocumentReference table[] = new DocumentReference[CACHE_SIZE];
  /**
   * Records which top-level doc currently owns each slot; -1 marks an empty slot, since doc ids
   * are never negative.
   */
  private final int cacheIds[] = new int[CACHE_SIZE];

  private final IndexSchema schema;
  private final CoreReader reader;
  private final StoredFieldVisitor.Status fieldNumberSet[][];

  /**
   * Create a DocCacheReader for the supplied CoreReader.
   * @param schema an IndexSchema for the index.
   * @param acceptor the field selection to retain.
   * @param reader the segment source.
   */
  public DocCacheReader(IndexSchema schema, FieldAcceptor acceptor, CoreReader reader)
  {
    super(acceptor);
    this.schema = schema;
    this.reader = reader;
    // One selection array per segment, indexed by segment.ord, so ordinals must be below
    // reader.size().
    this.fieldNumberSet = new StoredFieldVisitor.Status[reader.size()][];
    Arrays.fill(this.cacheIds, -1);
  }

  private CacheDocument cacheLookup(int key)
  {
    DocumentReference entry = table[key];

    return entry != null ? entry.get() : null;
  }

  @Override
  public CacheDocument get(LeafReaderContext segment, int docId) throws IOException
  {
    int topDoc = segment.docBase + docId;
    int key = topDoc & CACHE_MASK;
    // The id check separates colliding docs such as 8 and 8200. Even on an id match, cacheLookup
    // can return null if the collector has cleared the weak reference, which forces a reload.
    CacheDocument result = topDoc == cacheIds[key] ? cacheLookup(key) : null;

    if (result == null)
    {
      if (fieldNumberSet[segment.ord] == null)
      {
        // Built at most once per segment, then reused for every document read from it.
        fieldNumberSet[segment.ord] = DocCacheVisitor.getFieldSet(segment.reader().getFieldInfos(), this.acceptor);
      }

      DocCacheVisitor visitor = new DocCacheVisitor(this.schema, fieldNumberSet[segment.ord]);
      segment.reader().document(docId, visitor);
      result = visitor.doc();

      if (table[key] != null)
      {
        // Clearing the old reference only drops the cache's link; callers still holding that
        // CacheDocument can keep using it.
        table[key].clear();
      }

      cacheIds[key] = topDoc;
      table[key] = new DocumentReference(result);
    }

    return result;
  }

  @Override
  public void close()
  {
    for(int i = 0; i < table.length; i++)
    {
      if (table[i] != null)
      {
        table[i].clear();
        table[i] = null;
      }
    }
  }
}
